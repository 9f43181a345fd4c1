/*
 * Drives the Amazon purchase flow end to end under Robolectric. AppTester answers the Amazon SDK's
 * requests and PlatformServer answers the module's HTTP calls. Each test gets a fresh activity and
 * server, points Constant at them and then calls AmazonPurchasing. The await helpers poll a
 * condition while running the main looper or serving SDK requests. Assertions read the local
 * database, the server's maps and call counts, toasts and error logs.
 */
package com.bravalio.platform.android.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.stubs.AppTester;
import com.bravalio.platform.android.stubs.PlatformServer;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasingTest {
	/**
	 * The error_msg PlatformServer returns for any request it cannot match; the tests expect it to
	 * show up as the latest toast.
	 */
	private static final String REFUSED = "unknown product or order";
	private final AppTester appTester = new AppTester("com.game.gem100", "com.game.gem500");
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		// The server knows only product gem100, as SKU com.game.gem100, so any other product id is
		// refused.
		server = new PlatformServer(Map.of("gem100", "com.game.gem100"));
		// Constant must point at a live activity and at the server before any purchase code runs.
		Constant.activity = Robolectric.buildActivity(Activity.class).setup().get();
		Constant.platformURL = server.url();
		AmazonPurchasing.initAmazonPay();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper, and the App Tester where serve is set, until done. */
	private void await(boolean serve, BooleanSupplier done) throws Exception {
		// Up to 500 rounds of about 10 ms each, so a condition gets roughly five seconds, plus
		// serving time, before the test fails.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			if (serve) {
				appTester.serve();
			} else {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(10);
		}
	}

	private void await(BooleanSupplier done) throws Exception {
		await(true, done);
	}

	/** Buys gem100; beforeCompletion runs once the order is made and Amazon is asked to pay. */
	private void purchase(Runnable beforeCompletion) throws Exception {
		AmazonPurchasing.amazonPay("gem100", "0.99", "amazon", "1");
		// This idles without serving, so the purchase request stays unanswered while
		// beforeCompletion runs. For example, server::stop there makes the later completion call
		// fail.
		await(false, () -> AmazonPurchasing.isPurchase);
		beforeCompletion.run();
		await(() -> !AmazonPurchasing.isPurchase);
	}

	private String receiptId() {
		// Takes the first receipt issued; tests that call this make one paid purchase first, so it
		// is that purchase's receipt.
		return appTester.receipts.keySet().iterator().next();
	}

	private int status(String receiptId) {
		// getOrder gives null for an unknown receipt, so this only suits receipts already stored.
		return AmazonOrderDBManager.getOrder(Constant.activity, receiptId).getStatus();
	}

	private long rows(String table, String where, String... args) {
		// Counts rows matching where, with each ? bound to args in turn; a null where counts every
		// row.
		return DatabaseUtils.queryNumEntries(new AmazonOrderDBManager(Constant.activity).getReadableDatabase(), table, where, args);
	}

	@Test
	public void paidPurchaseIsCompletedAndFulfilled() throws Exception {
		appTester.pay(true);
		purchase(() -> {});
		String orderSn = AmazonPurchasing.amazonOrderSn;
		// The server recorded this purchase's receipt id as the one that completed the order.
		assertEquals(receiptId(), server.completed.get(orderSn));
		// Fulfilment and status 3 may arrive after isPurchase clears, so the test waits for both
		// rather than asserting at once.
		await(() -> "FULFILLED".equals(appTester.fulfilments.get(receiptId())) && status(receiptId()) == 3);
		assertEquals(1, rows("extra_order", "order_sn = ?", orderSn));
	}

	@Test
	public void refusedOrderShowsServerErrorAndBuysNothing() throws Exception {
		appTester.pay(true);
		AmazonPurchasing.amazonPay("gem999", "0.99", "amazon", "1");
		// The refusal comes at order creation, so the toast appears before any purchase starts.
		// One more serve then shows that no receipt follows.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		appTester.serve();
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertTrue(appTester.receipts.isEmpty());
	}

	@Test
	public void unpaidPurchaseStoresAndSendsNothing() throws Exception {
		purchase(() -> {});
		// App Tester answers FAILED here, which leaves no order row and no completion call.
		assertEquals(0, rows("amazon_order", null));
		assertNull(server.calls.get("complete_amazon_order_new"));
		assertFalse(AmazonPurchasing.isPurchase);
	}

	@Test
	public void refusedCompletionLeavesOrderUnfulfilled() throws Exception {
		appTester.pay(true);
		// Clearing the server's orders before App Tester answers makes the completion call unknown
		// to the server.
		purchase(server.orders::clear);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertEquals(2, status(receiptId()));
		assertTrue(appTester.fulfilments.isEmpty());
	}

	@Test
	public void resumeResendsOrderOnceServerAnswers() throws Exception {
		appTester.pay(true);
		purchase(server::stop);
		String receiptId = receiptId();
		String orderSn = AmazonPurchasing.amazonOrderSn;
		assertEquals(2, status(receiptId));
		// A second unfulfilled receipt with no row in the database; resume must not fulfil it.
		String stray = appTester.newReceipt("com.game.gem100").getString("receiptId");
		server.start();
		AmazonPurchasing.amazonOrderSn = ""; // as after a restart
		AmazonPurchasing.amazonPayResume();
		await(() -> "FULFILLED".equals(appTester.fulfilments.get(receiptId)) && status(receiptId) == 3);
		assertEquals(1, rows("extra_order", "order_sn = ?", orderSn));
		assertNull(appTester.fulfilments.get(stray));
		// The call made while the server was stopped never reached it, so the single count is the
		// resume's.
		assertEquals(1, (int) server.calls.get("complete_amazon_order_new"));
	}

	@Test
	public void listenerRetriesThreeTimesThenFulfilsOnceAccepted() throws Exception {
		appTester.pay(true);
		purchase(server.orders::clear);
		String orderSn = AmazonPurchasing.amazonOrderSn;
		// From here on, SDK responses reach AmazonPurchasingListener, whose completion calls are
		// counted under complete_amazon_order.
		PurchasingService.registerListener(Constant.activity, new AmazonPurchasingListener(Constant.activity));
		AmazonPurchasing.amazonPayResume();
		await(() -> server.calls.getOrDefault("complete_amazon_order", 0) == 3);
		// After the third refusal, a pause and one more serve show that no fourth attempt follows.
		Thread.sleep(200);
		appTester.serve();
		assertEquals(3, (int) server.calls.get("complete_amazon_order"));
		assertTrue(appTester.fulfilments.isEmpty());

		// Making the order known again lets the next resume be accepted.
		server.orders.put(orderSn, "gem100");
		AmazonPurchasing.amazonPayResume();
		await(() -> "FULFILLED".equals(appTester.fulfilments.get(receiptId())) && status(receiptId()) == 3);
		assertEquals(1, rows("extra_order", "order_sn = ?", orderSn));
	}

	@Test
	public void listenerLogsAvailableAndUnavailableSkus() throws Exception {
		PurchasingService.registerListener(Constant.activity, new AmazonPurchasingListener(Constant.activity));
		// com.game.none is not sold, so the first reply lists both available and unavailable SKUs.
		// The second asks only for it, which App Tester answers with FAILED.
		PurchasingService.getProductData(Set.of("com.game.gem100", "com.game.gem500", "com.game.none"));
		await(() -> logged("Amazon available skus : "));
		PurchasingService.getProductData(Set.of("com.game.none"));
		await(() -> logged("Amazon unavailable skus : "));
		// Set iteration order is unspecified, so either order of the two SKUs passes.
		assertTrue(logged("Amazon available skus : com.game.gem100, com.game.gem500")
				|| logged("Amazon available skus : com.game.gem500, com.game.gem100"));
	}

	private boolean logged(String prefix) {
		// Only error-level entries under the Xinyd tag count, as logE writes them.
		return ShadowLog.getLogsForTag("Xinyd").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith(prefix));
	}
}
