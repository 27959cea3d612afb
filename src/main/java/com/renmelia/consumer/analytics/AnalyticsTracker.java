package com.renmelia.consumer.analytics;

import com.renmelia.consumer.HailoApplication;

import org.json.JSONObject;

/**
 * The name some screens track events under. The events are Mixpanel events, so the builders and
 * trackers are MixpanelTracker's.
 */
public class AnalyticsTracker extends MixpanelTracker {

	public static void track(HailoApplication application, String event, JSONObject props) {
		MixpanelTracker.track(application, event, props);
	}

	public static void trackEvent(HailoApplication application, String event, JSONObject props) {
		MixpanelTracker.track(application, event, props);
	}
}
