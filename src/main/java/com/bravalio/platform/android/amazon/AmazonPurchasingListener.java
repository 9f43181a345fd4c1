/*
 * Amazon purchasing listener tied to an Activity. It logs which SKUs are available. For each page
 * of purchase updates, it sends each receipt that has a stored order to the platform server,
 * retrying up to twice. On success it confirms fulfillment and sets the order to status 3. Further
 * pages are requested one at a time while Amazon reports more.
 */
package com.bravalio.platform.android.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.AmazonOrder;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingListener implements PurchasingListener {
	/**
	 * Runs the receipt loop on the UI thread and opens the order database for lookups; the
	 * database update after success uses Constant.activity instead.
	 */
	private Activity activity = null;
	
	public AmazonPurchasingListener(Activity activity) {
		this.activity = activity;
	}

	/**
	 * On success, logs the SKU keys joined by ", ", so keys sku1 and sku2 log as "sku1, sku2"; any
	 * other status logs the unavailable SKU set.
	 */
	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		ProductDataResponse.RequestStatus status = response
				.getRequestStatus();

		switch (status) {

		case SUCCESSFUL:
			// get sku info
			Map<String, Product> productData = response
					.getProductData();
			StringBuffer sbAvailableSkus = new StringBuffer();
			for (String sku : productData.keySet()) {
				if (sbAvailableSkus.length() > 0) {
					sbAvailableSkus.append(", ");
				}
				sbAvailableSkus.append(sku);
			}
			XinydUtils.logE("Amazon available skus : "
					+ sbAvailableSkus.toString());

			break;
		case FAILED:
		case NOT_SUPPORTED:
		default:

			// get unavailable skus
			Set<String> unavailableSkusSet = response
					.getUnavailableSkus();
			XinydUtils.logE("Amazon unavailable skus : "
					+ unavailableSkusSet.toString());
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse updatesResponse) {

		PurchaseUpdatesResponse.RequestStatus status = updatesResponse
				.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			// The receipt loop runs on the UI thread, while each receipt's server calls get their
			// own thread.
			activity.runOnUiThread(new Runnable() {

				public void run() {

					UserData userData = updatesResponse.getUserData();
					// check receipts
					List<Receipt> receipts = updatesResponse.getReceipts();
					for (Receipt receipt : receipts) {
						final AmazonOrder amazonOrderObj = AmazonOrderDBManager
								.getOrder(activity, receipt.getReceiptId());
						// A found order is sent again whatever its status, including 3, unlike the
						// update handling in AmazonPurchasing.
						if (amazonOrderObj != null) {
							final HashMap<String, String> payload = new HashMap<String, String>();
							payload.put("purchase", receipt.toString());
							payload.put("order_sn", amazonOrderObj.getOrder_sn());
							payload.put("receipt_id", receipt.getReceiptId());
							payload.put("user_id", userData.getUserId());
							payload.put("amazonUserMarketPlace",
									userData.getMarketplace());
							final String receiptID = receipt.getReceiptId();
							new Thread() {
								public void run() {
									try {
										// The operation name passes through XinydMid.mid, and the
										// same payload is reused for every attempt of this
										// receipt.
										String res = XinydUtils
												.makeRequest(Constant.platformURL,
														payload, XinydMid.mid("complete_amazon_order"));
										JSONObject jsonObject = new JSONObject(res);
										// getInt throws JSONException when error_code is missing,
										// which ends this receipt's attempts without a retry.
										int error_code = jsonObject.getInt("error_code");
										XinydUtils.logE("order_sn:"
												+ amazonOrderObj.getOrder_sn() + ",r:" + res);
										int retry = 1;
										// After the first request there are up to two retries, so
										// at most three calls. retry goes 1, 2, then stops at 3.
										while (error_code != 0 && retry <= 2) {
											String retryResponse = XinydUtils.makeRequest(
													Constant.platformURL,
													payload, XinydMid.mid("complete_amazon_order"));
											jsonObject = new JSONObject(retryResponse);
											error_code = jsonObject.getInt("error_code");
											retry++;
											XinydUtils.logE("order_sn:"
													+ amazonOrderObj.getOrder_sn() + ",r:"
													+ retryResponse);
										}
										if (error_code == 0) {
											PurchasingService.notifyFulfillment(receiptID, FulfillmentResult.FULFILLED);
											amazonOrderObj.setStatus(3);
											// Only the database write is posted to the UI thread;
											// notifyFulfillment and the extra-order insert run on
											// this worker thread.
											Constant.activity.runOnUiThread(new Runnable() {

												public void run() {
													AmazonOrderDBManager.updateOrder(
															Constant.activity,
															amazonOrderObj);
												}

											});
											ExtraOrderDBManager.insertExtraOrder(amazonOrderObj.getOrder_sn());
										}
									} catch (IOException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}.start();
						}
					}

					// get next PurchasingService.getPurchaseUpdates
					if (updatesResponse.hasMore()) {
						// The next page comes back through this same method, so pages are handled
						// one after another.
						PurchasingService.getPurchaseUpdates(false);
					}

				}

			});
		// SUCCESSFUL falls into this case, which only breaks.
		case FAILED:
		default:

			break;
		}

	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		UserDataResponse.RequestStatus status = response
				.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			UserData userData = response.getUserData();
			userData.getUserId();

			userData.getMarketplace();
			break;
		case FAILED:
		default:
			break;
		}
	}

}
