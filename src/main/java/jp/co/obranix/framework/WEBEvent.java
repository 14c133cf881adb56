/*
 * A web request for BrowserView; TypeLoad carries the URL to load.
 */
package jp.co.obranix.framework;

// BrowserViewで処理するイベント
public final class WEBEvent {

	public static final int TypeLoad = 1;

	public final int type;
	public String url;

	public WEBEvent(int type) {
		this.type = type;
	}
}
