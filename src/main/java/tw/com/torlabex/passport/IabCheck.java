/*
 * Fetches URLString on a new thread with Httpconn and reports the outcome to a static Handler. A
 * reply sends TAG as the message; a thrown exception sends "Exception Error", which goes to
 * RunupAgent.OnError. URLString must be set before ConnectWEB is called.
 */
package tw.com.torlabex.passport;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.Httpconn;

public class IabCheck {
	public static String URLString;
	private static Thread thread;
	public static final String TAG = "GRunup_Login";
	public static Context context;

	public void ConnectWEB() {
		thread = new Thread() {
			public void run() {
				Message msg = new Message();
				try {

					Httpconn hc = new Httpconn();
					String req = hc.get_url_contents(URLString, null);

					System.out.println(req);
					msg.obj = "GRunup_Login";

				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "Exception Error";
				}

				// 把 msg 傳給主畫面的 msgHandler
				MessageHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	static Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != TAG) {
					RunupAgent.OnError(msg.obj.toString());
			}

			// Interrupts the thread stored by the latest ConnectWEB call.
			thread.interrupt();
		}
	};
}
