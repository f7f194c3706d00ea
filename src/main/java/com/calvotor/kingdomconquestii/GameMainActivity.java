package com.calvotor.kingdomconquestii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melvodor.lobi.sdk.LobiCore;
import com.calvotor.kingdomconquestii.billing.util.Base64;
import com.calvotor.kingdomconquestii.billing.util.HttpRequestBackground;
import com.calvotor.kingdomconquestii.billing.util.IabHelper;
import com.calvotor.kingdomconquestii.billing.util.IabResult;
import com.calvotor.kingdomconquestii.billing.util.Inventory;
import com.calvotor.kingdomconquestii.billing.util.Purchase;
import com.calvotor.kingdomconquestii.billing.util.SkuDetails;
import com.calvotor.kingdomconquestii.billing.util.TaskTermination;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.calvotor.cs1.tigre.BundleInfo;
import jp.co.calvotor.cs1.tigre.GameBaseActivity;
import jp.co.calvotor.cs1.tigre.Log;
import jp.co.calvotor.cs1.tigre.UUIDGen;
import jp.co.calvotor.cs1.tigre.pref.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity hosting the Unity player that bridges billing, push registration, the advertising ID
 * and the review dialog; results go back to Unity by UnitySendMessage to the object named in
 * mUnityObserver, method "GooglePlayCallBack", as colon-separated strings such as "Purchase:0:..."
 * or "GetItemDetail:...".
 */
public class GameMainActivity extends GameBaseActivity {

	private static final String TAG = GameMainActivity.class.getSimpleName();

	// 購入フローのリクエストコード
	static final int RC_REQUEST = 10001; // 任意の整数

	// GCM定数
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging gcm;

	private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmE5WGESm+UpEsSTHEMMJhhke/+2FPv+golAyVSs4a5rXG5B7TIJfB3poT6eQrZDd0sEUW++pwSfnNFU6gQaBWR9JFPr8HuXqjYRhiS7wRrUqSd88GOnFGcMtZo81M0C2+2dPvKxiLJSbez0iiAyvlxkPyn4r+LmLfySmH5KK4eVV4AkjJNy5DGmsuCd/ELsPx8vXqmTFYCadt4S1QKyhCeAfJvf3eCPjWPW6nlBSCB1zhi2JK0DasDZsw1iZ3f0kW3sFQ5GuVc/183FZ+KDmfrl2lfngb5AKgUDh8EqfG+mF5+Os3GOsipygXETFZeuIMj8MHFUbC3brbsrINfcvvwIDAQAB";
	private String mServerURL;
	private TaskTermination taskTermination = new TaskTermination() {
		// 通信終了後処理
		@Override
		public void callBack(Map<String, String> receive_map) {
		}
	};

	private String mUnityObserver;

	// ------------------------ アプリアクティビティ関連 --------------------------------------------
	private static boolean isActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// WebViewの閉じるボタンの画像 (super.onCreateでボタンが作られる前に設定する)
		setCloseButtonId(R.drawable.close_button);
		super.onCreate(savedInstanceState);

		// Static flag, true from onCreate until onDestroy, read through isActive() without an
		// instance.
		isActive = true;

		// AppsFlyerSDK
		AppsFlyerLib.sendTracking(this, "YOUR_APPSFLYER_DEV_KEY");

		// ----------------------------------------------------------------------
		// 決済関連
		// ----------------------------------------------------------------------
		
		mProgressDialogue = new CustomProgressDialog(this);
		// For Payment 決済処理可否判定
		canPayment = false;
		
