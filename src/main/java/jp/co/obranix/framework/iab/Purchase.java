/*
 * Parses the store's purchase JSON once for its product id and token, and keeps the raw JSON and
 * signature as given. A missing field becomes an empty string through optString; JSON that does
 * not parse makes the constructor throw JSONException.
 */
package jp.co.obranix.framework.iab;

import org.json.JSONException;
import org.json.JSONObject;

// ストアの購入情報 (JSONと署名)
public class Purchase {

	private final String json_;
	private final String signature_;
	private final String sku_;
	private final String token_;

	public Purchase(String json, String signature) throws JSONException {
		final JSONObject o = new JSONObject(json);
		json_ = json;
		signature_ = signature;
		sku_ = o.optString("productId");
		token_ = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku_;
	}

	public String getOriginalJson() {
		return json_;
	}

	public String getSignature() {
		return signature_;
	}

	String getToken() {
		return token_;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:inapp):" + json_;
	}
}
