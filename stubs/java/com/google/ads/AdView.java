/*
 * Stand-in for the AdMob banner of an outside ad service that is not available here: a plain
 * view that shows a placeholder banner once an ad is requested.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void loadAd(AdRequest request) {
		setText("Advertisement");
	}
}
