/*
 * Lists the episodes of one program and plays the one tapped. onCreate unpacks the program and its
 * array of per-episode video strings from the starting intent, builds one EPItem per string and
 * hands the list to EPItemAdapter. The click listener picks a route from the item's source type
 * code. Three routes fetch JSON or a page asynchronously, look for a video URL whose last path
 * segment starts with the item's video key, and retry through the shared retryCount until it
 * passes five. The options menu closes the screen or shares a shortened program link.
 */
package com.welravo.android.tvthai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.welravo.android.tvthai.ep.EPItem;
import com.welravo.android.tvthai.ep.EPItemAdapter;
import com.welravo.android.tvthai.programlist.ProgramListItem;
import com.welravo.android.tvthai.utils.MD5;
import com.welravo.android.tvthai.utils.SerializerObject;
import com.welravo.android.tvthai.utils.TVThaiUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class EPActivity extends Activity {


	private TVThaiUtility utils = TVThaiUtility.getInstance();
	private ProgramListItem programItem;
	private String programlist_id;
	private String[] programlist_youtube;
	private ListView lvEP;
	private EPItemAdapter epAA;
	/**
	 * Backs the adapter; filled once in onCreate and indexed by list position in playVideo, so its
	 * order is the on-screen order.
	 */
	private ArrayList<EPItem> epItems = new ArrayList<EPItem>();
	/**
	 * Shared by all three loaders: each click on a fetched source type resets it to zero and each
	 * load call adds one, so one click makes at most five requests, and the sixth call shows a
	 * toast instead.
	 */
	private int retryCount = 0;
	
	private GoogleAnalyticsTracker tracker;

	/**
	 * Never shown; created only so loadMThaiVideo can send the device's default WebView user
	 * agent.
	 */
	WebView webView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = GoogleAnalyticsTracker.getInstance();
		
		setContentView(R.layout.ep);

		webView = new WebView(this);
		lvEP = (ListView) findViewById(R.id.lvEP);

		Bundle bundle = getIntent().getExtras();
		// The program arrives as a serialized byte array under "data", while the episode strings
		// arrive separately, one per episode.
		programItem = (ProgramListItem) SerializerObject.deserializeObject((byte[]) bundle.get("data"));
		programlist_id = programItem.getProgramlist_id();
		programlist_youtube = bundle.getStringArray("PROGRAMLIST_YOUTUBE");

		setTitle(programItem.getProgramlist_title());

		SharedPreferences mySharedPreferences = getSharedPreferences("PROGRAM_PREFS", Activity.MODE_PRIVATE);
		// Same preference file and key that PreferencesActivity writes, read once here, so a
		// change applies the next time this screen opens.
		Boolean displayYoutubeThumbnail = mySharedPreferences.getBoolean("DISPLAY_YOUTUBE_THUMBNAIL", true);
		
		epAA = new EPItemAdapter(this, epItems, displayYoutubeThumbnail);
		lvEP.setAdapter(epAA);
		
		EPItem epItem;
		int proLength = programlist_youtube.length;
		// Episode numbers are 1-based: an array of three strings gives items numbered "1", "2",
		// "3", all sharing the program's episode field and source type.
		for(int i=0; i < proLength; i++){
			epItem = new EPItem(
					programItem.getProgramlist_ep(),
					String.valueOf(i + 1), programlist_youtube[i], programItem.getProgramlist_src_type());
			epItems.add(epItem);
		}

		// Items were added after setAdapter, so the adapter must be told the data changed before
		// the list shows them.
		epAA.notifyDataSetChanged();

		lvEP.setOnItemClickListener(playVideo);
	}

	private AdapterView.OnItemClickListener playVideo = new AdapterView.OnItemClickListener(){  
		public void onItemClick(AdapterView<?> parent, View v, int position, long id){
			try{
				EPItem epItem = epItems.get(position);
				String srcType = epItem.getSrc_type();
				String videoKey = epItem.getEp_video_key();
				Uri uriVideo = epItem.getEp_youtube_url();

				if (srcType.equals("13")) {
					retryCount = 0;
					loadMThaiVideo(videoKey, uriVideo);
				}else if (srcType.equals("14")) {
					retryCount = 0;
					loadMThaiVideoFromWeb(videoKey, uriVideo);
				}else if (srcType.equals("15")) {
					retryCount = 0;
					loadMThaiVideoWithPassword(videoKey, uriVideo, programItem.getProgramlist_password());
				}else if (srcType.equals("12")){
					startViedo(uriVideo);
				}else if (srcType.equals("11")){
					startActivity(new Intent(Intent.ACTION_VIEW, uriVideo));
				}else {
					startActivity(new Intent(Intent.ACTION_VIEW, uriVideo));
				}
			}catch (Exception e) {
				Log.e("playVideo", "Error");
			}

		}
	};

	private void startViedo(Uri videoUri) {
		Intent intentVideo = new Intent(Intent.ACTION_VIEW, videoUri);
		intentVideo.setDataAndType(videoUri, "video/*");
		startActivity(intentVideo);
	}
	
	private void loadMThaiVideo(final String videoKey, final Uri uriAPI) {
		retryCount ++;
		if (retryCount > 5) {
			Toast.makeText(this, "Can't load video", Toast.LENGTH_LONG).show();
		}else {
			AsyncHttpClient videoClient = new AsyncHttpClient();
			// Sends the default WebView user agent, while the two HTML loaders send the agent from
			// TVThaiUtility.getUserAgentiOS.
			videoClient.setUserAgent(webView.getSettings().getUserAgentString());

			videoClient.get(uriAPI.toString(),
					new AsyncHttpResponseHandler() {

				ProgressDialog dialog;

				@Override
				public void onSuccess(String content) {

					try {
						JSONObject jObj = new JSONObject(content);
						// Takes the second entry (index 1) of the "playlist" array; a missing key
						// or a shorter array throws JSONException and shows the problem toast
						// without retrying.
						String videoUrl = jObj.getJSONArray("playlist").getJSONObject(1).getString("url");
						String[] seperateUrl = videoUrl.split("/");
						if (seperateUrl.length == 0) {
							return;
						}else {
							if (seperateUrl[seperateUrl.length - 1].startsWith(videoKey)) {
								startViedo(Uri.parse(videoUrl));
							}else{
								loadMThaiVideo(videoKey, uriAPI);
							}
						}
					}catch (JSONException e) {
						Toast.makeText(EPActivity.this,
								"Video have problem!!!",
								Toast.LENGTH_LONG).show();
					}

				}

				@Override
				public void onStart() {
					// Each request, retries included, gets its own handler and dialog, shown here
					// and closed in onFinish after success or failure.
					dialog = ProgressDialog.show(
							EPActivity.this,
							"", "Loading, Please wait...", true);
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(EPActivity.this,
							"Loading fail!!!",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void loadMThaiVideoFromWeb(final String videoKey, final Uri uriAPI) {
		retryCount ++;
		if (retryCount > 5) {
			Toast.makeText(this, "Can't load video", Toast.LENGTH_LONG).show();
		}else {
			AsyncHttpClient videoClient = new AsyncHttpClient();
			videoClient.setUserAgent(TVThaiUtility.getUserAgentiOS(this));

			videoClient.get(uriAPI.toString(),
					new AsyncHttpResponseHandler() {

				ProgressDialog dialog;

				@Override
				public void onSuccess(String content) {

					try{
						// Scans every source tag in page order and plays the first whose src has a
						// last path segment starting with the key; if none matches, the page is
						// fetched again against the retry budget.
						Document doc = Jsoup.parse(content);
						Elements elSource = doc.getElementsByTag("source");
						for (int i = 0; i < elSource.size(); i++) {
							String videoUrl = elSource.get(i).attr("src");
							String[] seperateUrl = videoUrl.split("/");
							if (seperateUrl.length == 0) {
								return;
							}else {
								if (seperateUrl[seperateUrl.length - 1].startsWith(videoKey)) {
									startViedo(Uri.parse(videoUrl));
									return;
								}
							}
						}
						loadMThaiVideoFromWeb(videoKey, uriAPI);
					}catch (Exception e) {
						Toast.makeText(EPActivity.this, 
								"Video have problem!!!", 
								Toast.LENGTH_LONG).show();
					}
					super.onSuccess(content);
				}

				@Override
				public void onStart() {
					dialog = ProgressDialog.show(
							EPActivity.this,
							"", "Loading, Please wait...", true);
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(EPActivity.this, 
							"Loading fail!!!",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void loadMThaiVideoWithPassword(final String videoKey, final Uri uriAPI, final String password) {
		retryCount ++;
		if (retryCount > 5) {
			Toast.makeText(this, "Can't load video", Toast.LENGTH_LONG).show();
		}else {
			AsyncHttpClient videoClient = new AsyncHttpClient();
			videoClient.setUserAgent(TVThaiUtility.getUserAgentiOS(this));

			RequestParams params = new RequestParams();
			// The program's password goes as form field clip_password in a POST; otherwise this
			// loader matches the page the same way as loadMThaiVideoFromWeb.
			params.put("clip_password", password);

			videoClient.post(uriAPI.toString(), params,
					new AsyncHttpResponseHandler() {

				ProgressDialog dialog;

				@Override
				public void onSuccess(String content) {

					try{
						Document doc = Jsoup.parse(content);
						Elements elSource = doc.getElementsByTag("source");
						for (int i = 0; i < elSource.size(); i++) {
							String videoUrl = elSource.get(i).attr("src");
							String[] seperateUrl = videoUrl.split("/");
							if (seperateUrl.length == 0) {
								return;
							}else {
								if (seperateUrl[seperateUrl.length - 1].startsWith(videoKey)) {
									startViedo(Uri.parse(videoUrl));
									return;
								}
							}
						}
						loadMThaiVideoWithPassword(videoKey, uriAPI, password);
					}catch (Exception e) {
						Toast.makeText(EPActivity.this, 
								"Video have problem!!!", 
								Toast.LENGTH_LONG).show();
					}
					super.onSuccess(content);
				}

				@Override
				public void onStart() {
					dialog = ProgressDialog.show(
							EPActivity.this,
							"", "Loading, Please wait...", true);
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(EPActivity.this, 
							"Loading fail!!!",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ep_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item just finishes this activity.
		case android.R.id.home:
			finish();
			break;
		case R.id.share_ep:

			String Url_Web = getResources().getString(R.string.url_web);
			// For id 42 the key is "42_" followed by the MD5 of the salt string joined to "42"; it
			// is appended to the url_web resource to form the long link.
			String keyhash = programlist_id + "_"
					+ MD5.toMD5("YOUR_SHARE_KEY_SALT" + programlist_id);
			String urlShare = Url_Web + keyhash;
			// The shortener is asked off the main thread and the share starts with its reply.
			utils.client.get(getResources().getString(R.string.bitly_shorten) + Uri.encode(urlShare),
					new AsyncHttpResponseHandler() {
				// Starts as the long URL and is replaced only by a shortened one from a successful
				// reply.
				String link = urlShare;

				@Override
				public void onSuccess(String jsonStr) {
					try {
						JSONObject jObj = new JSONObject(jsonStr);
						// If the status is not "200", the request fails or the reply does not
						// parse, the long URL is shared.
						if (jObj.get("status_code").toString().equals("200")) {
							link = jObj.getJSONObject("data").getString("url");
						}
					} catch (Exception e) {
						Log.e("Share", "JSON Error");
					}
				}

				@Override
				public void onFinish() {
					// onFinish runs after success or failure, so the share always starts, with the
					// title, episode, episode name and whichever link is set by then.
					String strShare = programItem.getProgramlist_title()
							+ " - " + programItem.getProgramlist_ep()
							+ " - " + programItem.getProgramlist_epname()
							+ " via TV Thailand for Android " + link;
					TVThaiUtility.share(EPActivity.this, strShare, strShare);

					try {
						// Tracking errors are logged here so they cannot undo the share already
						// started.
						tracker.trackPageView("/shareProgramlist/" + programlist_id);
					} catch (Exception e) {
						Log.e("Share", "Error");
					}
				}
			});

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
