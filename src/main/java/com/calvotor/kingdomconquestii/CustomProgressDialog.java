/*
 * Progress dialog for network work; setCancelable(false) stops the back key and outside taps from
 * dismissing it.
 */
package com.calvotor.kingdomconquestii;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 通信中に出すプログレスダイアログ。ユーザーはキャンセルできない。
 */
public class CustomProgressDialog extends ProgressDialog {
	public CustomProgressDialog(Context context) {
		super(context);
		setCancelable(false);
	}
}
