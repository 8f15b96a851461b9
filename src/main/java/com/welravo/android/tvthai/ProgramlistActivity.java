/*
 * Shows the episodes of one program, whose id and title come in as intent extras, and loads them
 * page by page from a JSON endpoint as the list is scrolled onto its loading footer. The fields
 * startRows, loadingMore and loadEnding tie together the scroll listener, loadProgramlist, the
 * refresh menu item and onLowMemory. Tapping an episode plays it at once, resolves a playable link
 * through one of three retrying loaders that share retryCount, or passes a multi-part episode to
 * EPActivity. A long press shares a link, and the menu shows details, adds a bookmark or reloads
 * the list.
 */
package com.welravo.android.tvthai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.welravo.android.tvthai.programlist.ProgramListItem;
import com.welravo.android.tvthai.programlist.ProgramListItemAdapter;
import com.welravo.android.tvthai.utils.BookmarkDBAdapter;
import com.welravo.android.tvthai.utils.MD5;
import com.welravo.android.tvthai.utils.SerializerObject;
import com.welravo.android.tvthai.utils.TVThaiProvider;
import com.welravo.android.tvthai.utils.TVThaiUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProgramlistActivity extends Activity {
	/**
	 * Both helpers are singletons: utils.client is the shared HTTP client for the list, detail,
	 * view-count and shortener requests, and provider builds their URLs.
	 */
	private TVThaiUtility utils = TVThaiUtility.getInstance();
	private TVThaiProvider provider = TVThaiProvider.getInstance();
	
	private ListView lvProgramlist;
	private View footerView;

	private ProgramListItemAdapter programlistAA;
	
	/**
	 * One attempt counter for all three video loaders; the click handler sets it to 0 before the
	 * first call, and each call adds one before it checks the limit.
	 */
	int retryCount = 0;

	private String program_id;
	private String program_title;
	
	/**
	 * Offset of the next page; onScroll sets it from the row count and refresh sets it to 0.
	 */
	private int startRows = 0;
	/**
	 * Stops a second page request from starting while one is running; it is cleared when a page is
	 * handled or a request fails.
	 */
	private boolean loadingMore = false;
	/**
	 * Once true, scrolling asks for no more pages.
	 */
	private boolean loadEnding = false;
	
	/**
	 * The adapter is built on this list in onCreate; each change to it here is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<ProgramListItem> programlistItems = new ArrayList<ProgramListItem>();

	/**
	 * Intent extra keys; of these, this class only writes PROGRAMLIST_YOUTUBE.
	 */
	static final String PROGRAMLIST_ID = "PROGRAMLIST_ID";
	static final String PROGRAMLIST_EP = "PROGRAMLIST_EP";
	static final String PROGRAMLIST_EPNAME = "PROGRAMLIST_EPNAME";
	static final String PROGRAMLIST_YOUTUBE = "PROGRAMLIST_YOUTUBE";
	static final String PROGRAMLIST_TITLE = "PROGRAMLIST_TITLE";
	
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		
		setContentView(R.layout.programlist);
		
		lvProgramlist = (ListView)findViewById(R.id.lvProgramlist);
		
		programlistAA = new ProgramListItemAdapter(ProgramlistActivity.this, R.layout.programlistitem, programlistItems);
		
		footerView = ((LayoutInflater)ProgramlistActivity.this.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_footer, null, false);
		
		// The footer is added before setAdapter, and the list's row count includes it.
		lvProgramlist.addFooterView(footerView);
		lvProgramlist.setAdapter(programlistAA);
		
		programlistItems.clear();
		programlistAA.notifyDataSetChanged();
		
		Bundle bundle = getIntent().getExtras();
		program_id = bundle.getString("PROGRAM_ID");
		program_title = bundle.getString("PROGRAM_TITLE");
		
		setTitle(program_title);
				
		lvProgramlist.setOnItemClickListener(itemClickGoEP);
		lvProgramlist.setOnItemLongClickListener(itemLongClickShare);
		
		lvProgramlist.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The first page is also requested from here, since onCreate makes no direct call:
				// with an empty list the footer is the only row, so totalItemCount is 1 and
				// startRows becomes 0.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if((lastInScreen == totalItemCount) && !loadingMore && !loadEnding) {
					// One is taken off to leave out the footer row, so with 20 episodes shown the
					// total is 21 and the next page starts at 20.
					startRows = totalItemCount - 1;
					loadProgramlist();
				}
			}
		});

	}
	
	private void loadProgramlist() {
		if(!loadingMore) {
			loadingMore = true;
			// The offset is captured so that onSuccess can tell whether a refresh moved startRows
			// while the request was in flight.
			final int start = startRows;
			utils.client.get(provider.getUrlProgramlist(program_id, startRows), new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject programObjs) {
					// A refresh reset the offset while this page was on its way: the page is
					// dropped and the first page requested.
					if(start != startRows) {
						loadingMore = false;
						loadProgramlist();
						return;
					}
					// Parse the JSON response from programObjs and add the items to programlistItems
					try {
						JSONArray proListArr = programObjs.getJSONArray("programlists");
						
						int programLength = proListArr.length();
						// An empty page marks the end: loading stops and the footer is taken away,
						// and a failed removal is ignored.
						if(programLength > 0) {
							for(int i = 0; i < programLength; i++) {
								JSONObject proListObj = proListArr.getJSONObject(i);
								
								String programlist_id = proListObj.getString("programlist_id");
								String programlist_ep = proListObj.getString("ep");
								String programlist_epname = proListObj.getString("epname");
								String programlist_youtube = proListObj.getString("youtube_encrypt");
								String programlist_src_type = proListObj.getString("src_type");
								String programlist_date = proListObj.getString("date");
								String programlist_count = proListObj.getString("count");
								String programlist_password = proListObj.getString("pwd");
								
								ProgramListItem programlistItem = new ProgramListItem
										(programlist_id, program_title, programlist_ep, 
												programlist_epname, programlist_youtube,
												programlist_src_type, programlist_date,
												programlist_count, programlist_password);
								
								programlistItems.add(programlistItem);
							}
						}
						else {
							try{
								loadEnding = true;
								lvProgramlist.removeFooterView(footerView);
							}
							catch(Exception e) { }
						}
					} catch (JSONException e) { Log.e("loadProgramlist", "JSONException"); } 
					
					// This runs for full, empty and malformed pages alike, so the guard is always
					// released after a reply.
					programlistAA.notifyDataSetChanged();
					loadingMore = false;
					
					tracker.trackPageView("/api/getProgramlist/" + program_id 
							+ "/" + "0" + "/?program_title=" + utils.URLEncode(program_title));
				}
				
				@Override
				public void onFailure(Throwable error) {
					// Releases the guard so the next scroll tries again. Not in onFinish, which
					// comes before onSuccess(JSONObject) and let the same page load twice.
					loadingMore = false;
					try {
						Toast.makeText(ProgramlistActivity.this, "Hey!, Loading fail try again.", Toast.LENGTH_LONG).show();
						tracker.trackPageView("/error/getProgramlist");
					}
					catch (Exception e) { }
				}
			});
		}
	}

	private void startViedo(Uri videoUri) {
		// setDataAndType replaces the data given to the constructor and adds the video MIME type,
		// so the system offers video players.
		Intent intentVideo = new Intent(Intent.ACTION_VIEW, videoUri);
		intentVideo.setDataAndType(videoUri, "video/*");
		startActivity(intentVideo);
	}
	
	private void loadMThaiVideo(final String videoKey, final Uri uriAPI) {
		AsyncHttpClient videoClient = new AsyncHttpClient();
		retryCount++;
		// With the counter going up on each call, attempts one to five send a request, and the
		// sixth call only shows the toast.
		if(retryCount > 5) Toast.makeText(this, "Can't load video", Toast.LENGTH_LONG).show();
		else {
			videoClient.get(uriAPI.toString(), new JsonHttpResponseHandler() {
				ProgressDialog dialog;
	
				@Override
				public void onSuccess(JSONObject jObj) {
					try {
						JSONArray jArray = jObj.getJSONArray("playlist");
						// The URL is read from the second playlist entry, index 1; a playlist with
						// fewer entries throws JSONException and shows the error toast.
						JSONObject arrayObj = jArray.getJSONObject(1);
						String videoUrl = arrayObj.getString("url");
						// The last path segment must start with the clip's key. If it does not,
						// the same request is sent again, so at most five requests are made in
						// all.
						String[] seperateUrl = videoUrl.split("/");
						
						// An empty array comes only from a URL made of slashes alone; then nothing
						// is played and no retry is made.
						if(seperateUrl.length == 0) return;
						if(seperateUrl[seperateUrl.length-1].startsWith(videoKey)) {
							startViedo(Uri.parse(videoUrl));
						}
						else {
							loadMThaiVideo(videoKey, uriAPI);
						}
					} catch (JSONException e) {
						Log.e("loadMVideo", "JSONException");
						Toast.makeText(ProgramlistActivity.this, "Video have problem!!!",
								Toast.LENGTH_LONG).show();
					}
				}
	
				@Override
				public void onStart() {
					// Every attempt uses its own client and dialog, and onFinish closes the dialog
					// that onStart opened.
					dialog = ProgressDialog.show(ProgramlistActivity.this, "", "Loading, Please wait...", true);
				}
	
				@Override
				public void onFinish() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(ProgramlistActivity.this, "Loading fail!!!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	private void loadMThaiVideoFromWeb(final String videoKey, final Uri uriAPI) {
		retryCount++;
		if(retryCount > 5)  Toast.makeText(this, "Can't load video", Toast.LENGTH_LONG).show();
		else {
			AsyncHttpClient videoClient = new AsyncHttpClient();
			// The page is requested with an iOS user agent and read as HTML rather than JSON.
			videoClient.setUserAgent(TVThaiUtility.getUserAgentiOS(this));
			videoClient.get(uriAPI.toString(), new AsyncHttpResponseHandler() {
				ProgressDialog dialog;
	
				@Override
				public void onSuccess(String content) {
					try {
						Document doc = Jsoup.parse(content);
						Elements elSource = doc.getElementsByTag("source");
						// The first source element whose src ends in a segment starting with the
						// key is played, and the method returns.
						for(int i = 0; i < elSource.size(); i++) {
							Element e = elSource.get(i);
							String videoUrl = e.attr("src");
							String[] seperateUrl = videoUrl.split("/");
							
							if(seperateUrl.length == 0) return;
							if(seperateUrl[seperateUrl.length-1].startsWith(videoKey)) {
								startViedo(Uri.parse(videoUrl));
								return;
							} 
						}
						// No matching source sends the same request again, still counting toward
						// the five attempts.
						loadMThaiVideoFromWeb(videoKey, uriAPI);
					} catch (Exception e) {
						Log.e("loadMVideFromWeb", "Exception");
						Toast.makeText(ProgramlistActivity.this, "Video have problem!!!",
								Toast.LENGTH_LONG).show();
					}
					
					// This is reached only when no source matched or when parsing threw, because a
					// match returns before it.
					super.onSuccess(content);
				}
	
				@Override
				public void onStart() {
					dialog = ProgressDialog.show(ProgramlistActivity.this, "", "Loading, Please wait...", true);
				}
	
				@Override
				public void onFinish() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(ProgramlistActivity.this, "Loading fail!!!", Toast.LENGTH_LONG).show();
				}
			});	
		}
	}
	
	private void loadMThaiVideoWithPassword(final String videoKey, final Uri uriAPI, final String password) {
		retryCount++;
		if(retryCount > 5)  Toast.makeText(this, "Can't load video", Toast.LENGTH_LONG).show();
		else {
			AsyncHttpClient videoClient = new AsyncHttpClient();
			videoClient.setUserAgent(TVThaiUtility.getUserAgentiOS(this));
			
			RequestParams params = new RequestParams();
			// The clip password goes as a form field in a POST, and the reply is HTML, scanned the
			// same way as in loadMThaiVideoFromWeb.
			params.put("clip_password", password);
			videoClient.post(uriAPI.toString(), params, new AsyncHttpResponseHandler() {
				ProgressDialog dialog;
	
				@Override
				public void onSuccess(String content) {
					try {
						Document doc = Jsoup.parse(content);
						Elements elSource = doc.getElementsByTag("source");
						for(int i = 0; i < elSource.size(); i++) {
							Element e = elSource.get(i);
							String videoUrl = e.attr("src");
							String[] seperateUrl = videoUrl.split("/");
							
							if(seperateUrl.length == 0) return;
							if(seperateUrl[seperateUrl.length-1].startsWith(videoKey)) {
								startViedo(Uri.parse(videoUrl));
								return;
							} 
						}
						// With no matching source the POST is sent again with the same password,
						// counting toward the five attempts.
						loadMThaiVideoWithPassword(videoKey, uriAPI, password);
					} catch (Exception e) {
						Log.e("loadMVideoWithPassword", "Exception");
						Toast.makeText(ProgramlistActivity.this, "Video have problem!!!",
								Toast.LENGTH_LONG).show();
					}
					
					super.onSuccess(content);
				}
	
				@Override
				public void onStart() {
					dialog = ProgressDialog.show(ProgramlistActivity.this, "", "Loading, Please wait...", true);
				}
	
				@Override
				public void onFinish() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(ProgramlistActivity.this, "Loading fail!!!", Toast.LENGTH_LONG).show();
				}
			});	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.programlist, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case R.id.refresh_menu:
			// The offset resets, the list is cleared and paging that reached the end starts again.
			// If a load is already running, its page is dropped when it comes and the first page
			// is requested then.
			startRows = 0;
			programlistItems.clear();
			programlistAA.notifyDataSetChanged();
			// The footer count is 0 only after the last page took the footer away, so only then
			// are the footer and loadEnding restored.
			if(lvProgramlist.getFooterViewsCount() == 0) {
				lvProgramlist.addFooterView(footerView);
				loadEnding = false;
			}
			loadProgramlist();
			break;
			
		case R.id.detail_menu:
			// The detail reply is parsed as one JSON object and shown in a dialog; a missing field
			// or a bad reply makes no dialog and no message.
			utils.client.get(provider.getUrlProgramDetail(program_id), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					try {
						JSONObject jObj = new JSONObject(content);
						TVThaiUtility.showDialogMessage(ProgramlistActivity.this, 
								jObj.getString("title"), jObj.getString("thumbnail"),
								jObj.getString("detail"), jObj.getString("time"), 
								jObj.getInt("count"));
						tracker.trackPageView("/api/getProgramDetail/" + jObj.getString("program_id"));
					}
					catch (Exception e) {}
				}
				
				@Override
				public void onFailure(Throwable error) {
					try {
						Toast.makeText(ProgramlistActivity.this, "Hey!, Loading fail try again.", Toast.LENGTH_LONG).show();
						tracker.trackPageView("/error/getProgramDetail");
					} 
					catch (Exception e) {}
				}
			});
			break;
		case R.id.add_bookmark_menu:
			// The database is opened for this one insert and closed right after it.
			BookmarkDBAdapter bookmarkDBAdapter = new BookmarkDBAdapter(ProgramlistActivity.this);
			bookmarkDBAdapter.open();
			bookmarkDBAdapter.insertBookmark(program_id, program_title);
			bookmarkDBAdapter.close();
			Toast.makeText(ProgramlistActivity.this, "เพิ่มลง Bookmark เรียบร้อยแล้ว", Toast.LENGTH_SHORT).show();
			
			tracker.trackPageView("/insertBookmark/" + program_id);
			break;

		default:
			break;
		}
		// Every branch ends here, so the superclass result is returned for each item, the handled
		// ones included.
		return super.onOptionsItemSelected(item);
	}
	
	private AdapterView.OnItemClickListener itemClickGoEP = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The footer sits at position size(), so this check keeps taps on the footer from
			// reading past the list.
			if(position < programlistItems.size()) {
				ProgramListItem programItem = programlistItems.get(position);
				// The field holds comma-separated clip keys. An empty array comes only from a
				// field of commas alone, while an empty field gives one empty key.
				String[] yt_arr = programItem.getProgramlist_youtube().split("[,]");
				int yt_length = yt_arr.length;
				
				if(yt_length == 0) {
					Toast.makeText(ProgramlistActivity.this, 	
							"ไม่พบวิดีโอ", Toast.LENGTH_LONG).show();
				}
				else {
					try {
						// The view-count request is fire-and-forget: its handler overrides
						// nothing, and any failure to send it is ignored.
						utils.client.get(provider.getUrlViewProgramlist(programItem.getProgramlist_id()), new AsyncHttpResponseHandler() {});
						
						tracker.trackPageView("/api/viewProgramlist/" + programItem.getProgramlist_id() 
								+ "?program_id=" + program_id + "&program_title=" + utils.URLEncode(program_title));
					}
					catch (Exception e) {}
					
					if(yt_length == 1) {
						try {
							String srcType = programItem.getProgramlist_src_type();
							Uri uriVideo = provider.videoUrl(yt_arr[0],programItem.getProgramlist_src_type());
							
							// src_type chooses how the key becomes a video: 13 reads a JSON
							// playlist, 14 scrapes a page, 15 scrapes a page behind a password
							// POST, 12 opens a video player, and 11 and any other value open the
							// URI with a plain view intent.
							if(srcType.equals("13")) {
								retryCount = 0;
								loadMThaiVideo(yt_arr[0], uriVideo);
							}
							else if(srcType.equals("14")) {
								retryCount = 0;
								loadMThaiVideoFromWeb(yt_arr[0], uriVideo);
							}
							else if(srcType.equals("15")) {
								retryCount = 0;
								loadMThaiVideoWithPassword(yt_arr[0], uriVideo, programItem.getProgramlist_password());
							}
							else if(srcType.equals("12")) {
								startViedo(uriVideo);
							}
							else if(srcType.equals("11")) {
								startActivity(new Intent(Intent.ACTION_VIEW, uriVideo));
							}
							else {
								startActivity(new Intent(Intent.ACTION_VIEW, uriVideo));
							}
						
						} catch (Exception e) { 
							// Errors such as a null src_type or no activity to handle the intent
							// are logged only.
							Log.e("onItemClick Programlist", "Exception");
						}
					}
					else if(yt_length > 1) { 
						try {
							Intent intent = new Intent(ProgramlistActivity.this, EPActivity.class);
							
							// The whole item goes serialized under "data", and the key array goes
							// beside it for the episode screen to pick from.
							intent.putExtra("data", SerializerObject.serializeObject(programItem));
							intent.putExtra(PROGRAMLIST_YOUTUBE, yt_arr);
							
							startActivity(intent);
						}
						catch (Exception e) { 
							Log.e("onItemClick Programlist > 1", "Exception");
						}
					}
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickShare = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			if(position < programlistItems.size()) {
				ProgramListItem programItem = programlistItems.get(position);
				
				String programlist_id = programItem.getProgramlist_id();
				
				String Url_Web = getResources().getString(R.string.url_web);
				// The share key is the id, an underscore and an MD5 of a fixed prefix joined to
				// the id, so id 42 gives "42_" followed by the digest of that joined string.
				String keyhash = programlist_id + "_" + MD5.toMD5("SHARE_HASH_SALT_PLACEHOLDER" + programlist_id);
				String urlShare = Url_Web + keyhash;
				
				// The shortener is asked off the main thread and the share starts with its reply. If
				// it answers with status_code 200, its url replaces the long link. Any other status, a
				// failure, or a reply that is not JSON keeps the long link.
				utils.client.get(getResources().getString(R.string.bitly_shorten) + Uri.encode(urlShare), new AsyncHttpResponseHandler() {
					// The long link is kept as the default, and onSuccess replaces it only on a
					// 200 status.
					String link = urlShare;

					@Override
					public void onSuccess(String jsonStr) {
						try {
							JSONObject jObj = new JSONObject(jsonStr);
							if(jObj.get("status_code").toString().equals("200")) {
								link = jObj.getJSONObject("data").getString("url");
							}
						} catch (Exception e) { Log.e("itemLongClickShare", "Exception"); }
					}

					@Override
					public void onFinish() {
						// The text is built in onFinish so that sharing happens once, after either
						// success or failure, with whichever link is set by then.
						String strShare = programItem.getProgramlist_title() + " - " +
								programItem.getProgramlist_ep() + " - " +
								programItem.getProgramlist_epname() + " via TV Thailand for Android " +
								link;

						TVThaiUtility.share(ProgramlistActivity.this, strShare, strShare);

						tracker.trackPageView("/shareProgramlist/" + programlist_id);
					}
				});
			}
			// The long press is consumed, so it does not also play the episode.
			return true;
		}
	};
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Further scroll loading stops. The footer stays, so refresh still reloads the first page
		// but does not clear this flag.
		loadEnding = true;
	}
}
