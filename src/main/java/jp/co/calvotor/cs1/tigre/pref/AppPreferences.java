package jp.co.calvotor.cs1.tigre.pref;

import jp.co.calvotor.cs1.tigre.BuildConfig;

/**
 * アプリ全体の設定
 */
public class AppPreferences {
	/** デバッグ出力の有無 */
	public static boolean isDebug = BuildConfig.DEBUG;
}
