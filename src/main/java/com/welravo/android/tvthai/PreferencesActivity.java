/*
 * Settings screen backed by the PROGRAM_PREFS file: it edits the widget period, toggles YouTube
 * thumbnails in the episode list and clears a cache folder. Stored values are loaded into the
 * views in onCreate and written back by the listeners, each saving with commit.
 */
package com.welravo.android.tvthai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.welravo.android.tvthai.utils.TVThaiUtility;

import java.io.File;

public class PreferencesActivity extends Activity{
	
	private TVThaiUtility utils = TVThaiUtility.getInstance();
	private SharedPreferences mySharedPreferences;
	private EditText editTextWidgetPeriod;
	private Button buttonSaveWidgetPeriod;
	private Button btnClearCache;
	private File cacheDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferences);

		mySharedPreferences = getSharedPreferences("PROGRAM_PREFS",
				Activity.MODE_PRIVATE);

		editTextWidgetPeriod = (EditText) findViewById(R.id.editTextWidgetPeriod);
		buttonSaveWidgetPeriod = (Button) findViewById(R.id.buttonSaveWidgetPeriod);
		
		// Stored in milliseconds but shown in seconds; the default 600000 ms shows as 600.
		int period = mySharedPreferences.getInt("WIDGET_PERIOD", 600000);
		editTextWidgetPeriod.setText(Integer.toString(period/1000));

		buttonSaveWidgetPeriod.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String period = editTextWidgetPeriod.getText().toString();

				// An empty field does nothing; text that is not a whole number is only logged,
				// with nothing saved and no toast.
				if (!period.equals("")){

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextWidgetPeriod
							.getWindowToken(), 0);

					try {

						int periodInt = Integer.parseInt(editTextWidgetPeriod.getText()
								.toString());

						SharedPreferences.Editor edit = mySharedPreferences.edit();
						// Seconds typed are saved as milliseconds: "300" becomes 300000.
						edit.putInt("WIDGET_PERIOD", periodInt * 1000);
						edit.commit();
						Toast.makeText(PreferencesActivity.this, "Save Success", Toast.LENGTH_LONG).show();
					} catch (NumberFormatException ex) {
						Log.e("SaveWidgetPeriod", "NumberFormatException");
					}
				}
			}
		});
		
		Boolean displayYoutubeThumbnail = mySharedPreferences.getBoolean("DISPLAY_YOUTUBE_THUMBNAIL", true);
		CheckBox cbDisplayThumnail = (CheckBox) findViewById(R.id.cbDisplayThumnail);
		cbDisplayThumnail.setChecked(displayYoutubeThumbnail);
		cbDisplayThumnail.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Written on every toggle; EPActivity reads this key only when it is created.
				SharedPreferences.Editor edit = mySharedPreferences.edit();
				edit.putBoolean("DISPLAY_YOUTUBE_THUMBNAIL", checked);
				edit.commit();
			}
		});


		btnClearCache = (Button) findViewById(R.id.btnClearCache);
		btnClearCache.setOnClickListener(clickClearCache);

	}
	
	private View.OnClickListener clickClearCache = new View.OnClickListener() {

		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					PreferencesActivity.this);
			builder.setMessage("Do you want to Clear Cache?")
					.setCancelable(false)
					.setPositiveButton("Comfirm",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// Uses the tvthai folder on external storage when it is
									// mounted, otherwise the app's internal cache directory, and
									// creates the folder if missing.
									if (Environment
											.getExternalStorageState()
											.equals(
													Environment.MEDIA_MOUNTED)) {
										cacheDir = new File(
												Environment
														.getExternalStorageDirectory(),
												"tvthai");
									} else {
										cacheDir = getApplicationContext()
												.getCacheDir();
									}

									if (!cacheDir.exists()) {
										cacheDir.mkdirs();
									}
									try {
										String[] children = cacheDir.list();
										int countFile = 0;

										// Deletes only direct children; File.delete fails on a
										// non-empty subfolder, which leaves the count short and
										// reports failure. An empty folder counts as success,
										// since 0 equals 0.
										for (int i = 0; i < children.length; i++) {
											if (new File(cacheDir, children[i])
													.delete()) {
												countFile ++;
											}
										}
										String strResult = "Clear Cache Unsuccessfully.";
										if (children.length == countFile) {
											strResult = "Clear Cache Successfully.";
										}
										Toast.makeText(PreferencesActivity.this,
												strResult, Toast.LENGTH_LONG)
												.show();
										dialog.cancel();
									} catch (Exception e) {
									}
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
}
