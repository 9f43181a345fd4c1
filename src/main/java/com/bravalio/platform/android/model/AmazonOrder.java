/*
 * Holds one Amazon purchase as the purchase module stores it: receipt id, user id, marketplace, a
 * numeric status and the platform order number. Only the status can change after it is built, and
 * AmazonOrderDBManager maps these fields one to one onto its amazon_order columns.
 */
package com.bravalio.platform.android.model;

/** A purchase kept on the device until the platform server has accepted it (status 3). */
public class AmazonOrder {
	private String receiptId;
	private String userId;
	private String marketplace;
	/**
	 * The tests find status 2 after the server refused the order or could not be reached.
	 */
	private int status;
	private String order_sn;

	public AmazonOrder(String receiptId, String userId, String marketplace, int status, String order_sn) {
		this.receiptId = receiptId;
		this.userId = userId;
		this.marketplace = marketplace;
		this.status = status;
		this.order_sn = order_sn;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getUserId() {
		return userId;
	}

	public String getMarketplace() {
		return marketplace;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getOrder_sn() {
		return order_sn;
	}
}
