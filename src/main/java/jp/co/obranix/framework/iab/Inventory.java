/*
 * Owned purchases keyed by SKU in insertion order. A second purchase with the same SKU replaces
 * the first in its original position, and getAllPurchases returns a new list on each call.
 */
package jp.co.obranix.framework.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 所有中(未消費)の購入一覧
public class Inventory {

	private final Map<String, Purchase> purchases_ = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		purchases_.put(p.getSku(), p);
	}

	public boolean hasPurchase(String sku) {
		return purchases_.containsKey(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases_.values());
	}
}
