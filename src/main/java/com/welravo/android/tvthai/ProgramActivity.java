/*
 * Shows a paged list of TV programs for a category or a search keyword, fetched as JSON through
 * the shared HTTP client and appended to an adapter. onCreate wires up the list, the loading
 * footer, the listeners and the ads. Scrolling near the end calls loadProgram, which uses
 * startRows as the offset and loadingMore as a guard, so only one request runs at a time. An empty
 * page removes the footer and sets loadEnding, which stops paging until refresh resets both.
 * Tapping a row opens the program's episodes; a long press fetches the program's detail for a
 * dialog.
 */
package com.welravo.android.tvthai;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.welravo.android.tvthai.inhousead.InHouseAdView;
import com.welravo.android.tvthai.program.ProgramAdapter;
import com.welravo.android.tvthai.program.ProgramItem;
import com.welravo.android.tvthai.utils.TVThaiProvider;
import com.welravo.android.tvthai.utils.TVThaiUtility;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramActivity extends Activity {
	
	// TVThai Utility Instance
	private TVThaiUtility utils = TVThaiUtility.getInstance();
	private TVThaiProvider provider = TVThaiProvider.getInstance();
	
	// Google Analytics
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Static, so every instance of this activity shares it and the latest onCreate overwrites it.
	 */
	private static String cat_id;
	/**
	 * Set when a search started this screen: the programs are then the search results.
	 */
	private String keyword;
	/**
	 * Offset sent with the next page request. The scroll listener sets it to totalItemCount - 1 so
	 * the footer row is not counted: 20 programs plus the footer give 20.
	 */
	private int startRows = 0;
	/**
	 * True while a page request is in flight. It is cleared at the end of onSuccess and in
	 * onFailure.
	 */
	private boolean loadingMore = false;
	/**
	 * Once true, scrolling requests no more pages. An empty page sets it, and so does low memory.
	 */
	private boolean loadEnding = false;
	
	/**
	 * Intent extra keys under which a tapped program's id and title are passed on.
	 */
	static final String PROGRAM_ID = "PROGRAM_ID";
	static final String PROGRAM_TITLE = "PROGRAM_TITLE";
	
	private ArrayList<ProgramItem> programItems = new ArrayList<ProgramItem>();
	private ProgramAdapter programAA;
	private ListView lvProgram;
	private View footerView;

	private AdView adView;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();

		setContentView(R.layout.program);
		// The starting Intent must carry extras, since CAT_NAME and CAT_ID are read from them
		// below.
		Bundle bundle = getIntent().getExtras();
		lvProgram = (ListView) findViewById(R.id.lvProgram);
		
		programAA = new ProgramAdapter(this, programItems, R.layout.programitem);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
		footerView =  inflater.inflate(R.layout.loading_footer, null, false);
		// Added before setAdapter, as older ListView versions require. The footer counts in
		// totalItemCount, which is why the paging math subtracts one.
		lvProgram.addFooterView(footerView);
		lvProgram.setAdapter(programAA);
		
		String cat_name = bundle.getString("CAT_NAME");
		// For a search, the query becomes both the title and the keyword that makes loadProgram
		// use the search URL.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			keyword = bundle.getString(SearchManager.QUERY);
			cat_name = keyword;
		}
		setTitle(cat_name);
		programItems.clear();
		programAA.notifyDataSetChanged();
		
		cat_id = bundle.getString("CAT_ID");
		
		tracker.trackPageView("/api/getProgram/"+cat_id+"/"+startRows+"/?cat_name="+cat_name);
		
		// Set Event
		lvProgram.setOnItemLongClickListener(itemLongClickShowDetail);
		lvProgram.setOnItemClickListener(itemClickGoProgramlist);
		// Set Scroll Event: load the next page when near the end of the list
		lvProgram.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
				// onCreate requests no first page itself. With only the footer, totalItemCount is
				// 1, so this test passes and startRows becomes 0.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				
				// Loads when the last visible row is within 10 of the end. For example, first 5
				// and 8 visible give 13, and a total of 21 gives 13 >= 11, so a page is loaded.
				if(lastInScreen >= totalItemCount - 10){
					if(!loadingMore){
						if(!loadEnding){
							startRows= totalItemCount - 1;
							loadProgram();
						}
					}
				}
			}

		});
		
		// Google Admob
		adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
		
		// In House Advertisement
		webView = (WebView) this.findViewById(R.id.in_house_ad);
		webView.getSettings().setJavaScriptEnabled(true);
		
		InHouseAdView inHouseAd = new InHouseAdView(this);
		inHouseAd.loadAdAndSwitch(webView, adView);
		
	}
	
	
	private AdapterView.OnItemClickListener itemClickGoProgramlist = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
			// The footer row's position equals programItems.size(), so taps on it are ignored.
			if(position < programItems.size()){
				
				String program_id = programItems.get(position).getId();
				String program_title = programItems.get(position).getTitle();
				
				Intent intent = new Intent(ProgramActivity.this, ProgramlistActivity.class);
		        intent.putExtra(PROGRAM_ID, program_id );
		        intent.putExtra(PROGRAM_TITLE, program_title );
		        startActivity(intent);
				
			}
			
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickShowDetail = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			
			if(position < programItems.size()){
				
				String program_id = programItems.get(position).getId();
				
				// Fetches one program's detail on demand. Nothing is cached, so each long press
				// makes a new request.
				utils.client.get(provider.getUrlProgramDetail(program_id),new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(JSONObject jObj) {
						
						try {

							// Get data from json object
							String program_detail_title = jObj.getString("title");
							String program_detail_thumbnail = jObj.getString("thumbnail");
							String program_detail_detail = jObj.getString("detail");
							String program_detail_time = jObj.getString("time");
							// The episode count is passed to the dialog alongside the text fields.
							int programListSize = jObj.getInt("count");
							
							TVThaiUtility.showDialogMessage(ProgramActivity.this, program_detail_title, 
																					program_detail_thumbnail, 
																					program_detail_detail,
																					program_detail_time,
																					programListSize);
							
							// If a field is missing, the exception skips both the dialog and this
							// tracking call without notice.
							tracker.trackPageView("/api/getProgramDetail/"+jObj.getString("program_id"));
							
							
							
						} catch (Exception e) {
						}
						
					}
					@Override
					  public void onFailure(Throwable error) {	
						try{
							Toast.makeText( ProgramActivity.this, "Hey!, Loading fail try again.", Toast.LENGTH_LONG).show();
							tracker.trackPageView("/error/getProgramDetail");
						}catch(Exception e){
						}
					 }
					

				});
				
			}
			
			// The long press is consumed, so it does not also open the program's episodes.
			return true;
		}
	};
	
	private void loadProgram(){
		
		if(!loadingMore){
			loadingMore = true;
			
			// A non-null keyword means search mode, and the same offset pages through the search
			// results.
			String url = keyword != null ? provider.getUrlProgramSearch(keyword, startRows)
					: provider.getUrlProgram(cat_id, startRows);
			// Captures the offset so the response can tell whether a refresh reset startRows
			// meanwhile.
			final int start = startRows;
			utils.client.get(url, new JsonHttpResponseHandler(){
				
				@Override
				public void onSuccess(JSONObject programObjs) {
					
					// A refresh reset the offset while this page was on its way: the page is
					// dropped and the first page requested.
					if(start != startRows){
						loadingMore = false;
						loadProgram();
						return;
					}
					
					JSONArray programArr;
					try {
						
						String thumbnailPath = programObjs.getString("thumbnail_path");
						programArr = programObjs.getJSONArray("programs");
						int programLength = programArr.length();
						
						// A page with at least one program appends every entry, each sharing the
						// page-level thumbnail_path.
						if(programLength > 0){
							
							for(int i=0; i<programLength; i++){
								
								JSONObject programObj = programArr.getJSONObject(i);
								
								String program_id 			= programObj.getString("program_id");
								String program_title 		= programObj.getString("title");
								String program_thumbnail 	= programObj.getString("thumbnail");
								String program_time 		= programObj.getString("time");
								
								ProgramItem programItem = new ProgramItem(program_id, program_title, thumbnailPath, program_thumbnail, program_time);
								programItems.add(programItem);
								
							}
							
						}else{
							try{
								// An empty page marks the end. The footer goes, and loadEnding
								// stops the scroll listener from requesting more.
								lvProgram.removeFooterView(footerView);
								loadEnding = true;
							}catch(Exception e){
							}
						}
						
					} catch (JSONException e) {
						// A malformed page is only logged. The code below still runs, so
						// loadingMore is released.
						Log.e("loadProgram","JSONException");
					}
					
					
					programAA.notifyDataSetChanged();
										
					// Nothing at offset 0 means the category or search has no programs, so the
					// screen closes with a message.
					if(programItems.size() == 0){
						if(startRows== 0){
							Toast.makeText(ProgramActivity.this, getString(R.string.programm_not_found), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
					
					// Released last, after the new items are in the adapter, so the next scroll
					// computes its offset from the updated count.
					loadingMore = false;
					
				}
				
				@Override
				  public void onFailure(Throwable error) {	
					// Released here and in onSuccess, so a failed request does not block later
					// paging. onFinish comes before onSuccess(JSONObject), whose JSON is parsed off
					// the main thread, and releasing there let the same page load twice.
					loadingMore = false;
					try{
						Toast.makeText( ProgramActivity.this, "Hey!, Loading fail try again.", Toast.LENGTH_LONG).show();
						tracker.trackPageView("/error/getProgram");
					}catch(Exception e){
						Log.e("loadProgram", "Fail");
					}
				 }
			
			});
		}
		
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.program, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every case falls through to the superclass call below.
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break;
	    	case R.id.menu_refresh:
	    		// The list restarts from row 0 and paging that reached the end starts again. If a
	    		// load is still running, loadProgram does nothing: that page is dropped when it
	    		// comes and the first page requested then.
	    		startRows = 0;
	    		programItems.clear();
	    		programAA.notifyDataSetChanged();
	    		// The footer is re-added only if an empty page had removed it. loadEnding is
	    		// cleared with it, so paging can resume.
	    		if(lvProgram.getFooterViewsCount() == 0){
	    			lvProgram.addFooterView(footerView);
	    			loadEnding = false;
	    		}
				loadProgram();
	    		break;
	    	case R.id.menu_bookmark:
	    		Intent intentBookmark = new Intent(this, BookmarkActivity.class);
	            startActivity(intentBookmark);
	    		break;

	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	    
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Stops further scroll-triggered paging. Items already loaded stay in the list.
		loadEnding = true;
	}

	
    
}
