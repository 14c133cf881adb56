/*
 * Shows a spinner with a message in a box placed at a given point of this layout. onCreate builds
 * the box and must run before start or end. start sets the text and moves the box through its left
 * and top margins; end only empties the text, leaving the spinner and the position as they were.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

// 処理中インジケータ
public final class Indicator extends RelativeLayout {

	private final Activity activity_;
	private LinearLayout box_;
	private TextView msg_;

	public Indicator(Activity activity) {
		super(activity);
		activity_ = activity;
	}

	public void onCreate() {
		box_ = new LinearLayout(activity_);
		box_.addView(new ProgressBar(activity_));
		msg_ = new TextView(activity_);
		box_.addView(msg_);
		addView(box_, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void onDestroy() {
		removeAllViews();
	}

	public void onUpdateLayout(int x, int y, int w, int h) {
	}

	public void onResume() {
	}

	public void onSuspend() {
	}

	// (x, y) は表示位置の左上
	public void start(String msg, int x, int y) {
		msg_.setText(msg);
		// The params are the RelativeLayout ones given in onCreate, so the cast holds; setting
		// them again makes the layout apply the new margins.
		final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) box_.getLayoutParams();
		param.leftMargin = x;
		param.topMargin = y;
		box_.setLayoutParams(param);
	}

	public void end() {
		msg_.setText("");
	}
}
