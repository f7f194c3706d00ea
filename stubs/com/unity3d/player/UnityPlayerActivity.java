/*
 * Stand-in for Unity's player activity (Unity is not rebuilt): shows the UnityPlayer as the
 * content view.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		// Unity's own activity also passes pause, resume and destroy on to the player view; this
		// stub passes none of them.
		setContentView(mUnityPlayer);
	}
}
