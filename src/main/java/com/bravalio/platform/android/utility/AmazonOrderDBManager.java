/*
 * Keeps purchases in a local SQLite file with two tables: amazon_order, keyed by receipt id, and
 * extra_order, a plain list of order numbers. Each static method opens a fresh helper, runs one
 * statement and closes it with try-with-resources. All of them are synchronized on the class, and
 * ExtraOrderDBManager locks the same class monitor, so in one process these writes never overlap.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravalio.platform.android.model.AmazonOrder;

/** The purchase module's SQLite database: Amazon orders by receipt id, and extra orders. */
public class AmazonOrderDBManager extends SQLiteOpenHelper {
	public AmazonOrderDBManager(Context context) {
		super(context, "amazon_order.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE amazon_order (receipt_id TEXT PRIMARY KEY, user_id TEXT, marketplace TEXT, status INTEGER, order_sn TEXT)");
		// extra_order has no key or constraint, so the same order number can be stored twice; the
		// tests count rows to check it was written once.
		db.execSQL("CREATE TABLE extra_order (order_sn TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static synchronized void insertOrder(Context context, AmazonOrder order) {
		ContentValues values = new ContentValues();
		values.put("receipt_id", order.getReceiptId());
		values.put("user_id", order.getUserId());
		values.put("marketplace", order.getMarketplace());
		values.put("status", order.getStatus());
		values.put("order_sn", order.getOrder_sn());
		try (AmazonOrderDBManager helper = new AmazonOrderDBManager(context)) {
			// CONFLICT_REPLACE drops any row with the same receipt id before writing, so inserting
			// one receipt twice keeps a single row holding the latest status and order number.
			helper.getWritableDatabase().insertWithOnConflict("amazon_order", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/** The order stored for this receipt, or null. */
	public static synchronized AmazonOrder getOrder(Context context, String receiptId) {
		try (AmazonOrderDBManager helper = new AmazonOrderDBManager(context);
				Cursor c = helper.getReadableDatabase().rawQuery(
						"SELECT user_id, marketplace, status, order_sn FROM amazon_order WHERE receipt_id = ?",
						new String[] { receiptId })) {
			// Cursor columns follow the SELECT order: 0 user_id, 1 marketplace, 2 status, 3
			// order_sn. A receipt with no row gives null, so callers that read a field must only
			// ask for stored receipts.
			return c.moveToFirst() ? new AmazonOrder(receiptId, c.getString(0), c.getString(1), c.getInt(2), c.getString(3)) : null;
		}
	}

	public static synchronized void updateOrder(Context context, AmazonOrder order) {
		ContentValues values = new ContentValues();
		values.put("status", order.getStatus());
		try (AmazonOrderDBManager helper = new AmazonOrderDBManager(context)) {
			// Only the status column is written; if no row has this receipt id, nothing changes
			// and no error is raised.
			helper.getWritableDatabase().update("amazon_order", values, "receipt_id = ?", new String[] { order.getReceiptId() });
		}
	}
}
