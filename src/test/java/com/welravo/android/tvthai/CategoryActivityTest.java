/*
 * Drives CategoryActivity under Robolectric against a server started before each test: the
 * category list, a failed load, pull-to-refresh, the server message with the update button, the
 * options menu and the search configuration. The list is the ListView inside
 * PullToRefreshListView; its header row is position 0, so the first category is position 1 and
 * three categories count as 4 rows.
 */
package com.welravo.android.tvthai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	@Before
	public void server() throws Exception {
		Server.start();
	}

	/**
	 * Started with the package's launch intent, as the launcher would start it.
	 */
	private CategoryActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.welravo.android.tvthai");
		return (CategoryActivity) Robolectric.buildActivity(CategoryActivity.class, launch).setup().get();
	}

	private static ListView list(CategoryActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.lvCategory)).getRefreshableView();
	}

	@Test
	public void launcherListsCategoriesAndATapOpensTheirPrograms() throws Exception {
		CategoryActivity activity = launch();
		ListView list = list(activity);
		// The pull header, the three categories, and no footer once they loaded.
		Server.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("ละคร", list.getItemAtPosition(1).toString());
		assertEquals("สารคดี", list.getItemAtPosition(3).toString());

		// Position 2 is the second category, so the extras carry id "2" and name "Variety".
		list.performItemClick(null, 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("2", started.getStringExtra(CategoryActivity.CAT_ID));
		assertEquals("Variety", started.getStringExtra(CategoryActivity.CAT_NAME));
		// The header row opens nothing.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedLoadShowsLoadingFailure() throws Exception {
		// With the server stopped the category request fails; finally restarts it even if an
		// assertion fails.
		StandInServer.stop();
		try {
			CategoryActivity activity = launch();
			Server.waitFor(() -> "Loading Failure".equals(ShadowToast.getTextOfLatestToast()));
			// Only the pull header stays.
			assertEquals(1, list(activity).getAdapter().getCount());
		} finally {
			Server.start();
		}
	}

	@Test
	public void pullingTheListDownReloadsIt() throws Exception {
		CategoryActivity activity = launch();
		ListView list = list(activity);
		Server.waitFor(() -> list.getAdapter().getCount() == 4);
		// Taken after the first load, so the pull can be shown to cause exactly one more request.
		long loads = Server.count("/api/getCategory/");

		long now = SystemClock.uptimeMillis();
		// A drag with one downTime, moving 390 pixels down from the list's top over 200 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 400, 0));

		Server.waitFor(() -> Server.count("/api/getCategory/") == loads + 1);
		// Still 4 rows after the reload, so it replaced the categories rather than adding to them.
		Server.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Variety", list.getItemAtPosition(2).toString());
	}

	@Test
	public void serverMessageShowsOncePerIdAndUpdateShowsForANewerVersion() throws Exception {
		CategoryActivity activity = launch();
		// The message dialog comes from a request, so the test waits for it rather than checking
		// at once.
		Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ข่าวจากทีมงาน", shadowOf(dialog).getTitle().toString());
		assertEquals("New programmes every week.", shadowOf(dialog).getMessage().toString());
		assertEquals("Visit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The server's versionCode 2 is above the app's 1.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpdate).getVisibility());

		// The positive button opens the message's link; Server.idle lets the queued work run
		// before the started activity is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Server.idle();
		assertEquals("http://www.appserver.example/news",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// The same message id is not shown again.
		ShadowAlertDialog.reset();
		launch();
		Server.waitFor(() -> Server.count("/api/getMessageAndroid/") >= 2);
		// The sleep and idle give a late reply time to show a dialog before asserting that none
		// came.
		Thread.sleep(300);
		Server.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mainMenuItems() throws Exception {
		CategoryActivity activity = launch();
		Server.waitFor(() -> list(activity).getAdapter().getCount() == 4);

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.about_title), shadowOf(about).getTitle().toString());
		assertEquals(activity.getString(R.string.about_detail), shadowOf(about).getMessage().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_send_mail);
		// The mail item starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.company_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject carries the app's version name, 1.0 here.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" v.1.0 "));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\nSent from "));

		shadowOf(activity).clickMenuItem(R.id.menu_facebook);
		assertEquals("http://www.facebook.com/example.page", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_dev);
		assertEquals("http://www.devsite.example", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_pref);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
		assertEquals(BookmarkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The search item asks for the search dialog, which the searchable configuration serves.
		shadowOf(activity).clickMenuItem(R.id.menu_search);
	}

	@Test
	public void searchResolvesToTheSearchableConfiguration() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ActivityInfo info = app.getPackageManager().getActivityInfo(
				new ComponentName(app, CategoryActivity.class), PackageManager.GET_META_DATA);
		String searchActivity = info.metaData.getString("android.app.default_searchable");
		// The value is appended to the package name, so it must be a relative class name.
		ComponentName target = new ComponentName(app.getPackageName(), app.getPackageName() + searchActivity);
		// What SearchManager.getSearchableInfo reads (Robolectric's SearchManager answers null).
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app,
				app.getPackageManager().getActivityInfo(target, PackageManager.GET_META_DATA), 0);
		assertNotNull(searchable);
		assertEquals(R.string.search_hint, searchable.getHintId());
		assertEquals(ProgramActivity.class.getName(), searchable.getSearchActivity().getClassName());
	}
}
