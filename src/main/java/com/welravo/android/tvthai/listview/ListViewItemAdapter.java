/*
 * Array adapter that shows the name of each ListViewItem. A new row wraps the inflated layout
 * resource in a fresh LinearLayout; recycled rows are that same LinearLayout, so the cast holds
 * for views this adapter made. Only the name TextView is set; the id is not shown.
 */
package com.welravo.android.tvthai.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravo.android.tvthai.R;

import java.util.List;

public class ListViewItemAdapter extends ArrayAdapter<ListViewItem> {
	int resource;

	public ListViewItemAdapter(Context _context, int _resource, List<ListViewItem> _items) {
		super(_context, _resource, _items);
		resource = _resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout listItemView;

		if (convertView == null) {
			listItemView = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resource, listItemView, true);
		} else {
			listItemView = (LinearLayout) convertView;
		}

		TextView tvName = (TextView) listItemView.findViewById(R.id.listviewitem_tvName);
		// Looked up on each call, so a recycled row always gets the name of its new position.
		tvName.setText(getItem(position).getName());

		return listItemView;
	}
}
