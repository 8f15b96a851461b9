/*
 * Shows each ProgramListItem as an episode row: an episode label with an optional name, an
 * air-date label and a view count formatted for the locale. Each row is a LinearLayout wrapper
 * that holds the inflated resource, and it is reused when the list passes it back as convertView.
 */
package com.welravo.android.tvthai.programlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravo.android.tvthai.R;

import java.text.NumberFormat;
import java.util.List;

public class ProgramListItemAdapter extends ArrayAdapter<ProgramListItem> {
	int resource;
	
    public ProgramListItemAdapter(Context _context, int _resource, List<ProgramListItem> _items) {
            super(_context, _resource, _items);
            resource = _resource;

    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout listItemView;
		
		ProgramListItem item = getItem(position);
		
		String programlist_ep = item.getProgramlist_ep();
		String programlist_epname = item.getProgramlist_epname();
		String programlist_date = item.getProgramlist_date();
		
		if (convertView == null) {
	        listItemView = new LinearLayout(getContext());
	        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // With attachToRoot set to true, the inflated layout goes inside the new wrapper, so
	        // casting a row made here back to LinearLayout holds.
	        vi.inflate(resource, listItemView, true);
	      } else {
	        listItemView = (LinearLayout)convertView;
	      }
	      
	      TextView tvTitle = (TextView) listItemView.findViewById(R.id.programlistitem_tvTitle);
	      TextView tvTime = (TextView) listItemView.findViewById(R.id.programlistitem_tvTime);
	      TextView tvViewCount = (TextView) listItemView.findViewById(R.id.programlistitem_tvViewCount);

	      // An empty episode name drops the separator. Episode "5" with name "" gives the prefix
	      // and "5"; with name "Finale" it gives the prefix and "5 - Finale".
	      tvTitle.setText("ตอนที่ "+ programlist_ep + (programlist_epname.compareTo("") == 0? "" : " - "+programlist_epname));
	      tvTime.setText("วันที่ออกอากาศ "+ programlist_date);
	      
	      // The count arrives as a string, so a non-numeric or null value makes parseInt throw
	      // NumberFormatException and the row fails. Grouping for the default locale turns 12345
	      // into "12,345" in an English locale.
	      Integer view_count = Integer.parseInt(item.getProgramlist_count());
	      tvViewCount.setText("จำนวนที่ชม : " + NumberFormat.getInstance().format(view_count));

	      return listItemView;
	}
}
