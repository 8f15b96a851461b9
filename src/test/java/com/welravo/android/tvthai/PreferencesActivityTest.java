/*
 * Drives PreferencesActivity against the test server: the widget period is saved in milliseconds,
 * the thumbnail switch changes the parts screen, and clearing the cache empties the folder
 * ImageLoader fills.
 */
package com.welravo.android.tvthai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	@Before
	public void server() throws Exception {
		Server.start();
	}

	/**
	 * A new screen each call, so saved values are read back as a fresh start would show them.
	 */
	private static PreferencesActivity preferences() {
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	@Test
	public void savesTheWidgetPeriodInMillisecondsAndIgnoresAnEmptyField() {
		PreferencesActivity activity = preferences();
		EditText period = (EditText) activity.findViewById(R.id.editTextWidgetPeriod);
		// The default period is 600 seconds.
		assertEquals("600", period.getText().toString());

		period.setText("45");
		activity.findViewById(R.id.buttonSaveWidgetPeriod).performClick();
		assertEquals("Save Success", ShadowToast.getTextOfLatestToast());
		period.setText("");
		// The empty field is ignored: the stored value stays 45 times 1000, 45000.
		activity.findViewById(R.id.buttonSaveWidgetPeriod).performClick();
		assertEquals(45000, activity.getSharedPreferences("PROGRAM_PREFS", Context.MODE_PRIVATE).getInt("WIDGET_PERIOD", 0));
		// A new screen divides by 1000 again, 45000 back to "45".
		assertEquals("45", preferences().<EditText>findViewById(R.id.editTextWidgetPeriod).getText().toString());
	}

	@Test
	public void theThumbnailSwitchDecidesWhetherPartsShowThem() throws Exception {
		CheckBox thumbnails = preferences().findViewById(R.id.cbDisplayThumnail);
		// Thumbnails are on by default; the click turns them off.
		assertTrue(thumbnails.isChecked());
		thumbnails.performClick();

		EPActivity parts = EPActivityTest.parts("101", "สุดแค้นแสนรัก", 1);
		ListView list = EPActivityTest.list(parts);
		View row = list.getAdapter().getView(0, null, list);
		// A row made after the switch hides its thumbnail, so the setting is read when rows are
		// built.
		assertEquals(View.GONE, row.findViewById(R.id.epitem_imgThumb).getVisibility());
	}

	@Test
	public void thumbnailsLandInTheCacheThatClearingEmpties() throws Exception {
		ProgramActivity programs = ProgramActivityTest.category("1", "ละคร");
		ListView list = ProgramActivityTest.list(programs);
		Server.waitFor(() -> list.getAdapter().getCount() > 1);
		// Loading the first program's thumbnail writes a file into the cache folder.
		ImageView thumb = list.getAdapter().getView(0, null, list).findViewById(R.id.videoitem_imgThumb);
		Server.waitFor(() -> !Server.showsLoading(thumb));
		// External storage is not mounted here, so the cache is the app's cache folder.
		File cache = programs.getCacheDir();
		assertTrue(cache.list().length > 0);

		PreferencesActivity activity = preferences();
		// The clear button asks first; the positive button clears, and Server.idle lets that work
		// finish.
		activity.findViewById(R.id.btnClearCache).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Server.idle();
		assertEquals("Clear Cache Successfully.", ShadowToast.getTextOfLatestToast());
		// The folder now holds nothing, and the confirm dialog has closed.
		assertEquals(0, cache.list().length);
		assertFalse(confirm.isShowing());
	}
}
