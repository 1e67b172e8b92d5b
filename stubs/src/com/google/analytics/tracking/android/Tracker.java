// Stand-in for Google Analytics v2's Tracker: events are logged, not sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public String getTrackingId() {
		return mTrackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("GAV2", mTrackingId + " event: " + category + ", " + action + ", " + label + ", " + value);
	}
}
