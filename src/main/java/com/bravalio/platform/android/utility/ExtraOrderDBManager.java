/*
 * Appends an order number to the extra_order table through AmazonOrderDBManager's database.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;

import com.bravalio.platform.android.Constant;

/** Records order numbers that the platform server has completed. */
public class ExtraOrderDBManager {
	public static void insertExtraOrder(String orderSn) {
		ContentValues values = new ContentValues();
		values.put("order_sn", orderSn);
		// Same monitor as AmazonOrderDBManager's static synchronized methods; Constant.activity
		// must be set first.
		synchronized (AmazonOrderDBManager.class) {
			try (AmazonOrderDBManager helper = new AmazonOrderDBManager(Constant.activity)) {
				helper.getWritableDatabase().insert("extra_order", null, values);
			}
		}
	}
}
