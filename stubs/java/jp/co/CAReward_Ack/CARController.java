/* Stand-in for CAReward's jp.co.CAReward_Ack.CARController (launch notice). */
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings the app sets before notifyAppLaunch, which keeps each launch intent in launches.
 */
public class CARController {
	public static String appkey;
	public static String cid;
	public static String pid;
	public static boolean mcwait;
	public static int nor;
	public static String cpi;
	public static boolean analytics;
	public static final List<Intent> launches = Collections.synchronizedList(new ArrayList<Intent>());

	public static void notifyAppLaunch(Context context, Intent intent) {
		launches.add(intent);
	}
}
