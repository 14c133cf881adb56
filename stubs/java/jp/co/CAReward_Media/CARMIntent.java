/* Stand-in for CAReward's jp.co.CAReward_Media.CARMIntent (the offerwall screen). */
package jp.co.CAReward_Media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows the "url" extra in a web view. With show_button, a button labelled button_string, placed
 * by button_gravity, closes the screen. bk_color is the background.
 */
public class CARMIntent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(intent.getIntExtra("bk_color", Color.WHITE));
		if (intent.getBooleanExtra("show_button", false)) {
			Button back = new Button(this);
			back.setText(intent.getStringExtra("button_string"));
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = intent.getIntExtra("button_gravity", Gravity.LEFT);
			layout.addView(back, lp);
		}
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient());
		layout.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		web.loadUrl(intent.getStringExtra("url"));
		setContentView(layout);
	}
}
