/*
 * Holds one episode: its number, id, video key and source type. The thumbnail address is derived
 * from the provider once, at construction, while the playable Uri is rebuilt from the provider on
 * every getEp_youtube_url call. The title joins a fixed prefix, the episode number and the id; for
 * number "3" and id "12" it ends in "3 - 12".
 */
package com.welravo.android.tvthai.ep;

import android.net.Uri;

import com.welravo.android.tvthai.utils.TVThaiProvider;

public class EPItem {
    private String 	programlist_ep;
	private String 	ep_id;
	private String 	ep_title;
	private String 	ep_thumbnail;
	private String 	ep_video_key;
	private String	src_type;
	
	public EPItem(String _programlist_ep, String _ep_id, String _ep_video_key, String _src_type){
		programlist_ep 	= _programlist_ep;
		ep_id 			= _ep_id;

		TVThaiProvider 	provider = TVThaiProvider.getInstance();
		ep_thumbnail 	= provider.videoThumbnail(_ep_video_key, _src_type);
		ep_title		= "ตอนที่ " + _programlist_ep + " - " + _ep_id; 	
		ep_video_key	= _ep_video_key;
		src_type = _src_type;
	}

	public String getEp_id()
	{
		return ep_id;
	}
	
	public String getEp_video_key()
	{
		return ep_video_key;
	}

	public Uri getEp_youtube_url()
	{
		TVThaiProvider 	provider = TVThaiProvider.getInstance();
		
		return provider.videoUrl(ep_video_key, src_type);
	}	
	
	public String getEp_title()
	{
		return ep_title;
	}
	
	public String getProgramlist_ep()
	{
		return programlist_ep;
	}	


	@Override
    public String toString(){
		// Returning the title lets list widgets that print items show the episode title directly.
		return getEp_title();
    }


	public String getEp_thumbnail() {
		return ep_thumbnail;
	}

	public String getSrc_type() {
		return src_type;
	}
}
