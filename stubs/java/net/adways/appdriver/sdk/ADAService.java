/* Stand-in for AppDriver's net.adways.appdriver.sdk.ADAService (offerwall). */
package net.adways.appdriver.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the offer wall in a browser (ACTION_VIEW) at the setting appdriver.url.
 */
public class ADAService {
	public static int siteId;
	public static String siteKey;

	public static void setup(Context context, int id, String key) {
		siteId = id;
		siteKey = key;
	}

	public static void openOfferWall(Context context, int mediaId, String uid) {
		Uri uri = Uri.parse(System.getProperty("appdriver.url", "http://appdriver.example/offerwall")).buildUpon()
				.appendQueryParameter("site_id", String.valueOf(siteId))
				.appendQueryParameter("media_id", String.valueOf(mediaId))
				.appendQueryParameter("identifier", uid).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
