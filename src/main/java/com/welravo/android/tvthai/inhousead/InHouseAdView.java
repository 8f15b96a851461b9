/*
 * Shows rotating in-house ads in a WebView in place of another view. loadAdAndSwitch stores both
 * views and, 1000 ms later, requests the ad list; the response handler appends each ad to adLists
 * and starts the rotation after delayStart ms. startRotateAd loads a random remaining ad, removes
 * it from the list, shows the WebView in place of the other view, and after that ad's time swaps
 * the views back and calls itself. Once the list is empty, rotation stops with the other view
 * showing. Every delayed step goes through the one handler.
 */
package com.welravo.android.tvthai.inhousead;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InHouseAdView {
	
	protected View mView;
	protected Context mContext;
	protected WebView mWebView;
	protected String InHouseAdAPI = "http://tv.example/api/getInHouseAd?time=";
	/**
	 * A Handler made with no arguments binds to the constructing thread's Looper, so every posted
	 * step, view changes included, runs on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Milliseconds before the first ad; the default of 5000 is replaced by the response's
	 * delayStart.
	 */
	protected int delayStart = 5000;

	ArrayList<AdRotate> adLists = new ArrayList<AdRotate>();
	AsyncHttpClient client = new AsyncHttpClient();
	
	public InHouseAdView(Context context)
	{
		mContext = context;	
	}
	
	public void loadAdAndSwitch(WebView webView, View view)
	{
  		mWebView 	= webView;
		mView 		= view;
		
		handler.postDelayed(new Runnable (){

			@Override
			public void run() {
					
				// The time value is milliseconds divided by 100000 in integer math, so it changes
				// once every 100 seconds; 250000 ms and 299999 ms both send 2.
				client.get(InHouseAdAPI + String.valueOf(System.currentTimeMillis()/100000), 
						jsonHttpResponse);
			}}, 1*1000);
	}
	
  	private JsonHttpResponseHandler jsonHttpResponse = new JsonHttpResponseHandler() {
	    @Override
	    public void onSuccess(JSONObject jObj) {
	        try 
	        {
	            JSONArray jAds = jObj.getJSONArray("ads");
	            // A missing "ads" or "delayStart" key or a bad ad entry ends in the catch; ads
	            // added before a bad entry stay in the list, but no rotation is scheduled.
	            delayStart = jObj.getInt("delayStart");

	            int adLength = jAds.length();

	            for(int i=0; i< adLength; i++){
	            	JSONObject adObj = jAds.getJSONObject(i);
	            	// An ad's time is used directly as the postDelayed delay, in milliseconds.
	            	AdRotate adR = new AdRotate(adObj.getString("name"), adObj.getString("url"), adObj.getInt("time"));
	            	// Ads are appended, so loading again adds to any ads not yet shown.
	            	adLists.add(adR);
	            }

	            handler.postDelayed(new Runnable (){

					@Override
					public void run() {
				
						startRotateAd();
					}}, delayStart);
	        } catch (JSONException e) 
	        {
	            Log.e("InHouseAd", "JSONException");
	        }
	    }
	    
	    @Override
	    public void onFailure(Throwable e) {
	    }
	};
	
	public void startRotateAd()
	{
		// choose random
		
		if (adLists.size() > 0)
		{
			Random r = new Random();
		    int rand = r.nextInt(adLists.size());
		    final AdRotate adRotate = adLists.get(rand);
	
		    mWebView.setWebViewClient(new WebViewClient() {
		    	@Override
		    	public boolean shouldOverrideUrlLoading(WebView view, String url)
		    	{
		    		// check first page
		    		if (!url.equals(adRotate.getUrl()))
		    		{
						Intent inet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mContext.startActivity(inet);
						return true;
					}
		    		
					return super.shouldOverrideUrlLoading(view, url);
		    	}		    	
		    });
		    mWebView.loadUrl(adRotate.getUrl());
		    
		    // Each fetched ad is shown once, and the list shrinking to empty is what ends the
		    // recursion.
		    adLists.remove(rand);
		    
		    // load webview and start timer
		    mView.setVisibility(View.GONE);
		    mWebView.setVisibility(View.VISIBLE);

	        // After the ad's own time, the views swap back and the next random ad, if any,
	        // follows.
	        handler.postDelayed(new Runnable (){

				@Override
				public void run() {
					// stop and load the next ad.
					mView.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
					
					startRotateAd();
				}}, adRotate.getTime());
		}
	}
}
