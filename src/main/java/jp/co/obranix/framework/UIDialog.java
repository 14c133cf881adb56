/*
 * Shows a non-cancelable OK or yes/no alert for the game and posts the answer as a UI event. start
 * builds the dialog but does not show it; onResume shows it while hasDlg_ is set, so the owner
 * must resume after start. A button press clears hasDlg_, so an answered dialog stays closed on
 * later resumes.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

// はい/いいえダイアログ
public final class UIDialog extends View {

	private final Activity activity_;
	private AlertDialog dlg_;
	/**
	 * Whether the dialog should be up; onSuspend leaves it set so onResume shows the dialog again.
	 */
	private boolean hasDlg_;

	public UIDialog(Activity activity) {
		super(activity);
		activity_ = activity;
	}

	public void onCreate() {
	}

	public void onDestroy() {
		onSuspend();
		// With dlg_ null, onResume has nothing to show until start builds a new dialog.
		dlg_ = null;
	}

	public void onResume() {
		if (hasDlg_ && dlg_ != null && !dlg_.isShowing()) {
			dlg_.show();
		}
	}

	public void onSuspend() {
		if (dlg_ != null && dlg_.isShowing()) {
			dlg_.dismiss();
		}
	}

	// mode 0: OKボタンのみ (TypeDialogYes)、それ以外: はい/いいえ
	public void start(String title, String msg, int mode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
		builder.setTitle(title);
		builder.setMessage(msg);
		// Not cancelable, so the back key or an outside tap cannot close it without an answer
		// event.
		builder.setCancelable(false);
		final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Clearing before posting means a later onResume will not reopen the answered
				// dialog.
				hasDlg_ = false;
				EventQueue.postUIEvent(new UIEvent(UIEvent.TypeDialogYes));
			}
		};
		if (mode == 0) {
			builder.setPositiveButton(Utils.getSystemString("S:ok"), yes);
		} else {
			builder.setPositiveButton(Utils.getSystemString("S:yes"), yes);
			builder.setNegativeButton(Utils.getSystemString("S:no"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hasDlg_ = false;
					EventQueue.postUIEvent(new UIEvent(UIEvent.TypeDialogNo));
				}
			});
		}
		dlg_ = builder.create();
		hasDlg_ = true;
	}
}
