/*
 * A single-line text field for the game. start fills the text, hint and password mode; onResume
 * focuses the field and asks for the soft keyboard, and onSuspend hides the keyboard. The
 * keyboard's done action posts TypeInputTextFinished with the filtered text, and the back key
 * posts TypeInputTextCanceled; both go through the UI event queue.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

// テキスト入力欄
public final class InputTextView extends EditText implements TextView.OnEditorActionListener {

	public InputTextView(Activity activity) {
		super(activity);
	}

	public void onCreate() {
		setSingleLine(true);
		// onEditorAction only reports on IME_ACTION_DONE, so the keyboard must offer that action
		// for the text ever to be sent.
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setOnEditorActionListener(this);
	}

	public void onDestroy() {
		setOnEditorActionListener(null);
	}

	public void onUpdateLayout(int x, int y, int w, int h) {
	}

	public void onResume() {
		requestFocus();
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}

	public void onSuspend() {
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public void start(String text, String hint, boolean password) {
		setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
		setText(text);
		setHint(hint);
		// Puts the cursor after the given text, so typing appends to it.
		setSelection(length());
	}

	public void end() {
		setText("");
	}

	// 入力完了: エンジンのフィルタを通した文字列を返す
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			final UIEvent e = new UIEvent(UIEvent.TypeInputTextFinished);
			// The text reaches the engine as bytes in the platform default charset.
			e.text = GameActivity.inputFilterNDK(getText().toString().getBytes());
			EventQueue.postUIEvent(e);
			return true;
		}
		return false;
	}

	// 戻るキーで入力を取り消す
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Both key down and key up are consumed, so the back key never reaches the activity.
		// Cancel is posted only on key up, so one press sends one event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				EventQueue.postUIEvent(new UIEvent(UIEvent.TypeInputTextCanceled));
			}
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
