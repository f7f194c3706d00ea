/*
 * Checks push registration on the launched game. The launch and registDevice start
 * RegistrationIntentService, which the test runs itself. The "Noah" log lines "push
 * register|unregister <account> (<id>): <token>" are then compared with the token the InstanceID
 * stub stores. Also covered: a launch without the Play services package, and a notification tap
 * through GCMLaunchActivity, whose message id is reported once as "push opened".
 */
package com.calvotor.kingdomconquestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends GameTestBase {

	// log lines of a tag that start with prefix
	private static List<String> logs(String tag, String prefix) {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) out.add(item.msg);
		}
		return out;
	}

	// waits briefly for a line logged by another thread
	private static String await(String tag, String prefix) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart (about 2 s), and returns the latest match. fail
		// throws, so the return after it is never reached.
		for (int i = 0; i < 100; i++) {
			List<String> found = logs(tag, prefix);
			if (!found.isEmpty()) return found.get(found.size() - 1);
			Thread.sleep(20);
		}
		fail("no log " + tag + ": " + prefix);
		return null;
	}

	private String token() throws Exception {
		// The InstanceID stub keeps one token per sender and scope. This call therefore reads back
		// the token the registration got rather than making a new one, until that token is
		// deleted.
		return InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
	}

	// the next RegistrationIntentService start (billing's bind is also listed), or null
	private Intent nextRegistration() {
		// Each call takes started services off the queue and skips any that are not
		// RegistrationIntentService. A later call therefore sees only starts made after it.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent() != null
					&& RegistrationIntentService.class.getName().equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}

	// runs the RegistrationIntentService the game started; returns the token
	private String runRegistration() throws Exception {
		Intent started = nextRegistration();
		assertNotNull(started);
		// onHandleIntent is called directly, so the registration finishes on the test thread
		// before the token is read.
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
		return token();
	}

	@Test
	public void launchRegistersToken() throws Exception {
		launch();
		String token = runRegistration();
		List<String> registered = logs("Noah", "push register ");
		assertEquals(1, registered.size());
		assertTrue(registered.get(0), registered.get(0).endsWith("): " + token));
	}

	@Test
	public void launchWithoutPlayServicesShowsDialog() throws Exception {
		// Without that package the Play services stub answers SERVICE_MISSING. The launch then
		// shows the stub's error dialog and starts no registration.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
		assertNull(nextRegistration());
		assertTrue(logs("Noah", "push register ").isEmpty());
	}

	@Test
	public void registerAndUnregisterUnderGuidWithNoahId() throws Exception {
		launch();
		// Drops the launch's registration, so runRegistration picks the one that registDevice
		// starts.
		nextRegistration(); // the launch's own
		game.setNoahID("N7");
		game.registDevice("acc7");
		String token = runRegistration();
		assertEquals("push register acc7 (N7): " + token, await("Noah", "push register "));

		game.unregistDevice("acc7");
		assertEquals("push unregister acc7 (N7): " + token, await("Noah", "push unregister "));
		// unregistDevice deleted the token, so the stub makes a fresh one here.
		assertNotEquals(token, token()); // deleted: the next one is new
	}

	@Test
	public void noticeTapCountsMessageOnce() throws Exception {
		Intent tap = new Intent(app, GCMLaunchActivity.class).putExtra("launch", "notice").putExtra("mid", "m42");
		GCMLaunchActivity notice = Robolectric.buildActivity(GCMLaunchActivity.class, tap).setup().get();
		Intent next = shadowOf(notice).getNextStartedActivity();
		assertEquals(GameMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, next.getAction());
		assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(notice.isFinishing());

		launch();
		assertTrue(await("Noah", "push opened ").startsWith("push opened m42 by "));
		controller.pause().resume();

		// a tap without mid counts nothing
		Robolectric.buildActivity(GCMLaunchActivity.class,
				new Intent(app, GCMLaunchActivity.class).putExtra("launch", "notice")).setup();
		controller.pause().resume();
		// Waits for this tap's "Pnote" line so the count below is not taken too early. After both
		// resumes, m42 is still counted only once.
		await("Pnote", "mid : null");
		assertEquals(1, logs("Noah", "push opened ").size());
	}
}