		// get public key
		String base64EncodedPublicKey ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmE5WGESm+UpEsSTHEMMJhhke/+2FPv+golAyVSs4a5rXG5B7TIJfB3poT6eQrZDd0sEUW++pwSfnNFU6gQaBWR9JFPr8HuXqjYRhiS7wRrUqSd88GOnFGcMtZo81M0C2+2dPvKxiLJSbez0iiAyvlxkPyn4r+LmLfySmH5KK4eVV4AkjJNy5DGmsuCd/ELsPx8vXqmTFYCadt4S1QKyhCeAfJvf3eCPjWPW6nlBSCB1zhi2JK0DasDZsw1iZ3f0kW3sFQ5GuVc/183FZ+KDmfrl2lfngb5AKgUDh8EqfG+mF5+Os3GOsipygXETFZeuIMj8MHFUbC3brbsrINfcvvwIDAQAB";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(AppPreferences.isDebug);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}
			}
		});
		// The purchase map must exist before any inventory, purchase or consume callback runs,
		// since they all write to it unchecked.
		mPurchase = new HashMap<String, Purchase>();

		// GCM
		// GCMが使えない端末はcheckPlayServices()で判別してスルー
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);

			registerInBackground(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		}

		// getAdvertisingIdInfo blocks and may not run on the main thread, so it gets its own
		// thread; below API 23 it is never read and adIdReadable stays false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						// 起動時はスレッドを作って読みだす。
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
						adId = adInfo.getId();
						adIdLimit = adInfo.isLimitAdTrackingEnabled();
						// Set only after adId and adIdLimit are written, and never if the lookup
						// throws, so readers should test it before using adId.
						adIdReadable = true;
						Log.i(TAG, " GoogleAdID GetResult: " + adId + " " + adIdLimit);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			});
			th.start();
		}
	}

	// for GoogleAdId
	private static boolean adIdReadable = false;
	private static String adId = null;
	private static boolean adIdLimit = false;

	// return device UUID
	public static String getUUID() {
		String uuid = "";
		// The UUID source depends on the API level, so the same device can report a different
		// value after an OS upgrade past API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// API Level 23以上では UUIDGen から取得
			uuid = UUIDGen.getUUID();
			Log.i(TAG, "getUUID >= API23:" + uuid);
		} else {
			// API Level 23未満では BundleInfo から取得
			uuid = BundleInfo.getUUID();
			Log.i(TAG, "getUUID <  API23:" + uuid);
		}
		return uuid;
	}

	//deep link
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				Log.i(TAG, "onStart(): " + uri.toString());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		isActive = false;

		Log.d(TAG, "Destroying helper.");
		// do we have a valid mHelper?
		if (mHelper != null) {
			// very important. dispose this to prevent
			// leak.
			mHelper.dispose();
		}
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// The helper claims results carrying RC_REQUEST from the purchase flow; anything else,
		// including the Play Services dialog result, falls through to super.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd perform
			// any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Set A C Reciever Class 
	 * @param observer_class
	 */
	public void setRecieverClass(String observer_class) {
		mUnityObserver = observer_class;
	}
	
	/**
	 * Counter point hook; does nothing.
	 * @param point
	 * @param user_id
	 * @param world_id
	 */
	public void setCounterPoint(int point, int user_id, int world_id) {
	}

	/**
	 * Add to PerfectAtom Map
	 * @param key
	 * @param value
	 */
	public static void setAtomMap(String key, String value) {
		atom.put(key, value);
	}

	/**
	 * Is exist to PerfectAtom Item
	 * @return
	 */
	@Override
	public boolean atomContainKey(String key) {
		return atom.containsKey(key);
	}

	/**
	 * Get the PerfectAtom ID Data
	 * @return
	 */
	@Override
	public String getAtomValue(String key) {
		return atom.get(key);
	}

	/**
	 * Clear a PerfectAtom Id Data
	 */
	@Override
	public void clearAtomValue() {
		atom.clear();
	}
	
	/*** PlayBit Interface ***/
	private static Map<String, String> playBit = new HashMap<String, String>();  

	/**
	 * Add to PlayBit Map
	 * @param key
	 * @param value
	 */
	public static void setPlayBitMap(String key, String value) {
		playBit.put(key, value);
	}

	/**
	 * Is exist to PlayBit Item
	 * @return
	 */
	public boolean isPlayBitContainKey(String key) {
		return playBit.containsKey(key);
	}

	/**
	 * Get the Playbit ID Data
	 * @return
	 */
	public String getPlayBiyValue(String key) {
		return playBit.get(key);
	}

	/**
	 * Clear a PlayBit Id Data
	 */
	public void clearPlayBitValue() {
		playBit.clear();
	}
	
	
	/**
	 * Send Counter Point Event for AppsFlyer
	 * @param event_name
	 * @param param
	 */
	public void SetAppsFlyerEvent(String event_name, String param) {
		AppsFlyerLib.sendTrackingWithEvent(this,"YOUR_APPSFLYER_DEV_KEY", event_name, param);
	}


	/**
	 * Lobi Nakamap Interface
	 */

	/**
	 * Set responsible Unique String. eg. Device ID.
	 * @param name
	 */
	public void setNakamapBasename(String name) {
		LobiCore.sharedInstance().setNewAccountBaseName(name);
	}

	/**
	 * Native Alert
	 */
	private String mReviewTitleString;
	private String mReviewBodyString;
	private String mReviewYesString;
	private String mReviewCancelString;
	private String mGameUserID;

	/**
	 *
	 * @param title
	 * @param message
	 * @param yes_msg
	 * @param cancel_msg
	 * @param level
	 * @param user_id
	 * @param server_url
	 */
	public void CreateReviewDialog(String title, String message, String yes_msg, String cancel_msg,
			String level, String user_id, String server_url) {

		mReviewTitleString = title;
		mReviewBodyString = message;
		mReviewYesString = yes_msg;
		mReviewCancelString = cancel_msg;
		mGameUserID = user_id;
		mServerURL = server_url;
		
		// mServerURL still holds the bare server address here; it is overwritten with the full
		// request URL just below.
		Log.i(TAG,"UserID:" + mGameUserID + " ServerURL:" + mServerURL);

		// create url
		mServerURL = mServerURL + "/socialsv/android/ReviewExec.do?user_id=" + user_id + "&level=" + level;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog needs a UI-thread Looper and an Activity context, hence runOnUiThread
				// and the Unity player's current activity.
				Activity a = UnityPlayer.currentActivity;
				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(a);
				dialog_builder.setTitle("");
				dialog_builder.setTitle(mReviewTitleString);
				dialog_builder.setMessage(mReviewBodyString);
				dialog_builder.setPositiveButton(mReviewYesString,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// AsyncTask: post データ送信用
								new HttpRequestBackground().execute(taskTermination, new String[] { mServerURL });

								// ReviewStart
								String url = "market://details?id=com.calvotor.kingdomconquestii";
								Uri uri = Uri.parse(url);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
						});

				dialog_builder.setNegativeButton(mReviewCancelString,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});

				dialog_builder.show();
			}
		});
	}

	// ----------------------------------------------------------------------
	// 決済関連
	// ----------------------------------------------------------------------
	// The helper object
	private IabHelper mHelper;

	private String mSku;
	private String mPayloadContents;

	// 決済前の準備が終わっているか調べる
	private boolean canPayment;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");
			}
			
			//残っているPurchaseを取得する(クライアントチェック用)
			List<Purchase> purchase_list = inventory.getAllPurchases();
			if (purchase_list != null) {
				for (Purchase p : purchase_list) {
					Log.d(TAG, p.getSku() + " owned. tid:" + p.getDeveloperPayload());
					// Keyed by developer payload (the transaction id); a second purchase with the
					// same payload replaces the first.
					mPurchase.put(p.getDeveloperPayload(), p);
				}
			}
			
			// Send Store Item Details to Unity.
			JSONObject json_root = new JSONObject();
			JSONArray jarray = new JSONArray();
			try {
				json_root.put("detail", jarray);
				// SKUs the store does not return are skipped, so "detail" can be an empty array.
				for (String sku : mPid_list) {
					SkuDetails detail = inventory.getSkuDetails(sku);
					if (detail != null) {
						Log.d(TAG, detail.getSku() + ":" + detail.getTitle()+ ":" + detail.getPrice());
						JSONObject jo = new JSONObject();
						jo.put("entitlement_id", detail.getSku());
						jo.put("disp_name", detail.getDescription());
						jo.put("item_id", detail.getSku());
						jo.put("currency_code", detail.getCurrencyCode());
						jo.put("amount", detail.getAmount());
						jo.put("price", detail.getPrice());
						jarray.put(jo);
					} else {
						Log.d(TAG, sku + " not found.");
					}
				}
				// URL-encoding keeps the JSON's colons from breaking the colon-separated Unity
				// message.
				String json_enc_str = URLEncoder.encode(json_root.toString(), "UTF-8");
				Log.d(TAG, "itemlist: "+ json_enc_str);
				UnityPlayer.UnitySendMessage(mUnityObserver, "GooglePlayCallBack", "GetItemDetail:" + json_enc_str);
				// Reached only after a successful query and send; if setup or the query fails, or
				// encoding throws, payments stay disabled.
				canPayment = true;
			} catch (Exception e) {
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "	+ purchase);
			if (result.isFailure()) {
				// Failure reports a fixed "Purchase:1:{}" with no payload or SKU.
				UnityPlayer.UnitySendMessage(mUnityObserver, "GooglePlayCallBack", "Purchase:1:{}");
				return;
			}
			
			Log.d(TAG, "Purchase successful.");
			Log.d(TAG, "Json: " + purchase.getOriginalJson());
			// サーバーへ送る情報を組み立てる
			// d: = 支払い詳細データ(BASE64)
			// s: = 署名(BASE64)

			StringBuffer res = new StringBuffer();

			// getBytes uses the platform default charset. The server string is "d:<base64
			// json>&s:<base64 signature>", URL-encoded as a whole; "d:QQ==&s:Qg==" becomes
			// "d%3AQQ%3D%3D%26s%3AQg%3D%3D".
			String enc_data = Base64.encode(purchase.getOriginalJson().getBytes());
			String enc_sign = Base64.encode(purchase.getSignature().getBytes());

			res.append("d:");
			res.append(enc_data);
			res.append("&");
			res.append("s:");
			res.append(enc_sign);
			try {
				String res_str = URLEncoder.encode(res.toString(), "UTF-8");

				// Infomation Update.
				UnityPlayer.UnitySendMessage(mUnityObserver, "GooglePlayCallBack", "Purchase:0:" + mPayloadContents + ":" + mSku + ":" + res_str);
		
				// Kept until consumed so getTransactionString can rebuild the same string later,
				// for example after a restart.
				mPurchase.put(mPayloadContents, purchase);
				
			} catch (Exception e) {
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// 注文番号(tid: transaction id)で消費済みのPurchaseを外す
			String payload = purchase.getDeveloperPayload();
			// 失敗したときは残し、もう一度消費できるようにする
			if (result.isSuccess()) {
				mPurchase.remove(payload);
			}
		}

	};
	
	// その他の変数
	private List<String> mPid_list = new ArrayList<String>();
	Purchase mConsume_purchase;
	private Map<String, Purchase> mPurchase;

	/**
	 * Set Payment Item at Payment Process.
	 * @param sku
	 * @param payloadContents
	 */
	public void StartPurchase(String sku, String payloadContents) {
		this.mSku = sku;
		this.mPayloadContents = payloadContents;

		Log.d(TAG, "StartPurchase: " + sku + " " + payloadContents);
		mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payloadContents);
	}

	/**
	 * can Make Payent
	 * @return
	 */
	public boolean canMakePayments() {
		return canPayment;
	}

	/**
	 * Get Purchase Status
	 * @return
	 */
	public boolean GetCurrentPurchaseStatus() {
		return false;
	}

	/**
	 * Store View for Top Item Views
	 * @return
	 */
	public String GetTopPurchaseItem() {
		return "";
	}

	/**
	 *
	 * @param pid_lists
	 */
	public void getItemDetails(String pid_lists) {
		Log.d(TAG, "pid_lists: " +pid_lists);
		this.mPid_list.clear();
		// split drops trailing empty strings: "a,b," gives [a, b], while "a,,b" keeps an empty
		// middle entry and "" gives one empty SKU.
		String[] pid_array = pid_lists.split(",");
		for (String pid: pid_array) {
			mPid_list.add(pid);
		}
		// The listener iterates this same list, so it must be refilled before the query starts.
		runOnUiThread(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(true, mPid_list, mGotInventoryListener);
			}
		});
	}

	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	private void complain(String message) {
		alert("Error: " + message);
	}

	/**
	 * Returns null when tid is unknown or encoding fails; otherwise the same format sent in the
	 * purchase callback.
	 */
	public String getTransactionString(String tid) {
		String res_str = null;
		StringBuffer stb = new StringBuffer();

		// サーバーへ送る情報を組み立てる
		// d: = 支払い詳細データ(BASE64)
		// s: = 署名(BASE64)
		Purchase purchase = mPurchase.get(tid);

		if (purchase != null) {
			String enc_data = Base64.encode(purchase.getOriginalJson()
					.getBytes());
			String enc_sign = Base64.encode(purchase.getSignature().getBytes());

			stb.append("d:");
			stb.append(enc_data);
			stb.append("&");
			stb.append("s:");
			stb.append(enc_sign);
			try {
				res_str = URLEncoder.encode(stb.toString(), "UTF-8");
			} catch (Exception e) {
			}
		}
		return res_str;
	}

	public int getPurchaseNum() {
		return mPurchase.size();
	}
	
	/**
	 * Each id is followed by "&", so {a, b} gives "a&b&" in HashMap order, and an empty map gives
	 * "".
	 */
	public String getTransactionIDList() {
		StringBuffer stb = new StringBuffer();
		if (mPurchase.size() > 0) {
			Set<String> tid_list = mPurchase.keySet();
			for (String tid: tid_list) {
				stb.append(tid + "&");
			}
		}
		return stb.toString();
	}

	public void consumePurchase(String tid) {
		// Each call hands its own purchase to the Runnable, so a second call before it runs
		// does not replace it.
		mConsume_purchase = mPurchase.get(tid);
		final Purchase purchase = mConsume_purchase;
		if (purchase != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);	
				}
			});
		}
	}

	// 途中でプログレスバー出させて通信が終わったら消すとか
	private CustomProgressDialog mProgressDialogue;

	@Override
	public void IndicatorViewStart(String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Created in onCreate; show and dismiss are posted to the UI thread because Unity
				// calls arrive on another thread.
				mProgressDialogue.show();
			}
		});
	}

	@Override
	public void IndicatorViewStop() {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialogue.dismiss();
			}
		});
	}

	// ------------------------ Push通知 関連 --------------------------------------------

	private String registrationId;

	/**
	 * 端末登録(サービス登録)
	 * 
	 * @param acc_id
	 */
	public void registDevice(String acc_id) {
		// set global id to pnote manger
        PnoteUtil.setGUID(acc_id);
		registerInBackground(getApplicationContext(), "YOUR_GCM_SENDER_ID");
	}

	/**
	 * 端末解除(サービス解除)
	 * 
	 * @param acc_id
	 */
	public void unregistDevice(String acc_id) {
		// set global id to pnote manger
        PnoteUtil.setGUID(acc_id);
		unregisterInBackground(getApplicationContext(), "YOUR_GCM_SENDER_ID");
	}

	/**
	 * native側で自分がアクティブかどうかを返す
	 * 
	 * @return isActive
	 */
	public static boolean isActive() {
		return isActive;
	}

	// 通知から起動されたかどうか
	private static boolean callbyPnote = false;
	
	public static void setCallByPnote() {
		callbyPnote= true;
	}

	// gcm intent
	private static Intent gcmIntent =null;
	
	public static void setGCMIntent(Intent intent) {
		gcmIntent = intent;
	}
	
	private Intent onNewIntentCallIntent;
	private void retrieveIntent(Intent intent) {

		// Read later by the worker thread; a second call before it starts replaces the intent it
		// sees.
		onNewIntentCallIntent = intent;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The message counter is updated only when the extras carry a "mid".
				Bundle bundle = onNewIntentCallIntent.getExtras();
				if (bundle != null) {
					// for local Data
					String launch = bundle.getString("launch");
					Log.d("Pnote", "Launch Option: " + launch);

					String mid = bundle.getString("mid");
					Log.d("Pnote", "mid : " + mid);
					
					// Number count update
					if (mid != null) {
						// execute Noah
						PnoteUtil.sendMessageCounter(getApplicationContext(),mid);
					}
				}
			}
		});
		thread.start();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before handling so one notification launch is processed only once.
		if (callbyPnote) {
			Log.d(TAG, "onResume(): call by Pnote.");
			callbyPnote = false;
			if (gcmIntent != null) {
				if (gcmIntent.getExtras() != null) {
					Log.d(TAG, "onResume() : " + gcmIntent.getExtras());
					retrieveIntent(gcmIntent);
				} else {
					Log.d(TAG, "onResume() : getExtras == NULL");
				}
			} else {
				Log.d(TAG, "onResume() : intent == NULL");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d(TAG, "onNewIntent() : " + intent.getExtras());

		// Here the newly delivered intent is used instead of the stored gcmIntent.
		if (callbyPnote) {
			callbyPnote = false;
			retrieveIntent(intent);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 * If it doesn't, display a dialog that allows users to download the APK
	 * from the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Returns false on any failure; a recoverable error shows the Play Services dialog, an
		// unsupported device finishes the activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers the application with GCM servers by starting
	 * RegistrationIntentService.
	 */
	private void registerInBackground(final Context context, final String senderID) {
		// Token registration itself is left to RegistrationIntentService.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

	/**
	 * GCMトークンを削除し、Noahサーバー側から登録解除する
	 * 
	 * @param context
	 * @param senderID
	 */
	private void unregisterInBackground(final Context context, final String senderID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg="";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    InstanceID instanceID = InstanceID.getInstance(context);
                    // deleteToken does network I/O and blocks, hence the separate thread; an
                    // IOException is only logged. The registered token is read first for Noah.
                    registrationId = instanceID.getToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    instanceID.deleteToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                    msg = "Device registered, registration ID=" + registrationId;

                    // NoahServer側から登録解除
                    PnoteUtil.unregistDevice(context, registrationId);
                    Log.d(TAG, msg);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
				Log.d(TAG, msg);

            }
        }).start();
    }

    public void setNoahID(String noah_id) {
        // set global id to pnote manger ... PnoteUtil
        PnoteUtil.setNoahID(noah_id);
    }


}
