/*
 * A login button for the "google" account type: a click creates a Passport with the stored context
 * and that type, then calls login. Inside the layout editor it draws text on a light background.
 * Outside the editor it uses a named drawable and shows no text.
 */
package tw.com.torlabex.Button;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.publicClass.RunupAgent;

/** A Login button */
public class GoogleLoginButton extends Button {
	public static Context cont; // 取得執行Button的Activity
	public static String usertype = "google"; //帳號類型


	public GoogleLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		cont = context;
		if (isInEditMode()) {
			setBackgroundColor( // 在編輯區內看到淺色的按鈕
					Resources.getSystem()
							.getColor(android.R.color.background_light));
			setText(" Google "); // 文字內容
		}
		setPadding(0, 0, 0, 0); // 圖內文字跟邊界要的距離
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Passport ps = new Passport(cont,usertype);
			    ps.login();
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		// On every draw outside the editor, the background is reset and the text emptied before
		// the Button draws itself.
		if (!isInEditMode()) {
			setBackgroundDrawable(RunupAgent.getDrawable("gamemily_widget_google"));
			setText(""); // 隱藏文字內容
		}
		super.onDraw(canvas);
	}
}
