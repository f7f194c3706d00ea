/*
 * Returns true only when an RSA public key decoded from base64PublicKey verifies the signature
 * over the UTF-8 bytes of signedData. Null inputs or an empty signature fail before any crypto
 * runs. A bad key, undecodable Base64 or an unknown algorithm throws inside the try and also ends
 * in false, so callers always get a boolean and never an exception.
 */
package com.calvotor.kingdomconquestii.billing.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import jp.co.calvotor.cs1.tigre.Log;

/**
 * 購入の署名検証: 購入 JSON に対する RSA 署名 (SHA1withRSA) をアプリの公開鍵 (X.509, Base64) で確かめる
 */
class Security {
	private static final String TAG = "IABUtil/Security";

	// 検証できないものはすべて false
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (base64PublicKey == null || signedData == null || signature == null || signature.isEmpty()) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature))) {
				return true;
			}
			Log.e(TAG, "Signature verification failed.");
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
		}
		return false;
	}
}
