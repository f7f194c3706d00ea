/*
 * Stand-in for Google Play services' advertising id: one random id kept per install (in the
 * app's preferences), ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
	public static class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	/**
	 * Here the main thread gets an answer too, where Play services throws IllegalStateException,
	 * and this method never throws.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("AdvertisingIdClient", Context.MODE_PRIVATE);
		String id = pref.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.edit().putString("id", id).commit();
		}
		return new Info(id, false);
	}
}
