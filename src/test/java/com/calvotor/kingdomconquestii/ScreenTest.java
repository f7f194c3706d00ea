/*
 * Checks what the launch builds in the content view and the screen calls made on it. web(), rect()
 * and the close button rely on fixed child positions: UnityPlayer at 0, the WebView at 1, a
 * ProgressBar at 2 and the close ImageView at 3. By default the web view's rectangle is given in a
 * 480x320 space, scaled and centred into the screen size. After setRealPosition it is given in
 * screen pixels. Other tests cover cookies, link handling, the clipboard, dialogs and the
 * indicator. They also cover the callback activities that fill the value maps and bring the game
 * forward, low memory, language and the Lobi name.
 */
package com.calvotor.kingdomconquestii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ScreenTest extends GameTestBase {

	private ViewGroup content() {
		return (ViewGroup) game.findViewById(android.R.id.content);
	}

	private WebView web() {
		return (WebView) content().getChildAt(1);
	}

	private FrameLayout.LayoutParams rect() {
		return (FrameLayout.LayoutParams) web().getLayoutParams();
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launchPutsTheWebViewAboveUnityUntilDestroyed() throws Exception {
		launch();
		assertTrue(content().getChildAt(0) instanceof UnityPlayer);
		assertEquals(View.GONE, web().getVisibility());
		assertTrue(content().getChildAt(2) instanceof ProgressBar);
		ImageView close = (ImageView) content().getChildAt(3);
		assertNotNull(close.getDrawable());
		assertTrue(GameMainActivity.isActive());
		controller.pause().stop().destroy();
		assertFalse(GameMainActivity.isActive());
	}

	@Test
	public void webViewLoadsPlacesShowsAndCloses() throws Exception {
		launch();
		View close = content().getChildAt(3);
		game.SetScreenSize(1280, 720);
		game.updateWebViewWithCloseButton("http://game.test/a", true, true, 48, 0, 240, 160);
		idle();
		assertEquals("http://game.test/a", shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web().getVisibility());
		assertEquals(View.VISIBLE, close.getVisibility());
		// 480x320基準: 1280x720 は左右に100pxの余白
		assertEquals(208, rect().leftMargin);
		assertEquals(100 + 1080 * 192 / 480, rect().rightMargin);
		assertEquals(360, rect().bottomMargin);
		close.performClick();
		assertEquals(View.GONE, web().getVisibility());
		assertEquals(View.GONE, close.getVisibility());
		// Unityのスレッドから閉じても、戻した矩形では開かない
		Thread unity = new Thread(game::closeWebView);
		unity.start();
		unity.join();
		idle();
		// Left and right margins now add up to the whole 1280 width, so the closed view keeps no
		// width.
		assertEquals(1280, rect().leftMargin + rect().rightMargin);

		game.setRealPosition();
		// In screen pixels, x 10, y 20, width 300 and height 200 give a right margin of 1280 − 310
		// and a bottom margin of 720 − 220.
		game.updateWebViewDataWithCloseButton("<p>hi</p>", true, true, 10, 20, 300, 200);
		idle();
		assertEquals("<p>hi</p>", shadowOf(web()).getLastLoadDataWithBaseURL().data);
		assertEquals("about:blank", shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(1280 - 310, rect().rightMargin);
		game.closeWebView();
		// Reloading after closeWebView reuses the last rectangle and keeps the close button
		// hidden.
		game.reloadWebViewDataBaseURL("<p>again</p>", "http://game.test/");
		idle();
		assertEquals("http://game.test/", shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(10, rect().leftMargin);
		assertEquals(720 - 220, rect().bottomMargin);
		assertEquals(View.GONE, close.getVisibility());

		game.setFakePosition();
		// Back in the scaled space, x 0 gives left 100 and y 160 gives top 160 × 2.25 = 360.
		game.setRect(0, 160, 480, 160);
		game.reloadWebView("http://game.test/b");
		idle();
		assertEquals("http://game.test/b", shadowOf(web()).getLastLoadedUrl());
		assertEquals(100, rect().leftMargin);
		assertEquals(360, rect().topMargin);
		// With both flags false, URL c is not loaded and the view is hidden.
		game.updateWebView("http://game.test/c", false, false, 0, 0, 480, 320);
		idle();
		assertEquals("http://game.test/b", shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.GONE, web().getVisibility());
	}

	@Test
	public void cookiesOfTheUrlsDomainOnly() throws Exception {
		launch();
		game.setCookie("sid", "abc", "game.test");
		game.setCookie("lang", "ja", "game.test");
		game.setCookie("other", "x", "elsewhere.test");
		game.reloadWebViewWithCookie("http://game.test/page");
		idle();
		CookieManager cookies = CookieManager.getInstance();
		assertTrue(cookies.getCookie("http://game.test/page").contains("sid=abc"));
		assertTrue(cookies.getCookie("http://game.test/page").contains("lang=ja"));
		// Only cookies of the loaded URL's domain are set, so the elsewhere.test cookie is not in
		// the cookie manager.
		assertNull(cookies.getCookie("http://elsewhere.test/"));
		assertEquals("http://game.test/page", shadowOf(web()).getLastLoadedUrl());
		game.clearCookie();
		game.reloadWebViewWithCookie("http://game.test/page");
		// No idle() is needed here: the cookies are gone as soon as the call returns.
		assertNull(cookies.getCookie("http://game.test/page"));
	}

	@Test
	public void linksInTheShownWebView() throws Exception {
		launch();
		game.updateWebView("http://game.test/", true, true, 0, 0, 480, 320);
		idle();
		WebViewClient client = shadowOf(web()).getWebViewClient();
		// A link with target=_parent leaves the web view and opens through ACTION_VIEW. The Lobi
		// invite scheme is handled by logging its decoded url. Any other link loads inside the
		// view and starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(web(), "http://shop.test/?target=_parent"));
		Intent out = started();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://shop.test/?target=_parent", out.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web(),
				"com.calvotor.kingdomconquestii.lobicb://invite?url=http%3A%2F%2Flobi.test%2Fg%2F1"));
		assertEquals("invitation: http://lobi.test/g/1", ShadowLog.getLogsForTag("Lobi").get(0).msg);
		assertFalse(client.shouldOverrideUrlLoading(web(), "http://game.test/next"));
		assertNull(started());

		game.openURL("http://news.test/");
		assertEquals(Uri.parse("http://news.test/"), started().getData());
	}

	@Test
	public void clipboardDialogsAndIndicator() throws Exception {
		launch();
		game.setTextToClipBoard("CODE-1");
		idle();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CODE-1", clip.getPrimaryClip().getItemAt(0).getText().toString());

		game.applicationDialogue("Title", "Body", "OK", "Cancel", "Obj", "OnOk");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Body", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button sends the given object and method to Unity with an empty message;
		// the negative one sends nothing.
		assertTrue(unity().contains("Obj.OnOk: "));

		game.applicationDialogue("", "Again", "OK", "Cancel", "Obj", "OnAgain");
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(unity().contains("Obj.OnAgain: "));

		game.IndicatorViewStart("Loading");
		idle();
		Dialog indicator = ShadowDialog.getLatestDialog();
		assertTrue(indicator.isShowing());
		assertFalse(shadowOf(indicator).isCancelable());
		game.IndicatorViewStop();
		idle();
		assertFalse(indicator.isShowing());
	}

	@Test
	public void dataMapsAndLinkCallbacks() throws Exception {
		Robolectric.buildActivity(AtomCallBackActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("kc2atom://cb?a=1&b=&c=2=3&d=4"))).setup();
		Intent next = started();
		assertEquals(GameMainActivity.class.getName(), next.getComponent().getClassName());
		// The values are read after the game launches, so they outlive the callback activity that
		// stored them.
		launch();
		assertEquals("1", game.getAtomValue("a"));
		assertEquals("4", game.getAtomValue("d"));
		assertFalse(game.atomContainKey("b"));
		assertFalse(game.atomContainKey("c"));
		game.clearAtomValue();
		assertFalse(game.atomContainKey("a"));
		Robolectric.buildActivity(AtomCallBackActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("kc2atom://cb?e=5"))).setup();
		started();
		assertEquals("5", game.getAtomValue("e"));

		GameMainActivity.setPlayBitMap("bit", "7");
		assertTrue(game.isPlayBitContainKey("bit"));
		assertEquals("7", game.getPlayBiyValue("bit"));
		game.clearPlayBitValue();
		assertFalse(game.isPlayBitContainKey("bit"));

		// 起動中はタスクを前面に戻す
		assertTrue(Robolectric.buildActivity(FoxCallBackActivity.class).setup().get().isFinishing());
		next = started();
		assertEquals(GameMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, next.getAction());
		assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		controller.pause().stop().destroy();
		// Once the game is destroyed, the launch callback starts it without the
		// RESET_TASK_IF_NEEDED flag.
		assertTrue(Robolectric.buildActivity(GameLaunchCallBackActivity.class).setup().get().isFinishing());
		next = started();
		assertEquals(GameMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	@Test
	public void lowMemoryLanguageAndLobiName() throws Exception {
		launch();
		game.onLowMemory();
		assertTrue(unity().contains("MemoryManager._onMemoryWarning: "));
		assertEquals("en_US", game.getCurrentLanguage());
		game.setNakamapBasename("player-1");
		assertEquals("new account base name: player-1", ShadowLog.getLogsForTag("Lobi").get(0).msg);
	}
}
