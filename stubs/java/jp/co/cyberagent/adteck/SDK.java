/* Stand-in for CyberAgent's jp.co.cyberagent.adteck.SDK (its ready callback). */
package jp.co.cyberagent.adteck;

public class SDK {
	public interface Listener {
		void onSDKReady();
	}
}
