/*
 * One message type for everything posted to the UI queue: type picks the meaning, and the public
 * fields carry only the data that type needs, for example name and gender from ProfileView or text
 * from InputTextView. Type codes are grouped by tens per feature: lifecycle 1–3, touch and keys in
 * the 10s, text input 20s, browser 30s, offerwall 40s, accounts 50s, profile 60s, dialog 70s,
 * indicator 80s, billing 90s, vibration 100s, video 110 and the kill dialog 120.
 */
package jp.co.obranix.framework;

// UIスレッドで処理するイベント
public final class UIEvent {

	public static final int TypeResume = 1;
	public static final int TypeSuspend = 2;
	public static final int TypeTerminate = 3;
	public static final int TypeTouchDown = 10;
	public static final int TypeTouchMove = 11;
	public static final int TypeTouchUp = 12;
	public static final int TypeKeyDown = 13;
	public static final int TypeKeyUp = 14;
	public static final int TypeInputTextSetLocation = 20;
	public static final int TypeInputTextLaunch = 21;
	public static final int TypeInputTextFinished = 22;
	public static final int TypeInputTextCanceled = 23;
	public static final int TypeBrowserSetLocation = 30;
	public static final int TypeBrowserOpen = 31;
	public static final int TypeBrowserClose = 32;
	public static final int TypeOfferwallStart = 40;
	public static final int TypeOfferwallEnd = 41;
	public static final int TypeAppDriverOfferwall = 42;
	public static final int TypeCARewardOfferwall = 43;
	public static final int TypeAccountStartChoosing = 50;
	public static final int TypeAccountChoosen = 51;
	public static final int TypeAccountCanceled = 52;
	public static final int TypeProfileStart = 60;
	public static final int TypeProfileFinished = 61;
	public static final int TypeProfileIgnored = 62;
	public static final int TypeProfileCanceled = 63;
	public static final int TypeDialogStart = 70;
	public static final int TypeDialogYes = 71;
	public static final int TypeDialogNo = 72;
	public static final int TypeIndicatorStart = 80;
	public static final int TypeIndicatorStop = 81;
	public static final int TypeIABPrepare = 90;
	public static final int TypeIABEnabled = 91;
	public static final int TypeIABDisabled = 92;
	public static final int TypeIABGetPendingProduct = 93;
	public static final int TypeIABPurchase = 94;
	public static final int TypeIABFinished = 95;
	public static final int TypeStartVib = 100;
	public static final int TypeStopVib = 101;
	public static final int TypePlayVideo = 110;
	public static final int TypeKillDialog = 120;

	/**
	 * Set once in the constructor; every other field is mutable and keeps its default unless the
	 * poster fills it.
	 */
	public final int type;
	public int tid;
	public float tx, ty;
	public int key;
	public String text, hint;
	public int displayMode;
	public int[] location;
	public String url;
	public String uid;
	public String name;
	/**
	 * ProfileView fills this with the radio index, 0 or 1, or with the value its start received if
	 * no button was clicked.
	 */
	public int gender;
	public int profileMode;
	public String title, msg;
	public int dlgMode;
	public int x, y;
	public int code;
	public String productId;
	public String path;
	public boolean isStoppable;

	public UIEvent(int type) {
		this.type = type;
	}
}
