/*
 * Runs Google sign-in. picker() opens the account chooser, and onActivityResult turns the chosen
 * account into a GoogleAuth task that fetches a token for the profile scope. onPostExecute then
 * hands the returned email to GoToLoginRunup, which starts a Passport login of type "google".
 * Recoverable token errors go to handleException, which shows recovery UI; an OK result from that
 * UI makes handleAuthorizeResult rerun the task with the email kept in GOOGLE_EXTRA_USERNAME.
 * State is shared through statics: loginAuth, GOOGLE_EXTRA_USERNAME and RunupAgent.activity.
 */
package tw.com.torlabex.passport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;

public class GoogleAuth extends AbstractGetNameTask {
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	public final static int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    public static final String CONTACTS_AUTHORITY = "com.android.contacts";
	private static final String TAG = "com.examplegames.google.google_auth";
    /**
     * Set on every onActivityResult call from the "login_auth" extra of the returned intent, or
     * null when no intent came back; onPostExecute reads it later.
     */
    private static String loginAuth;
    /**
     * Overwritten by each constructor call, so a later authorization result can retry with the
     * same account.
     */
    static  String GOOGLE_EXTRA_USERNAME = "";

	protected void GoogleAccountGet(){

        final HashMap<String, String> accountList = new HashMap<String, String>();
        final Account[] accounts = AccountManager.get(RunupAgent.activity)
                .getAccountsByType("com.google");
        for(Account ac: accounts){
            accountList.put(ac.name,ac.name);
            System.out.println(ac.name);
        }
        System.out.println(" =========================  "+accountList.values().toString());

        if(accountList.size() > 1){
            final String[] keys = accountList.values().toArray(new String[0]);
            // Names are shown in descending order and index 0 is preselected; login starts only
            // when an item is tapped, and Cancel just closes the dialog.
            Arrays.sort(keys, Collections.reverseOrder());
            new AlertDialog.Builder(RunupAgent.activity)
                    .setTitle("Account Select")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(keys, 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    System.out.println(" -------  " + keys[which]);
                                    GoToLoginRunup(keys[which]);

                                }

                            }
                    )
                    .setNegativeButton("Cancel", null).show();
        }else{

            GoToLoginRunup(BasicClass.Stringformat(accountList.values().toString()));

        }
	}

    /**
     * The id is stored in the static Passport.SMSID before the login starts; LoginRunup later
     * copies that same static into RunupService.SMSID.
     */
    protected void GoToLoginRunup(String id){
        Passport.SMSID = id;
        Passport passport = new Passport(RunupAgent.context,"google");
        passport.LoginToRunup();
    }


	/**
	 * Every task uses the fixed profile SCOPE and records its email for a retry after
	 * authorization.
	 */
	public GoogleAuth(String email) {
		super(email, GoogleAuth.SCOPE);
		GOOGLE_EXTRA_USERNAME = email;
	}

	@Override
	protected String fetchToken() throws IOException {
		try {
			return GoogleAuthUtil.getToken(RunupAgent.activity, mEmail, mScope);
		} catch (UserRecoverableAuthException userRecoverableException) {
			handleException(userRecoverableException);
		} catch (GoogleAuthException fatalException) {
			onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
		}
		return null;
	}


	@Override
	protected void onPostExecute(String[] nameAndEmail) {


		// Proceeds only with a non-null result whose second element, the email, is non-empty.
		if (nameAndEmail != null && nameAndEmail[1].length() > 0) {
			HashMap<String, String> hash = new HashMap<String, String>();

			hash.put("nickname", nameAndEmail[0]);
			hash.put("gmail", nameAndEmail[1]);
			hash.put("login_mode", "google");
			hash.put("login_auth",loginAuth);
            int searchLoc = nameAndEmail[1].indexOf("@");
            if(searchLoc < 1){
                GoogleAccountGet();
            }else{
                GoToLoginRunup(nameAndEmail[1]);
            }

		}
			// Runs on every path, whether or not a login was started.
			super.onPostExecute(nameAndEmail);
	}

	public static void picker() {
		String[] accountTypes = new String[] {"com.google"};
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
				false, null, null, null, null);
		// The chooser only lists Google accounts, and its result returns with
		// REQUEST_CODE_PICK_ACCOUNT.
		RunupAgent.activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);

	}

	/**
	 * Static, so the host activity must forward its results here.
	 */
	public static void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Captured before the request code is checked, so every result replaces loginAuth.
        loginAuth = data == null ? null : data.getStringExtra("login_auth");
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			if (resultCode == RunupAgent.activity.RESULT_OK) {

				String email = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				AbstractGetNameTask task = new GoogleAuth(email);
				task.execute();


			} else if (resultCode == RunupAgent.activity.RESULT_CANCELED) {
				Log.d(TAG, "user canceled");
			}
		} else if ((requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR ||
				requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
				&& resultCode == RunupAgent.activity.RESULT_OK) {

            // Only OK results for the two recovery codes reach this call, which reruns the token
            // task with the stored email or shows a retry toast when the intent is null.
            handleAuthorizeResult(resultCode, data);
			return;
		}
	}

	private static void handleAuthorizeResult(int resultCode, Intent data) {
		if (data == null) {
			RunupAgent.toask("Unknown error, click the button again");
			return;
		}
		if (resultCode == RunupAgent.activity.RESULT_OK) {
			new GoogleAuth(GOOGLE_EXTRA_USERNAME).execute();
			return;
		}
		if (resultCode == RunupAgent.activity.RESULT_CANCELED) {
			RunupAgent.toask("User rejected authorization.");
			return;
		}
		RunupAgent.toask("Unknown error, click the button again");
	}


	/**
	 * Recovery UI is posted to the UI thread; both branches use the play-services request code, so
	 * the result comes back through onActivityResult's recovery branch.
	 */
	public void handleException(final Exception e) {
		RunupAgent.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (e instanceof GooglePlayServicesAvailabilityException) {

					int statusCode = ((GooglePlayServicesAvailabilityException)e)
							.getConnectionStatusCode();

					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
							RunupAgent.activity, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
					dialog.show();
				} else if (e instanceof UserRecoverableAuthException) {

					Intent intent = ((UserRecoverableAuthException)e).getIntent();
					RunupAgent.activity.startActivityForResult(intent,REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}
			}
		});
	}

}
