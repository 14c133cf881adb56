package jp.co.obranix.framework;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import tw.com.runup.brave.ob.R;

// フレームワーク共通処理
public final class Utils {

	private static Activity activity_;

	/**
	 * The system string table, read once from res/raw/system_strings.properties.
	 */
	private static Properties systemStrings_;

	public static void onStart(Activity activity) {
		activity_ = activity;
		if (systemStrings_ == null) {
			final Properties p = new Properties();
			try {
				final InputStream is = activity.getResources().openRawResource(R.raw.system_strings);
				try {
					p.load(new InputStreamReader(is, "UTF-8"));
				} finally {
					is.close();
				}
			} catch (Throwable e) {
			}
			systemStrings_ = p;
		}
	}

	public static void onEnd() {
		activity_ = null;
	}

	public static Activity getActivity() {
		return activity_;
	}

	/**
	 * A Java system property of the same name wins over the table; an unknown key gives the key.
	 */
	public static String getSystemString(String key) {
		final String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		final Properties p = systemStrings_;
		return (p != null) ? p.getProperty(key, key) : key;
	}

	public static void traceInAppBilling(String msg) {
		Log.d("InAppBilling", msg);
	}

	// エンジンのユーザーID
	public static native String getUIDNDK();
}
