/*
 * Drives EPActivity, the list of parts of one episode, against the test server: row text and
 * thumbnail, playing a part, a part taken from a video page, and sharing the episode's short link.
 * Screens are opened through the episode list's own tap, so their intents carry exactly what
 * ProgramlistActivity sends.
 */
package com.welravo.android.tvthai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EPActivityTest {

	@Before
	public void server() throws Exception {
		Server.start();
	}

	/** The parts screen as the episode list opens it for its episode at position. */
	static EPActivity parts(String programId, String title, int position) throws InterruptedException {
		// Taps position in the episode list of the program and uses the intent that tap started.
		Intent intent = ProgramlistActivityTest.tap(ProgramlistActivityTest.episodes(programId, title), position);
		return Robolectric.buildActivity(EPActivity.class, intent).setup().get();
	}

	static ListView list(EPActivity activity) {
		return (ListView) activity.findViewById(R.id.lvEP);
	}

	@Test
	public void listsOnePartARowWithThumbnailsAndATapPlaysIt() throws Exception {
		EPActivity activity = parts("101", "สุดแค้นแสนรัก", 1);
		ListView list = list(activity);
		assertEquals("สุดแค้นแสนรัก", activity.getTitle().toString());
		assertEquals(3, list.getAdapter().getCount());
		// A null convertView makes a fresh row, so nothing recycled affects what is read.
		View row = list.getAdapter().getView(2, null, list);
		// Row 2 is the third part of episode 6.
		assertEquals("ตอนที่ 6 - 3", Server.text(row, R.id.epitem_tvTitle));
		ImageView thumb = (ImageView) row.findViewById(R.id.epitem_imgThumb);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		// The thumbnail is visible, and the test waits until the loaded image replaces the loading
		// one.
		Server.waitFor(() -> !Server.showsLoading(thumb));

		list.performItemClick(null, 1, 1);
		// Position 1 plays the second part through an ACTION_VIEW intent.
		Intent video = Server.started(activity);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.youtube.com/watch?v=ytSixB", video.getDataString());
	}

	@Test
	public void aPartOfAVideoPagePlaysItsSource() throws Exception {
		EPActivity activity = parts("102", "Sunset Love", 0);
		list(activity).performItemClick(null, 1, 1);
		Intent video = Server.started(activity);
		assertEquals("http://video.mthai.com/media/mthSunset_360.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void shareMenuSharesTheShortLink() throws Exception {
		EPActivity activity = parts("101", "สุดแค้นแสนรัก", 1);
		shadowOf(activity).clickMenuItem(R.id.share_ep);
		// The shortener's reply is not awaited on the main thread.
		assertNull(shadowOf(activity).getNextStartedActivity());
		String shared = Server.started(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// Title, episode number, an empty episode name, then the short link.
		assertTrue(shared, shared.matches("สุดแค้นแสนรัก - 6 -  via TV Thailand for Android http://short\\.appserver\\.example/\\w+"));
		// The long link was sent to the shortener once.
		assertEquals(1, Server.count("longUrl=" + android.net.Uri.encode(
				"http://www.appserver.example/share/1106_2552ff40f69545cde64fc9dbfc58ac2b")));
	}
}
