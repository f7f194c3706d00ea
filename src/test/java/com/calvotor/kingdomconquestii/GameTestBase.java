/*
 * Base for the Robolectric tests. Before each test, ScriptLauncher prepares the device and billing
 * store. launch starts GameMainActivity through the launcher and runs pending main-looper work.
 * unity() reads the messages logged under the Unity tag.
 */
package com.calvotor.kingdomconquestii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.BillingStoreService;
import com.unity3d.player.ScriptLauncher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The game as the start runs it: the device of ScriptLauncher, the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected Application app;
	protected BillingStoreService store;
	protected ActivityController<GameMainActivity> controller;
	protected GameMainActivity game;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		store = ScriptLauncher.setUpDevice(app);
	}

	@SuppressWarnings("unchecked")
	protected GameMainActivity launch() {
		try {
			// A ClassNotFoundException from the launcher becomes an AssertionError, failing the
			// test.
			controller = (ActivityController<GameMainActivity>) ScriptLauncher.launch(app);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		game = controller.get();
		// Runs work queued on the main looper during startup before the test inspects the game.
		idle();
		return game;
	}

	protected static void idle() {
		// Runs every task queued on the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What Unity got so far, "object.method: message" each. */
	protected static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
