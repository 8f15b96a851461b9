/*
 * Gathers helpers the screens share: one eagerly made instance carrying a single AsyncHttpClient,
 * UTF-8 URL encoding, the program detail dialog, a plain-text share chooser and a fixed iOS
 * browser user agent. The dialog lays out an ImageView, filled through ImageLoader, above the
 * detail text.
 */
package com.welravo.android.tvthai.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravo.android.tvthai.lazylist.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TVThaiUtility {

	/**
	 * Created when the class loads, so getInstance always returns this same object and every
	 * caller shares its client.
	 */
	private static TVThaiUtility instances = new TVThaiUtility();

	/**
	 * Name of the preferences file shared by the screens and the widget, and the key of the last
	 * server message shown.
	 */
	public static final String PROGRAM_PREFS = "PROGRAM_PREFS";
	public static final String MESSAGE_ID = "MESSAGE_ID";

	/**
	 * One client for all API requests of the screens.
	 */
	public AsyncHttpClient client = new AsyncHttpClient();

	private TVThaiUtility() {}

	static public synchronized TVThaiUtility getInstance() {
		return instances;
	}

	/**
	 * Uses form encoding, so "a b" becomes "a+b" and non-ASCII characters go out as
	 * percent-escaped UTF-8 bytes.
	 */
	public String URLEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the unencoded text.
			return text;
		}
	}

	/**
	 * The program detail dialog: the thumbnail, the detail, the air time and the number of
	 * episodes.
	 */
	public static void showDialogMessage(Activity activity, String title, String thumbnail,
			String detail, String time, int count) {
		ImageView image = new ImageView(activity);
		// The tag must be set before DisplayImage, which places the image only while the tag still
		// equals the url.
		image.setTag(thumbnail);
		// The loader gets the application context for its cache folder and the activity for
		// posting to the UI thread.
		new ImageLoader(activity.getApplicationContext()).DisplayImage(thumbnail, activity, image);

		TextView text = new TextView(activity);
		text.setPadding(16, 16, 16, 16);
		// The count ends the text after its label, so a count of 1 makes the text end with ": 1".
		text.setText(detail + "\n\nออกอากาศ : " + time + "\nจำนวนตอน : " + count);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(image);
		layout.addView(text);

		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(layout)
				.setPositiveButton("Close", null)
				.show();
	}

	public static void share(Activity activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Wrapped in a chooser, so the user picks the app that sends.
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}

	/**
	 * The video pages answer with playable sources only to an iOS browser.
	 */
	public static String getUserAgentiOS(Context context) {
		return "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26"
				+ " (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
	}
}
