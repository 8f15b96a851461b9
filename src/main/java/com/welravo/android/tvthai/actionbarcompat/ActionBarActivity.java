package com.welravo.android.tvthai.actionbarcompat;

import android.app.Activity;

/**
 * Base of the screens that show the action bar; the app's theme gives the bar itself.
 */
public class ActionBarActivity extends Activity {
}
