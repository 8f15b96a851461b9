/*
 * Lists the bookmarked programs and keeps the list in step with the bookmark database. onCreate
 * wires the adapter to the shared bookmarkItems list and sets the tap and long-press listeners.
 * onResume and each delete call loadBookmark, which rereads every row and refreshes the adapter. A
 * tap starts ProgramlistActivity with the row's id and title; a long press deletes that id and
 * reloads.
 */
package com.welravo.android.tvthai;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welravo.android.tvthai.listview.ListViewItem;
import com.welravo.android.tvthai.listview.ListViewItemAdapter;
import com.welravo.android.tvthai.utils.BookmarkDBAdapter;

import java.util.ArrayList;

/**
 * Lists the bookmarked programs by title. A tap opens the program's episodes and a long press
 * removes the bookmark.
 */
public class BookmarkActivity extends Activity {

	private ListView lvBookmark;
	/**
	 * The adapter holds this very list, so loadBookmark must refill it in place and never replace
	 * it.
	 */
	private ArrayList<ListViewItem> bookmarkItems = new ArrayList<ListViewItem>();
	private ListViewItemAdapter bookmarkAA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookmark);

		lvBookmark = (ListView) findViewById(R.id.lvBookmark);
		bookmarkAA = new ListViewItemAdapter(this, R.layout.listviewitem, bookmarkItems);
		lvBookmark.setAdapter(bookmarkAA);

		lvBookmark.setOnItemClickListener(itemClickGoProgramlist);
		lvBookmark.setOnItemLongClickListener(itemLongClickDelete);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded each time the screen shows, so bookmarks added meanwhile appear.
		loadBookmark();
	}

	private void loadBookmark() {
		BookmarkDBAdapter bookmarkDBAdapter = new BookmarkDBAdapter(this);
		// The database is opened for each load and closed straight after, so no connection
		// outlives the call.
		bookmarkDBAdapter.open();
		// Columns come in the order of the query: program_id, then program_title.
		Cursor cursor = bookmarkDBAdapter.getAllBookmarkItems();
		// Cleared before the refill, or every resume would append a second copy of each bookmark.
		bookmarkItems.clear();
		while (cursor.moveToNext()) {
			bookmarkItems.add(new ListViewItem(cursor.getString(0), cursor.getString(1)));
		}
		cursor.close();
		bookmarkDBAdapter.close();

		// Needed because the list was changed behind the adapter's back; without it the view keeps
		// the old rows.
		bookmarkAA.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener itemClickGoProgramlist = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The list has no header, so position indexes bookmarkItems directly.
			ListViewItem item = bookmarkItems.get(position);

			Intent intent = new Intent(BookmarkActivity.this, ProgramlistActivity.class);
			intent.putExtra(ProgramActivity.PROGRAM_ID, item.getId());
			intent.putExtra(ProgramActivity.PROGRAM_TITLE, item.getName());
			startActivity(intent);
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickDelete = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			BookmarkDBAdapter bookmarkDBAdapter = new BookmarkDBAdapter(BookmarkActivity.this);
			bookmarkDBAdapter.open();
			bookmarkDBAdapter.deleteBookmark(bookmarkItems.get(position).getId());
			bookmarkDBAdapter.close();
			Toast.makeText(BookmarkActivity.this, "ลบออกจาก Bookmark เรียบร้อยแล้ว", Toast.LENGTH_SHORT).show();

			// Reloaded from the database rather than removed from the list, so the screen always
			// mirrors what is stored.
			loadBookmark();
			// Returning true consumes the long press, so no item click follows and the deleted
			// program is not opened.
			return true;
		}
	};
}
