/*
 * Shows the page at startURL in a JavaScript-enabled WebView that fills the activity. startURL is
 * read once in onCreate, so it must be set before the activity starts.
 */
package tw.com.torlabex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The customer-service page: startURL (Passport.ErrorSet sets it) in a web view. */
public class CSActivityView extends Activity {
	public static String startURL;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Keeps link navigation inside this view rather than handing it to another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(startURL);
	}
}
