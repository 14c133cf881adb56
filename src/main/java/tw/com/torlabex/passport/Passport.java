/*
 * Runs a user login in one of three modes (facebook, google or Fast) and then carries the result
 * on to a server list or an open id. Each mode first obtains an account identifier into the static
 * SMSID. It then calls LoginToRunup, which passes the identifier to LoginRunup.GoLogin. Results
 * come back through the static callbacks LoginReturn, ServerListReturn and OpenApiReturn. Any
 * failure status goes to ErrorSet, which resets the shared login state through cleanData. All
 * progress lives in static fields, so only one login can be in flight per process, and loginstep
 * is what blocks a second one.
 */
package tw.com.torlabex.passport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tw.com.torlabex.activity.CSActivityView;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.GoogleADCall;
import tw.com.torlabex.tools.RunupService;

public class Passport {
	public static final String TAG = "GRunup_SDK_Password";
	/**
	 * Static fields, so every constructor call overwrites the mode and context seen by all
	 * instances and static callbacks.
	 */
	public static String user_type;
	public static Context context;
	/**
	 * Set to an empty string when a Facebook or Google login starts, and later replaced by a
	 * 32-character random string.
	 */
	private static String loginAuth;

	/**
	 * Only stores its arguments; login() must be called to start anything.
	 */
	public Passport(Context m_context, String usertype) {
		context = m_context;
		user_type = usertype;
	}

	/**
	 * The match is exact and case-sensitive, so any other value does nothing. For Google,
	 * getgoogleplay() runs only when the googleplayis_setup flag is false.
	 */
	public void login() {
		if (user_type.equals("facebook")) {
			facebook();
		} else if (user_type.equals("google")) {
			if (RunupService.googleplayis_setup
					|| RunupService.getgoogleplay()) {
				GoogleAccountGet();
			} else {
				BasicClass
						.ShowLog(TAG, "你還沒有安裝  Google Service", 2);
			}
		} else if (user_type.equals("Fast")) {
			LoginToRunup();
		}
	}

	public static HashMap<String, String> AppInformation;
	/**
	 * Identifier of the account being logged in; null means no login has reached the account step,
	 * and onActivityResult depends on that.
	 */
	public static String SMSID;
	public static String SMSUSERNAME;
	/**
	 * Debug counter printed and incremented at each step of the Facebook flow.
	 */
	public static int i = 0;

