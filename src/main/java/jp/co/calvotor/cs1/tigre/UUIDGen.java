/*
 * Reads or creates a random UUID in private preferences, so the same value comes back on every
 * later call.
 */
package jp.co.calvotor.cs1.tigre;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

/**
 * 端末UUID。初回に作ってアプリのプリファレンスに保存し、以後は同じ値を返す。
 */
public class UUIDGen {
	private static final String PREF_NAME = "UUIDGen";
	private static final String KEY_UUID = "uuid";

	/**
	 * Needs UnityPlayer.currentActivity to be set, or this throws NullPointerException.
	 */
	public static String getUUID() {
		return getUUIDbyContext(UnityPlayer.currentActivity.getApplicationContext());
	}

	/**
	 * synchronized so that two first calls cannot each store a different UUID.
	 */
	public static synchronized String getUUIDbyContext(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String uuid = pref.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the value is persisted before it is returned.
			pref.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}
}
