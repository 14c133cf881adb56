/* Stand-in for PartyTrack's it.partytrack.sdk.Track (install and payment tracking). */
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what it is told: starts as "appId appKey", payments as "item price currency count".
 */
public class Track {
	public static final List<String> starts = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> payments = Collections.synchronizedList(new ArrayList<String>());

	public static void start(Context context, int appId, String appKey) {
		starts.add(appId + " " + appKey);
	}

	public static void payment(String item, int price, String currency, int count) {
		payments.add(item + " " + price + " " + currency + " " + count);
	}
}