	@SuppressLint("DefaultLocale")
	public void facebook() {
		loginAuth = "";
		SMSID = null;

		System.out.println("facebookxxxxx == " + i);
		i++;
		BasicClass.progDiaShow(
				RunupAgent.activity,
				" 登入進行中    [   " + user_type.toUpperCase()
						+ "  ]...");
		Session.StatusCallback callback = new Session.StatusCallback() {
			public void call(Session session, SessionState state,
					Exception exception) {
				if (session.isOpened()) {
					// The user request is asynchronous, so FBAccessToken below is stored before
					// onCompleted runs.
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {
								public void onCompleted(GraphUser user,
										Response response) {
									// A null user ends the flow here with no message and no
									// dialog.
									if (user != null) {
										SMSID = null;
										SMSUSERNAME = null;
										SMSID = user.getId();
										SMSUSERNAME = user.getName();
										loginAuth = BasicClass.getRandomString(32);
										HashMap<String, String> u_info = new HashMap<String, String>();
										u_info.put("fb_id", user.getId());
										u_info.put("login_mode", "facebook");
										u_info.put("login_auth", loginAuth);
										System.out.println("onCompleted == "
												+ i);
										i++;
										// u_info is built but not passed on; only SMSID feeds the
										// next step.
										FacebookAccountCheck();
									}
								}
							});
					System.out.println("FBAccessToken == " + i);
					i++;
					RunupService.FBAccessToken = session.getAccessToken();
				}
				System.out.println("xxxxxxxxxxxxx == " + i);
				i++;
			}
		};
		System.out.println("openActiveSession == " + i);
		i++;
		BasicClass.progDiaDis();
		Session.openActiveSession(RunupAgent.activity, true, callback);
	}

	/**
	 * Continues only when the Facebook id is non-empty.
	 */
	protected void FacebookAccountCheck() {
		System.out.println("FacebookAccountCheck == " + i);
		i++;
		if (SMSID != null && SMSID.length() > 0)
			LoginToRunup();
	}

	/**
	 * Accounts are keyed by name, so duplicates collapse into one entry. With two or more, a
	 * chooser sorted in descending order opens with the first row preselected, and picking a row
	 * sets SMSID and continues. Cancel ends the flow. With none, the flow stops with a message.
	 */
	protected void GoogleAccountGet() {
		loginAuth = "";
		final HashMap<String, String> accountList = new HashMap<String, String>();
		Account[] accounts = AccountManager.get(RunupAgent.activity)
				.getAccountsByType("com.google");
		for (Account a : accounts) {
			accountList.put(a.name, a.name);
			System.out.println(a.name);
		}

		if (accountList.size() > 1) {
			int index = 0;
			final String[] keys = accountList.values().toArray(new String[0]);
			Arrays.sort(keys, Collections.reverseOrder());
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RunupAgent.activity)
					.setTitle("Account Select")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(keys, index,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SMSID = BasicClass
											.Stringformat(keys[whichButton]
													.trim());
									dialog.dismiss();
									googleAccountCheck();
								}
							}).setNegativeButton("Cancel", null);
			builder.show();
		} else if (accountList.size() < 1) {
			BasicClass.ShowLog(TAG, "你還沒有設置 Google Account！", 2);
			BasicClass.progDiaDis();
		} else {
			SMSID = BasicClass.Stringformat(accountList.values().toString()
					.trim());
			googleAccountCheck();
		}
	}

	protected void googleAccountCheck() {
		// An identifier without '@' is rejected before any network call.
		if (SMSID.indexOf("@") < 0) {
			BasicClass.ShowLog(TAG, "Google Account Error！", 2);
			BasicClass.progDiaDis();
		} else {
			LoginToRunup();
		}
	}

	/**
	 * The host activity must forward its results here. They are passed to the active Facebook
	 * session only while SMSID is null and only for request code 64206. Other codes, or a login
	 * that already has an id, are ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (SMSID == null) {
			switch (requestCode) {
			case 64206:
				System.out
						.println("Facebook   onActivityResult onActivityResult   = "
								+ SMSID);
				loginAuth = BasicClass.getRandomString(32);
				Session.getActiveSession().onActivityResult(RunupAgent.activity,
						requestCode, resultCode, data);
				break;
			}
		}
	}

	/**
	 * Does nothing without a network connection. If there is no active session, one is created on
	 * the given context and made active before clearing it, so later getActiveSession calls see a
	 * closed session.
	 */
	public void callFacebookLogout(Context context) {
		if (BasicClass.checkNetwork(TAG)) {
			Session session = Session.getActiveSession();
			if (session != null) {
				if (!session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
			} else {
				session = new Session(context);
				Session.setActiveSession(session);
				session.closeAndClearTokenInformation();
			}
		}
	}

	/**
	 * 0 means idle and 1 means a login request is in flight. It goes back to 0 in OpenApiReturn on
	 * success, in cleanData and in ErrorSet.
	 */
	public static int loginstep = 0;

	@SuppressLint("DefaultLocale")
	protected void LoginToRunup() {
		System.out.println("LoginToRunup  == " + i);
		i++;
		// The guard makes repeat calls harmless while a login is in flight, e.g. the Facebook
		// callback firing twice.
		if (loginstep == 0) {
			loginstep = 1;
			BasicClass.progDiaShow(
					RunupAgent.activity,
					" 登入進行中    [   " + user_type.toUpperCase()
							+ "  ]...");
			BasicClass.ShowLog(TAG, user_type + " Login ", 1);
			BasicClass.ShowLog(TAG, "SMS ID = " + SMSID + " SMS UID = "
					+ SMSID, 1);

			relogin();
		}
	}

	/**
	 * Maps the mode to the id sent and its type name. Fast sends a null id with type device_uuid,
	 * and an unknown mode sends both as null.
	 */
	protected void relogin() {

		String GLoginID = null, SMSType = null;
		if (user_type.equals("facebook")) {
			GLoginID = SMSID;
			SMSType = "fb_id";
		} else if (user_type.equals("google")) {
			GLoginID = SMSID;
			SMSType = "gmail";
		} else if (user_type.equals("Fast")) {
			SMSType = "device_uuid";
		}

		BasicClass.ShowLog(TAG, SMSType, 1);
		LoginRunup loginRunup = new LoginRunup();
		loginRunup.GoLogin(GLoginID, SMSType);
	}

	protected static void logintoken(String openid) {
		RunupService.loginOPENID = openid;
	}

	/**
	 * For OK, a Versioncheck above 5 stops the login and shows the update dialog. Otherwise
	 * CLIENT_TYPE 1 fetches a server list and any other value asks for the open id directly.
	 */
	public static void LoginReturn(String status) {
		if (status.equals("OK")) {
			if (RunupService.Versioncheck > 5) {
				BasicClass.progDiaDis();
				GotoGoogleDialog();
			} else {
				if (RunupService.CLIENT_TYPE == 1) {
					BasicClass
							.ShowLog(TAG, "多區多服 + LoginReturn ", 1);
					ServerListAPI apiConnect = new ServerListAPI();
					apiConnect.getServerList();
				} else {
					BasicClass.ShowLog(TAG, "單機遊戲 + LoginReturn ", 1);
					WebAPI webAPI = new WebAPI();
					webAPI.getOPENID(null);
				}
			}
		} else {
			ErrorSet(status);
		}
	}

	/**
	 * When FIRST_LOGIN is 1, the server flagged first_login is picked automatically instead of
	 * handing the list to the game.
	 */
	public static void ServerListReturn(String status,
			TreeMap<String, String> SERVER_LIST) {

		if (status.equals("OK")) {
			if (RunupService.FIRST_LOGIN == 1) {
				getfirstloginServer(SERVER_LIST);
			} else {
				BasicClass.progDiaDis();
				RunupAgent.sendServerList(SERVER_LIST);
			}
		} else {
			ErrorSet(status);
		}
	}

	private static void checkgoogleAD() {
		// Both flags must equal 1.
		if (RunupService.googlelabelset == 1
				&& RunupService.googleautoreport == 1) {
			GoogleADCall gCall = new GoogleADCall();
			gCall.gotoGoogleAD();
		}
	}

	public static void OpenApiReturn(String state, String apitype) {
		if (apitype == "openid") {
			checkgoogleAD();
			BasicClass.progDiaDis();
			// Success requires an open id that is non-null, non-empty and not the literal "null"
			// or "Error". Only then is loginstep released and the game notified.
			if (RunupService.loginOPENID != null
					&& !"null".equals(RunupService.loginOPENID)
					&& !"Error".equals(RunupService.loginOPENID)
					&& RunupService.loginOPENID.length() >= 1) {
				loginstep = 0;
				RunupAgent.onUserLogin(RunupService.loginOPENID);
			} else {
				cleanData(0);
				BasicClass.ShowLog(TAG, "OPENID is Null！", 2);
				BasicClass.progDiaDis();

			}
		} else {
			ErrorSet(state);
		}
	}

	// Picks the server flagged as first_login, otherwise hands the whole list to the game
	public static void getfirstloginServer(
			TreeMap<String, String> SERVER_LIST) {
		String s_sid = null;
		Set<?> set = SERVER_LIST.entrySet();
		Iterator<?> iterator = set.iterator();
		// Each value is itself parsed by getHASH. The TreeMap iterates keys in ascending order, so
		// if several servers are flagged, the last one in key order wins.
		while (iterator.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry mapEntry = (Map.Entry) iterator.next();
			System.out.println(mapEntry.getKey().toString() + " ^ "
					+ mapEntry.getValue().toString());
			HashMap<String, String> serverhash = new HashMap<String, String>();
			serverhash = BasicClass.getHASH(mapEntry.getValue().toString());
			Set<?> set2 = serverhash.entrySet();
			Iterator<?> iterator2 = set2.iterator();
			while (iterator2.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry mapEntry2 = (Map.Entry) iterator2.next();
				if (mapEntry2.getKey().toString().equals("first_login")
						&& mapEntry2.getValue().toString().equals("1")) {

					s_sid = serverhash.get("sid");
				}
			}
		}
		if (s_sid != null)
			RunupAgent.GetServerLIST(s_sid);
		else {
			BasicClass.progDiaDis();
			RunupAgent.sendServerList(SERVER_LIST);
		}
	}

	/**
	 * Always resets the login identity and loginstep. Only clean_itmes 0 also clears the token,
	 * uid, open id and time fields, and every call here passes 0.
	 */
	private static void cleanData(int clean_itmes) {
		SMSID = null;
		SMSUSERNAME = null;
		loginstep = 0;
		RunupService.retconnect = 0;
		if (clean_itmes == 0) {
			RunupService.ACCESS_TOKEN = null;
			RunupService.UID = null;
			RunupService.loginOPENID = null;
			RunupService.loginEX = null;
			RunupService.logintime = null;
		}
	}

	/**
	 * Each known status clears data, dismisses the progress dialog and shows a log or dialog. Any
	 * other status clears nothing and shows nothing.
	 */
	public static void ErrorSet(String status) {
		if (status.equals("TimeOut")) {
			cleanData(0);
			BasicClass.ShowLog(TAG, "網絡超時！", 2);
			BasicClass.progDiaDis();
		} else if (status.equals("KeyError")) {
			cleanData(0);
			BasicClass.ShowLog(TAG, "登入錯誤 ！", 2);
			BasicClass.progDiaDis();
		} else if (status.equals("SysError")) {
			cleanData(0);
			BasicClass.ShowLog(TAG, "系統錯誤！", 2);
			BasicClass.progDiaDis();

		} else if (status.equals("DataError")) {
			cleanData(0);
			BasicClass.ShowLog(TAG, "數據錯誤！", 2);
			BasicClass.progDiaDis();
		} else if (status.equals("RootError")) {
			cleanData(0);
			BasicClass.progDiaDis();
			RootDialog(RunupService.RootError_message);
		} else if (status.equals("IsBlock")) {
			// startURL is set before the dialog so it is in place if the support button opens
			// CSActivityView.
			WebAPI webAPI = new WebAPI();
			CSActivityView.startURL = webAPI.getServiceURL();
			cleanData(0);
			BasicClass.progDiaDis();
			BlockAccounttDialog(RunupService.isblockmessage);
		}
		// Runs for every status, including unmatched ones, so a new login can start.
		loginstep = 0;
		BasicClass.progDiaDis();
	}

	/**
	 * Its one button finishes the activity and then kills the process. A Throwable from the kill
	 * is swallowed.
	 */
	public static void RootDialog(String meg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				RunupAgent.activity);
		builder.setMessage(meg);
		builder.setTitle("gameportal.example");
		builder.setPositiveButton("關 閉 遊 戲",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RunupAgent.activity.finish();
						System.gc();
						try {
							android.os.Process.killProcess(android.os.Process
									.myPid());
						} catch (Throwable e) {
						}
					}
				});
		builder.create().show();
	}

	/**
	 * One button closes the game as RootDialog does. The other opens CSActivityView and leaves the
	 * game running.
	 */
	public static void BlockAccounttDialog(String meg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				RunupAgent.activity);

		builder.setMessage(meg);
		builder.setTitle("gameportal.example");
		builder.setPositiveButton("關 閉 遊 戲",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RunupAgent.activity.finish();
						System.gc();
						try {
							android.os.Process.killProcess(android.os.Process
									.myPid());
						} catch (Throwable e) {
						}
					}
				});

		builder.setNegativeButton("客 服 中 心",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(RunupAgent.activity,
								tw.com.torlabex.activity.CSActivityView.class);
						RunupAgent.activity.startActivity(intent);

					}
				});
		builder.create().show();
	}

	public static void GotoGoogleDialog() {
		BasicClass.progDiaDis();
		// Login data is cleared before the update prompt, so the user has to log in again
		// afterwards.
		cleanData(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				RunupAgent.activity);
		builder.setMessage(RunupService.updatemessage);
		builder.setTitle("gameportal.example");
		builder.setPositiveButton(" O K ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Passport.getgoogleplay();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Clears login data and opens RunupService.googleplayurl with a VIEW intent.
	 */
	public static void getgoogleplay() {
		cleanData(0);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(RunupService.googleplayurl));
		RunupAgent.activity.startActivity(intent);
	}

}
