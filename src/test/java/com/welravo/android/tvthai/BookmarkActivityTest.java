/*
 * Drives BookmarkActivity against the test server: bookmarks are added through the episode
 * screen's menu, then the list's order, a tap and a long-press delete are checked.
 */
package com.welravo.android.tvthai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

	@Before
	public void server() throws Exception {
		Server.start();
	}

	/**
	 * Builds the episode screen for the program and clicks its add-bookmark menu item, as a user
	 * would.
	 */
	private static void bookmark(String id, String title) {
		Intent intent = new Intent().putExtra(ProgramActivity.PROGRAM_ID, id).putExtra(ProgramActivity.PROGRAM_TITLE, title);
		ProgramlistActivity activity = Robolectric.buildActivity(ProgramlistActivity.class, intent).setup().get();
		shadowOf(activity).clickMenuItem(R.id.add_bookmark_menu);
	}

	@Test
	public void bookmarksAreListedByTitleOpenedAndRemoved() throws Exception {
		bookmark("101", "สุดแค้นแสนรัก");
		bookmark("104", "Dragon Gate");
		// The same program twice stays one bookmark.
		bookmark("104", "Dragon Gate");

		BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lvBookmark);
		// The second add of 104 did not make a second row.
		assertEquals(2, list.getAdapter().getCount());
		// Ordered by title, so "Dragon Gate" comes before the Thai title.
		assertEquals("Dragon Gate", list.getItemAtPosition(0).toString());
		assertEquals("สุดแค้นแสนรัก", list.getItemAtPosition(1).toString());

		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProgramlistActivity.class.getName(), started.getComponent().getClassName());
		// Position 1 is the second row, program 101.
		assertEquals("101", started.getStringExtra(ProgramActivity.PROGRAM_ID));
		assertEquals("สุดแค้นแสนรัก", started.getStringExtra(ProgramActivity.PROGRAM_TITLE));

		// The listener reloads the list itself, so the count is already 1 when it returns.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("สุดแค้นแสนรัก", list.getItemAtPosition(0).toString());
	}
}
