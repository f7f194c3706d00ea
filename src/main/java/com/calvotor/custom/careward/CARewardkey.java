package com.calvotor.custom.careward;

/**
 * 広告IDの設定
 */
public class CARewardkey {
	/**
	 * 広告ID
	 */
	public static final String cid = "YOUR_CID";
	/**
	 * アプリID
	 */
	public static final String appKey = "YOUR_APP_KEY";
}
