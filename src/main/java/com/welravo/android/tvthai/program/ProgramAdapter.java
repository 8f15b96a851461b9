/*
 * Binds a list of ProgramItem objects to list rows built from the layout resource given to the
 * constructor, filling in a title, a time text and a thumbnail for each row. Rows are reused
 * through the ViewHolder kept in each row's tag. Each thumbnail goes to an ImageLoader that the
 * adapter creates once, using the application context.
 */
package com.welravo.android.tvthai.program;

import android.annotation.SuppressLint;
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

public class ProgramAdapter extends BaseAdapter {
    @SuppressLint("ParserError")
    private int resId;
    private Activity activity;
    private ArrayList<ProgramItem> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    
    /**
     * Holds the row's three child views so that a reused row does not need findViewById again.
     */
    public static class ViewHolder{
        public TextView text;
        public TextView detail;
        public ImageView image;
    }
    
    public ProgramAdapter(Activity activity, ArrayList<ProgramItem> data, int resId) {
        this.activity = activity;
        this.data = data;
        this.resId = resId;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(this.activity.getApplicationContext());
    }
    
    /**
     * Adds to the same list object that was passed in. The adapter does not notify observers
     * itself, so the list view refreshes only when a caller does that.
     */
    public void addItem(ProgramItem it) {
    	data.add(it);
    }
    
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        
        if(convertView == null){
            vi = inflater.inflate(resId, null);
            holder = new ViewHolder();
            holder.text = (TextView)vi.findViewById(R.id.videoitem_tvTitle);
            holder.detail = (TextView)vi.findViewById(R.id.videoitem_tvDetail);
            holder.image = (ImageView)vi.findViewById(R.id.videoitem_imgThumb);
            vi.setTag(holder);
        }else{
            holder = (ViewHolder)vi.getTag();
        }
        
        holder.text.setText(data.get(position).getTitle());
        holder.detail.setText(data.get(position).getTime());
        // Tagging the ImageView with this row's thumbnail URL before the load records which image
        // the row now expects, since a reused row may have shown another position's image.
        holder.image.setTag(data.get(position).getThumbnail());
        imageLoader.DisplayImage(data.get(position).getThumbnail(), activity, holder.image);
        return vi;
    }
}
