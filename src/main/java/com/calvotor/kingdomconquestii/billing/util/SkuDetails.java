/*
 * Parses one store detail JSON string into the fields that inventory callers read. Missing keys
 * give empty strings, and a missing price_amount_micros gives 0. Malformed JSON throws
 * JSONException, which aborts the whole inventory query.
 */
package com.calvotor.kingdomconquestii.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアの商品情報
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	private final String mCurrencyCode;
	private final long mPriceAmountMicros;

	SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
		mCurrencyCode = o.optString("price_currency_code");
		mPriceAmountMicros = o.optLong("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	// 価格 (数値)
	public double getAmount() {
		// Micros are millionths: 120000000 becomes 120.0, and 990000 becomes 0.99.
		return mPriceAmountMicros / 1000000.0;
	}
}
