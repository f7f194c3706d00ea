/*
 * Parses the store's purchase JSON once, keeping the raw text and signature alongside the
 * extracted SKU, payload and token. optString yields an empty string for a missing key, so an
 * absent purchaseToken reaches consumeAsync as empty and is rejected there. Malformed JSON instead
 * throws JSONException to the caller.
 */
package com.calvotor.kingdomconquestii.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報: ストアが返した JSON とその署名
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	// 消費に使う
	String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
