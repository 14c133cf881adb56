/*
 * Shows the SDK debug icon, then reports root if the package manager finds
 * "com.noshufou.android.su"; any exception from that lookup, including not found, yields false.
 */
package jp.co.obranix.brave;

import android.content.pm.PackageManager;

import jp.co.obranix.framework.Utils;

import tw.com.torlabex.publicClass.RunupAgent;

public class RootCheck {
	// RUNUP SDK call: デバッグアイコン表示
	public static void CallTorlaBex(){
		RunupAgent.showDevIcon();
	}
	// su チェック
	public static boolean isRootTerminal() {

		CallTorlaBex();

		final PackageManager pm = Utils.getActivity().getPackageManager();
		boolean isRooted = false;
		try {
			pm.getApplicationInfo("com.noshufou.android.su", 0);
			isRooted = true;
		}
		catch(Throwable e) {
		}
		return isRooted;
	}
}
