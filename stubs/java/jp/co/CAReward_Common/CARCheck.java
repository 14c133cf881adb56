/* Stand-in for CAReward's jp.co.CAReward_Common.CARCheck (root check). */
package jp.co.CAReward_Common;

import android.content.Context;

import java.io.File;

public class CARCheck {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su" };

	public CARCheck(Context context) {
	}

	// True when an su binary is in one of the usual places.
	public boolean isSuperUserCustomized() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
