/*
 * Leads the user to pick a device account and reports the outcome as a UIEvent through EventQueue,
 * at once when exactly one account is usable or else through a chain of dialogs. onCreate must run
 * before start, since createUI builds both the dialogs and the account list that start reads. Each
 * has-flag records which dialog should be on screen: suspend dismisses dialogs but keeps the
 * flags, and resume shows again every dialog whose flag is set. An account is usable when its
 * name, turned into a uid, stays under 32 bytes.
 */
package jp.co.obranix.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

import java.net.URLEncoder;
import java.util.ArrayList;

// Googleメインボタン
public final class MainButton extends RelativeLayout {

	// コンストラクタ
	public MainButton(Activity activity) {
		super(activity);
		activity_ = activity;
	}

	// アクティビティ作成時のコールバック
	public void onCreate() {
		// UI作成
		createUI();
	}

	// アクティビティ破棄時のコールバック
	public void onDestroy() {
		// UI破棄
		destroyUI();
	}

	// レイアウト更新時のコールバック
	public void onUpdateLayout(int xDpi1024, int yDpi1024, int widthDpi1024,
			int heightDpi1024) {
	}

	// アクティビティのResumeに伴うコールバック
	public void onResume() {
		// ダイアログの再開
		if (hasInfoDlg_ && infoDlg_ != null) {
			// start only sets hasInfoDlg_, so the info dialog first appears through this call.
			infoDlg_.show();
		}
		if (hasAccountListDlg_ && accountListDlg_ != null) {
			accountListDlg_.show();
		}
		if (hasNoAcntErrDlg_ && noAcntErrDlg_ != null) {
			noAcntErrDlg_.show();
		}
		if (hasUnusableAcntDlg_ && unusableAcntDlg_ != null) {
			unusableAcntDlg_.show();
		}
	}

	// アクティビティのSuspendに伴うコールバック
	public void onSuspend() {
		// ダイアログの一時停止
		if (infoDlg_ != null && infoDlg_.isShowing()) {
			// Flags stay set here, so onResume can bring the same dialogs back.
			infoDlg_.dismiss();
		}
		if (accountListDlg_ != null && accountListDlg_.isShowing()) {
			accountListDlg_.dismiss();
		}
		if (noAcntErrDlg_ != null && noAcntErrDlg_.isShowing()) {
			noAcntErrDlg_.dismiss();
		}
		if (unusableAcntDlg_ != null && unusableAcntDlg_.isShowing()) {
			unusableAcntDlg_.dismiss();
		}
	}

	// アカウント選択処理開始要求
	public void start() {
		// 利用可能なアカウントを数える
		int enableAcountNum = 0;
		String enableUid = "";
		// Reads accountList_ from createUI; the last usable uid is kept, which matters only when
		// exactly one is found.
		for (int i = 0; i < accountList_.length; ++i) {
			String uid = gmail2Uid(accountList_[i].toString());
			if (isEnableUid(uid)) {
				enableUid = uid;
				++enableAcountNum;
			}
		}

		// アカウント選択処理開始
		if (enableAcountNum == 1) {
			// 利用可能なアカウントが１つだけ
			// ⇒ そのまま処理を任せる
			UIEvent e;
			// Skips every dialog and hands the uid straight on.
			e = new UIEvent(UIEvent.TypeAccountChoosen);
			e.uid = enableUid;
			EventQueue.postUIEvent(e);
		} else {
			// 利用可能なアカウントが皆無、または複数存在 => ダイアログで案内
			hasInfoDlg_ = true;
		}
	}

	// アカウント選択処理終了要求
	public void end() {
	}

	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// %%
	// %% ★ プライベート・データ
	// %%
	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	private Activity activity_;

	/**
	 * Built in createUI and dropped by destroyUI; the null checks in onResume and onSuspend cover
	 * the dropped state.
	 */
	private AlertDialog infoDlg_, accountListDlg_, noAcntErrDlg_,
			unusableAcntDlg_;

	/**
	 * Names of the accounts found in createUI; empty when none exist or the lookup threw.
	 */
	private CharSequence[] accountList_;

	/**
	 * True while the matching dialog should be on screen: set before it is shown and cleared when
	 * its button is pressed.
	 */
	private boolean hasInfoDlg_, hasAccountListDlg_, hasNoAcntErrDlg_,
			hasUnusableAcntDlg_;

	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// %%
	// %% ★ プライベート・メソッド
	// %%
	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	// UI作成
	private void createUI() {
		// infoダイアログの設定
		AlertDialog.Builder infoDlgBuilder = new AlertDialog.Builder(activity_);
		infoDlgBuilder.setTitle(Utils.getSystemString("S:Act/title"));
		infoDlgBuilder.setMessage(Utils.getSystemString("S:Act/msg"));
		// OK leads to the account list when any account exists, otherwise to the no-account error.
		infoDlgBuilder.setNegativeButton(Utils.getSystemString("S:ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hasInfoDlg_ = false;
						infoDlg_.dismiss();
						if (accountList_.length > 0) {
							hasAccountListDlg_ = true;
							accountListDlg_.show();
						} else {
							hasNoAcntErrDlg_ = true;
							noAcntErrDlg_.show();
						}
					}
				});
		infoDlg_ = infoDlgBuilder.create();
		infoDlg_.setCancelable(false);
		hasInfoDlg_ = false;

