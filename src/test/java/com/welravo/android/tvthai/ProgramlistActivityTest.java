package com.welravo.android.tvthai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProgramlistActivityTest {

	@Before
	public void server() throws Exception {
		Server.start();
	}

	static ProgramlistActivity episodes(String id, String title) throws InterruptedException {
		Intent intent = new Intent().putExtra(ProgramActivity.PROGRAM_ID, id).putExtra(ProgramActivity.PROGRAM_TITLE, title);
		ProgramlistActivity activity = Robolectric.buildActivity(ProgramlistActivity.class, intent).setup().get();
		ListView list = list(activity);
		// Scrolled to the end, as a reader does, until the empty page removes the footer.
		Server.waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return list.getFooterViewsCount() == 0;
		});
		return activity;
	}

	static ListView list(ProgramlistActivity activity) {
		return (ListView) activity.findViewById(R.id.lvProgramlist);
	}

	/** Taps an episode and returns what it started. */
	static Intent tap(ProgramlistActivity activity, int position) throws InterruptedException {
		list(activity).performItemClick(null, position, position);
		return Server.started(activity);
	}

	@Test
	public void listsEpisodesWithDateAndViewsPageByPage() throws Exception {
		ProgramlistActivity activity = episodes("101", "สุดแค้นแสนรัก");
		ListView list = list(activity);
		assertEquals("สุดแค้นแสนรัก", activity.getTitle().toString());
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(1, Server.count("/api/getProgramlist/101/5?"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ตอนที่ 7 - ตอนจบ", Server.text(row, R.id.programlistitem_tvTitle));
		assertEquals("วันที่ออกอากาศ 2012-12-20", Server.text(row, R.id.programlistitem_tvTime));
		// Views are grouped by thousands; this episode is never played here.
		assertEquals("จำนวนที่ชม : 12,345", Server.text(list.getAdapter().getView(6, null, list), R.id.programlistitem_tvViewCount));
		// An episode without a name has no separator.
		assertEquals("ตอนที่ 6", Server.text(list.getAdapter().getView(1, null, list), R.id.programlistitem_tvTitle));
	}

	@Test
	public void aTapOpensTheVideoAndReportsAView() throws Exception {
		ProgramlistActivity activity = episodes("101", "สุดแค้นแสนรัก");
		Intent video = tap(activity, 0);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.youtube.com/watch?v=ytSeven", video.getDataString());
		Server.waitFor(() -> Server.count("/api/viewProgramlist/1107?") == 1);

		// The refreshed list counts that view.
		ListView list = list(activity);
		String before = Server.text(list.getAdapter().getView(0, null, list), R.id.programlistitem_tvViewCount);
		shadowOf(activity).clickMenuItem(R.id.refresh_menu);
		Server.waitFor(() -> list.getAdapter().getCount() > 1);
		int views = Integer.parseInt(before.replaceAll("\\D", "")) + 1;
		assertEquals("จำนวนที่ชม : " + String.format("%,d", views), Server.text(list.getAdapter().getView(0, null, list), R.id.programlistitem_tvViewCount));
	}

	@Test
	public void sourceTypesResolveTheirVideo() throws Exception {
		ProgramlistActivity activity = episodes("101", "สุดแค้นแสนรัก");
		// 13: the playlist's second entry.
		Intent video = tap(activity, 2);
		assertEquals("http://video.mthai.com/media/mth13five_720.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
		// 14: the page's source tag for the key.
		assertEquals("http://video.mthai.com/media/mth14four_360.mp4", tap(activity, 3).getDataString());
		// 15: the page shows the source only to the episode's password, posted.
		assertEquals("http://video.mthai.com/media/mth15three_360.mp4", tap(activity, 4).getDataString());
		assertEquals(1, Server.count("POST /player.php?id=24Mmth15threeM0&sinzaa=1"));
		// 12: the key is the video's URL.
		video = tap(activity, 5);
		assertEquals("http://video.mthai.com/media/direct2.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void severalPartsOpenTheirListAndOnlyCommasShowNoVideo() throws Exception {
		ProgramlistActivity activity = episodes("101", "สุดแค้นแสนรัก");
		Intent parts = tap(activity, 1);
		assertEquals(EPActivity.class.getName(), parts.getComponent().getClassName());
		assertEquals(3, parts.getStringArrayExtra(ProgramlistActivity.PROGRAMLIST_YOUTUBE).length);

		list(activity).performItemClick(null, 6, 6);
		assertEquals("ไม่พบวิดีโอ", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Server.count("/api/viewProgramlist/1101?"));
	}

	@Test
	public void longPressSharesTheShortLinkOrTheLongOneWhenTheShortenerFails() throws Exception {
		ProgramlistActivity activity = episodes("101", "สุดแค้นแสนรัก");
		String longLink = "http://www.appserver.example/share/1107_af51af79e81e45385d0cb2b54d3e3403";
		String text = "สุดแค้นแสนรัก - 7 - ตอนจบ via TV Thailand for Android ";

		ListView list = list(activity);
		list.setSelection(0);
		Server.waitFor(() -> list.getFirstVisiblePosition() == 0);
		Server.longPress(list, 0);
		String shared = Server.started(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.matches(text + "http://short\\.appserver\\.example/\\w+"));
		// The long press does not also play the episode.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, Server.count("longUrl=" + android.net.Uri.encode(longLink)));

		StandInServer.stop();
		try {
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			// The shortener's answer is not awaited on the main thread.
			assertNull(shadowOf(activity).getNextStartedActivity());
			shared = Server.started(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
			assertEquals(text + longLink, shared);
		} finally {
			Server.start();
		}
	}

	@Test
	public void aRefreshThatFailsLeavesAListThatTakesPresses() throws Exception {
		Intent intent = new Intent().putExtra(ProgramActivity.PROGRAM_ID, "101").putExtra(ProgramActivity.PROGRAM_TITLE, "x");
		ProgramlistActivity activity = Robolectric.buildActivity(ProgramlistActivity.class, intent).setup().get();
		ListView list = list(activity);
		// Two pages show, the footer below them.
		Server.waitFor(() -> list.getAdapter().getCount() == 8);
		StandInServer.stop();
		try {
			shadowOf(activity).clickMenuItem(R.id.refresh_menu);
			Server.waitFor(() -> "Hey!, Loading fail try again.".equals(ShadowToast.getTextOfLatestToast()));
			Server.longPress(list, list.getFirstVisiblePosition());
			assertEquals(1, list.getCount());
		} finally {
			Server.start();
		}
	}

	@Test
	public void detailMenuShowsTheProgramDetail() throws Exception {
		ProgramlistActivity activity = episodes("101", "สุดแค้นแสนรัก");
		shadowOf(activity).clickMenuItem(R.id.detail_menu);
		Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("สุดแค้นแสนรัก", shadowOf(dialog).getTitle().toString());
		String text = ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).getText().toString();
		assertTrue(text, text.contains("ละครเรื่องยาวของช่อง 3") && text.contains("จันทร์-อังคาร 20.20 น.") && text.contains(": 7"));
	}
}
