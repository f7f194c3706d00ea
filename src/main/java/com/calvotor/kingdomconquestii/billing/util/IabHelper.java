/*
 * Talks to the store's billing service over a bound AIDL interface. startSetup binds, and once the
 * service confirms v3 in-app support it stores the service in mService. Every other call reads
 * mService through a local copy and reports NOT_SET_UP when it is null. A purchase starts with
 * launchPurchaseFlow and finishes when the activity forwards its result to handleActivityResult.
 * Inventory and consume work run on new threads and post their listeners to the main looper. After
 * dispose, mDisposed drops queued callbacks and the binding is released.
 */
package com.calvotor.kingdomconquestii.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.co.calvotor.cs1.tigre.Log;

/**
 * ストアの課金サービス (In-app Billing v3) を使う課金処理。
 * 購入はすべて公開鍵で署名を検証し、検証できないものは受け付けない。
 */
public class IabHelper {
	private static final String TAG = "IABUtil";

	/**
	 * Package-private so IabResult.isSuccess compares against the same zero.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	// 応答コードのほかに IabHelper が出すエラー
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	private static final int IABHELPER_NOT_SET_UP = -1008;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper so worker threads can post listener calls back to the UI thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Written by dispose on the main thread and read by onServiceConnected and by postToMain's
	 * queued tasks, hence volatile.
	 */
	private volatile boolean mDisposed = false;
	/**
	 * Null until setup confirms support, and null again after a disconnect or dispose. Readers
	 * copy it to a local, so a concurrent reset cannot null it in the middle of a call.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// 購入フローのリクエストコードとリスナー
	private int mRequestCode;
	/**
	 * Neither this listener nor mRequestCode is cleared after a result. mRequestCode stays zero
	 * until a purchase is launched.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding through the application context lets the binding outlive the activity passed in.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** 課金サービスにつなぎ、in-app 課金が使えるかを listener に知らせる */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the listener is never
				// called.
				if (mDisposed) {
					return;
				}
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				if (billing == null) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No billing service bound."));
					return;
				}
				try {
					int response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// mService is set only after support is confirmed, so a failed check leaves every
				// other call reporting NOT_SET_UP.
				mService = billing;
				logDebug("In-app billing version 3 supported.");
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later calls report NOT_SET_UP until the service reconnects; onServiceConnected
				// then runs again and calls the setup listener again.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, the listener runs before startSetup returns. mServiceConn stays set,
		// which is why dispose must tolerate unbinding a connection that was never bound.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** サービスを解放する */
	public void dispose() {
		logDebug("Disposing.");
		// Set first so that callbacks already queued on the main looper are dropped by postToMain.
		mDisposed = true;
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				// 結び付いていなかった
			}
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** 購入を始める。ストアが断ればすぐ失敗を listener に知らせる */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Both are stored before the service check, so even a not-set-up failure leaves this
		// listener registered. Every later activity result with this request code reaches it
		// again.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		IInAppBillingService service = mService;
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The outcome returns through the activity's onActivityResult, which must pass it on
			// to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, "Failed to launch the purchase flow", e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** 購入フローの結果なら処理して true、ほかのリクエストコードなら false */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		// Cancellation is checked before the data, so a cancel that arrives with null data still
		// reports USER_CANCELLED.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
		// Checks run in order: result code, store response, signature, then JSON parse. The first
		// one that fails decides the single reported error.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			try {
				// Malformed purchase JSON throws JSONException, which is caught below as
				// BAD_RESPONSE.
				Purchase purchase = new Purchase(purchaseData, signature);
				logDebug("Purchase signature successfully verified.");
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/** 所持している購入と、moreSkus の商品情報を別スレッドで読み、listener をメインスレッドで呼ぶ */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The copy keeps changes the caller makes after this call out of the worker thread.
		final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
		// Each call starts its own thread, so concurrent queries finish in no set order.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inv, querySkuDetails, skus);
				} catch (Exception e) {
					// Any exception is reported with the REMOTE_EXCEPTION code, a malformed
					// purchase or detail JSON included. inv then holds whatever was added before
					// the exception.
					Log.e(TAG, "Error querying inventory", e);
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory (querying owned items).");
				}
				final IabResult r = result;
				postToMain(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}).start();
	}

	/** 購入を token で消費し (別スレッド)、listener をメインスレッドで呼ぶ */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				// Read once so a concurrent dispose or disconnect cannot change it between the
				// check and the call.
				IInAppBillingService service = mService;
				String token = purchase.getToken();
				if (service == null) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
				} else if (token == null || token.isEmpty()) {
					// Purchase stores an empty string for a missing purchaseToken, so that case
					// lands here as well.
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						// A nonzero store response becomes the result code unchanged.
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					} catch (Exception e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
					}
				}
				final IabResult r = result;
				postToMain(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	// 別スレッドで呼ぶ
	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> skus) throws Exception {
		IInAppBillingService service = mService;
		if (service == null) {
			return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
		}
		String packageName = mContext.getPackageName();
		String continueToken = null;
		// Owned purchases come in pages; the loop runs until the returned continuation token is
		// null or empty.
		do {
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures pair by index, so unequal lengths reject the whole refresh.
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			for (int i = 0; i < dataList.size(); i++) {
				if (Security.verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
				} else {
					// 検証できない購入は在庫に入れない
					Log.e(TAG, "Purchase signature verification FAILED, not adding item.");
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && !continueToken.isEmpty());

		if (querySkuDetails) {
			// 1 回に 20 件まで
			for (int from = 0; from < skus.size(); from += 20) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(from, Math.min(from + 20, skus.size()))));
				Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				int response = getResponseCode(details);
				ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				} else if (list == null) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
				}
				// A SKU returned twice replaces its earlier entry in the inventory map.
				for (String json : list) {
					inv.addSkuDetails(new SkuDetails(json));
				}
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	// 破棄後は呼ばない
	private void postToMain(final Runnable r) {
		mMainHandler.post(new Runnable() {
			public void run() {
				// Checked when the task runs, not when it is posted, so a dispose in between still
				// suppresses the call.
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}

	// 応答コード: 無ければ OK (Integer でも Long でも)
	private static int getResponseCode(Bundle b) {
		// A value of any type other than a number, such as a String, is treated like a missing
		// key, and so is a null bundle.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
