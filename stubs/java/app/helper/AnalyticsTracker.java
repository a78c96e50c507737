package app.helper;

import android.util.Log;

/**
 * Stand-in for the analytics service: a page view is written to the log and sent nowhere.
 */
public class AnalyticsTracker {
	public void trackPageView(String page) {
		Log.i("Analytics", "page view: " + page);
	}
}
