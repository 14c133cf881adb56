/*
 * Polls a notification endpoint and shows the result as a status-bar notification. checknotifi
 * gets the URL from WebAPI and, unless a fetch is running, ConnectWEB fetches it on a worker
 * thread. checkclientkey verifies the client and user keys, parses the nested notify JSON into
 * instance fields and downloads the image. On success the Handler shows a banner or icon style
 * notification depending on type. On every outcome it clears isruning and records the time in
 * settime. Both display methods post with id 1, so each notification replaces the previous one.
 */
package tw.com.torlabex.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;

import tw.com.torlabex.passport.KeySet;
import tw.com.torlabex.passport.RunupUserKey;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;

public class Notif {
	String message = null;
	String icon = null;
	String link = null;
	String title = null;
	String type = null;
	String vibrate = null;
	String sound = null;
	String lights = null;
	public Bitmap pic;
	public String uRLString;
	/**
	 * Static, so the handler interrupts whichever thread was started last by any instance.
	 */
	private static Thread thread;
	/**
	 * Unix time of the last completed fetch, as written by the handler.
	 */
	private static int settime=0;
	/**
	 * True from ConnectWEB until the handler runs, so checknotifi does not start overlapping
	 * fetches.
	 */
	public boolean isruning;
	private static String TAG = "Notif";

	Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The worker assigns TAG only when the key checks pass; display also needs a live
			// activity for system services and resources.
			if (msg.obj == TAG) {
				if (RunupAgent.activity != null) {
					if (type.equals("banner")) {
						NotifiShowBanner();
					} else if (type.equals("icon")) {
						NotifiShowIcon();
					}
				}
				isruning = false;
				settime = Integer.valueOf(BasicClass.getUnixTime());
			}
			settime = Integer.valueOf(BasicClass.getUnixTime());
			isruning = false;
			thread.interrupt();
		}
	};

	public void checknotifi() {
		int now = Integer.valueOf(BasicClass.getUnixTime());
			if (!isruning) {
				WebAPI api = new WebAPI();
				uRLString = api.SetNotfifURL();
				// A current time of 0 skips the fetch, leaving isruning false.
				if(now!=0){
					ConnectWEB();					
				}
			}
	}

	@SuppressWarnings("deprecation")
	public void NotifiShowBanner() {
        
    	NotificationManager mNotificationManager =
                (NotificationManager) RunupAgent.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	
		RemoteViews remoteView = new RemoteViews(RunupAgent.activity.getPackageName(),RunupAgent.Rr("layout","bannernotif"));
		
		// The banner layout shows only the image, so without a decoded picture nothing is posted.
		if(pic!=null){
			// 更改圖片
			remoteView.setImageViewBitmap(RunupAgent.getId("notifimg"),pic);

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				PendingIntent pIntent = PendingIntent.getActivity(RunupAgent.activity, 0, intent, 0);	
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(RunupAgent.activity);
				    mBuilder.setSmallIcon(RunupAgent.Rr("drawable","launcher"))
				            .setTicker(title)
				            .setContentIntent(pIntent)
				            .setContent(remoteView);
				    
					Notification notification = mBuilder.build();
					
					// Auto-cancel removes the notification when tapped; lights, vibrate and sound
					// are each enabled only when their field is exactly "1".
					notification.flags|=Notification.FLAG_AUTO_CANCEL;
					if(lights.equals("1")){
						notification.defaults |= Notification.DEFAULT_LIGHTS;
					}
					if(vibrate.equals("1")){
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
					if(sound.equals("1")){
						notification.defaults |= Notification.DEFAULT_SOUND;
					}

					
				    // Id 1 is shared with NotifiShowIcon, so a new post replaces whichever
				    // notification is showing.
				    mNotificationManager.notify(1, notification);
		}
	}
	
	public void NotifiShowIcon() {
		NotificationManager mNotificationManager =
                (NotificationManager) RunupAgent.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	
		RemoteViews remoteView = new RemoteViews(RunupAgent.activity.getPackageName(),RunupAgent.Rr("layout","notificationshow"));
		
		// The icon style needs both an image and message text; if either is missing, it only
		// prints which one.
		if(pic!=null){
			// 更改圖片
			remoteView.setImageViewBitmap(RunupAgent.getId("notifimg"),pic);
			// 更改Title
			remoteView.setTextViewText(RunupAgent.getId("notiftitle"),title);
			if(message!=null){
			// 更改內容
			remoteView.setTextViewText(RunupAgent.getId("notifmessage"),message);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			PendingIntent pIntent = PendingIntent.getActivity(RunupAgent.activity, 0, intent, 0);
			
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(RunupAgent.activity);
			mBuilder.setSmallIcon(RunupAgent.Rr("drawable","launcher"))
			.setTicker(title)
			.setContentIntent(pIntent)
			.setContent(remoteView);
		    
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			if(lights.equals("1")){
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			}
			if(vibrate.equals("1")){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if(sound.equals("1")){
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			
		    mNotificationManager.notify(1, notification);
		}
			else{
				// 內容錯誤
				System.out.println("message  error" + message);
			}
		} else {
			// 圖片錯誤
			System.out.println("pic error" + icon);
		}
	}

	public void ConnectWEB() {
		isruning = true;
		thread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Httpconn hc = new Httpconn();
					String req = hc.get_url_contents(uRLString, null);
					// Malformed JSON makes checkclientkey throw, which the catch below reports as
					// "Error" like a failed key check.
					if (checkclientkey(req)) {
						msg.obj = TAG;
					} else {
						msg.obj = "Error";
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "Error";
				}
				MessageHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Returns true only when KeySet.CheckClientKey passes, the verify_key and time check passes,
	 * and app_id matches. The display fields are overwritten before the app_id test, so they
	 * change even when false is returned. An image download or decode failure still returns true
	 * and leaves pic as it was.
	 */
	public boolean checkclientkey(String req)
			throws UnsupportedEncodingException, JSONException {
		boolean rr=true;
		BasicClass.ShowLog(TAG,req,1);
			boolean clientKeyOk = KeySet.CheckClientKey(req);
			HashMap<String, String> notifyArray = BasicClass.getHASH(req);
			// userKey比較
			String vkey = BasicClass.getStringToJson(notifyArray,
					"verify_key");
			String _time = BasicClass.getStringToJson(notifyArray, "time");
			boolean userKeyOk = RunupUserKey.checkUserKey(vkey, _time);
			if (clientKeyOk && userKeyOk) {
					// 訊息
					String notify = BasicClass
							.getStringToJson(notifyArray, "notify");
					HashMap<String, String> notifyInfo = BasicClass
							.getHASH(notify);
					type = BasicClass.getStringToJson(notifyInfo, "type");
					// message is read only for the icon type; for banners it keeps its earlier
					// value.
					if(type.equals("icon")){
						message = BasicClass.getStringToJson(notifyInfo,
								"contents");
					}
					icon = BasicClass.getStringToJson(notifyInfo,
							"src");
					// Fall back to the "icon" field when "src" is missing
					if(icon.equals("Error")){
						icon = BasicClass.getStringToJson(notifyInfo,
								"icon");
					}
					link = BasicClass
							.getStringToJson(notifyInfo, "link");
					title = BasicClass.getStringToJson(notifyInfo,
							"title");
					lights = BasicClass.getStringToJson(notifyInfo,
							"lights");
					vibrate = BasicClass.getStringToJson(notifyInfo,
							"vibrate");
					sound = BasicClass
							.getStringToJson(notifyInfo, "sound");
					String appid = BasicClass.getStringToJson(notifyInfo,
							"app_id");
					notifyArray.clone();
					notifyInfo.clone();

					// An app_id of "0" is accepted for any app; any other value must equal
					// RunupService.APPID.
					if (appid.equals("0") || appid.equals(RunupService.APPID)) {
						try {
							byte[] img = BasicClass.getImage(icon);
							pic = BitmapFactory.decodeByteArray(img, 0, img.length);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return rr;
					}
			}
		System.out.println("key error ");
		return false;
	}

}
