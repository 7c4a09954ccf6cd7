package com.ralrano.model.admin.history;

/**
 * What a record detail screen gives HistoryUtils: the record id and expiry for the tab URLs, and a
 * callback per status for the member counts of its tabs.
 */
public interface HistoryStatusIf {

	String getDetailId();

	boolean isExpired();

	void finishCountCallback(int count);

	void unFinishCountCallback(int count);

	void unFetchCountCallback(int count);

	void expireCountCallback(int count);

	void onGoingCountCallback(int count);

	void unStartCountCallback(int count);

	void hasReadCountCallback(int count);

	void unReadCountCallback(int count);

	void submitCountCallback(int count);

	void unSubmitCountCallback(int count);

	void passedCountCallback(int count);

	void unPassCountCallback(int count);
}
