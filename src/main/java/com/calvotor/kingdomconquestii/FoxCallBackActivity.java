/*
 * Acts as a pass-through return target: on start it relaunches GameMainActivity as a launcher
 * entry in a new task and finishes itself.
 */
package com.calvotor.kingdomconquestii;

import android.app.Activity;
import android.content.Intent;

public class FoxCallBackActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		Intent nextIntent = new Intent(this, GameMainActivity.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		nextIntent.setAction(Intent.ACTION_MAIN);
		nextIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The task reset flag is added only while GameMainActivity reports itself active.
		if (GameMainActivity.isActive()) {
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		startActivity(nextIntent);
		finish();
	}
}
