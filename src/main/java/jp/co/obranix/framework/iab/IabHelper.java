/*
 * Answers billing requests by calling InAppBillingService's static methods at once on the caller's
 * thread, then posting each listener call to a main-looper handler. A purchase records a pending
 * request code and listener, then posts the buy result into handleActivityResult, the same method
 * that accepts results forwarded from an activity. Consuming asks the service once per purchase
 * and reports its response code. dispose drops queued answers and the pending purchase listener,
 * so nothing arrives after it.
 */
package jp.co.obranix.framework.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play store's billing service. Every answer is delivered to its listener
 * later, on the main looper.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/** The purchase screen was closed without an answer. */
	private static final int IABHELPER_USER_CANCELLED = -1005;
	/** The store's purchase data could not be read. */
	private static final int IABHELPER_BAD_RESPONSE = -1002;

	private static final String TAG = "IabHelper";

	private final String packageName_;
	/**
	 * Bound to the main looper, so listeners run on the UI thread whichever thread called in.
	 */
	private final Handler handler_ = new Handler(Looper.getMainLooper());
	private boolean debug_;
	/**
	 * Only one purchase is tracked: a second launch before the first answer replaces the code and
	 * listener, and the first listener is never called.
	 */
	private int purchaseRequestCode_;
	private OnIabPurchaseFinishedListener purchaseListener_;

	public IabHelper(Context context) {
		packageName_ = context.getPackageName();
	}

	/**
	 * The stand-in store's signatures are not made with the app's key, so the key is not used to
	 * check them here; the servers check the orders.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this(context);
	}

	public void enableDebugLogging(boolean enable) {
		debug_ = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final int response = InAppBillingService.isBillingSupported(packageName_);
		// Response 0 means billing is supported; any other code is passed through as the failure.
		final IabResult result = new IabResult(response, response == 0 ? "Setup successful." : "Billing not supported.");
		logDebug("startSetup: " + result);
		handler_.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		IabResult r;
		try {
			// Each entry is read as {purchase JSON, signature}. A bad entry ends the loop and
			// makes the result BAD_RESPONSE, but purchases added before it stay in inv.
			for (String[] p : InAppBillingService.getPurchases(packageName_)) {
				inv.addPurchase(new Purchase(p[0], p[1]));
			}
			r = new IabResult(0, "Inventory refresh successful.");
		} catch (Exception e) {
			r = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
		}
		final IabResult result = r;
		logDebug("queryInventory: " + result);
		handler_.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, requestCode, listener, "");
	}

	/**
	 * The store's purchase screen answers as an activity result for requestCode; it reaches
	 * handleActivityResult on the main looper.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseRequestCode_ = requestCode;
		purchaseListener_ = listener;
		Intent d;
		try {
			d = InAppBillingService.buy(packageName_, sku, extraData);
		} catch (Exception e) {
			// A failed buy call becomes an intent carrying BAD_RESPONSE, so the listener still
			// gets exactly one answer through handleActivityResult.
			d = new Intent().putExtra(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		}
		final Intent data = d;
		logDebug("launchPurchaseFlow: " + sku);
		handler_.post(new Runnable() {
			public void run() {
				// RESULT_OK is passed so that the response code in data, not the result code,
				// decides the outcome.
				handleActivityResult(requestCode, Activity.RESULT_OK, data);
			}
		});
	}

	/**
	 * Returns false for a result that is not the answer to the pending purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result whose code does not match, or one arriving after the listener was taken or
		// disposed, returns false for the caller to handle.
		if (requestCode != purchaseRequestCode_ || purchaseListener_ == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = purchaseListener_;
		// Clearing before the call means a repeated result for the same code returns false instead
		// of answering twice.
		purchaseListener_ = null;
		IabResult result;
		Purchase purchase = null;
		// A missing response extra counts as 0, which is success; null data counts as
		// BAD_RESPONSE.
		final int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(InAppBillingService.RESPONSE_CODE, 0);
		// The result code is checked first: for example, RESULT_CANCELED with response 0 still
		// reports USER_CANCELLED.
		if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (response != 0) {
			result = new IabResult(response, "Purchase failed.");
		} else {
			try {
				// Unreadable JSON throws here, turning success into BAD_RESPONSE with no purchase.
				purchase = new Purchase(data.getStringExtra(InAppBillingService.PURCHASE_DATA), data.getStringExtra(InAppBillingService.SIGNATURE));
				result = new IabResult(0, "Success.");
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
			}
		}
		logDebug("purchase: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Consuming runs now, on the calling thread; only the listener call is deferred.
		final IabResult result = consume(purchase);
		handler_.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : purchases) {
			// Results are added in the same order as the purchases, so results.get(i) belongs to
			// purchases.get(i); a nonzero response does not stop the rest.
			results.add(consume(p));
		}
		handler_.post(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	private IabResult consume(Purchase purchase) {
		final int response = InAppBillingService.consume(packageName_, purchase.getToken());
		final IabResult result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
		logDebug("consume: " + result);
		return result;
	}

	/**
	 * Drops the answers not yet delivered.
	 */
	public void dispose() {
		handler_.removeCallbacksAndMessages(null);
		// With the listener cleared, a later handleActivityResult returns false.
		purchaseListener_ = null;
	}

	private void logDebug(String msg) {
		if (debug_) {
			Log.d(TAG, msg);
		}
	}
}
