/*
 * Forwards to android.util.Log only when BuildConfig.DEBUG is true. Because that is a compile-time
 * constant, release builds drop every message, error logs with throwables included.
 */
package jp.co.calvotor.cs1.tigre;

/**
 * デバッグビルドの時だけ android.util.Log に出力するログ
 */
public class Log {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG) {
			android.util.Log.e(tag, msg, tr);
		}
	}
}
