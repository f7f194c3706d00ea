/*
 * Stand-in for the Noah ad and reward service SDK: only the calls NoahUnityActivity and PnoteUtil make.
 * The service itself is not rebuilt.
 * - Answers go to the Noah.Application callbacks of the activity given to connect, posted on the
 *   main thread; 900 means success, 901 failure. Before connect (and after delete) no one is
 *   connected: calls are only logged (tag "Noah").
 * - connect makes a Noah id; getNoahID is null before connect and after delete.
 * - Point balance: only the test-only addPoint raises it; usePoint spends only what it holds
 *   (else 901, balance unchanged). onUsedPoint gets the points spent.
 * - Flags: offer/shop/reward true while connected; review true until review() is done; banner
 *   true while a banner is shown; hasNewOffer false; getRewardNum 0.
 * - Offer bitmap: a small solid image while connected (else null); new badge only with
 *   hasNewOffer, so always null. Banner and reward views: a coloured box with a word on it.
 * - Sells nothing: getPurchased answers an empty list.
 * - Push: tokens kept per GUID, opened message ids recorded.
 */
package jp.noahapps.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Noah {

	private static final String TAG = "Noah";
	private static final int SUCCESS = 900;
	private static final int FAILURE = 901;

	/** Callbacks of the connected activity. */
	public interface Application {
		void on15minutes();
		void onConnect(int result);
		void onDelete(int result);
		void onGetPoint(int result, int point);
		void onCommit(int result, String action_id);
		void onGUID(int result);
		void onPurchased(int result, List<String> goods_list);
		void onUsedPoint(int result, int point);
		void onBannerView(int result, View view);
		void onBanner(int result);
		void onReview(int result);
		void onRewardView(int result, View view);
	}

	private static Activity activity;
	private static Application app;
	private static String noahId;
	private static String guid;
	private static int point;
	private static boolean reviewed;
	private static View banner;
	private static int bannerEffect;
	private static int rewardEffect;
	private static boolean debugMode;
	private static final Map<String, String> pushTokens = new HashMap<String, String>();
	private static final Set<String> openedMessages = new HashSet<String>();

	// コールバックはメインスレッドで呼ぶ
	private interface Answer {
		void to(Application a);
	}

	private static void answer(String call, final Answer answer) {
		final Application a = app;
		if (a == null) {
			Log.w(TAG, call + ": not connected, no answer");
			return;
		}
		Log.i(TAG, call);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				answer.to(a);
			}
		});
	}

	private static boolean connected() {
		return app != null;
	}

	/** Test only: raises the point balance. */
	public static synchronized void addPoint(int add) {
		point += add;
	}

	public static void connect(Activity act, String consumerKey, String secretKey, int mode) {
		activity = act;
		app = (act instanceof Application) ? (Application) act : null;
		if (app == null) {
			Log.w(TAG, "connect: activity has no Noah.Application callbacks");
			return;
		}
		if (noahId == null) {
			noahId = UUID.randomUUID().toString();
		}
		answer("connect " + consumerKey + " mode " + mode, new Answer() {
			public void to(Application a) {
				a.onConnect(SUCCESS);
			}
		});
	}

	public static void connect(Activity act, String consumerKey, String secretKey, int mode, String actionId) {
		Log.i(TAG, "connect action " + actionId);
		connect(act, consumerKey, secretKey, mode);
	}

	public static void delete() {
		answer("delete", new Answer() {
			public void to(Application a) {
				a.onDelete(SUCCESS);
			}
		});
		app = null;
		activity = null;
		noahId = null;
	}

	public static String getNoahID() {
		return noahId;
	}

	public static void setGUID(final String id) {
		if (connected()) {
			guid = id;
		}
		answer("setGUID " + id, new Answer() {
			public void to(Application a) {
				a.onGUID(SUCCESS);
			}
		});
	}

	public static void getPoint() {
		final int balance = point;
		answer("getPoint", new Answer() {
			public void to(Application a) {
				a.onGetPoint(SUCCESS, balance);
			}
		});
	}

	public static void usePoint(final int use) {
		if (!connected()) {
			Log.w(TAG, "usePoint " + use + ": not connected, no answer");
			return;
		}
		final boolean ok;
		synchronized (Noah.class) {
			ok = use >= 0 && use <= point;
			if (ok) {
				point -= use;
			}
		}
		answer("usePoint " + use, new Answer() {
			public void to(Application a) {
				a.onUsedPoint(ok ? SUCCESS : FAILURE, ok ? use : 0);
			}
		});
	}

	public static void commit(final String actionId) {
		answer("commit " + actionId, new Answer() {
			public void to(Application a) {
				a.onCommit(SUCCESS, actionId);
			}
		});
	}

	public static void getPurchased() {
		answer("getPurchased", new Answer() {
			public void to(Application a) {
				a.onPurchased(SUCCESS, new ArrayList<String>());
			}
		});
	}

	public static void review() {
		if (connected()) {
			reviewed = true;
		}
		answer("review", new Answer() {
			public void to(Application a) {
				a.onReview(SUCCESS);
			}
		});
	}

	// 文字を載せた単色の箱
	private static TextView placeholder(String word, int color) {
		TextView v = new TextView(activity);
		v.setText(word);
		v.setTextColor(Color.WHITE);
		v.setBackgroundColor(color);
		v.setGravity(Gravity.CENTER);
		v.setPadding(24, 12, 24, 12);
		return v;
	}

	public static void getBannerView(int bannerType) {
		if (!connected()) {
			Log.w(TAG, "getBannerView " + bannerType + ": not connected, no answer");
			return;
		}
		final View v = placeholder("Banner", Color.rgb(0, 70, 140));
		banner = v;
		answer("getBannerView " + bannerType, new Answer() {
			public void to(Application a) {
				a.onBannerView(SUCCESS, v);
			}
		});
	}

	public static void closeBanner() {
		Log.i(TAG, "closeBanner");
		View v = banner;
		banner = null;
		if (v != null && v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
	}

	public static void getRewardView() {
		if (!connected()) {
			Log.w(TAG, "getRewardView: not connected, no answer");
			return;
		}
		final View v = placeholder("Reward", Color.rgb(140, 60, 0));
		answer("getRewardView", new Answer() {
			public void to(Application a) {
				a.onRewardView(SUCCESS, v);
			}
		});
	}

	public static boolean getBannerFlag() {
		return banner != null;
	}

	public static boolean getOfferFlag() {
		return connected();
	}

	public static boolean getShopFlag() {
		return connected();
	}

	public static boolean getRewardFlag() {
		return connected();
	}

	public static boolean getReviewFlag() {
		return !reviewed;
	}

	public static boolean hasNewOffer() {
		return false;
	}

	public static int getRewardNum() {
		return 0;
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static Bitmap getOfferBitmap(int size) {
		if (!connected() || size <= 0) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(0, 70, 140));
		return bmp;
	}

	public static Bitmap getNewBadge(int size) {
		// hasNewOffer は常に false なのでバッジは無い
		return null;
	}

	public static void setBannerEffect(int effect) {
		bannerEffect = effect;
		Log.i(TAG, "setBannerEffect " + effect);
	}

	public static void setRewardEffect(int effect) {
		rewardEffect = effect;
		Log.i(TAG, "setRewardEffect " + effect);
	}

	public static void setDebugMode(boolean flag) {
		debugMode = flag;
		Log.i(TAG, "setDebugMode " + flag);
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void offer(String guid, int orientation) {
		Log.i(TAG, "offer " + guid + " orientation " + orientation);
	}

	public static void shop(String guid, int orientation) {
		Log.i(TAG, "shop " + guid + " orientation " + orientation);
	}

	public static void startBannerWallActivity(int orientation) {
		Log.i(TAG, "bannerWall orientation " + orientation);
	}

	public static void startBannerWallActivity(int orientation, boolean isTablet) {
		Log.i(TAG, "bannerWall orientation " + orientation + " tablet " + isTablet);
	}

	// ---- push (PnoteUtil) ----

	public static synchronized void registerPushToken(Context context, String guid, String noahId, String token) {
		pushTokens.put(guid, token);
		Log.i(TAG, "push register " + guid + " (" + noahId + "): " + token);
	}

	// Only the token registered under the GUID is removed.
	public static synchronized void unregisterPushToken(Context context, String guid, String noahId, String token) {
		String removed = pushTokens.remove(guid, token) ? token : null;
		Log.i(TAG, "push unregister " + guid + " (" + noahId + "): " + removed);
	}

	public static synchronized void openPushMessage(Context context, String guid, String noahId, String mid) {
		openedMessages.add(mid);
		Log.i(TAG, "push opened " + mid + " by " + guid + " (" + noahId + ")");
	}
}
