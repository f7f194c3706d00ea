/*
 * Wraps android.util.Base64: encode emits one unbroken line, and decode, used by Security,
 * tolerates line breaks.
 */
package com.calvotor.kingdomconquestii.billing.util;

/**
 * 標準の Base64 (改行なし)
 */
public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	// 署名検証用; 不正な文字列は IllegalArgumentException
	static byte[] decode(String source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}
}
