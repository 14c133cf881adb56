/*
 * Sends one fire-and-forget GET to an ad endpoint built from RunupService's google id, label and
 * value. gotoGoogleAD stores the URL in a static field, and ConnectWEB fetches it on a new thread
 * while discarding the body. The Handler only logs the call and interrupts that thread.
 */
package tw.com.torlabex.tools;

import android.os.Handler;
import android.os.Message;

public class GoogleADCall {

	private static Thread thread;
	private static String uRLString;
	private static String TAG = "GoogleADCall";

	Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("ping google ad web");
			thread.interrupt();
		}
	};

	public void gotoGoogleAD() {
		String URL = System.getProperty("runup.googlead.url", "http://googlead.com");
		uRLString = URL + "?id=" + RunupService.googleid + "&label="
				+ RunupService.googlelabel + "&value="
				+ RunupService.googlevalue;
		ConnectWEB();
	}

	public void ConnectWEB() {
		thread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Httpconn hc = new Httpconn();
					hc.get_url_contents(uRLString, null);
					msg.obj = TAG;
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "Error";
				}
				MessageHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

}
