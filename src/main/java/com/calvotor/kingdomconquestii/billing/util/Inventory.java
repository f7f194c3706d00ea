/*
 * Filled by IabHelper's inventory query with purchases and store SKU details. Details are keyed by
 * SKU, so a repeated SKU replaces the earlier entry. getAllPurchases hands out a copy, so callers
 * cannot change the held list.
 */
package com.calvotor.kingdomconquestii.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所持している購入 (署名検証済みのみ) と商品情報
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}
}
