/*
 * Holds an id and a name for a list row; toString gives the name, so list items read back as their
 * titles.
 */
package com.welravo.android.tvthai.listview;

/**
 * One row of a plain list: an id and the name that the row shows.
 */
public class ListViewItem {
	private String id;
	private String name;

	public ListViewItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}
}
