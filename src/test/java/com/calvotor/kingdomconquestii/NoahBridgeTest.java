/*
 * Drives the Noah calls of the launched game and checks what comes back. Checks use the JSON each
 * call sends to Unity, read through last(), views found in the window by their text, and lines
 * logged under the "Noah" tag. Answers are read only after idle(), so every group of calls is
 * followed by it. connect() is the usual start; the first test launches alone so it can check the
 * unconnected case too.
 */
package com.calvotor.kingdomconquestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;

import jp.noahapps.sdk.Noah;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Noah bridge: Unity's calls to NoahUnityActivity on the running game. */
public class NoahBridgeTest extends GameTestBase {

	// Unity が受けた最後の Noah.<callback> の JSON
	private static String last(String callback) {
		// Walks every message and overwrites found on each match, so the latest answer wins. It
		// gives null when no message has the prefix, which is how a test checks that no answer
		// came. The ": " in the prefix keeps OnGetPoint from matching a longer name such as
		// OnGetPointX.
		String head = "Noah." + callback + ": ", found = null;
		for (String m : unity()) {
			if (m.startsWith(head)) {
				found = m.substring(head.length());
			}
		}
		return found;
	}

	private void connect() {
		launch();
		game.connect("ck", "sk");
		idle();
	}

	private View shown(String word) {
		ArrayList<View> out = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains word, ignoring case, anywhere
		// under the decor view. Only the first match is kept, and null means no attached view has
		// that text.
		game.getWindow().getDecorView().findViewsWithText(out, word, View.FIND_VIEWS_WITH_TEXT);
		return out.isEmpty() ? null : out.get(0);
	}

	@Test
	public void connectGivesNoahIdAndDeleteDropsIt() {
		launch();
		// Deleting first means the run starts without an id, whatever an earlier run left.
		// getNoahID then gives the string "null", not a null reference.
		game.delete();
		idle();
		assertEquals("null", game.getNoahID());
		game.connect("ck", "sk", "act1");
		idle();
		assertEquals("{\"result\":900}", last("OnConnect"));
		String id = game.getNoahID();
		assertFalse("null".equals(id));
		game.connect("ck", "sk");
		idle();
		assertEquals(id, game.getNoahID());
		game.delete();
		idle();
		assertEquals("{\"result\":900}", last("OnDelete"));
		assertEquals("null", game.getNoahID());
		// 未接続: 答える相手がいない
		game.getPoint();
		idle();
		assertEquals(null, last("OnGetPoint"));
	}

	@Test
	public void pointsCommitGuidPurchasedReview() throws Exception {
		connect();
		Noah.addPoint(30);
		game.getPoint();
		idle();
		int p = new JSONObject(last("OnGetPoint")).getInt("point");
		assertTrue(p >= 30);
		// With p = 30, usePoint(31) answers result 901 with point 0 and leaves the balance alone.
		// usePoint(30) then answers 900 with point 30, and getPoint, queued after it, reads 0.
		game.usePoint(p + 1);
		idle();
		assertEquals("{\"result\":901,\"point\":0}", last("OnUsedPoint"));
		game.usePoint(p);
		game.getPoint();
		idle();
		assertEquals("{\"result\":900,\"point\":" + p + "}", last("OnUsedPoint"));
		assertEquals("{\"result\":900,\"point\":0}", last("OnGetPoint"));
		game.commit("a1");
		game.setGUID("g1");
		game.getPurchased();
		game.review();
		idle();
		assertEquals("{\"result\":900,\"action_id\":\"a1\"}", last("OnCommit"));
		assertEquals("{\"result\":900}", last("OnGUID"));
		assertEquals("{\"result\":900,\"goods_count\":0}", last("OnPurchased"));
		assertEquals("{\"result\":900}", last("OnReview"));
		assertFalse(game.getReviewFlag());
	}

	@Test
	public void bannerAndRewardViewsArePlaced() {
		connect();
		game.initialize();
		game.getBannerView(1, 10, 20);
		idle();
		assertEquals("{\"result\":900}", last("OnBannerView"));
		assertTrue(game.getBannerFlag());
		// getBannerView's second and third arguments come out as the padding of the banner's
		// parent: 10 left and 20 top.
		View parent = (View) shown("Banner").getParent();
		assertEquals(10, parent.getPaddingLeft());
		assertEquals(20, parent.getPaddingTop());
		game.closeBanner();
		idle();
		assertFalse(game.getBannerFlag());
		assertEquals(null, shown("Banner"));
		game.getRewardView(5, 6);
		idle();
		assertEquals("{\"result\":900}", last("OnRewardView"));
		parent = (View) shown("Reward").getParent();
		assertEquals(5, parent.getPaddingLeft());
		assertEquals(6, parent.getPaddingTop());
	}

	@Test
	public void flagsBitmapsAndCallsReachNoah() {
		connect();
		assertTrue(game.getOfferFlag() && game.getShopFlag() && game.getRewardFlag());
		assertFalse(game.hasNewOffer());
		assertEquals(0, game.getRewardNum());
		assertTrue(game.getVersion().length() > 0);
		assertTrue(game.getOfferBitmap(8).length > 0);
		assertEquals(0, game.getNewBadge(8).length);
		game.setRewardEffect(2);
		game.setBannerEffect(1);
		game.setDebugMode(true);
		game.offer("g1", 1);
		game.shop("g1", 1);
		game.bannerWall(1);
		game.bannerWall(1, true);
		ArrayList<String> logs = new ArrayList<String>();
		// Calls that send nothing to Unity are checked by the lines they log under "Noah".
		// bannerWall(1) without the tablet argument is not checked.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Noah")) {
			logs.add(item.msg);
		}
		assertTrue(logs.contains("setRewardEffect 2"));
		assertTrue(logs.contains("setBannerEffect 1"));
		assertTrue(logs.contains("setDebugMode true"));
		assertTrue(logs.contains("offer g1 orientation 1"));
		assertTrue(logs.contains("shop g1 orientation 1"));
		assertTrue(logs.contains("bannerWall orientation 1 tablet true"));
	}

	@Test
	public void toastShowsAndPauseReachesNoah() {
		launch();
		game.toast("hi");
		idle();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		controller.pause();
		boolean paused = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Noah")) {
			paused |= item.msg.equals("onPause");
		}
		assertTrue(paused);
	}
}
