/*
 * Static gateway for push notifications through Noah. The GUID and Noah ID are stored once through
 * the setters. Every register, unregister and open-count call then passes both IDs along with its
 * own token or message id. The setters must run before those calls, because a call made earlier
 * passes null for whichever ID is still unset.
 */
package com.calvotor.kingdomconquestii;

import android.content.Context;

import jp.co.calvotor.cs1.tigre.Log;
import jp.noahapps.sdk.Noah;

/**
 * Pnote (Noahのプッシュ通知) の窓口。GUIDとNoah IDを保持し、Noahのプッシュ呼び出しへ渡す
 */
public class PnoteUtil {

	private static final String TAG = "Pnote";

	// Set from the main thread, read by the service and unregister threads.
	private static volatile String guid;
	private static volatile String noahId;

	public static void setGUID(String id) {
		guid = id;
	}

	public static void setNoahID(String id) {
		noahId = id;
	}

	/**
	 * 端末のトークンを登録
	 */
	public static void registDevice(Context context, String token) {
		Log.d(TAG, "registDevice: " + guid);
		Noah.registerPushToken(context, guid, noahId, token);
	}

	/**
	 * 端末の登録解除 (registrationId: 登録したトークン)
	 */
	public static void unregistDevice(Context context, String registrationId) {
		Log.d(TAG, "unregistDevice: " + guid + " " + registrationId);
		Noah.unregisterPushToken(context, guid, noahId, registrationId);
	}

	/**
	 * 通知から開かれたメッセージを数える
	 */
	public static void sendMessageCounter(Context context, String mid) {
		Log.d(TAG, "sendMessageCounter: " + mid);
		Noah.openPushMessage(context, guid, noahId, mid);
	}
}
