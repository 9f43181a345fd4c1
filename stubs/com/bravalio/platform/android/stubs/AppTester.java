/*
 * Stand-in for Amazon App Tester, the sandbox billing app that the Amazon SDK talks to in
 * sandbox mode. It answers the SDK's requests under Robolectric. Unpaid unless the test calls
 * pay(true).
 */
package com.bravalio.platform.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

public class AppTester {
	private static final String USER = "sandbox-user";
	private static final String MARKETPLACE = "US";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> skus;
	private boolean paid;
	/** Every receipt issued, by receipt id; purchase updates report those not fulfilled. */
	public final Map<String, JSONObject> receipts = new LinkedHashMap<>();
	/** The fulfilment result that the app sent for each receipt id. */
	public final Map<String, String> fulfilments = new HashMap<>();

	/** Puts the SDK in sandbox mode; the SKUs are the products this App Tester sells. */
	public AppTester(String... skus) {
		this.skus = List.of(skus);
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
	}

	public void pay(boolean paid) {
		this.paid = paid;
	}

	/** A new receipt for the SKU, as a paid purchase makes. */
	public JSONObject newReceipt(String sku) throws JSONException {
		JSONObject receipt = new JSONObject().put("receiptId", UUID.randomUUID().toString()).put("sku", sku)
				.put("itemType", "CONSUMABLE").put("purchaseDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
		receipts.put(receipt.getString("receiptId"), receipt);
		return receipt;
	}

	/** Answers every request that the SDK has started, and runs the main looper, until all is quiet. */
	public void serve() throws JSONException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent request; (request = shadowOf(app).getNextStartedService()) != null;) {
			answer(request);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void answer(Intent request) throws JSONException {
		String action = request.getAction();
		String kind = action.substring(action.lastIndexOf('.') + 1);
		String name = kind.equals("appUserId") ? "user" : kind;
		JSONObject in = new JSONObject(request.getStringExtra(name + "Input"));
		JSONObject out = new JSONObject().put("requestId", in.getString("requestId"))
				.put("userId", USER).put("marketplace", MARKETPLACE).put("status", "SUCCESSFUL");
		Intent response = new Intent("com.amazon.inapp.purchasing.NOTIFY").putExtra("responseType", action);
		switch (kind) {
		case "appUserId":
			response.putExtra("userInput", in.toString());
			break;
		case "purchase":
			out.put("purchaseStatus", paid ? "SUCCESSFUL" : "FAILED");
			if (paid) {
				out.put("receipt", newReceipt(in.getString("sku")));
			}
			break;
		case "itemData":
			JSONObject items = new JSONObject();
			JSONArray unavailable = new JSONArray();
			JSONArray asked = in.getJSONArray("skus");
			for (int i = 0; i < asked.length(); i++) {
				String sku = asked.getString(i);
				if (skus.contains(sku)) {
					items.put(sku, new JSONObject().put("itemType", "CONSUMABLE").put("title", sku).put("description", sku)
							.put("smallIconUrl", "").put("priceJson", new JSONObject().put("currency", "USD").put("value", "0.99")));
				} else {
					unavailable.put(sku);
				}
			}
			out.put("status", items.length() > 0 ? "SUCCESSFUL" : "FAILED").put("items", items).put("unavailableSkus", unavailable);
			break;
		case "purchaseUpdates":
			JSONArray unfulfilled = new JSONArray();
			for (Map.Entry<String, JSONObject> receipt : receipts.entrySet()) {
				if (!"FULFILLED".equals(fulfilments.get(receipt.getKey()))) {
					unfulfilled.put(receipt.getValue());
				}
			}
			out.put("receipts", unfulfilled).put("isMore", false).put("offset", in.opt("offset"));
			break;
		default: // purchaseFulfilled: recorded, no answer
			fulfilments.put(in.getString("receiptId"), in.getString("fulfillmentResult"));
			return;
		}
		app.sendBroadcast(response.putExtra(name + "Output", out.toString()));
	}
}
