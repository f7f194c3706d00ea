/*
 * Handles a return from ATOM through a URI: it records the full URI in a static map shared by all
 * instances, passes each key=value query pair to GameMainActivity's own map, then starts
 * GameMainActivity and closes itself. The static setter and lookups let other code read the stored
 * URI under the key "uri".
 */
package com.calvotor.kingdomconquestii;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import jp.co.calvotor.cs1.tigre.Log;

/**
 * ATOMからの戻り先アクティビティ
 */
public class AtomCallBackActivity extends Activity {
	/** ATOM データマップ */
	private static HashMap<String, String> atom = new HashMap<String, String>();

	@Override
	protected void onStart() {
		super.onStart();
		Intent atomIntent = getIntent();
		Uri atomUri = atomIntent.getData();
		String uri_str = atomUri.toString();
		setAtomMap("uri", uri_str);
		Log.i("AtomCallBackActivity", "uri:" + uri_str);
		String[] uri_split = uri_str.split("\\?");
		String[] kv_split;
		if (uri_split.length > 1) {
			kv_split = uri_split[1].split("&");
			if (kv_split.length > 0) {
				for (String str : kv_split) {
					String[] kv = str.split("=");
					// Pairs that do not split into exactly two parts are skipped, so "k=" and
					// "k=a=b" are dropped, and values are passed on without URL decoding.
					if (kv.length == 2) {
						GameMainActivity.setAtomMap(kv[0], kv[1]);
						Log.d(getClass().getCanonicalName(), "k:" + kv[0] + " v:" + kv[1]);
					}
				}
			}
		}
		Intent nextIntent = new Intent(this, GameMainActivity.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		nextIntent.setAction(Intent.ACTION_MAIN);
		nextIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		if (GameMainActivity.isActive()) {
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		startActivity(nextIntent);
		finish();
	}

	/**
	 * ATOM データマップに値を登録する。
	 * 
	 * @param key キー
	 * @param value 値
	 */
	public static void setAtomMap(String key, String value) {
		atom.put(key, value);
	}

	/**
	 * ATOM データマップがキーを持っているかどうかを取得する。
	 * 
	 * @param key キー
	 * @return boolean true:キーを持っている、false:キーを持っていない
	 */
	public static boolean isAtomContain(String key) {
		return atom.containsKey(key);
	}

	/**
	 * ATOM データマップ からキーに対応する値を取得する。
	 * 
	 * @param key キー
	 * @return String 値
	 */
	public static String getValue(String key) {
		return atom.get(key);
	}
}
