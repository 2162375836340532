/*
 * Holds the dashboard statistics that the stats content provider turns into JSON with Gson. The
 * constructor marks every count and the rating as unknown and the app as not installed, so a reply
 * carries only the values a caller fills in.
 */
package com.quameto.android.hearts;

import androidx.annotation.Keep;

@Keep
public class AppDashboardStatsData {
	public final int protocolVersion = 1;

	static final transient int COUNT_UNKNOWN = -1;
	static final transient int RATING_UNKNOWN = Integer.MIN_VALUE;

	static final transient int RATING_UP = 1;
	static final transient int RATING_DOWN = -1;
	static final transient int RATING_UNCHANGED = 0;

	static final transient int APP_NOT_INSTALLED = 0;
	static final transient int APP_NEED_UPDATE = 1;
	static final transient int APP_RESPONSE_RECEIVED = 2;

	public int appState;
	public int totalPlayed;
	public int totalSolved;
	public int rating;
	public int ratingTrend;


	public AppDashboardStatsData() {
		appState = APP_NOT_INSTALLED;
		totalPlayed = COUNT_UNKNOWN;
		totalSolved = COUNT_UNKNOWN;
		rating = RATING_UNKNOWN;
		ratingTrend = RATING_UNCHANGED;
	}
}
