/*
 * Stand-in for the pull-to-refresh library, whose only served release has another listener
 * signature than the app calls: the refresh contract that PullToRefreshListView fulfils.
 */
package com.handmark.pulltorefresh.library;

public interface PullToRefreshBase {

	interface OnRefreshListener {
		void onRefresh();
	}

	void setOnRefreshListener(OnRefreshListener listener);

	void onRefreshComplete();
}
