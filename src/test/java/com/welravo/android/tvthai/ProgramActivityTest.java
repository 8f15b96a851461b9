/*
 * Drives ProgramActivity against the test server, opened either for a category by its id and name
 * or for a search through ACTION_SEARCH. It checks paged loading with its footer, refresh while a
 * page is pending, opening a program, an empty result closing the screen, the detail dialog, the
 * in-house ads and search paging. Request counts are read from the server by path, and loaded()
 * waits until the footer is gone, which marks the end of paging.
 */
package com.welravo.android.tvthai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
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
public class ProgramActivityTest {

	@Before
	public void server() throws Exception {
		Server.start();
	}

	static ProgramActivity category(String id, String name) {
		// The extras as the category list sends them.
		Intent intent = new Intent().putExtra(CategoryActivity.CAT_ID, id).putExtra(CategoryActivity.CAT_NAME, name);
		return Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
	}

	private static ProgramActivity search(String keyword) {
		// As the search dialog would deliver the query.
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, keyword);
		return Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
	}

	static ListView list(ProgramActivity activity) {
		return (ListView) activity.findViewById(R.id.lvProgram);
	}

	/** The screen's list once its paging ended, the empty page having removed the footer. */
	private static ListView loaded(ProgramActivity activity) throws InterruptedException {
		ListView list = list(activity);
		Server.waitFor(() -> list.getFooterViewsCount() == 0);
		return list;
	}

	@Test
	public void listsACategoryPageByPageWithThumbnailsAndRefreshes() throws Exception {
		ProgramActivity activity = category("1", "ละคร");
		// Seven programs come in pages of five; the empty page from 7 on removes the footer.
		ListView list = loaded(activity);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("ละคร", activity.getTitle().toString());
		// Each later page is asked for at the number of rows already shown: 5 after the first
		// page, 7 after the second.
		assertEquals(1, Server.count("/api/getProgram/1/5?"));
		assertEquals(1, Server.count("/api/getProgram/1/7?"));

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("สุดแค้นแสนรัก", Server.text(row, R.id.videoitem_tvTitle));
		assertEquals("จันทร์-อังคาร 20.20 น.", Server.text(row, R.id.videoitem_tvDetail));
		ImageView thumb = (ImageView) row.findViewById(R.id.videoitem_imgThumb);
		Server.waitFor(() -> !Server.showsLoading(thumb));

		// The refresh reloads from the first page and pages again, though paging had ended. A
		// second refresh while the next page is on its way drops that page when it comes.
		StandInServer.hold("/api/getProgram/1/5");
		try {
			shadowOf(activity).clickMenuItem(R.id.menu_refresh);
			Server.waitFor(() -> Server.count("/api/getProgram/1/5?") == 2);
			shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		} finally {
			// Released in finally, so a failed assertion never leaves the server holding requests.
			StandInServer.release();
		}
		loaded(activity);
		// Still 7 rows with the first program first, so the dropped page added nothing twice.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("สุดแค้นแสนรัก", Server.text(list.getAdapter().getView(0, null, list), R.id.videoitem_tvTitle));
	}

	@Test
	public void aTapOpensTheProgramsEpisodes() throws Exception {
		ProgramActivity activity = category("1", "ละคร");
		ListView list = loaded(activity);
		assertEquals(7, list.getAdapter().getCount());
		// The list has no header, so position 1 is the second program, 102.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProgramlistActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("102", started.getStringExtra(ProgramActivity.PROGRAM_ID));
		assertEquals("Sunset Love", started.getStringExtra(ProgramActivity.PROGRAM_TITLE));
	}

	@Test
	public void anEmptyCategoryClosesWithProgramNotFound() throws Exception {
		// Category 3 has no programs; the screen finishes after a toast.
		ProgramActivity activity = category("3", "สารคดี");
		Server.waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.programm_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressShowsTheProgramDetail() throws Exception {
		ProgramActivity activity = category("1", "ละคร");
		ListView list = loaded(activity);
		assertEquals(7, list.getAdapter().getCount());
		// A long press rather than a tap opens the detail.
		Server.longPress(list, 1);
		Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The long press does not also open the program.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sunset Love", shadowOf(dialog).getTitle().toString());
		ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
		// The dialog's layout holds the image at child 0 and the text at child 1; ": 1" is the
		// episode count.
		String text = ((TextView) view.getChildAt(1)).getText().toString();
		assertTrue(text, text.contains("A love story by the sea.") && text.contains("Friday 20:30") && text.contains(": 1"));
		// The program's thumbnail replaces the loading image.
		Server.waitFor(() -> !Server.showsLoading((ImageView) view.getChildAt(0)));
	}

	@Test
	public void inHouseAdsReplaceTheBannerForTheirTimeAndRotate() throws Exception {
		ProgramActivity activity = category("1", "ละคร");
		View banner = activity.findViewById(R.id.adView);
		WebView ad = (WebView) activity.findViewById(R.id.in_house_ad);
		// At first the banner shows and the in-house ad is hidden.
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.GONE, ad.getVisibility());

		// Server.advanceUntil keeps the run going until the condition holds, here until the first
		// ad shows in place of the banner.
		Server.advanceUntil(() -> ad.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, banner.getVisibility());
		String first = shadowOf(ad).getLastLoadedUrl();
		// A changed url shows the rotation reached the second ad.
		Server.advanceUntil(() -> !first.equals(shadowOf(ad).getLastLoadedUrl()));
		String second = shadowOf(ad).getLastLoadedUrl();
		assertNotEquals(first, second);
		assertTrue(second.startsWith("http://tv.example/ads/"));
		// After the last ad's time the banner is back.
		Server.advanceUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void searchListsMatchingProgramsPageByPageAndOpensOne() throws Exception {
		// Search for "n" returns 6 programs; the title is the keyword.
		ProgramActivity activity = search("n");
		ListView list = loaded(activity);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("n", activity.getTitle().toString());
		// The second page is asked for at 5 with the keyword as a query parameter.
		assertEquals(1, Server.count("/api/getProgramSearch/5/?keyword=n&"));
		assertEquals("Sunset Love", Server.text(list.getAdapter().getView(0, null, list), R.id.videoitem_tvTitle));

		// Position 5 is the sixth result, program 204.
		list.performItemClick(null, 5, 5);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProgramlistActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("204", started.getStringExtra(ProgramActivity.PROGRAM_ID));
	}

	@Test
	public void aSearchWithoutMatchClosesWithProgramNotFound() throws Exception {
		// A keyword that matches nothing finishes the screen after a toast.
		ProgramActivity activity = search("ไม่มีรายการนี้");
		Server.waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.programm_not_found), ShadowToast.getTextOfLatestToast());
		// The first page is requested at 0 with the keyword sent percent-encoded.
		assertFalse(Server.count("/api/getProgramSearch/0/?keyword=%E0%B9%84") == 0);
	}
}