		// accountListダイアログの設定
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		try {
			AccountManager accountManager = AccountManager.get(activity_);
			// A failure is swallowed, leaving the list empty and sending the user down the
			// no-account path.
			Account[] accounts = accountManager.getAccountsByType("com.google");
			for (int i = 0; i < accounts.length; ++i) {
				list.add(accounts[i].name);
			}
		} catch (Throwable t) {
		}
		accountList_ = new CharSequence[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			accountList_[i] = list.get(i);
		}
		AlertDialog.Builder accountListBuilder = new AlertDialog.Builder(
				activity_);
		accountListBuilder.setTitle(Utils.getSystemString("S:ChooseAct/title"));
		// A tapped name becomes a uid; one of 32 bytes or more shows the unusable dialog, whose OK
		// returns to this list.
		accountListBuilder.setItems(accountList_,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hasAccountListDlg_ = false;
						accountListDlg_.dismiss();
						String uid = gmail2Uid(accountList_[which].toString());
						if (!isEnableUid(uid)) {
							hasUnusableAcntDlg_ = true;
							unusableAcntDlg_.show();
						} else {
							UIEvent e;
							e = new UIEvent(UIEvent.TypeAccountChoosen);
							e.uid = uid;
							EventQueue.postUIEvent(e);
						}
					}
				});
		accountListDlg_ = accountListBuilder.create();
		// Backing out of the list reports a cancel.
		accountListDlg_.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				hasAccountListDlg_ = false;
				EventQueue.postUIEvent(new UIEvent(
						UIEvent.TypeAccountCanceled));
			}
		});

		// noAcntErrダイアログの設定
		AlertDialog.Builder noAcntErrBuilder = new AlertDialog.Builder(
				activity_);
		noAcntErrBuilder.setTitle(Utils.getSystemString("ActUnknown/title"));
		noAcntErrBuilder.setMessage(Utils.getSystemString("S:ActUnknown/msg"));
		// Confirming the error also reports a cancel, as there is nothing to choose.
		noAcntErrBuilder.setNegativeButton(Utils.getSystemString("S:ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hasNoAcntErrDlg_ = false;
						noAcntErrDlg_.dismiss();
						EventQueue.postUIEvent(new UIEvent(
								UIEvent.TypeAccountCanceled));
					}
				});
		noAcntErrDlg_ = noAcntErrBuilder.create();
		noAcntErrDlg_.setCancelable(false);
		hasNoAcntErrDlg_ = false;

		// unusableAcntダイアログの設定
		AlertDialog.Builder unusableAcntBuilder = new AlertDialog.Builder(
				activity_);
		unusableAcntBuilder
				.setTitle(Utils.getSystemString("S:ActUnusable/title"));
		unusableAcntBuilder
				.setMessage(Utils.getSystemString("S:ActUnusable/msg"));
		unusableAcntBuilder.setNegativeButton(Utils.getSystemString("S:ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hasUnusableAcntDlg_ = false;
						unusableAcntDlg_.dismiss();
						hasAccountListDlg_ = true;
						accountListDlg_.show();
					}
				});
		unusableAcntBuilder.setCancelable(false);
		unusableAcntDlg_ = unusableAcntBuilder.create();
		unusableAcntDlg_.setCancelable(false);
		hasUnusableAcntDlg_ = false;
	}

	// UI破棄
	private void destroyUI() {
		// Flags are left as they are; with the dialogs null, onResume shows nothing.
		infoDlg_ = null;
		accountListDlg_ = null;
		noAcntErrDlg_ = null;
		unusableAcntDlg_ = null;
	}

	// gmailの文字列をUIDに変換
	private static String gmail2Uid(String gmail) {
		String uid, id;
		// The part before the last '@' is URL-encoded and prefixed with G_, so a+b@c gives
		// G_a%2Bb; a name with no '@' yields an empty uid.
		int idx = gmail.lastIndexOf('@');
		if (idx < 0) {
			uid = "";
		} else {
			id = gmail.substring(0, idx);
			// The one-argument encode uses the platform default charset.
			uid = "G_" + URLEncoder.encode(id);
		}
		return uid;
	}

	// 利用可能なUIDか否か？
	private static boolean isEnableUid(String uid) {
		// Counts bytes, not characters; encoded text is ASCII, so G_ plus up to 29 encoded bytes
		// passes.
		return uid.getBytes().length < 32;
	}
}
