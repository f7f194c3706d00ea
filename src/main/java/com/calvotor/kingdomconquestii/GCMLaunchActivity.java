/*
 * Handles a tapped push notification: it hands the received Intent to GameMainActivity, marks the
 * launch as coming from a notification, then starts GameMainActivity and finishes.
 */
package com.calvotor.kingdomconquestii;

import android.app.Activity;
import android.content.Intent;

import jp.co.calvotor.cs1.tigre.Log;

public class GCMLaunchActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		// The extras may be null when the notification carried none.
		Log.d("Pnote", "onStart() : " + getIntent().getExtras());
		Intent nextIntent = new Intent(this, GameMainActivity.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		nextIntent.setAction(Intent.ACTION_MAIN);
		nextIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		GameMainActivity.setGCMIntent(this.getIntent());
		if (GameMainActivity.isActive()) {
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		GameMainActivity.setCallByPnote();
		startActivity(nextIntent);
		finish();
	}
}
