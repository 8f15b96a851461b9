/*
 * Binds a list of EPItem objects to rows of the epitem layout, showing each title and, when images
 * are on, the thumbnail through ImageLoader. The adapter works on the caller's own list, so
 * changes made through addItem or by the caller show up only after the caller notifies the list
 * view. Rows are recycled, with a ViewHolder in each row's tag that caches the title and image
 * views.
 */
package com.welravo.android.tvthai.ep;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welravo.android.tvthai.R;
import com.welravo.android.tvthai.lazylist.ImageLoader;

import java.util.ArrayList;

public class EPItemAdapter extends BaseAdapter {
    private Activity 			activity;
    private ArrayList<EPItem> 	data;
    private LayoutInflater 	inflater 			= null;
    /**
     * Created only when images are on; it stays null otherwise and getView never touches it then.
     */
    public  ImageLoader 		imageLoader			;
    private boolean				imageDisplay		;

    public EPItemAdapter(Activity a, ArrayList<EPItem> d, boolean _imageDisplay) {
        activity 		= a;
        data 			= d;
        imageDisplay 	= _imageDisplay;
        inflater 		= (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (imageDisplay)
        {
        	imageLoader = new ImageLoader(activity.getApplicationContext());
        }
    }

    public void addItem(EPItem _v)
    {
     	data.add(_v);
    }
    
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the EPItem, so callers look items up in their own list.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        // Inflation and the view lookups happen only for new rows; a recycled row reuses the
        // holder stored in its tag.
        if(convertView==null){
            vi = inflater.inflate(R.layout.epitem, null);

        	holder = new ViewHolder();
        	
        	holder.title 	= (TextView)vi.findViewById(R.id.epitem_tvTitle);        		
        	holder.image 	= (ImageView)vi.findViewById(R.id.epitem_imgThumb);        		

            vi.setTag(holder);
        }
        else {
        	holder = (ViewHolder)vi.getTag();
        }
        
        holder.title.setText(data.get(position).getEp_title());
      
        String thumbnail = 	    data.get(position).getEp_thumbnail();
        if (imageDisplay)
        {
	        // An empty thumbnail string hides the image; the equals call needs the thumbnail to be
	        // non-null.
	        if (!thumbnail.equals(""))
	        {
	        	// a recycled row may have had its image hidden
	        	holder.image.setVisibility(View.VISIBLE);
			    // The tag is rewritten on every bind, so a recycled row always carries the URL of
			    // the row it now shows.
			    holder.image.setTag(data.get(position).getEp_thumbnail());
		        imageLoader.DisplayImage(data.get(position).getEp_thumbnail(), activity, holder.image);
	        }
	        else
	        {
	        	holder.image.setVisibility(View.GONE);
	        }
        }
        else
        {
        	// With images off every row hides its image, whatever the item holds.
        	holder.image.setVisibility(View.GONE);
        }
	    
        return vi;
    }

    public static class ViewHolder{
        public TextView 	title;
        public ImageView 	image;
    }    
}
