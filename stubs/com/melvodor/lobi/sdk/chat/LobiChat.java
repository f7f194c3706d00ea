/*
 * Stand-in for the Lobi chat SDK's chat screens (the chat service is not here): keeps and logs the
 * invitation it is asked to show.
 */
package com.melvodor.lobi.sdk.chat;

import android.util.Log;

public class LobiChat {
	private static String invitation;

	public static void showInvitation(String url) {
		invitation = url;
		Log.i("Lobi", "invitation: " + invitation);
	}
}
