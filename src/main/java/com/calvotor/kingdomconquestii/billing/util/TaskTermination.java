/*
 * Receives HttpRequestBackground's result map on the main thread after all URLs have finished.
 */
package com.calvotor.kingdomconquestii.billing.util;

import java.util.Map;

/**
 * HttpRequestBackground の通信終了後に呼ばれるコールバック
 */
public interface TaskTermination {
	void callBack(Map<String, String> receive_map);
}
