/*
 * Holds a response code and a message that already ends with that code. Example: (0, "Success")
 * prints as IabResult: Success (response: 0).
 */
package com.calvotor.kingdomconquestii.billing.util;

/**
 * 課金処理の結果: 応答コード (0 が成功) とメッセージ
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
