/*
 * Stand-in for the AppsFlyer tracking SDK (its server is not here): logs what would be sent.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	public static void sendTracking(Context context, String devKey) {
		Log.i("AppsFlyer", "tracking " + context.getPackageName() + " key " + devKey);
	}

	public static void sendTrackingWithEvent(Context context, String devKey, String event, String value) {
		Log.i("AppsFlyer", "event " + event + "=" + value + " " + context.getPackageName() + " key " + devKey);
	}
}
