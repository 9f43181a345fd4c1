/*
 * Stand-in for the platform server: a small HTTP server on 127.0.0.1 that keeps its own orders.
 * It knows the products the test gives it (product id to Amazon SKU).
 */
package com.bravalio.platform.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
	private final Map<String, String> products;
	/** Product id of each order, by order number. */
	public final Map<String, String> orders = new ConcurrentHashMap<>();
	/** The receipt id that completed each order, by order number. */
	public final Map<String, String> completed = new ConcurrentHashMap<>();
	/** How often each method was called. */
	public final Map<String, Integer> calls = new ConcurrentHashMap<>();
	private HttpServer server;
	private int port;

	public PlatformServer(Map<String, String> products) throws IOException {
		this.products = products;
		start();
	}

	public String url() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** Starts listening, on the same port as before where it had one. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String method = form.get("method");
		calls.merge(method, 1, Integer::sum);
		JSONObject res = new JSONObject();
		try {
			String orderSn = form.get("order_sn");
			String product = form.getOrDefault("product_id", "");
			String sku = products.get(product);
			if ("initial_unique_order".equals(method) && sku != null) {
				orderSn = UUID.randomUUID().toString();
				orders.put(orderSn, product);
				res.put("error_code", 0).put("data", new JSONObject().put("order_sn", orderSn).put("third_product_id", sku));
			} else if (method.startsWith("complete_amazon_order") && orderSn != null && orders.containsKey(orderSn)) {
				completed.put(orderSn, form.get("receipt_id"));
				res.put("error_code", 0);
			} else {
				res.put("error_code", 1).put("error_msg", "unknown product or order");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = res.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
