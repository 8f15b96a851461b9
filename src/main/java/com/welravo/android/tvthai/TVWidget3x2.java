/*
 * Keeps a home-screen widget showing a list of program titles and one changing program thumbnail.
 * Each update broadcast fetches the program JSON asynchronously, rebuilds programItems from it,
 * writes the titles and a click intent into the layout, and loads one random thumbnail on a worker
 * thread. It then restarts the shared timer, whose task later loads a fresh random thumbnail into
 * every widget id. context, appWidgetManager, appWidgetIds and programItems are set here and read
 * by updateImage and the timer task, so the task only has data after an onUpdate whose response
 * held at least one program.
 */
package com.welravo.android.tvthai;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import com.welravo.android.tvthai.program.ProgramItem;
import com.welravo.android.tvthai.utils.TVThaiProvider;
import com.welravo.android.tvthai.utils.TVThaiUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVWidget3x2 extends AppWidgetProvider {

	/**
	 * Set in onUpdate and read later by updateImage for the fallback drawable, including from the
	 * timer thread.
	 */
	private Context context;
	
	private TVThaiUtility			utils			= TVThaiUtility.getInstance();
	private int[] 					appWidgetIds;
	private AppWidgetManager 		appWidgetManager;
	/**
	 * Static, so that the provider of each update broadcast replaces the image timer of the last.
	 */
	private static Timer 			timer 			= new Timer();
	/**
	 * Refilled only from a successful response with at least one program, so a failed or empty
	 * response leaves the previous list in place.
	 */
	private ArrayList<ProgramItem>	programItems	= new ArrayList<ProgramItem>();
	
	@Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
       }

	@Override
	public void onDisabled(Context context) {
		// The last widget is gone: its image timer stops.
		timer.cancel();
		super.onDisabled(context);
	}
	
	@Override
	public void onUpdate(Context context, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {
		
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.appWidgetIds = appWidgetIds;		
		final TVThaiProvider provider = TVThaiProvider.getInstance();		
		final AsyncHttpClient client = new AsyncHttpClient();
		final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget3x2);
		
		// The handler runs after onUpdate has returned, so every view change below happens later,
		// on the callback.
		client.get(provider.getUrlProgram("0", 0), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String jsontext)
			{
				try
				{
					JSONObject programObjs = new JSONObject(jsontext);
					// This shared path is passed into every ProgramItem next to the item's own
					// thumbnail, and updateImage opens whatever getThumbnail returns as a URL.
					String thumbnailPath = programObjs.getString("thumbnail_path");
					JSONArray programArr = programObjs.getJSONArray("programs");
					
					int programLength = programArr.length();

					// An empty program array changes nothing: no views are updated and the timer
					// keeps its old schedule.
					if (programLength > 0)
					{
						programItems.clear();
						
						StringBuffer updateList = new StringBuffer();
						
						for (int i = 0; i < programLength; i++)
						{
							JSONObject programObj = programArr.getJSONObject(i);
							String program_title = programObj.getString("title");
							String program_thumbnail = programObj.getString("thumbnail");
							ProgramItem programItem = new ProgramItem("",program_title, thumbnailPath, program_thumbnail, "");
							programItems.add(programItem);
							
							// scrolling text of program list.
							updateList.append(program_title + "\n");
						}
						
					    // Each pass writes the same intent and text into the one shared
					    // updateViews and starts a thread that pushes it to all ids at once.
					    final int N = appWidgetIds.length;
					    for (int i = 0; i < N; i++) 
					    {
							Intent Act =new Intent(context, ProgramActivity.class);
							Act.putExtra("CAT_ID", "0");
							Act.putExtra("CAT_NAME", "รายการล่าสุด");
							PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, Act, 0);
							
							// Attach an on-click listener to the widget
							updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
							updateViews.setTextViewText(R.id.widget_update, updateList.toString());
							// The thumbnail is read off the main thread, which this callback runs on.
							// Every widget's thread fills the same views, one at a time.
							new Thread() {
								@Override
								public void run() {
									synchronized (updateViews) {
										updateImage(updateViews);
										appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
									}
								}
							}.start();
					    }
					    
					    // call timer for widget image updating.
					    
					    SharedPreferences mPrefs = context.getSharedPreferences("PROGRAM_PREFS", Context.MODE_PRIVATE);
					    // The period is in milliseconds; with no saved value it is 10*60*1000 =
					    // 600000 ms, which is ten minutes.
					    int widgetPeriod = mPrefs.getInt("WIDGET_PERIOD", 10*60*1000);

					    // A cancelled Timer cannot schedule again, so a new one replaces it; its
					    // first image change comes 1000 ms later.
					    timer.cancel();
					    timer = new Timer();
					    timer.scheduleAtFixedRate(new TaskUpdateImage(), 1000, widgetPeriod);
						
					}
					
				}
				catch (JSONException e)
				{
					Log.e("WidgetUpdate", "JSONException");
				}
			}
		});

        
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void updateImage(RemoteViews rViews)
	{
		Random random = new Random();
		// Needs at least one item, because Random.nextInt throws for a bound of zero and this line
		// sits before the try; with 5 items the index is 0 to 4.
		int index = random.nextInt(programItems.size());

		try
		{
			URL url_thumbnail=new URL(programItems.get(index).getThumbnail());
			// This is a blocking network read, which is why both callers run it off the main
			// thread.
			InputStream is = url_thumbnail.openStream();
			try {
				BufferedInputStream buf = new BufferedInputStream(is);
				Bitmap icon = BitmapFactory.decodeStream(buf);
				rViews.setImageViewBitmap(R.id.widget_programImg, icon);
			} finally {
				is.close();
			}
		}
		catch(Exception e)
		{
			// Any failure to open or read the thumbnail shows the bundled loading drawable
			// instead.
			rViews.setImageViewBitmap(R.id.widget_programImg,
					BitmapFactory.decodeResource(context.getResources(),	R.drawable.loading));
		}
	}	
	
	/**
	 * Runs on the Timer's own thread and reads the fields of the provider instance that scheduled
	 * it.
	 */
	class TaskUpdateImage extends TimerTask {

	    @Override
	    public void run() {

	    	final int N = appWidgetIds.length;
	    	
	        for (int i = 0; i < N; i++) 
	        {
	        	try
	        	{
	                // A fresh RemoteViews for each id gives each widget its own random pick, so
	                // widgets can show different thumbnails.
	                RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.widget3x2);
	                int appWidgetId = appWidgetIds[i];
		            updateImage(rViews);
		            appWidgetManager.updateAppWidget(appWidgetId, rViews);	        		
	        	}
	        	catch (Exception e)
	        	{
	        		
	        	}
	        }
	    }
	}
}
