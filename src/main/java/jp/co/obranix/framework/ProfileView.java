/*
 * Edits a player's name and gender and reports them to the game. onCreate builds a name field, two
 * gender radio buttons and the OK and back buttons; start then fills them and sets the mode, which
 * decides the back button's label and event. Every button press goes through post, which reads the
 * current name and the gender_ field. The reported gender is therefore the last radio button
 * clicked or, if none was clicked, the value given to start.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

// プロフィール(名前・性別)の編集画面
public final class ProfileView extends LinearLayout {

	/**
	 * Gender values are the radio button index: 0 male, 1 female. Any other value from the game is
	 * given back unchanged unless a button is picked.
	 */
	private static final int GenderMale = 0;
	private static final int GenderFemale = 1;

	private final Activity activity_;
	private EditText name_;
	private RadioGroup genderGroup_;
	private RadioButton[] genders_;
	private Button back_;
	/**
	 * Holds the gender that post reports; it is set by start and by radio clicks, not read back
	 * from the radio group.
	 */
	private int gender_;
	private int mode_;

	public ProfileView(Activity activity) {
		super(activity);
		activity_ = activity;
	}

	public void onCreate() {
		setOrientation(LinearLayout.VERTICAL);
		name_ = new EditText(activity_);
		name_.setSingleLine(true);
		name_.setHint(Utils.getSystemString("S:Profile/name"));
		addView(name_);
		genderGroup_ = new RadioGroup(activity_);
		genders_ = new RadioButton[] { new RadioButton(activity_), new RadioButton(activity_) };
		genders_[GenderMale].setText(Utils.getSystemString("S:Profile/male"));
		genders_[GenderFemale].setText(Utils.getSystemString("S:Profile/female"));
		for (int i = 0; i < genders_.length; ++i) {
			// A final copy made on each pass lets each listener capture its own index, 0 or 1,
			// which is also the gender value.
			final int gender = i;
			genderGroup_.addView(genders_[i]);
			genders_[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gender_ = gender;
				}
			});
		}
		addView(genderGroup_);
		final LinearLayout buttons = new LinearLayout(activity_);
		final Button ok = new Button(activity_);
		ok.setText(Utils.getSystemString("S:ok"));
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post(UIEvent.TypeProfileFinished);
			}
		});
		buttons.addView(ok);
		// Mode 0 (first entry) may be skipped; other modes (editing) may be cancelled.
		back_ = new Button(activity_);
		back_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post(mode_ == 0 ? UIEvent.TypeProfileIgnored : UIEvent.TypeProfileCanceled);
			}
		});
		buttons.addView(back_);
		addView(buttons);
	}

	// 名前はエンジンの文字数フィルタを通す
	private void post(int type) {
		final UIEvent e = new UIEvent(type);
		// The name reaches the engine as bytes in the platform default charset.
		e.name = GameActivity.nameLengthFilterNDK(name_.getText().toString().getBytes());
		e.gender = gender_;
		EventQueue.postUIEvent(e);
	}

	public void onDestroy() {
		removeAllViews();
	}

	public void onUpdateLayout(int x, int y, int w, int h) {
	}

	public void onResume() {
		name_.requestFocus();
	}

	public void onSuspend() {
	}

	public void start(String name, int gender, int mode) {
		name_.setText(name);
		gender_ = gender;
		mode_ = mode;
		// Without clearing, a check left over from an earlier start would stay visible while
		// gender_ holds the new value.
		genderGroup_.clearCheck();
		// The range check keeps genders_[gender] from throwing for values other than 0 and 1.
		if (gender == GenderMale || gender == GenderFemale) {
			genders_[gender].setChecked(true);
		}
		// Mode 0 labels the back button skip, matching the TypeProfileIgnored it posts; any other
		// mode labels it cancel.
		back_.setText(Utils.getSystemString(mode == 0 ? "S:Profile/skip" : "S:cancel"));
	}

	public void end() {
		name_.setText("");
	}
}
