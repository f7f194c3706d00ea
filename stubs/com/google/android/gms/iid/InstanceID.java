// Stand-in for Google Play services' InstanceID: a token made per sender and scope, kept in the
// app's preferences until deleteToken.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static final String TAG = "InstanceID";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		SharedPreferences prefs = prefs();
		String key = authorizedEntity + "|" + scope;
		synchronized (InstanceID.class) {
			String token = prefs.getString(key, null);
			if (token == null) {
				// The token is made locally as a random UUID and extras are ignored, whereas Play
				// services gets it from Google's servers.
				token = UUID.randomUUID().toString();
				prefs.edit().putString(key, token).commit();
				Log.i(TAG, "new token for " + authorizedEntity + ": " + token);
			}
			return token;
		}
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		SharedPreferences prefs = prefs();
		synchronized (InstanceID.class) {
			prefs.edit().remove(authorizedEntity + "|" + scope).commit();
		}
		Log.i(TAG, "token deleted for " + authorizedEntity);
	}

	// As on a device, no token without Play services.
	private SharedPreferences prefs() throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}
}
