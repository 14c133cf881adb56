/*
 * A centered column of three buttons whose labels come from the system string table: two offerwall
 * choices and close. Each press only posts that button's UI event type, and the game decides what
 * follows, so start, end and the lifecycle methods have nothing to do.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

// オファーウォールの選択画面
public final class OfferwallView extends RelativeLayout {

	private final Activity activity_;

	public OfferwallView(Activity activity) {
		super(activity);
		activity_ = activity;
	}

	public void onCreate() {
		final LinearLayout list = new LinearLayout(activity_);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setGravity(Gravity.CENTER);
		addButton(list, "S:Offerwall/appDriver", UIEvent.TypeAppDriverOfferwall);
		addButton(list, "S:Offerwall/caReward", UIEvent.TypeCARewardOfferwall);
		addButton(list, "S:close", UIEvent.TypeOfferwallEnd);
		final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(list, param);
	}

	// 押されたボタンのイベントをゲームに送る
	private void addButton(LinearLayout list, String key, final int type) {
		final Button button = new Button(activity_);
		button.setText(Utils.getSystemString(key));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventQueue.postUIEvent(new UIEvent(type));
			}
		});
		list.addView(button);
	}

	public void onDestroy() {
		// Only removes the column; onCreate must run again to rebuild the buttons.
		removeAllViews();
	}

	public void onUpdateLayout(int x, int y, int w, int h) {
	}

	public void onResume() {
	}

	public void onSuspend() {
	}

	public void start() {
	}

	public void end() {
	}
}
