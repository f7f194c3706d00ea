/*
 * Sends an empty-bodied POST to each URL in turn on the AsyncTask worker and collects status and
 * body into one map. It then hands that map to the TaskTermination on the main thread. Every URL
 * writes the same keys, so with several URLs the map holds the last status and body, plus any
 * error from a failed URL.
 */
package com.calvotor.kingdomconquestii.billing.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.calvotor.cs1.tigre.Log;

/**
 * バックグラウンドでURLにPOSTリクエストを送り、終了後に TaskTermination を呼ぶ。
 * execute(TaskTermination, String[] urls) で起動する。
 * 結果のマップ: "status" = HTTPステータス, "body" = 応答本文, 失敗時は "error" = エラー内容
 */
public class HttpRequestBackground extends AsyncTask<Object, Void, Map<String, String>> {
	private static final String TAG = HttpRequestBackground.class.getSimpleName();
	private TaskTermination mTermination;

	@Override
	protected Map<String, String> doInBackground(Object... params) {
		// params must be the TaskTermination followed by a String[]; any other types throw
		// ClassCastException on the worker.
		mTermination = (TaskTermination) params[0];
		Map<String, String> res = new HashMap<String, String>();
		for (String url : (String[]) params[1]) {
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				// Closing the output stream without writing sends the POST with an empty body.
				con.getOutputStream().close();
				int status = con.getResponseCode();
				// Error statuses read the error stream, which can be null, hence the check below.
				InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					in.close();
				}
				res.put("status", String.valueOf(status));
				res.put("body", body.toString("UTF-8"));
				Log.d(TAG, "request: " + url + " status: " + status);
			} catch (Exception e) {
				// 通信できなくてもゲームは続ける
				res.put("error", e.toString());
				Log.e(TAG, "request failed: " + url, e);
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}
		return res;
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {
		mTermination.callBack(result);
	}
}
