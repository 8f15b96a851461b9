/*
 * Carries one episode's values between screens as a Serializable intent extra. The constructor
 * sets all nine fields once and the getters return them unchanged; every field, count and date
 * included, is kept as a String, nothing here parses or checks them, and any of them may be null
 * if passed so.
 */
package com.welravo.android.tvthai.programlist;

import java.io.Serializable;

/**
 * One episode of a program. Serializable, so it can be handed to EPActivity.
 */
public class ProgramListItem implements Serializable {
	/**
	 * Fixed so a serialized item read back by the same app matches this class.
	 */
	private static final long serialVersionUID = 1L;

	private String programlist_id;
	private String programlist_title;
	private String programlist_ep;
	private String programlist_epname;
	private String programlist_youtube;
	private String programlist_src_type;
	private String programlist_date;
	private String programlist_count;
	private String programlist_password;

	public ProgramListItem(String id, String title, String ep, String epname, String youtube,
			String src_type, String date, String count, String password) {
		programlist_id = id;
		programlist_title = title;
		programlist_ep = ep;
		programlist_epname = epname;
		programlist_youtube = youtube;
		programlist_src_type = src_type;
		programlist_date = date;
		programlist_count = count;
		programlist_password = password;
	}

	public String getProgramlist_id() {
		return programlist_id;
	}

	public String getProgramlist_title() {
		return programlist_title;
	}

	public String getProgramlist_ep() {
		return programlist_ep;
	}

	public String getProgramlist_epname() {
		return programlist_epname;
	}

	public String getProgramlist_youtube() {
		return programlist_youtube;
	}

	public String getProgramlist_src_type() {
		return programlist_src_type;
	}

	public String getProgramlist_date() {
		return programlist_date;
	}

	public String getProgramlist_count() {
		return programlist_count;
	}

	public String getProgramlist_password() {
		return programlist_password;
	}
}
