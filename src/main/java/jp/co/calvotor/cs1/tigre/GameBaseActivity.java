/*
 * Hosts a WebView over the Unity player and gives Unity code methods to load a URL or HTML into
 * it, place it on screen, show close buttons, set cookies, show progress and alert dialogs, copy
 * text to the clipboard and keep JSON strings by name. onCreate inserts the WebView, a hidden
 * progress bar and a close button into the view group that holds the UnityPlayer, then prepares
 * cookie syncing and a modal progress dialog; onStart starts the sync. Every updateWebView variant
 * funnels into one ten-argument method that posts the load, layout and visibility changes to the
 * UI thread in that order and remembers the last rectangle in mX/mY/mWidth/mHeight for the reload
 * methods. Cookies gathered per domain by setCookie reach the CookieManager only when
 * reloadWebViewWithCookie runs. MyWebViewClient, attached when the view is first shown, opens some
 * links in another app and hands invite links to LobiChat.
 */
package jp.co.calvotor.cs1.tigre;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvodor.lobi.sdk.chat.LobiChat;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ゲーム開始時のアクティビティ
 *
 */
public class GameBaseActivity extends OldUnityPlayerActivity {

	/**
	 * Log tag, also used by the nested client.
	 */
	private final static String TAG = GameBaseActivity.class.getSimpleName();
	
	public static class ConstantValue {
		/**
		 * Label attached to the ClipData built in setTextToClipBoard.
		 */
		static final String CLIPBOARD_TAG = "KC2InviteCode";
	}
	
    protected WebView mWebView;					//!< WebViewオブジェクト
    protected ProgressBar mProgress;			//!< プログレスバー
    protected ImageView mCloseButton;			//!< 閉じるボタン
    /**
     * Drawable resource id, read by createCloseButton when a button is built and again on each
     * touch of it.
     */
    protected int mClose_button_id;				//!< 閉じるボタンのID
    protected int mX;							//!< WebViewの位置
    protected int mY;							//!< WebViewの位置
    protected int mWidth;						//!< WebViewの大きさ
    protected int mHeight;						//!< WebViewの大きさ
    /**
     * Once true, updateWebView loads content only when loadRequest is true; nothing in this class
     * resets it.
     */
    protected boolean mInitialLoad;				//!< urlをロードしたか記憶する
    protected String mClipboard_msg;			//!< クリップボードにコピーするテキスト	
    protected ProgressDialog mProgressDialog;	//!< 通信時のダイアログ
    // ブラウザ上のcookie設定用
    protected CookieSyncManager cookieSyncManager;
    /**
     * Maps a domain substring to cookie name/value pairs; filled by setCookie, read by
     * reloadWebViewWithCookie, emptied by clearCookie.
     */
    protected HashMap<String, Map<String, String>> domain_cookie; //!< ドメインに対するCookie設定
    /**
     * When non-null, appended as a domain attribute to every cookie written by
     * reloadWebViewWithCookie.
     */
    protected String cookie_domain; //!< set-domain使用 
    /**
     * -1 means unset; updateWebView uses these two only when both are above 0, otherwise it asks
     * the display.
     */
    private int mScreen_width = -1;		//!< 画面の横幅　設定値があればそちらを利用
    private int mScreen_height = -1;	//!< 画面の高さ  設定値があればそちらを利用
    protected int bg_color;		//!< 背景色
    protected MyWebViewClient webview_client;	//!< WebViewのクライアント
    
    private String dialog_title;	//!< 通信時のダイアログ(アプリ内）のタイトル
    private String dialog_msg;		//!< 通信時のダイアログ(アプリ内）のメッセージ
    private String dialog_ok_msg;	//!< 通信時のダイアログ(アプリ内）のOKボタンメッセージ
    private String dialog_cancel_msg;	//!< 通信時のダイアログ(アプリ内）のcancelボタンメッセージ
    private String dialog_ok_obj;	//!< 通信時のダイアログ(アプリ内）のOKした時のメッセージを送るオブジェクト
    private String dialog_ok_cb;	//!< 通信時のダイアログ(アプリ内）のOKした時のコールバック関数
    private String indicator_msg;	//!< 通信時のインディケータメッセージ
    
