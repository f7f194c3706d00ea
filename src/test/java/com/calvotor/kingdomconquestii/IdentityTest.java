/*
 * Checks identifiers and formats the game reads: the UUID's shape and its persistence across a
 * restart, BundleInfo's date formats, version and package name, and the advertising ID and
 * tracking events logged at launch.
 */
package com.calvotor.kingdomconquestii;

import static org.junit.Assert.*;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;

import jp.co.calvotor.cs1.tigre.BundleInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class IdentityTest extends GameTestBase {

	private static String log(String tag, int index) {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
		// Null when the tag has fewer than index + 1 messages.
		return items.size() > index ? items.get(index).msg : null;
	}

	@Test
	public void uuidStaysAcrossCallsAndRestarts() throws Exception {
		launch();
		String uuid = GameMainActivity.getUUID();
		// Lowercase 8-4-4-4-12 hex, the form UUID.toString produces.
		assertTrue(uuid.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
		assertEquals(uuid, BundleInfo.getUUID());
		// Destroying and relaunching must read the stored value back, not create a new one.
		controller.pause().stop().destroy();
		launch();
		assertEquals(uuid, GameMainActivity.getUUID());
	}

	@Test
	public void datesInTheirFormats() {
		// 86400 seconds is one day past the epoch; Tokyo's nine-hour offset puts that moment at
		// 09:00, as the datetime line shows.
		assertEquals("1970/01/02", BundleInfo.getSystemDate(86400, "ja", "Asia/Tokyo", 2));
		assertEquals("1970年01月02日", BundleInfo.getSystemDate(86400, "ja", "Asia/Tokyo", 0));
		assertEquals("1970/01/02 09:00:00", BundleInfo.getSystemDateTime(86400, "ja", "Asia/Tokyo", 2));
		// Sixty seconds before the epoch in UTC falls in the previous year, shown here with a
		// two-digit year.
		assertEquals("69/12/31 23:59", BundleInfo.getSystemDateTime(-60, "en", "UTC", 3));
		assertEquals("1970-01-01 09", BundleInfo.getSystemDateTimeFmt(0, "yyyy-MM-dd HH", "ja", "Asia/Tokyo"));
		assertTrue(BundleInfo.getSystemDateTime("2", 3600).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(BundleInfo.getSystemDateTime0("3", 1000).matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void versionAndPackageOfTheRunningGame() throws Exception {
		launch();
		assertEquals("1.0", BundleInfo.getVersionName());
		assertEquals("com.calvotor.kingdomconquestii", BundleInfo.getPackageName());
	}

	@Test
	public void launchReadsTheAdvertisingIdAndTracks() throws Exception {
		launch();
		String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
		// Polls up to 100 times 50 ms apart, about five seconds in all, for the advertising ID
		// lookup to be logged.
		for (int i = 0; i < 100 && !ShadowLog.getLogsForTag("GameMainActivity").toString().contains("GoogleAdID"); i++) {
			Thread.sleep(50);
		}
		assertTrue(ShadowLog.getLogsForTag("GameMainActivity").toString().contains(" GoogleAdID GetResult: " + id + " false"));
		assertTrue(log("AppsFlyer", 0).endsWith("key YOUR_APPSFLYER_DEV_KEY"));
		game.SetAppsFlyerEvent("level_up", "5");
		assertEquals("event level_up=5 com.calvotor.kingdomconquestii key YOUR_APPSFLYER_DEV_KEY", log("AppsFlyer", 1));
	}
}
