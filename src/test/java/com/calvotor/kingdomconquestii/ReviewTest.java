/*
 * Checks the review dialog. Cancel does nothing. Yes sends one GET to ReviewExec.do on the given
 * server, carrying the user id and level, and opens the store page. A server that refuses the
 * connection only leaves a failure line under "HttpRequestBackground", and the game stays active.
 * A local HttpServer records each request's URI in a queue.
 */
package com.calvotor.kingdomconquestii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ReviewTest extends GameTestBase {

	private AlertDialog review(String serverUrl) {
		game.CreateReviewDialog("Review", "Rate us?", "Yes", "Cancel", "12", "user7", serverUrl);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void yesSendsTheReviewAndOpensTheStore() throws Exception {
		BlockingQueue<URI> arrived = new ArrayBlockingQueue<URI>(4);
		// Port 0 picks a free port, which is read back for the URL; a backlog of 0 takes the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			arrived.add(exchange.getRequestURI());
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			launch();
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			AlertDialog dialog = review(url);
			assertEquals("Rate us?", shadowOf(dialog).getMessage().toString());
			click(dialog, AlertDialog.BUTTON_NEGATIVE);
			assertNull(shadowOf(app).getNextStartedActivity());

			click(review(url), AlertDialog.BUTTON_POSITIVE);
			URI uri = arrived.poll(10, TimeUnit.SECONDS);
			assertEquals("/socialsv/android/ReviewExec.do", uri.getPath());
			assertEquals("user_id=user7&level=12", uri.getQuery());
			// No second request may arrive within 200 ms.
			assertNull(arrived.poll(200, TimeUnit.MILLISECONDS));
			assertEquals("market://details?id=com.calvotor.kingdomconquestii",
					shadowOf(app).getNextStartedActivity().getDataString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anUnreachableServerOnlyLogs() throws Exception {
		launch();
		// Binding and then closing a socket gives a loopback port that nothing listens on, so the
		// request is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		click(review("http://127.0.0.1:" + closed.getLocalPort()), AlertDialog.BUTTON_POSITIVE);
		// The failure is logged by another thread, so this waits up to 200 × 50 ms, about 10 s.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("HttpRequestBackground").isEmpty(); i++) {
			Thread.sleep(50);
		}
		idle();
		assertTrue(ShadowLog.getLogsForTag("HttpRequestBackground").get(0).msg.startsWith("request failed"));
		assertTrue(GameMainActivity.isActive());
	}
}
