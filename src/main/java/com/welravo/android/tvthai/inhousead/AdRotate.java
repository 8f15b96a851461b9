/*
 * Holds one ad's values, set once by the constructor and never changed; url and time are read
 * through getters.
 */
package com.welravo.android.tvthai.inhousead;

/**
 * One in-house ad: the page to show and how long to show it, in milliseconds.
 */
public class AdRotate {
	private String name;
	private String url;
	private int time;

	public AdRotate(String name, String url, int time) {
		this.name = name;
		this.url = url;
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public int getTime() {
		return time;
	}
}
