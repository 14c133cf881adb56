/* Stand-in for the Google Play store's in-app billing service (com.android.vending.billing), which the
 * billing helper jp.co.obranix.framework.iab.IabHelper talks to: billing supported, owned purchases, a
 * purchase, consume. A purchase is unpaid by default (the user-canceled answer); only a test sets paid. */
package com.android.vending.billing;

import android.content.Intent;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Extras of the purchase screen's result. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String PURCHASE_DATA = "PURCHASE_DATA";
	public static final String SIGNATURE = "SIGNATURE";

	/** Only tests set this: true makes a purchase go through as paid. */
	public static boolean paid = false;

	/** Owned purchases, each {packageName, productId, purchaseToken, json, signature}. */
	private static final List<String[]> owned_ = new ArrayList<String[]>();
	private static int orders_;

	public static int isBillingSupported(String packageName) {
		return RESULT_OK;
	}

	/** The package's owned (not yet consumed) purchases, each {json, signature}. */
	public static synchronized List<String[]> getPurchases(String packageName) {
		final List<String[]> list = new ArrayList<String[]>();
		for (String[] p : owned_) {
			if (p[0].equals(packageName)) {
				list.add(new String[] { p[3], p[4] });
			}
		}
		return list;
	}

	/** The purchase screen's result data for buying sku: RESPONSE_CODE, and when paid PURCHASE_DATA and SIGNATURE. */
	public static synchronized Intent buy(String packageName, String sku, String payload) throws Exception {
		final Intent data = new Intent();
		for (String[] p : owned_) {
			if (p[0].equals(packageName) && p[1].equals(sku)) {
				return data.putExtra(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
			}
		}
		if (!paid) {
			return data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
		}
		final String token = UUID.randomUUID().toString();
		final JSONObject json = new JSONObject();
		json.put("orderId", "GPA.standin-" + (++orders_));
		json.put("packageName", packageName);
		json.put("productId", sku);
		json.put("purchaseTime", System.currentTimeMillis());
		json.put("purchaseState", 0);
		json.put("developerPayload", payload == null ? "" : payload);
		json.put("purchaseToken", token);
		// The signature: SHA-256 of the purchase JSON, URL-safe Base64 without padding.
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.toString().getBytes("UTF-8"));
		final String signature = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		owned_.add(new String[] { packageName, sku, token, json.toString(), signature });
		return data.putExtra(RESPONSE_CODE, RESULT_OK).putExtra(PURCHASE_DATA, json.toString()).putExtra(SIGNATURE, signature);
	}

	public static synchronized int consume(String packageName, String purchaseToken) {
		for (Iterator<String[]> it = owned_.iterator(); it.hasNext();) {
			final String[] p = it.next();
			if (p[0].equals(packageName) && p[2].equals(purchaseToken)) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
