/*
 * Runs Amazon in-app purchases: amazonPay asks the platform server for an order, then starts the
 * Amazon purchase. The listener registered in initAmazonPay stores each successful receipt with
 * status 2, and completeAmazonOrder then reports it to the server; on success it confirms
 * fulfillment to Amazon and marks the order status 3. amazonPayResume asks for purchase updates,
 * and receipts whose stored order is still below 3 are sent again. The static amazonOrderSn and
 * isPurchase carry the current purchase from amazonPay to the callbacks, so a second amazonPay
 * before the first callback replaces the order number the first receipt is filed under.
 */
package com.bravalio.platform.android.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.AmazonOrder;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AmazonPurchasing {
	/**
	 * Server order number for the purchase in progress, set by amazonPay and read by the purchase
	 * callback; starts empty.
	 */
	public static String amazonOrderSn = "";
	/**
	 * True from PurchasingService.purchase until the purchase fails or completeAmazonOrder
	 * finishes; while true, the updates callback sends nothing and completeAmazonOrder shows
	 * server errors.
	 */
	public static boolean isPurchase = false;

	/**
	 * Needs Constant.activity set; the listener registered here is what handles the purchase and
	 * update responses for this class.
	 */
	public static void initAmazonPay() {
		PurchasingService.registerListener(Constant.activity,
				new PurchasingListener() {
					@Override
					public void onUserDataResponse(UserDataResponse response) {
						XinydUtils.logE("====onUserDataResponse====");
					}

					@Override
					public void onPurchaseUpdatesResponse(
							final PurchaseUpdatesResponse response) {
						XinydUtils.logE("====onPurchaseUpdatesResponse====");
						PurchaseUpdatesResponse.RequestStatus status = response
								.getRequestStatus();
						switch (status) {
						case SUCCESSFUL:
							// 购买流程进行中时不处理
							if (isPurchase) {
								return;
							}
							XinydUtils.logE("onPurchaseUpdatesResponse successful");
							UserData userData = response.getUserData();
							final String amazonUserID = userData.getUserId();
							final String amazonUserMarketPlace = userData
									.getMarketplace();
							XinydUtils.logE("onPurchaseResponse amazonUserID: "
									+ amazonUserID);
							XinydUtils
									.logE("onPurchaseResponse amazonUserMarketPlace: "
											+ amazonUserMarketPlace);
							List<Receipt> receipts = response.getReceipts();

							// 补发本地记录中尚未完成的订单
							for (Receipt receipt : receipts) {
								final String receiptID = receipt
										.getReceiptId();
								XinydUtils.logE("onPurchaseResponse receipt: "
										+ receipt.toString());
								// Receipts with no stored order are skipped, and status 3 marks
								// completed orders, so only stored receipts still at status 2 are
								// sent again.
								final AmazonOrder amazonOrder = AmazonOrderDBManager.getOrder(Constant.activity, receiptID);
								if (amazonOrder != null && amazonOrder.getStatus() < 3) {
									completeAmazonOrder(amazonOrder, receipt.toString(), amazonOrder.getOrder_sn(), receiptID, amazonUserID, amazonUserMarketPlace);
								}

							}
							break;
						default:
							XinydUtils
									.logE("onPurchaseUpdatesResponse failed");
							break;
						}
					}

					@Override
					public void onPurchaseResponse(PurchaseResponse response) {
						XinydUtils.logE("====onPurchaseResponse====");
						PurchaseResponse.RequestStatus status = response
								.getRequestStatus();
						switch (status) {
						case SUCCESSFUL:
							XinydUtils
									.logE("onPurchaseUpdatesResponse successful");
							UserData userData = response.getUserData();
							String amazonUserID = userData.getUserId();
							String amazonUserMarketPlace = userData
									.getMarketplace();
							XinydUtils.logE("onPurchaseResponse amazonUserID: "
									+ amazonUserID);
							XinydUtils
									.logE("onPurchaseResponse amazonUserMarketPlace: "
											+ amazonUserMarketPlace);
							Receipt receipt = response.getReceipt();
							String receiptID = receipt.getReceiptId();
							XinydUtils.logE("onPurchaseResponse receipt: "
									+ receipt.toString());
							// Stored with status 2 before the server call, so if completion fails
							// the next update pass finds it below 3 and retries it.
							AmazonOrder amazonOrder = new AmazonOrder(
									receiptID, amazonUserID,
									amazonUserMarketPlace, 2, amazonOrderSn);
							AmazonOrderDBManager.insertOrder(
									Constant.activity, amazonOrder);

							completeAmazonOrder(amazonOrder,
									receipt.toString(), amazonOrderSn,
									receiptID, amazonUserID,
									amazonUserMarketPlace);
							break;
						default:
							XinydUtils
									.logE("onPurchaseUpdatesResponse failed");
							// Any status other than SUCCESSFUL never reaches completeAmazonOrder,
							// so the flag is cleared here instead.
							isPurchase = false;
							break;
						}
					}

					@Override
					public void onProductDataResponse(ProductDataResponse response) {
						XinydUtils.logE("====ProductDataResponse====");
					}

				});
	}

	// / 收费接口 ///
	public static void amazonPay(String amazonProductId, String amazonPrice, String channelID, String purchaseExtra) {
		// purchaseExtra is later sent as is_sandbox by completeAmazonOrder.
		Constant.channelID = channelID;
		Constant.purchaseExtra = purchaseExtra;
		// The server creates the order first; an accepted reply has error_code 0 and data holding
		// the Amazon SKU and the order number. A missing error_code reads as -1 and counts as
		// failure.
		XinydUtils.initialUniqueOrder("amazon", amazonProductId, amazonPrice, new XinydUtils.OnInitialUniqueOrderListener() {
			@Override
			public void onSuccess(String initialOrderResponse) {
				try {
					JSONObject jsonObject = new JSONObject(initialOrderResponse);
					int error_code = jsonObject.optInt("error_code", -1);
					if (error_code == 0) {
						JSONObject dataJson = jsonObject.getJSONObject("data");
						String thirdPartyProductId = dataJson.optString("third_product_id", "");
						String orderSn = dataJson.optString("order_sn", "");
						// Both are set before the purchase starts, so they are in place when the
						// purchase callback arrives.
						amazonOrderSn = orderSn;
						isPurchase = true;
						PurchasingService.purchase(thirdPartyProductId);
					} else {
						String errorMessage = jsonObject.optString("error_msg", XinydUtils.getWords("getpaymentFailed"));
						XinydToastUtil.showMessage(Constant.activity, errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("getpaymentFailed"));
				}
			}
			
			@Override
			public void onFailed(String msg) {
				XinydToastUtil.showMessage(Constant.activity, msg);
			}
		});
	}

	public static void amazonPayResume() {
		// 当app重新回到foreground时，你需要call getUserData()，它将获得当前的用户并检查是否用户仍是app中的当前用户
		XinydUtils.logE("onResume: call getUserData");
		PurchasingService.getUserData();

		// 查询尚未确认交付的交易
		XinydUtils.logE("onResume: getPurchaseUpdates");
		// false asks Amazon only for changes since the last sync point, not the full history.
		PurchasingService.getPurchaseUpdates(false);
	}
	
	/**
	 * Posts the receipt to the server operation complete_amazon_order_new. On error_code 0 it
	 * marks the receipt FULFILLED with Amazon, sets the stored order to status 3 and records
	 * orderSn with ExtraOrderDBManager; any other code leaves the order below 3 for the next
	 * update pass. Exceptions are only printed.
	 */
	public static void completeAmazonOrder(final AmazonOrder amazonOrderObj, final String purchaseStr, final String orderSn, final String receiptID, final String amazonUserID, final String amazonUserMarketPlace) {
		// The network call runs on its own thread, since callers include Amazon listener
		// callbacks. A resend runs while no purchase does, so only a running purchase shows errors.
		final boolean purchasing = isPurchase;
		new Thread(new Runnable() {
			public void run() {
				try {
					HashMap<String, String> payload = new HashMap<String, String>();
					payload.put("purchase", purchaseStr);
					payload.put("order_sn", orderSn);
					payload.put("receipt_id", receiptID);
					payload.put("user_id", amazonUserID);
					payload.put("amazonUserMarketPlace", amazonUserMarketPlace);
					// Carries whatever purchaseExtra amazonPay last stored.
					payload.put("is_sandbox", Constant.purchaseExtra);
					String res = XinydUtils.makeRequest(Constant.platformURL, payload, "complete_amazon_order_new");
					XinydUtils.logE("complete_amazon_order_new res: " + res);
					JSONObject jsonObject = new JSONObject(res);
					int error_code = jsonObject.optInt("error_code", -1);
					if (error_code == 0) {
						PurchasingService.notifyFulfillment(receiptID,
								FulfillmentResult.FULFILLED);
						// Status 3 keeps onPurchaseUpdatesResponse from sending this receipt
						// again.
						amazonOrderObj.setStatus(3);
						AmazonOrderDBManager.updateOrder(Constant.activity, amazonOrderObj);
						ExtraOrderDBManager.insertExtraOrder(orderSn);
					} else {
						final String errMsg = jsonObject.optString("error_msg", XinydUtils.getWords("getpaymentFailed"));
						Constant.activity.runOnUiThread(new Runnable() {
							public void run() {
								// Uses the value captured before the thread started, because the
								// finally block may already have cleared isPurchase when this
								// runs.
								if (purchasing) {
									XinydToastUtil.showMessage(Constant.activity, errMsg);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The purchase flow ends here, however the request went.
					isPurchase = false;
				}
			}
		}).start();
	}
}
