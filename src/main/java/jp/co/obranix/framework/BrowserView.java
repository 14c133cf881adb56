/*
 * Hosts an in-game web page: a full-size WebView with JavaScript on, plus a close button pinned to
 * the top right. The owner must call onCreate first, because every later method uses the WebView
 * that onCreate builds. Each onResume posts run to the main handler, and run drains the WEBEvent
 * queue and loads every requested URL. onSuspend and onDestroy remove that pending run before
 * touching the WebView. Pressing close only posts a TypeBrowserClose UI event.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

// ゲーム内ブラウザ
public final class BrowserView extends RelativeLayout implements Runnable {

	private final Activity activity_;
	private WebView webView_;
	private final Handler handler_ = new Handler();

	public BrowserView(Activity activity) {
		super(activity);
		activity_ = activity;
	}

	public void onCreate() {
		webView_ = new WebView(activity_);
		webView_.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		webView_.setWebViewClient(new WebViewClient());
		addView(webView_, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		final Button close = new Button(activity_);
		close.setText(Utils.getSystemString("S:close"));
		// Closing is reported to the game, which then removes this view.
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventQueue.postUIEvent(new UIEvent(UIEvent.TypeBrowserClose));
			}
		});
		final RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(close, closeParam);
	}

	public void onDestroy() {
		// Removing the pending run first stops it from loading a URL into a destroyed WebView.
		handler_.removeCallbacks(this);
		webView_.destroy();
	}

	public void onUpdateLayout(int x, int y, int w, int h) {
	}

	public void onResume() {
		webView_.onResume();
		// Removing before posting keeps at most one drain pending when resumes come close
		// together.
		handler_.removeCallbacks(this);
		handler_.post(this);
	}

	public void onSuspend() {
		handler_.removeCallbacks(this);
		webView_.onPause();
	}

	public void start() {
		webView_.clearHistory();
	}

	public void end() {
		webView_.stopLoading();
	}

	// 読み込み要求の処理: on each resume, the loads posted (GameActivity posts one right after it)
	@Override
	public void run() {
		// receiveWEBEvent swaps the queue out, so each request is loaded once; events of any other
		// type are dropped with the swapped queue.
		for (WEBEvent e : EventQueue.receiveWEBEvent()) {
			if (e.type == WEBEvent.TypeLoad) {
				webView_.loadUrl(e.url);
			}
		}
	}
}
