/*
 * Builds API request URLs from one shared instance, fetches them over HTTP with a newly configured
 * Apache client each time, and parses program JSON into ProgramItem objects. It also maps a video
 * key and a source-type code to a playback Uri and a thumbnail URL. Each endpoint getter adds a
 * time parameter from getCurrentTime. loadProgramItems runs getUrlProgram, then urlToString, then
 * JSON parsing, and returns an empty or partial list instead of throwing.
 */
package com.welravo.android.tvthai.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.welravo.android.tvthai.program.ProgramItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVThaiProvider {

	
	/**
	 * The instance is created when the class loads, so getInstance always returns this one object
	 * and its synchronized modifier guards no creation step.
	 */
	private static TVThaiProvider instances = new TVThaiProvider();
	
	static final String DOMAIN_SERVER = "http://tv.appserver.example/api";
	
	/**
	 * The private constructor stops other classes from making more instances.
	 */
	private TVThaiProvider() {}
	
	static public synchronized TVThaiProvider getInstance() {
		return instances;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
	   throw new CloneNotSupportedException("Clone is not allowed.");
	}
		
	/**
	 * Dividing milliseconds by 10000 gives a count of ten-second units, e.g. 1,700,000,004,321 ms
	 * becomes "170000000". URLs built within the same ten-second window therefore carry the same
	 * time value.
	 */
	public String getCurrentTime(){
		return String.valueOf(System.currentTimeMillis()/10000);
	}
	
	public String getUrlMessage(){
		return DOMAIN_SERVER+"/getMessageAndroid/?time="+getCurrentTime();
	}
	public String getInHouseAd(){
		return DOMAIN_SERVER+"/getInHouseAd/?time="+getCurrentTime();
	}
	public String getUrlCategory() {
		return DOMAIN_SERVER+"/getCategory/?time="+getCurrentTime();
	}
	
	/**
	 * start goes in the path segment after the category, e.g. category "7" and start 20 give
	 * ".../getProgram/7/20?time=...".
	 */
	public String getUrlProgram(String cat_id, int start) {		
		return DOMAIN_SERVER+"/getProgram/"+cat_id+"/"+start+"?time="+getCurrentTime();
	}
	public String getUrlProgramSearch(String search, int start) {
		try {
			// Encoding turns spaces into "+" and non-ASCII text into percent escapes. Java always
			// supports UTF-8, so in practice the empty catch, which would leave the raw text, is
			// not reached.
			search = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		return DOMAIN_SERVER + "/getProgramSearch/" + start + "/?keyword=" + search + "&time="+getCurrentTime();
		
	}
	
	public String getUrlProgramlist(String program_id, int start) {		
		return DOMAIN_SERVER + "/getProgramlist/" + program_id + "/" + start + "?time=" + getCurrentTime();
	}
	
	public String getUrlProgramDetail(String program_id) {		
		return DOMAIN_SERVER + "/getProgramDetail/" + program_id + "?time=" + getCurrentTime();
	}
	
	public String getUrlViewProgramlist(String programlist_id) {		
		return DOMAIN_SERVER + "/viewProgramlist/"+programlist_id+"?time="+getCurrentTime();
	}
	public String getBanMthai(String programlist_id) {		
		return DOMAIN_SERVER + "/getBanMthai/";
	}
	
	//---/ Start : HTTP Connection /---//
	
	private static final int DEFAULT_TIMEOUT_CONNECTIONS=10*1000;//10 seconds
	private static final int DEFAULT_SOCKET_TIMEOUT=10*1000; //10 seconds
	
	private static final int DEFAULT_MAX_CONNECTIONS=10;
	
	/**
	 * Each call builds a new client whose pool allows at most 10 connections per route and 10 in
	 * total. It waits up to 10 seconds for a pooled connection, for connecting, and between socket
	 * reads.
	 */
	private static HttpClient DefaultHttpClient()
	{
	    HttpParams httpParameters = new BasicHttpParams();

	    ConnManagerParams.setTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTIONS);
	    ConnPerRouteBean connPerRoute = new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS);
	    ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, connPerRoute );
	    ConnManagerParams.setMaxTotalConnections(httpParameters, DEFAULT_MAX_CONNECTIONS);
	    
	    HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTIONS);

	    HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);

	    // The User-Agent header is set to the device's build fingerprint.
	    HttpProtocolParams.setUserAgent(httpParameters, Build.FINGERPRINT);


	    return new DefaultHttpClient( httpParameters);
	}
	
	//Check the internet connection
	public static boolean isNetworkAvailable(Context ctx) {
	    ConnectivityManager connectivity = (ConnectivityManager) ctx
	        .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Returns true as soon as any network reports CONNECTED. It returns false when the service
	    // is missing, the array is null or empty, or no network is connected.
	    if (connectivity != null) {
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null) {
	            for (int i = 0; i < info.length; i++) {
	                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	 } 
	
	public String urlToString(String strUrl) {
	// The request blocks the calling thread until a response arrives or a timeout fires.
	// BasicResponseHandler returns the body only for status codes below 300 and throws otherwise.
	// Because that exception is swallowed, error statuses also give "".
	HttpClient httpclient = DefaultHttpClient();
	String strText = "";
	HttpGet getMethod = new HttpGet(strUrl);
	try
	{
	        
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        strText = httpclient.execute(getMethod, responseHandler); 
	}
	catch(Exception ex)
	{
	        // On failure an empty string is returned
	}
	finally{
	    // Make sure the connection is released back to the connection manager.
	    httpclient.getConnectionManager().shutdown();
	}
	return strText;
	}
	//---/ End : HTTP Connection /---//

	//---/ Start JSON PROGRAM ITEM /---//
	
	public ArrayList<ProgramItem> loadProgramItems(String cat_id, int startRows) {
		// When the fetch fails, urlToString gives "", the JSONObject constructor throws
		// JSONException, and the method returns an empty list.
		String url = getUrlProgram(cat_id, startRows);
		
         ArrayList<ProgramItem> programItems = new ArrayList<ProgramItem>();
         String jsontext = urlToString(url);
         try{
         	JSONObject programObjs = new JSONObject(jsontext);
         
         	// thumbnail_path is read once from the top-level object and passed to every
         	// ProgramItem, which joins it to the item's own thumbnail name.
         	String thumbnailPath = programObjs.getString("thumbnail_path");
         	JSONArray programArr = programObjs.getJSONArray("programs");
             
         	int programLength = programArr.length();
         	
         	if(programLength>0){
                 for (int i=0; i<programLength; i++) {
                 	JSONObject programObj = programArr.getJSONObject(i);
                 	
                 	// Each entry needs all four keys. A missing key throws JSONException, which
                 	// ends the loop and returns the items parsed up to that point.
                 	String program_id = programObj.getString("program_id");
                 	String program_title = programObj.getString("title");
      				String program_thumbnail = programObj.getString("thumbnail");
      				String program_time = programObj.getString("time");
      				
      				ProgramItem programItem = new ProgramItem(program_id, program_title, thumbnailPath, program_thumbnail, program_time);
      				programItems.add(programItem);
                 }
         	}
         }catch(JSONException j){
         	Log.e("getProgramlist_youtube","JSONException");
         }
    return programItems;
         
	}

	//---/ End JSON PROGRAM ITEM /---//

	//---/ Start VIDEO THUMBNAIL AND URL /---//
	public Uri videoUrl(String key, String src_type){
		//Youtube
		
		if(src_type.equals("0")){
			// src_type is compared as a string code. A null src_type throws NullPointerException
			// at the first comparison.
			return Uri.parse("http://www.youtube.com/watch?v="+key);
		}
		//Dailymotion
		else if(src_type.equals("1")){
			return Uri.parse("http://www.dailymotion.com/video/" + key);
		}
		//Mthai.com
		else if(src_type.equals("2")){
			return Uri.parse("http://video.mthai.com/player.php?id=" + key);
		}
		//Vimeo
		else if(src_type.equals("3")){
			return Uri.parse("http://vimeo.com/"+key);
		}
		//Key is already a full URL
		else if(src_type.equals("11") || src_type.equals("12")){
			return Uri.parse(key);
		}
		//Mthai.com event config
		else if(src_type.equals("13")){
			return Uri.parse("http://video.mthai.com/get_config_event.php?id="+key);
		}
		//Mthai.com player
		else if(src_type.equals("14")){
			// Types 14 and 15 wrap the key as "24M" + key + "M0", so key "123" gives id
			// "24M123M0".
			return Uri.parse("http://video.mthai.com/player.php?id=24M" + key + "M0");
		}
		//Mthai.com player with sinzaa flag
		else if(src_type.equals("15")){
			return Uri.parse("http://video.mthai.com/player.php?id=24M" + key + "M0&sinzaa=1");
		}
		//Fallback
		else{
			// Every code not matched above, including "4" to "10", maps to the server's home
			// address.
			return Uri.parse("http://www.appserver.example");
		}		
	}
	
	public String videoThumbnail(String key, String src_type){
				
		if(src_type.equals("0")){
			return "http://i.ytimg.com/vi/"+key+"/1.jpg";
		}
		else if(src_type.equals("1")){
			return "http://www.dailymotion.com/thumbnail/160x120/video/"+key;
		}
		else if(src_type.equals("2")){
			
			// Drops the first three and the last two characters, the same shape types 14 and 15
			// wrap around a key, so "24M123M0" becomes "123". Keys shorter than five characters
			// throw StringIndexOutOfBoundsException.
			key = key.substring(3, key.length()-2);			
			return "http://video.mthai.com/thumbnail/"+key+".jpg";
		}
		else if(src_type.equals("13") || src_type.equals("14") || src_type.equals("15")){
			// These codes use the key unchanged as the thumbnail file name.
			return "http://video.mthai.com/thumbnail/"+key+".jpg";
		}
		else{
			// Types 3, 11 and 12, and every unmatched code, get the placeholder image.
			return "http://www.appserver.example/placeholder.png";
		}
	}
	
	//---/ End VIDEO THUMBNAIL AND URL /---//
}
