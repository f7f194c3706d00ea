/*
 * Stand-in for the Unity engine's player view (Unity is not rebuilt): a plain placeholder view,
 * the current activity, and UnitySendMessage written to the log (tag "Unity").
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Context context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		setBackgroundColor(Color.rgb(32, 48, 96));
	}

	/** A message to a GameObject of Unity's scripts: one log line "object.method: message". */
	public static void UnitySendMessage(String object, String method, String message) {
		// Unlike Unity, which calls the named method on that GameObject in the running scene, this
		// stub delivers nothing.
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
