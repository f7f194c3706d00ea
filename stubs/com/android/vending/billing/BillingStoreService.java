/*
 * Stand-in for the store app's billing service: answers unpaid. A buy request is refused as
 * cancelled by the user and no purchase is ever granted. The catalogue is shared (static
 * addProduct, so the start's input can fill it) and emptied for each new store; owned purchases
 * belong to this instance and are filled only by a test's own call (addOwnedPurchase).
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStoreService extends Service {
	private static final String TAG = "BillingStore";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	// sku -> details JSON
	private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// The store's service also answers "subs" with RESULT_OK where subscriptions are
			// supported. This stub gives RESULT_BILLING_UNAVAILABLE for every type but "inapp" and
			// ignores packageName.
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			synchronized (catalogue) {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (catalogue.containsKey(sku)) {
						details.add(catalogue.get(sku));
					}
				}
			}
			Bundle answer = response(RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Log.i(TAG, "buy " + sku + " refused: unpaid");
			return response(RESULT_USER_CANCELED);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// The store's service also sends INAPP_PURCHASE_ITEM_LIST of skus beside the data and
			// signature lists; this answer has none. continuationToken is ignored, so there is
			// never a next page.
			Bundle answer = response(RESULT_OK);
			synchronized (BillingStoreService.this) {
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
			}
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingStoreService.this) {
				for (int i = 0; i < ownedData.size(); i++) {
					if (purchaseToken.equals(token(ownedData.get(i)))) {
						ownedData.remove(i);
						ownedSignatures.remove(i);
						return RESULT_OK;
					}
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	public BillingStoreService() {
		synchronized (catalogue) {
			catalogue.clear();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** A product of the catalogue; amount is the price as a number. */
	public static void addProduct(String sku, String title, String description, String price, String currency,
			double amount) throws JSONException {
		JSONObject json = new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("description", description).put("price", price).put("price_currency_code", currency)
				.put("price_amount_micros", Math.round(amount * 1000000));
		synchronized (catalogue) {
			catalogue.put(sku, json.toString());
		}
	}

	/** Test only: a purchase the user owns, as its JSON and signature. */
	public synchronized void addOwnedPurchase(String json, String signature) {
		ownedData.add(json);
		ownedSignatures.add(signature);
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static String token(String json) {
		try {
			return new JSONObject(json).optString("purchaseToken");
		} catch (JSONException e) {
			return null;
		}
	}
}
