/*
 * Callbacks through which RunupAgent reports to the hosting game: startup, loading done, recharge,
 * login with openid and numeric sid, logout, the server list with a first-login flag, errors and
 * exit.
 */
package tw.com.torlabex.publicClass;

import java.util.TreeMap;

public abstract interface PlatformListener {
	public abstract void  onStartup();
    public abstract void onLoadingComplete();
    public abstract void onRecharge(String markData);
    /**
     * sid receives the session sid, parsed to int by RunupAgent.onUserLogin.
     */
    public abstract void onUserLogin(String openID,int sid);
    public abstract void onLogOut();
    public abstract void SendServerList(TreeMap<String, String> SERVER_LIST, int firstLogin);
	public abstract void onError(String text);
	public abstract void onExit();
	 
}
