/*
 * Fetches the device's GCM registration token on the IntentService worker thread and hands it to
 * PnoteUtil.registDevice, which forwards it with the stored GUID and Noah ID. Only an IOException
 * from getToken is caught: it is logged, nothing is registered and nothing retries.
 */
package com.calvotor.kingdomconquestii;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.co.calvotor.cs1.tigre.Log;

/**
 * GCMトークンを取得し、PnoteUtil経由でNoahサーバーへ登録する
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegistrationIntentService";

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public RegistrationIntentService() {
		// TAG also names the worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// getToken blocks (network I/O); this runs on the service's worker thread.
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Log.d(TAG, "GCM Registration Token: " + token);

			// NoahServerへ登録
			PnoteUtil.registDevice(this, token);
		} catch (IOException e) {
			Log.e(TAG, "Failed to get token", e);
		}
	}
}
