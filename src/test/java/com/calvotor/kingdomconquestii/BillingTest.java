/*
 * Drives GameMainActivity's billing through the BillingStoreService store and checks what reaches
 * Unity and the alert dialogs. It covers item details from the catalogue and a device where the
 * store cannot be bound. It also covers purchases that fail by refusal, cancel or bad signature,
 * and an owned purchase whose signature fails and so never enters the game's records.
 */
package com.calvotor.kingdomconquestii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.BillingStoreService;
import com.android.vending.billing.IInAppBillingService;
import com.calvotor.kingdomconquestii.billing.util.Base64;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends GameTestBase {
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	// 署名の合わない購入 (鍵は作らない)
	private static final String JSON = "{\"productId\":\"sku1\",\"developerPayload\":\"tid9\",\"purchaseToken\":\"tok9\"}";
	private static final String BAD_SIG = Base64.encode(new byte[256]);

	// waits for the worker thread's answer on the main looper
	private static void await(int unityCount, String dialogPrefix) throws Exception {
		// Up to 200 tries 20 ms apart, about four seconds in all. Each try first runs the main
		// looper so callbacks posted from IabHelper's worker threads are delivered.
		for (int i = 0; i < 200; i++) {
			idle();
			if (unity().size() >= unityCount && (dialogPrefix == null || dialog().startsWith(dialogPrefix))) return;
			Thread.sleep(20);
		}
		fail("no answer: " + unity() + " " + dialog());
	}

	private static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : shadowOf(d).getMessage().toString();
	}

	@Test
	public void setupAndItemDetailsFromCatalogue() throws Exception {
		launch();
		assertEquals("", dialog());
		// Reports no payments possible before the first inventory answer; the same check must turn
		// true after it.
		assertFalse(game.canMakePayments());
		BillingStoreService.addProduct("sku1", "Gems", "10 gems", "¥120", "JPY", 120);
		game.setRecieverClass("Shop");
		// Only sku1 is in the catalogue, so the answer holds one detail even though two SKUs were
		// asked for.
		game.getItemDetails("sku1,sku2");
		await(1, null);
		String prefix = "Shop.GooglePlayCallBack: GetItemDetail:";
		String msg = unity().get(0);
		assertTrue(msg, msg.startsWith(prefix));
		// The payload after the prefix is URL-encoded JSON.
		JSONArray detail = new JSONObject(URLDecoder.decode(msg.substring(prefix.length()), "UTF-8")).getJSONArray("detail");
		assertEquals(1, detail.length());
		JSONObject item = detail.getJSONObject(0);
		assertEquals("sku1", item.getString("entitlement_id"));
		assertEquals("sku1", item.getString("item_id"));
		assertEquals("10 gems", item.getString("disp_name"));
		assertEquals("JPY", item.getString("currency_code"));
		assertEquals("¥120", item.getString("price"));
		assertEquals(120, item.getDouble("amount"), 0);
		assertTrue(game.canMakePayments());
	}

	@Test
	public void noBillingServiceShowsErrorsAndSendsNothing() throws Exception {
		// With the bind action unbindable, setup fails, so the setup error dialog is already up
		// after launch.
		shadowOf(app).declareActionUnbindable(BIND);
		launch();
		assertTrue(dialog(), dialog().startsWith("Error: Problem setting up in-app billing: IabResult: "));
		game.getItemDetails("sku1");
		await(0, "Error: Failed to query inventory: ");
		game.StartPurchase("sku1", "tid1");
		// With no receiver class set, the message is addressed to null. It arrives without any
		// looper run.
		assertEquals(Arrays.asList("null.GooglePlayCallBack: Purchase:1:{}"), unity());
		assertFalse(game.canMakePayments());
	}

	@Test
	public void purchaseRefusedCancelledOrBadSignatureFails() throws Exception {
		launch();
		game.setRecieverClass("Shop");
		game.StartPurchase("sku1", "tid1");
		List<String> fails = Arrays.asList("Shop.GooglePlayCallBack: Purchase:1:{}");
		assertEquals(fails, unity());

		// IabHelper keeps the purchase listener after the first failure, so this cancel and the
		// bad-signature result below each yield the same failure message.
		game.onActivityResult(GameMainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		Intent bad = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", JSON)
				.putExtra("INAPP_DATA_SIGNATURE", BAD_SIG);
		game.onActivityResult(GameMainActivity.RC_REQUEST, Activity.RESULT_OK, bad);
		assertEquals(Arrays.asList(fails.get(0), fails.get(0), fails.get(0)), unity());
		assertEquals(0, game.getPurchaseNum());

		// A request code other than the billing one is not claimed and adds no message.
		game.onActivityResult(9000, Activity.RESULT_OK, bad); // not billing's
		assertEquals(3, unity().size());
	}

	@Test
	public void ownedPurchaseWithBadSignatureIsNeverHeld() throws Exception {
		store.addOwnedPurchase(JSON, BAD_SIG);
		launch();
		game.getItemDetails("sku1");
		await(1, null);
		assertEquals("", game.getTransactionIDList());
		assertEquals(0, game.getPurchaseNum());
		assertNull(game.getTransactionString("tid9"));
		// The consume request gets time and looper runs, yet the store must still list the
		// purchase afterwards.
		game.consumePurchase("tid9");
		idle();
		Thread.sleep(100);
		idle();
		IInAppBillingService service = IInAppBillingService.Stub.asInterface(store.onBind(null));
		assertEquals(1, service.getPurchases(3, app.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}
}
