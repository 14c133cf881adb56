// Stand-in for Google Play services GoogleAuthUtil: gives a fresh token for a Google account on the device, and fails for any other name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
			if (a.name.equals(accountName)) {
				return "ya29." + UUID.randomUUID().toString().replace("-", "");
			}
		}
		throw new GoogleAuthException("BadUsername");
	}
}
