/*
 * Stand-in for the Google Analytics tracker, an outside analytics service that is not available
 * here. It keeps the calls that the app makes and only logs them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.d("Analytics", "session " + accountId);
	}

	public void trackPageView(String page) {
		Log.d("Analytics", "page " + page);
	}

	public void stopSession() {
		Log.d("Analytics", "session stopped");
	}
}
