package jp.co.calvotor.cs1.tigre;

import jp.co.calvotor.noah.unity.NoahUnityActivity;

/**
 * Unityプレイヤーのアクティビティ。
 * NoahUnityActivity を継承して、Noahのブリッジ(Noah.Application のコールバックと
 * Unityから呼ばれるNoahの各メソッド)をゲーム画面に組み込む。
 */
public class OldUnityPlayerActivity extends NoahUnityActivity {
}