    /**
     * Static, so every instance shares one map; keys are the names given to setAtomMap and values
     * the raw JSON strings.
     */
    protected static HashMap<String, String> atom;		//!< jsonのhash, string型のみ
    /**
     * False means coordinates are on a 480x320 canvas and get scaled to the screen; true means
     * they are pixels.
     */
    protected boolean mRealPosition;		//!< 座標の取得方法。trueなら渡された座標をそのまま使う
    
    static {
    	atom = new HashMap<String, String>();
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// webview作成
		createWebView();
		
		// cookie用
		this.cookieSyncManager = CookieSyncManager.createInstance(this.mWebView.getContext());// コンテキストの指定
		this.mRealPosition = false;
		// Not attached here; updateWebView sets it on the WebView each time it makes the view
		// visible.
		this.webview_client = new MyWebViewClient(this);
		
		this.domain_cookie = new HashMap<String, Map<String, String>>();
		this.cookie_domain = null;
		
		// 背景色を透明に設定
		this.bg_color = 0;
		
		// 初期化
		mProgressDialog = new ProgressDialog(this);
	    // Not cancelable, so the indicator stays until IndicatorViewStop dismisses it.
	    mProgressDialog.setCancelable(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	    cookieSyncManager.startSync();
	}
	
	@Override
	public void onLowMemory(){
	    super.onLowMemory();
	    // Forwards the warning to Unity object "MemoryManager", method "_onMemoryWarning", with an
	    // empty argument.
	    UnityPlayer.UnitySendMessage("MemoryManager", "_onMemoryWarning", "");
	}
	
	/**
	 * 閉じるボタンの画像IDを設定する.
	 * @param id 閉じるボタンのID.R.drawableの値.
	 */
	protected void setCloseButtonId(int id) {
		mClose_button_id = id;
	}

	/**
	 * UnityのViewの親を探す.
	 * @return UnityPlayerを含むView
	 */
	private ViewGroup getUnityPlayerParent(ViewGroup view) {
		// Walks children in order: at the first UnityPlayer child it returns the current group,
		// and at the first ViewGroup child it descends and returns that search's result without
		// looking at later siblings; a group with neither yields null.
		ViewGroup	ret_view = null;

		for (int cnt = 0; cnt < view.getChildCount(); cnt++) {
			View v = view.getChildAt(cnt);
			if (v instanceof UnityPlayer) {
				ret_view = view;
				break;
			}
			if (v instanceof ViewGroup) {
				ret_view = getUnityPlayerParent((ViewGroup) v);
				break;
			}
		}

		return ret_view;
	}
	
	/**
	 * UnityのViewにWebViewを追加.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void createWebView() {
		mWebView = new WebView(this);
		ViewGroup pview = getUnityPlayerParent((ViewGroup) getWindow().getDecorView());
		// Inserted at child index 1, with the progress bar at 2 and close button at 3 so they draw
		// over it; index 1 needs the group to hold at least one child already.
		pview.addView(mWebView, 1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

		WebSettings	settings = mWebView.getSettings();
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		// Lets window.open and target links reach onCreateWindow below.
		settings.setSupportMultipleWindows(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		
		// An empty client makes the WebView load links itself instead of handing them to a browser
		// app.
		mWebView.setWebViewClient(new WebViewClient() {
		});
		// 背景色を設定
		mWebView.setBackgroundColor(this.bg_color);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// ソフトウェアレイヤーで描画する
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// プログレスバーを設置。
		mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// Full width, 5 pixels tall, range 0..100; onProgressChanged is empty, so nothing here
		// makes it visible.
		pview.addView(mProgress, 2, new LayoutParams(LayoutParams.FILL_PARENT, 5));
		mProgress.setMax(100);
		mProgress.setVisibility(View.GONE);

		// 新しいwindowは全体サイズで開く。
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// 新しいwindowの要求に対して新しいWebViewを作る。
					WebView newWebView = new WebView(view.getContext());
					newWebView.setWebViewClient(new WebViewClient() {
					});
					newWebView.setWebChromeClient(this);
					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
					params.setMargins(0, 0, 0, 0);
					addContentView(newWebView, params);
					newWebView.setVerticalScrollbarOverlay(true);
					newWebView.setHorizontalScrollbarOverlay(true);
					WebSettings settings = newWebView.getSettings();
					settings.setSupportMultipleWindows(false);
					settings.setSupportZoom(false);
					settings.setBuiltInZoomControls(false);
				((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
				resultMsg.sendToTarget();

					// 閉じるボタンを作成。
					ImageView closeButton = createCloseButton(view.getContext(), newWebView); 
					// A 48x48 button at the top right hides the popup and itself when clicked.
					addContentView(closeButton, new LayoutParams(48, 48, Gravity.RIGHT | Gravity.TOP));
				
				return true;
			}
		});
		
		// Hidden until updateWebView is called with visibility true.
		mWebView.setVisibility(View.GONE);

		mCloseButton = createCloseButton(this, mWebView);
		mCloseButton.setVisibility(View.GONE);
		pview.addView(mCloseButton, 3);
	}

	private ImageView	createCloseButton(Context context, final View parentView) {
		 final ImageView closeButton = new ImageView(context);
		 closeButton.setImageResource(mClose_button_id);
		 closeButton.setPadding(0, 0, 0, 0);
	     // Both touch branches set the same image; returning false lets the click listener below
	     // still fire.
	     closeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					closeButton.setImageResource(mClose_button_id);
				}
				else if (me.getAction() == MotionEvent.ACTION_UP) {
					closeButton.setImageResource(mClose_button_id);
				}
				return false;
			}
		});
	    closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeButton.setVisibility(View.GONE);
				// Hides rather than removes, so a closed popup stays in the view tree.
				parentView.setVisibility(View.GONE);
			}
		});
		return closeButton;
	}

	/**
	 * webViewを出現させる.
	 * @param requestedUrlOrText webViewに表示するHTML文字列
	 * @param baseURL HTML文字列のベースURL
	 * @param loadRequest すでにロード済みなのに再度ロードする場合はtrue
	 * @param visibility webViewの表示・非表示
	 * @param x 左辺の座標
	 * @param y 上辺の座標
	 * @param width webViewの横サイズ
	 * @param height webViewの高さ
	 */
	public void updateWebViewDataURLWithCloseButton(final String requestedUrlOrText, final String baseURL, final boolean loadRequest, final boolean visibility,
			final int x, final int y, final int width, final int height) {
	    // The Data variants load HTML text, using baseURL or "about:blank"; the others load a URL.
	    // WithCloseButton variants show the close button and the rest hide it.
	    updateWebView(requestedUrlOrText, loadRequest, visibility, x, y, width, height, true, true, baseURL);
	}
	public void updateWebViewDataURL(final String requestedUrlOrText, final String baseURL, final boolean loadRequest, final boolean visibility,
			final int x, final int y, final int width, final int height) {
	    updateWebView(requestedUrlOrText, loadRequest, visibility, x, y, width, height, false, true, baseURL);
	}

	public void updateWebViewDataWithCloseButton(final String requestedUrlOrText, final boolean loadRequest, final boolean visibility,
			final int x, final int y, final int width, final int height) {
	    updateWebView(requestedUrlOrText, loadRequest, visibility, x, y, width, height, true, true, "about:blank");
	}
	public void updateWebViewData(final String requestedUrlOrText, final boolean loadRequest, final boolean visibility,
			final int x, final int y, final int width, final int height) {
	    updateWebView(requestedUrlOrText, loadRequest, visibility, x, y, width, height, false, true, "about:blank");
	}
	
	public void updateWebViewWithCloseButton(final String requestedUrl, final boolean loadRequest, final boolean visibility,
			final int x, final int y, final int width, final int height) {
	    updateWebView(requestedUrl, loadRequest, visibility, x, y, width, height, true, false, null);
	}

	public void updateWebView(final String requestedUrl, final boolean loadRequest, final boolean visibility, final int x, final int y, final int width, final int height) {
	    updateWebView(requestedUrl, loadRequest, visibility, x, y, width, height, false, false, null);
	}
	
	/**
	 * Posts up to four runnables: load, layout, visibility change and close-button visibility;
	 * they run on the UI thread in that order.
	 */
	public void updateWebView(final String requestedUrlOrText, final boolean loadRequest, final boolean visibility, final int x, final int y, final int width, final int height,
	                          final boolean closeButton, final boolean url_or_text, final String baseURL) {
		if (requestedUrlOrText != null) {
			// Null text skips loading, while layout and visibility still apply.
			if (loadRequest || mInitialLoad == false) {
				runOnUiThread(new Runnable() {
					public void run() {
						if( !url_or_text ){
							mWebView.loadUrl(requestedUrlOrText);
						} else {
							mWebView.loadDataWithBaseURL(baseURL, requestedUrlOrText, "text/html", "UTF-8", null);
						}
					}
				});
				// Set on the calling thread right away, so a second call before the posted load
				// runs does not queue another.
				mInitialLoad = true;
			}
		}

		// Stored before layout so reloadWebView and friends can reuse the last rectangle.
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		runOnUiThread(new Runnable() {
			public void run() {
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int screen_height = 0;
				int screen_width = 0;
				int realX, realY;
				int realRightMargin, realBottomMargin;
				
				if(mScreen_height>0 && mScreen_width>0){
					// 設定値が存在する場合はそちらを使う。
					screen_height = mScreen_height;
					screen_width = mScreen_width;
				}else{
					screen_height = display.getHeight();
					screen_width = display.getWidth();
				}


				// 比率計算
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
				if(!mRealPosition){
					// 480x320基準の座標を画面サイズに変換する
					boolean isMarginX = ((screen_height/2)*3) < screen_width;
					// Game coordinates are on a 480x320 (3:2) canvas that is letterboxed onto the
					// screen. On 1280x720, 720/2*3 = 1080 < 1280, so marginX = (1280-1080)/2 =
					// 100, marginY = 0, scrW = 1080, scrH = 720; x = 48 then gives realX =
					// 1080*48/480 + 100 = 208.
					int marginX = !isMarginX ? 0 : ((screen_width-(screen_height/2)*3)/2);
					// Taller-than-3:2 screens get vertical bars instead: on 960x720, 720/2*3 =
					// 1080 > 960, so marginY = (720 - 960/3*2)/2 = 40, scrW = 960, scrH = 640.
					int marginY = isMarginX ? 0 : ((screen_height-(screen_width/3)*2)/2);
					int scrW = screen_width - marginX*2;
					int scrH = screen_height - marginY*2;
					realX = (int)((float)scrW*x/480f) + marginX;
					realY = (int)((float)scrH*y/320f) + marginY;
					// Right margin counts from the canvas right edge: on 1280x720 with x = 48 and
					// width = 384, 1080*48/480 + 100 = 208.
					realRightMargin = (int)((float)scrW*(480-x-width)/480f) + marginX;
					realBottomMargin = (int)((float)scrH*(320-y-height)/320f) + marginY;
				}else{
					int scrW = screen_width;
					int scrH = screen_height;
					realX = x;
					realY = y;
					// With screen width 1280, x = 100 and width = 600 the right margin is 580.
					realRightMargin = scrW - width - x;
					realBottomMargin = scrH - height - y;
					
				}
				
				// The params are FILL_PARENT, so the view's size comes from these four margins,
				// not from width and height directly.
				params.setMargins(realX, realY, realRightMargin, realBottomMargin);
				mWebView.setLayoutParams(params);
				
				if (closeButton) {
					 LayoutParams cp = new LayoutParams(48, 48, Gravity.RIGHT | Gravity.TOP);
					 // Top and right margins match the WebView's, pinning the button to its
					 // top-right corner.
					 cp.setMargins(0, realY, realRightMargin, 0);
				     mCloseButton.setLayoutParams(cp);
				}
			}
		});

		// Compared with the visibility read on the calling thread; nothing is posted when they
		// already match.
		if (visibility != (mWebView.getVisibility() == View.VISIBLE)) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (visibility) {
						mWebView.setVisibility(View.VISIBLE);
						mWebView.requestFocus();
						mWebView.setWebViewClient(webview_client);
					} else {
						mWebView.setVisibility(View.GONE);
					}
				}
			});
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
			    // Runs on every call, so calls without a close button hide it even when it was
			    // shown before.
			    mCloseButton.setVisibility(closeButton ? View.VISIBLE : View.GONE);
			}
		});
	}

	
	
	/**
	 * 引数のURLでwebViewをリロードする. 縦横切り替わり時など、クライアントの座標系設定を反映させる場合に有効
	 * @param requestedUrl webViewのurl
	 */
	public void reloadWebView(final String requestedUrl){
		// Forces a URL load with the stored rectangle, visible and without the close button.
		updateWebView(requestedUrl, true, true, mX, mY, mWidth, mHeight);
	}
	
	/**
	 * cookie付きでリロード
	 * @param requestedUrl
	 */
	public void reloadWebViewWithCookie(final String requestedUrl){
		
		// Clears every cookie the app-wide CookieManager holds, not only those for this URL's
		// domain.
		CookieManager cookieManager = CookieManager.getInstance();
		// まず全削除
		cookieManager.removeAllCookie();
		
		// Cookieを有効に
		cookieManager.setAcceptCookie(true);
		// domainごとにcookieを設定
		String cookie_str = "";
		List<String> cookie_list = new ArrayList<String>();
	    Log.i(TAG, "URL: " + requestedUrl);
	    
		for( Map.Entry<String, Map<String,String>> entry : domain_cookie.entrySet() ){
			String domain = entry.getKey();
			Map<String, String> internal_cookie = entry.getValue();
			Log.i(TAG, "DOMAIN: " + domain);

			// Plain substring test on the whole URL; with several matching keys the first found in
			// HashMap order wins, and that order is not fixed.
			if( !requestedUrl.contains(domain) ) {
				continue;
			}
			
			for( Map.Entry<String, String> cookie_entry : internal_cookie.entrySet() ){
				String key = cookie_entry.getKey();
				String value = cookie_entry.getValue();
				cookie_list.add(key + "=" + value + "; ");
			}

			// 一度マッチしたら抜ける
			break;
		}
		// Gives each cookie string a trailing attribute, e.g. "sid=abc; domain=D; ".
		if( cookie_domain != null){
			// set-domainは最後に送る
			cookie_str += "domain="+cookie_domain+"; ";
		}
		// Set-Cookie一つにcookieは一つなので、cookieごとに設定する
		for( String pair : cookie_list ){
			// One setCookie call per pair, since each call takes a single Set-Cookie style string.
			cookieManager.setCookie(requestedUrl, pair + cookie_str);
		}
		// Flushes the new cookies before the reload below requests the page.
		cookieSyncManager.sync();
		String stored_cookie = cookieManager.getCookie(requestedUrl);
		// cookieの値はログに出さない
		Log.i(TAG, "seted cookie:"+(stored_cookie != null));
		updateWebView(requestedUrl, true, true, mX, mY, mWidth, mHeight);
	}

	/**
	 * 引数の文字列でwebViewをリロードする. 縦横切り替わり時など、クライアントの座標系設定を反映させる場合に有効
	 * @param htmlText webViewの文字
	 */
	public void reloadWebViewData(final String htmlText){
		updateWebViewData(htmlText, true, true, mX, mY, mWidth, mHeight);
	}

	/**
	 * BaseURLを使用して、引数の文字列でwebViewをリロードする. 縦横切り替わり時など、クライアントの座標系設定を反映させる場合に有効
	 * @param htmlText webViewの文字
	 */
	public void reloadWebViewDataBaseURL(final String htmlText, final String baseURL){
		updateWebViewDataURL(htmlText, baseURL, true, true, mX, mY, mWidth, mHeight);
	}

	public void closeWebView() {
	    int x = mX;
	    int y = mY;
	    int w = mWidth;
	    int h = mHeight;
	    // Hides the view with a zero rectangle; its text is non-null, so it loads only if nothing
	    // was loaded yet.
	    updateWebView("", false, false, 0, 0, 0, 0);
	    // Replaces the content with a one-space page and asks for a visible view whose zero
	    // rectangle leaves it no area.
	    updateWebViewDataURL(" ", "about:blank", true, true, 0, 0, 0, 0);
	    // Restores the saved rectangle so later reload calls reuse the old position.
	    mX = x;
	    mY = y;
	    mWidth = w;
	    mHeight = h;
	}
	
	public void setRealPosition(){
		// Takes effect on the next updateWebView call; the current layout is left as is.
		mRealPosition = true;
	}
	
	public void setFakePosition(){
		mRealPosition = false;
	}
	
	/**
	 * Only stores the rectangle; the next reload or update lays it out.
	 */
	public void setRect(final int x, final int y, final int w, final int h){
		mX = x;
		mY = y;
		mWidth = w;
		mHeight = h;
	}
	
	public void FadeIn(float time) {

	}

	public void FadeOut(float time) {

	}

	/**
	 * Unity側からクッキーを追加する関数。キーとバリューとドメインを新たに追加する。
	 * @param key
	 * @param value
	 * @param domain
	 */
	public void setCookie( String key, String value, String domain ){
		// ドメインに対して既存クッキーがあるか確認
		if( !domain_cookie.containsKey( domain ) ){
			// First use of a domain creates its map; setting an existing key again replaces its
			// value.
			domain_cookie.put(domain, new HashMap<String, String>());
		}
		Map<String, String> cookie = domain_cookie.get( domain );
		cookie.put(key, value);
	}

	/**
	 * Unity側からクッキーを削除する関数。現状は何もしない。
	 * @param key
	 */
	public void delCookie( String key ){
	}
	
	public void clearCookie(){
		for( Map.Entry<String, Map<String, String>> entry: domain_cookie.entrySet() ){
			Map<String, String> cookie_map = entry.getValue();
			if( cookie_map != null ){
				// Empties only these local maps; cookies already in the CookieManager stay until
				// reloadWebViewWithCookie clears them.
				cookie_map.clear();
			}
		}
		domain_cookie.clear();
	}
	
	/**
	 * URLで指定されたものをIntent.ACTION_VIEWを使って開く.
	 * @param url URL文字列
	 */
	public void openURL(String url){
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// startActivity throws ActivityNotFoundException when no app can handle the URI.
		startActivity(intent);
	}

	
	public void setWebBackColor(int color){
		// Only stores the color; createWebView reads bg_color, and onPageFinished sets the
		// background to 0 after each page.
		this.bg_color = color;
	}
	
	/**
	 * クリップボードにテキストを設定
	 */
	public void setTextToClipBoard(String msg){
		// Read from the field when the runnable runs, so two quick calls both copy the later text.
		this.mClipboard_msg = msg;
		runOnUiThread(new Runnable() {
			public void run() {
				Activity activity = UnityPlayer.currentActivity;
				Context context = activity.getApplicationContext();
				// API11以降とそれより前で設定方法を分ける
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
					android.content.ClipboardManager mgr = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText(ConstantValue.CLIPBOARD_TAG, GameBaseActivity.this.mClipboard_msg);
					mgr.setPrimaryClip(clip);
				}else{
					android.text.ClipboardManager mgr = (android.text.ClipboardManager)context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
					mgr.setText(GameBaseActivity.this.mClipboard_msg);
				}
			}
		});
	}
	
	/**
	 * 構造体情報を設定する。
	 * @param struct_name 構造体名
	 * @param json JSON文字列
	 */
	public static void setAtomMap(String struct_name, String json){
		// Replaces any JSON already stored under the same name.
		atom.put(struct_name, json);
	}
	
	/**
	 * キーが含まれているかのテスト
	 * @param key_name
	 * @return 含まれていればtrue
	 */
	public boolean atomContainKey(String key_name){
		return atom.containsKey(key_name);
	}
	
	/**
	 * キーで指定されたものを返す。なければnull
	 * @param key_name
	 * @return
	 */
	public String getAtomValue(String key_name){
		return atom.get(key_name);
	}
	
	/**
	 * 格納済みのatomデータをクリアする。既存データでのエラー処理に利用。
	 */
	public void clearAtomValue(){
		atom.clear();
	}
	
	/**
	 * 通信時にインジケーターを表示する
	 */
	public void IndicatorViewStart(String msg){
		Log.d(TAG, "IndicatorViewStart("+msg+")");
	    // Read from the field when the runnable runs, so the message shown is the latest one set.
	    indicator_msg = msg;
	    runOnUiThread(new Runnable() {
	        public void run() {
	            Log.d(TAG, "run Indicator");
	            mProgressDialog.setMessage(indicator_msg);
	            mProgressDialog.show();
	        }
	    });
	}
	
	/**
	 * インジケーターを消す
	 */
	public void IndicatorViewStop(){
		Log.d(TAG, "IndicatorViewStop()");
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "stop Indicator");
                mProgressDialog.dismiss();
            }
        });
	}
	
	/**
	 * ダイアログ作成。アプリなので、この先で作り込めるように
	 */
	public void applicationDialogue( String title, String msg, String ok_msg, String cancel_msg, String ok_obj, String ok_cb ){
	    // Stored in fields read later on the UI thread; title must not be null since its length is
	    // checked there.
	    dialog_title = title;
		dialog_msg = msg;
	    dialog_ok_msg = ok_msg;
	    dialog_cancel_msg = cancel_msg;
	    dialog_ok_obj = ok_obj;
	    dialog_ok_cb = ok_cb;
	    
	    runOnUiThread(new Runnable() {
	        public void run() {
	    		Activity activity = UnityPlayer.currentActivity;
	    		AlertDialog.Builder dialog_builder = new AlertDialog.Builder( activity );
	    		dialog_builder.setTitle("");
	    		if (dialog_title.length() > 0) {
	    			dialog_builder.setTitle(dialog_title);
	    		}
	    		dialog_builder.setMessage(dialog_msg);
	    		dialog_builder.setPositiveButton(dialog_ok_msg, new DialogInterface.OnClickListener() {
	    			@Override
					public void onClick(DialogInterface dialog, int which) {
	    				// OK sends an empty message to Unity object ok_obj, method ok_cb; the
	    				// cancel button only closes the dialog.
	    				UnityPlayer.UnitySendMessage( dialog_ok_obj, dialog_ok_cb, "" );
					}
	    		});
	    		dialog_builder.setNegativeButton(dialog_cancel_msg,new DialogInterface.OnClickListener() {
	    			@Override
					public void onClick(DialogInterface dialog, int which) {}}
	    		);
	    	    dialog_builder.show();
	        }
	    });
	}
	
	/**
	 * Localの取得 eventなど他のアプリと共通処理が多い場合のみ利用
	 */
	public String getCurrentLanguage() {
		// Returns Locale.toString form such as "ja_JP".
		return getResources().getConfiguration().locale.toString();
	}
	
	/**
	 * ステータスバーの表示非表示。
	 * ゲーム版では何もしない.
	 */
	public void changeStatusBar(boolean hide){}
	
	/**
	 *  画面のサイズを設定。
	 */
	public void SetScreenSize(int w, int h){
		// Overrides display size for WebView layout; both values must be above 0 to take effect.
		this.mScreen_height = h;
		this.mScreen_width = w;
	}
	
	/**
	 * 面倒なので、WebViewClientのデータ関係をここに移す.
	 */
	public static class MyWebViewClient extends WebViewClient {
	    Activity _parent;

	    private static HashMap<String, String> atom = new HashMap<String, String>();
		private static final String LOBICB_SCHEME = "com.calvotor.kingdomconquestii.lobicb";
		private String mInviteURL;

	    public MyWebViewClient(Activity parent){
	    	super();
	    	this._parent = parent;
	    }
	    
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.d(TAG, "onLoadResource url: "+ url);
		}

		@Override
	    public void onPageFinished(WebView view, String urls) {
			Log.d(TAG, "onPageFinished url: " + urls);
	        super.onPageFinished(view,urls);
			// Each finished page resets the background to transparent and rendering to the
			// software layer.
			view.setBackgroundColor(0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// ソフトウェアレイヤーで描画する
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
	    }


	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view,String url){

	        Log.d(TAG, "shouldOverrideUrlLoading URL:"+ url );
	        
			// Any URL containing "target=_parent" opens in another app through ACTION_VIEW;
			// returning true stops the WebView loading it.
			if (url.contains("target=_parent")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				_parent.startActivity(intent);
			    return true;
			}
			else if (url.startsWith(LOBICB_SCHEME)) {
				// Splits on '?' and finds a part starting "url=": for "scheme?url=a%3Fb" the value
				// "a%3Fb" decodes to "a?b"; a value holding another '=' keeps only the text before
				// it.
				String[] splited = url.split("\\?");
				for (String item : splited) {
					Log.d(GameBaseActivity.TAG, "item: " + item);
					if (item.startsWith("url=")) {
						String[] splited_url = item.split("=");
						Log.d(GameBaseActivity.TAG, "url: " + splited_url[1]);
						try {
							String url_decoded = URLDecoder.decode(splited_url[1], "utf-8");
							
							Log.d(GameBaseActivity.TAG, "decoded url: " + url_decoded);
							
							mInviteURL = url_decoded;
							
							LobiChat.showInvitation( mInviteURL );
							
							return true;
						} catch (Exception e) {
							// A failed decode is logged and the loop continues; if no part
							// succeeds the method returns false.
							Log.e(GameBaseActivity.TAG, e.getMessage(), e);
						}
					}
				}
			}
			
	    	// False lets the WebView load the URL itself.
	    	return false;
	    }

	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url){
	        Log.d(TAG, "shouldInterceptRequest url: " + url);
	        return super.shouldInterceptRequest(view, url);
	    }
	
	}
}
