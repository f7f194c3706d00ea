/*
 * Stand-in for the Lobi chat SDK's core (the chat service is not here): keeps and logs the base
 * name of new accounts.
 */
package com.melvodor.lobi.sdk;

import android.util.Log;

public class LobiCore {
	private static final LobiCore instance = new LobiCore();
	private String newAccountBaseName;

	public static LobiCore sharedInstance() {
		return instance;
	}

	public void setNewAccountBaseName(String name) {
		newAccountBaseName = name;
		Log.i("Lobi", "new account base name: " + newAccountBaseName);
	}
}
