/*
 * Shared helpers for the purchase module: error logging under one tag, string resource lookup, and
 * form-encoded HTTP POST to the platform server. initialUniqueOrder fills a payload from its
 * arguments and from Constant, sends it through makeRequest on a new thread, and passes the body
 * or the error text to its listener on the UI thread. Constant.activity and Constant.platformURL
 * must therefore be set before it runs.
 */
package com.bravalio.platform.android.utility;

import android.util.Log;

import com.bravalio.platform.android.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class XinydUtils {
	/**
	 * The tests read error logs under this tag.
	 */
	private static final String TAG = "Xinyd";

	public interface OnInitialUniqueOrderListener {
		void onSuccess(String initialOrderResponse);

		void onFailed(String msg);
	}

	public static void logE(String msg) {
		Log.e(TAG, msg);
	}

	/** The string resource with this name. */
	public static String getWords(String key) {
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		return Constant.activity.getString(Constant.activity.getResources()
				.getIdentifier(key, "string", Constant.activity.getPackageName()));
	}

	/** POSTs the payload and the method, form-encoded, to the server; returns the body. */
	public static String makeRequest(String url, Map<String, String> payload, String method) throws IOException {
		// The method goes first, then each payload pair in map iteration order. For example,
		// method m and payload {price=0.99} give method=m&price=0.99.
		StringBuilder body = new StringBuilder("method=").append(URLEncoder.encode(method, "UTF-8"));
		for (Map.Entry<String, String> e : payload.entrySet()) {
			body.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// Any status other than 200 becomes an IOException, so the caller never sees the body
			// of an error reply.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// read returns -1 at end of stream, which ends the loop.
				for (int n; (n = in.read(buf)) > 0;) {
					res.write(buf, 0, n);
				}
				return res.toString("UTF-8");
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Asks the platform server for a new order off the UI thread; answers on the UI thread. */
	public static void initialUniqueOrder(String channel, String productId, String price,
			final OnInitialUniqueOrderListener listener) {
		final HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("channel", channel);
		payload.put("product_id", productId);
		payload.put("price", price);
		payload.put("channel_id", Constant.channelID);
		payload.put("extra", Constant.purchaseExtra);
		// One new thread per call, because Android throws NetworkOnMainThreadException for network
		// use on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					final String res = makeRequest(Constant.platformURL, payload, "initial_unique_order");
					Constant.activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onSuccess(res);
						}
					});
				} catch (final IOException e) {
					Constant.activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onFailed(String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}).start();
	}
}
