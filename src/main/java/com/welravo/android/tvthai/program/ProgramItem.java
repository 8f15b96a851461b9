/*
 * Holds one program's id, title, time and full thumbnail URL for reading through getters. toString
 * returns the title, so default text rendering shows it.
 */
package com.welravo.android.tvthai.program;

public class ProgramItem {
    private String id;
    private String title;
    private String thumbnail;
    private String time;
    
    public ProgramItem(String programId, String programTitle, String programThumbnailPath, String programThumbnail, String programTime) {
    	this.id = programId;
        this.title = programTitle;
        this.thumbnail = programThumbnailPath+programThumbnail;
        this.time = programTime;
    }
    
    public String getId() {
        return id;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getThumbnail() {
        return thumbnail;
    }
    
    public String getTime() {
        return time;
    }

    public String toString() {
        return getTitle();
    }
}
