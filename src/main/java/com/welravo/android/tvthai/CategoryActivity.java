/*
 * Shows a pull-to-refresh list of categories fetched as JSON, opens a program list for a tapped
 * category, and checks a server message for announcements and a newer app version. onCreate wires
 * the list, adapter and loading footer, then calls loadCategory; each successful category load
 * chains into loadMessage, so the update button and any message dialog follow the category data.
 * Category rows live in listViewItems, which the adapter displays and the click listener reads.
 * The update button tries the store app, then a download of the APK through DownloadFile, then
 * opening the APK link directly.
 */
package com.welravo.android.tvthai;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welravo.android.tvthai.actionbarcompat.ActionBarActivity;
import com.welravo.android.tvthai.inhousead.AdRotate;
import com.welravo.android.tvthai.listview.ListViewItem;
import com.welravo.android.tvthai.listview.ListViewItemAdapter;
import com.welravo.android.tvthai.utils.TVThaiProvider;
import com.welravo.android.tvthai.utils.TVThaiUtility;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends ActionBarActivity {

	/**
	 * Keys for the extras placed on the Intent that opens ProgramActivity.
	 */
	static final String CAT_ID = "CAT_ID";
	static final String CAT_NAME = "CAT_NAME";
	static final String AD_TIME = "AD_TIME";
	static final String AD_URL = "AD_URL";

	/**
	 * Passed to the tracker session started in onCreate.
	 */
	static final String GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-X";
	static final String BUGSENSE_ID = "YOUR_BUGSENSE_ID";

    GoogleAnalyticsTracker tracker;

    /**
     * Shared singletons: utils supplies the HTTP client and preference keys, provider supplies the
     * request URLs.
     */
    private TVThaiUtility utils = TVThaiUtility.getInstance();
    private TVThaiProvider provider = TVThaiProvider.getInstance();

    private PullToRefreshListView lvCategory;
    private Button btnUpdate;
    private ListView actualListView;
    private View footerView;
	/**
	 * Starts as the store page and is replaced by the server's "apk" value when loadMessage
	 * reports a newer versionCode.
	 */
	private String apk_url = "https://play.google.com/store/apps/details?id=com.welravo.android.tvthai";

    /**
     * Backing list for listViewAA; rows added here appear only after notifyDataSetChanged.
     */
    private ArrayList<ListViewItem> listViewItems = new ArrayList<ListViewItem>();
    private ArrayAdapter<ListViewItem> listViewAA;
	private ProgressDialog mProgressDialog;

	/**
	 * Ads to attach when a category is opened; one entry is picked per click.
	 */
	private ArrayList<AdRotate> listAd = new ArrayList<AdRotate>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);


    	// Init Google Analytics
		tracker = GoogleAnalyticsTracker.getInstance();
        // The session is stopped in onDestroy.
        tracker.startNewSession(GOOGLE_ANALYTICS_ID, 10, this);
    	
		lvCategory = (PullToRefreshListView) findViewById(R.id.lvCategory);
		
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(clickUpdate);
		// Stays hidden unless loadMessage finds a newer versionCode on the server.
		btnUpdate.setVisibility(View.GONE);

		// Set a listener to be invoked when the list should be refreshed.
		lvCategory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

        listViewAA = new ListViewItemAdapter(this, R.layout.listviewitem, listViewItems);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        // Inflated without a parent because addFooterView attaches it; it acts as a loading
        // indicator until categories arrive.
        footerView = inflater.inflate(R.layout.loading_footer, null, false);
		actualListView = lvCategory.getRefreshableView();
		// Footer is added before setAdapter, which older ListView versions require.
		actualListView.addFooterView(footerView);
		actualListView.setAdapter(listViewAA);
		actualListView.setOnItemClickListener(itemClickLoadProgram);
		
		loadCategory();
    }

	/**
	 * Sends an asynchronous GET; the handler's callbacks update views, and a success always moves
	 * on to loadMessage.
	 */
	private void loadCategory() {
    	utils.client.get(provider.getUrlCategory(), new JsonHttpResponseHandler() {
        	
    		@Override
    		public void onSuccess(JSONObject catObjs) {

    			// Rows are parsed into a separate list first, so an empty or broken response
    			// leaves the current rows alone. If the third entry lacks "category_name", the
    			// first two are still kept and shown.
    			ArrayList<ListViewItem> catItems = new ArrayList<ListViewItem>();
    			
    			try {

        	        JSONArray catArr = catObjs.getJSONArray("categories");        	        
        	        int catLength = catArr.length();
        	        
        	        for(int i = 0; i < catLength; i++) {
        	        	JSONObject catObj = catArr.getJSONObject(i);
        	        	
        	            String category_id = catObj.getString("category_id");
        	            String category_name = catObj.getString("category_name");
        	            ListViewItem lvItem = new ListViewItem(category_id, category_name);
        	            
        	            catItems.add(lvItem);
        	        }        	        
    			}
    			catch (JSONException e) {
    				Log.e("loadCategory", "JSONException");
    			}

    			// Rows and footer are replaced only when at least one category was parsed.
    			if (catItems.size() > 0) {
    				
    				// The adapter was built over listViewItems, so clearing it and then appending
    				// to that list replaces the visible rows.
    				listViewAA.clear();
    				for (ListViewItem listViewItem: catItems){
    					listViewItems.add(listViewItem);
			        }
    				catItems.clear();
    				
    				listViewAA.notifyDataSetChanged();
    				
    				try
    				{
    					// After the first successful load the footer is already gone, so later
    					// refreshes have nothing to remove.
    					actualListView.removeFooterView(footerView);
					}
					catch(Exception e)
					{
    				}
    			}

				// Runs on every success, including each pull-to-refresh and responses with no
				// categories.
				loadMessage();
   				tracker.trackPageView("/api/getCategory");
            }
    		
    		@Override
            public void onFailure(Throwable error) {
            	try
            	{
            		// Reports the failure and removes the loading footer so the list stops showing
            		// it.
            		Toast.makeText(CategoryActivity.this, "Loading Failure", Toast.LENGTH_LONG).show();
    				tracker.trackPageView("/error/getCategory");    				
    				actualListView.removeFooterView(footerView);    				
				}
				catch(Exception e)
				{
					Log.e("loadCategory", "Loading Failure");
				}
            }
    	});
    }
    
	/**
	 * Expects "id", "title", "message", an "app_version" object with "versionCode" and "apk", and
	 * a "buttons" array of "label"/"url" objects. Any missing key throws into the catch below and
	 * ends the handler, so the version check runs before the message check and is not affected by
	 * a bad "buttons" array.
	 */
	private void loadMessage() {
        
    	utils.client.get(provider.getUrlMessage(), new JsonHttpResponseHandler() {
        	
			@Override    		
    		public void onSuccess(JSONObject messObj) {
            	try {
            		String msg_id = messObj.getString("id");            	
            		String title = messObj.getString("title");
            		String message = messObj.getString("message");
            		
            			
            		// Check App Version (Play Store)       	            	
            		JSONObject app_version  = messObj.getJSONObject("app_version");            	
            		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);            	
            		// If the server reports versionCode 12 and 11 is installed, the button appears
            		// and apk_url takes the server's APK link.
            		if (app_version.getInt("versionCode") > pInfo.versionCode) {
            			btnUpdate.setVisibility(View.VISIBLE);
						apk_url = app_version.getString("apk");
            		}

					// Check Message
						SharedPreferences mPrefs = CategoryActivity.this.getSharedPreferences(utils.PROGRAM_PREFS, Context.MODE_PRIVATE);
						// The message is shown only when its id differs from the one last stored,
						// so each id appears once.
						String messageID = mPrefs.getString(utils.MESSAGE_ID, "");

					if (!messageID.equals(msg_id)) {
						// The id is stored before the buttons are read, so it counts as seen even
						// when the dialog is never built.
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString(utils.MESSAGE_ID, msg_id );
						editor.commit();

						ArrayList<ButtonItem> buttonlist = new ArrayList<ButtonItem>();
						JSONArray jButtons = messObj.getJSONArray("buttons");
						for(int i=0, j=jButtons.length(); i<j; i++) {
							JSONObject jButton = jButtons.getJSONObject(i);
							buttonlist.add(new ButtonItem(jButton.getString("label"), jButton.getString("url")));
						}

	            		showDialogMessage(title, message, buttonlist);
					}

            	} catch (Exception e) {}
            }
    		
    		@Override
            public void onFailure(Throwable error) {
				// Shows the error text and stops the pull-to-refresh spinner.
				Toast.makeText(CategoryActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
				lvCategory.onRefreshComplete();
            }
    	});
    }
    
    /**
     * Builds an AlertDialog with a Close button that cancels it. Each setPositiveButton call
     * replaces the previous one, so with buttons A and B only B's label and link appear.
     */
    public void showDialogMessage(String title, String message, ArrayList<ButtonItem> buttonlist){
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	  builder.setMessage(message)
  	         .setTitle(title);
  	  
  	  for (final ButtonItem buttonItem: buttonlist){
          builder.setPositiveButton(buttonItem.getLabel(), new DialogInterface.OnClickListener() {
  	           public void onClick(DialogInterface dialog, int which) {
  	        	   Intent i = new Intent(Intent.ACTION_VIEW, buttonItem.getUri());
  	        	   startActivity(i);        	   
  	           }
         });
  	  }
  	  
  	  builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
  	        dialog.cancel();
  	    }
  	  });
  	  
  	  AlertDialog alert = builder.create();  	  
  	  alert.show();
    }
    
    /**
     * Holds a label and its link, parsed into a Uri once when built.
     */
    private class ButtonItem{
    	
    	private String label;
    	private Uri url;
    	
    	public ButtonItem(String label, String url){
    		this.label = label;
    		this.url = Uri.parse(url);
    	}
    	
    	public String getLabel() {
    		return label;
    	}

		public Uri getUri() {
    		return url;
    	}
    }
    
	/**
	 * Opens ProgramActivity with the tapped category's id and name. A tap at position 3 maps to
	 * listViewItems index 2; the bounds check ignores the header and the footer.
	 */
	private AdapterView.OnItemClickListener itemClickLoadProgram = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		
    		// position 0 is the pull-to-refresh header
    		int i = position - 1;
			if(i >= 0 && listViewItems.size() > i) {
	    		ListViewItem lvItem = listViewItems.get(i);
	    		
	    		Intent intent = new Intent(CategoryActivity.this, ProgramActivity.class);
	    		intent.putExtra(CAT_ID, lvItem.getId());
	    		intent.putExtra(CAT_NAME, lvItem.getName());
				
				// One ad is always used; with several, each is equally likely; with none, no ad
				// extras are sent.
				if (listAd.size() == 1) {
					intent.putExtra(AD_URL, listAd.get(0).getUrl());
					intent.putExtra(AD_TIME, listAd.get(0).getTime());
				} else if (listAd.size() > 1) {
					Random r = new Random();
					int rand = r.nextInt(listAd.size());
					intent.putExtra(AD_URL, listAd.get(rand).getUrl());
					intent.putExtra(AD_TIME, listAd.get(rand).getTime());					
				}
				
	    		startActivity(intent);
			}
    	}
    };
    
    /**
     * doInBackground only waits on a worker thread; onPostExecute runs on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// loadCategory returns at once, so the redraw and onRefreshComplete below run before
			// the new rows arrive; the rows change later when the request succeeds.
			loadCategory();
			
    	    listViewAA.notifyDataSetChanged();
    	    
			// Call onRefreshComplete when the list has been refreshed.
			lvCategory.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
    
    /**
     * Tries each way to update in turn, moving on only when the previous step throws, for example
     * when no app handles the market link.
     */
    private View.OnClickListener clickUpdate = new View.OnClickListener() {
	
    	@Override
		public void onClick(View v) {
			try {
				Uri urlUpdate = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, urlUpdate);
				startActivity(intent);
			
			}
			catch (Exception e2) {
				try	{
					// The download runs asynchronously, so only errors while starting it reach the
					// next catch.
					InstallUpdate(apk_url);
				}
				catch (Exception e3) {
					e3.printStackTrace();
					try {	
						Uri urlApk = Uri.parse(apk_url);
						Intent intent = new Intent(Intent.ACTION_VIEW, urlApk);
						startActivity(intent);					
					}
					catch (Exception e4) {
						e4.printStackTrace();
					}				
				}
			}	
		}
    };
    
    /**
     * Sets up a 0 to 100 horizontal progress dialog, which the task shows and updates, then starts
     * the download.
     */
    private void InstallUpdate(String apk_url) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("A message");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        final DownloadFile downloadFile = new DownloadFile();
        downloadFile.execute(apk_url);
    }

    /**
     * Downloads the APK on a worker thread, publishes percent progress, and starts the installer
     * only for a matching package.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
       
	      @Override
	      protected String doInBackground(String... sUrl) {
	          try {
	              URL url = new URL(sUrl[0]);
	              URLConnection connection = url.openConnection();
	              connection.connect();
	              // this will be useful so that you can show a typical 0-100% progress bar
	              int fileLength = connection.getContentLength();
	              
	              // download the file
	              InputStream input = new BufferedInputStream(url.openStream());
	              // Always writes to the same file under the external download folder, replacing
	              // the previous download.
	              OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/download/app.apk");
	              
	              byte data[] = new byte[1024];
	              long total = 0;
	              int count;
	              
	              while ((count = input.read(data)) != -1) {
	                  total += count;
	                  // publishing the progress....
	                  publishProgress((int) (total * 100 / fileLength));
	                  output.write(data, 0, count);
	              }
	          
	              output.flush();
	              output.close();
	              input.close();
	              
	              File apkFile = new File(Environment.getExternalStorageDirectory() + "/download/app.apk");
	              // The installer opens only when the downloaded archive passes the package and
	              // signature check.
	              if (isUpdateForThisApp(apkFile)) {
	                  Intent intent = new Intent(Intent.ACTION_VIEW);
	                  intent.setDataAndType(Uri.fromFile(apkFile),
	                                        "application/vnd.android.package-archive");
	                  startActivity(intent);
	              }
	              
	          
	          } catch (Exception e) {
	          }
	          
	          return null;
	      }
	      
	      @Override
	      protected void onPreExecute() {
	          super.onPreExecute();
	          mProgressDialog.show();
	      }

	      /**
	       * Returns false when the archive cannot be read, names another package, has no
	       * signatures, or the installed app cannot be looked up. Returns true only when both
	       * signature arrays are equal element by element in the same order.
	       */
	      private boolean isUpdateForThisApp(File apkFile) {
	          PackageManager pm = getPackageManager();
	          PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
	          if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
	              return false;
	          }
	          try {
	              PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	              return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
	          } catch (PackageManager.NameNotFoundException e) {
	              return false;
	          }
	      }
	     
	      @Override
	      protected void onProgressUpdate(Integer... progress) {
	          super.onProgressUpdate(progress);
	          // progress[0] is the percent computed in doInBackground.
	          mProgressDialog.setProgress(progress[0]);
	      }

	      @Override
	      protected void onPostExecute(String result) {
	          super.onPostExecute(result);
	          // Runs after doInBackground returns, whether the download succeeded or failed.
	          mProgressDialog.dismiss();
	      }

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Most cases break and then defer to the superclass; the Facebook case returns true without
	 * calling it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_search:
			onSearchRequested();
			break;
		case R.id.menu_bookmark:
			Intent intentBookmark = new Intent(this, BookmarkActivity.class);
			startActivity(intentBookmark);
			break;
		case R.id.menu_facebook:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example.page")));
			return handled;
		case R.id.menu_pref:
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_about:
			// Display an About dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getResources().getString(R.string.about_title));
			dialog.setMessage(getResources().getString(R.string.about_detail));
			dialog.show();
			break;
		case R.id.menu_send_mail:
			// Appended to the mail subject as " v." plus the version name, or left empty if the
			// lookup fails.
			String versionName = "";
			try {	
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = " v." + pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}			

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { getResources().getString(R.string.company_email) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TV Thailand for Android " + versionName + " :: " + "\u0E41\u0E19" + "\u0E30" + "\u0E19\u0E33" + " / "
						+ "\u0E15\u0E34\u0E0A\u0E21");
			// Adds the device brand and model to the body.
			String modalPhone = "\nSent from " + Build.BRAND + " " + Build.MODEL;
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, modalPhone);
			startActivity(Intent.createChooser(emailIntent, "Select Gmail"));
			break;
		case R.id.menu_dev:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devsite.example")));
			break;			
		default:
			break;
		}
		handled = super.onOptionsItemSelected(item);
		return handled;
	}
    
	@Override
	protected void onDestroy() {
		// Ends the tracker session started in onCreate.
		tracker.stopSession();
		super.onDestroy();
	}    
}
