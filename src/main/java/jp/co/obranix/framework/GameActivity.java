/*
 * Hosts a native game engine in one Android activity and connects it to Android views, in-app
 * billing, push registration and several SDKs. Touch, key and lifecycle callbacks, and the static
 * request methods, all become UIEvent objects posted to EventQueue. A Handler timer fires every 66
 * ms and runs execUIRequest, which drains those events into uiQ_. Each event is either forwarded
 * to native code or used to attach, lay out or detach an overlay view on top of the GL view. A
 * resume event stays at the head of the queue until the device is ready, and every later event
 * waits behind it. Purchases run through a state machine in iabState_, and worker threads report
 * back by posting more events.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;

import it.partytrack.sdk.Track;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;

import jp.co.CAReward_Ack.CARAdIdManager;
import jp.co.CAReward_Media.CARMIntent;
import jp.co.cyberagent.adteck.SDK;
import jp.co.obranix.framework.crypto.AES;
import jp.co.obranix.framework.iab.IabHelper;
import jp.co.obranix.framework.iab.IabHelper.OnConsumeMultiFinishedListener;
import jp.co.obranix.framework.iab.IabHelper.OnIabPurchaseFinishedListener;
import jp.co.obranix.framework.iab.IabHelper.QueryInventoryFinishedListener;
import jp.co.obranix.framework.iab.IabResult;
import jp.co.obranix.framework.iab.Inventory;
import jp.co.obranix.framework.iab.Purchase;

import net.adways.appdriver.sdk.ADAService;

import org.json.JSONObject;

import tw.com.torlabex.publicClass.PlatformListener;
import tw.com.torlabex.publicClass.RunupAgent;

/**
 * Implements Runnable so that this same instance is the repeating timer task posted to handler_;
 * run() reschedules itself until stopUITimer removes it.
 */
public class GameActivity extends Activity implements Runnable {

	static {
		// Loads the native library once, when the class is first used. A failure is swallowed here
		// and only shows up when a native method is first called: that call throws
		// UnsatisfiedLinkError, and the Throwable handlers then finish the activity.
		try {
			System.loadLibrary("game");
		} catch (Throwable e) {
		}
	}

	 
	
	/**
	 * The live instance, set in onCreate and cleared in onFinished. Static helpers and SDK
	 * callbacks reach the activity through it, and onFinished compares against it so that only
	 * this instance tears down the shared native and audio state.
	 */
	private static GameActivity activity_;

	/**
	 * Set by the first resume that gets past the readiness checks, so that setContentView installs
	 * layout_ only once.
	 */
	private boolean isInitedUI_;
	/**
	 * Set the first time the GL view reports it is enabled; it guards the one-time onStartNDK call
	 * and the default full-size overlay layout.
	 */
	private boolean isInitedGL_;
	private RelativeLayout layout_;
	private GLView gl_;
	/**
	 * The Configuration orientation that resume processing waits for; onCreate reads it from this
	 * activity's manifest entry.
	 */
	private int enableOrientation_;
	private AlertDialog killDialog_;
	/**
	 * Makes sure the kill dialog is built and shown at most once for this instance.
	 */
	private boolean shownKillDialog_;
	/**
	 * Callbacks for RunupAgent. Only login and loading-complete print to stdout; every other
	 * callback does nothing.
	 */
	PlatformListener listener = new PlatformListener(){
		@Override
		public void onUserLogin(String openID, int sid) {
			System.out.println("OPEN ID = "+openID);
			
		}

		@Override
		public void onLoadingComplete() {
			System.out.println("show login button");
			// RunUp服務核心載入成功
		}
		
		@Override
		public void onExit() {
			
		}

		@Override
		public void SendServerList(TreeMap<String, String> SERVERLIST,
				int FIRST_LOGIN) {
			
		}

		@Override
		public void onLogOut() {
			
		}

		@Override
		public void onError(String errorMsg) {
			
		}

		@Override
		public void onRecharge(String openid) {
			
		}

		@Override
		public void onStartup() {
			
		}

		
	};
	
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   
		// Runs first, in its own try block, so that an SDK failure is only printed and the rest of
		// onCreate still runs.
		try{
			RunupAgent.ScreedOrientationLandscape = true;
			RunupAgent.debug = true;
	    	RunupAgent.init(this, listener);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try {
			// Published before any other setup because Utils and the static helpers reach the
			// activity through activity_.
			activity_ = this;
			Utils.onStart(activity_);
			// The title feature has to be requested before any content view is set; setContentView
			// is only called later, from execUIRequest.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
			// Finds this activity's manifest entry. A portrait screenOrientation selects portrait
			// and any other value keeps landscape; a failed lookup also leaves landscape.
			try{
				PackageManager packageManager = getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
				for (ActivityInfo ai : packageInfo.activities) {
					if( ai.name.equals(this.getLocalClassName()) ) {
						if( ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
							enableOrientation_ = Configuration.ORIENTATION_PORTRAIT;
						} else {
							enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
						}
						break;
					}
				}
			}catch( Throwable e ) {}
			setRequestedOrientation((enableOrientation_ == Configuration.ORIENTATION_PORTRAIT)? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			// Registers for push only when no registration id is stored yet. Any failure in this
			// block, such as a missing service class or field, is swallowed so that startup goes
			// on without push.
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				final String regId = GCMRegistrar.getRegistrationId(this);
				if( regId.equals("") ) {
					// Find the app's GCMIntentService to read its sender id
					PackageManager packageManager = getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_SERVICES);
					Class<?> GCMIntentServiceClass = null;
					for (ServiceInfo si : packageInfo.services) {
						String simpleName = "";
						// The simple name is the text after the last dot; a name with no dot keeps
						// the empty string and so never matches.
						final int dot = si.name.lastIndexOf('.');
						if( dot >= 0 ) {
							simpleName = si.name.substring(dot+1);
						}
						System.out.println(" -------------------- " + simpleName);
						if( simpleName.equals("GCMIntentService") ) {
							GCMIntentServiceClass = Class.forName(si.name);
							break;
						}
					}
					if( GCMIntentServiceClass == null ) {
						throw new RuntimeException("Not Found `GCMIntentService` Class!!");
					}
					final Field declaredFieldSenderId = GCMIntentServiceClass.getField("SENDER_ID");
					if( declaredFieldSenderId == null ) {
						throw new RuntimeException("Not Found `SENDER_ID` variable!!");
					}
					// SENDER_ID is read as a public static field, which is why get is called with
					// a null instance.
					final String senderId =  (String) declaredFieldSenderId.get(null);
					GCMRegistrar.register(this, senderId);
				}
			}
			catch( Throwable e ) {
			}
			// Audio and native code are initialised before any view exists. onCreateNDK receives
			// the files directory, the OS release and the device model as bytes in the platform
			// default charset, together with the AssetManager.
			AudioPlayer.onLoad();
			onCreateNDK((getFilesDir().toString() ).getBytes(), (Build.VERSION.RELEASE ).getBytes(), (Build.MODEL ).getBytes(), getAssets());
			// Empties the shared event queue before the first resume posts anything, so processing
			// starts from no pending events.
			EventQueue.clear();
			onCreateIAB();
			// The overlay views are only created here. Each one is added to layout_ later, in
			// execUIRequest, when its state flag is set.
			layout_ = new RelativeLayout(activity_);
			gl_ = new GLView(activity_);
			gl_.onCreate();
			inputText_ = new InputTextView(activity_);
			inputText_.onCreate();
			browser_ = new BrowserView(activity_);
			browser_.onCreate();
			offerwall_ = new OfferwallView(activity_);
			offerwall_.onCreate();
			chooseAccount_ = new MainButton(activity_);
			chooseAccount_.onCreate();
			profile_ = new ProfileView(activity_);
			profile_.onCreate();
			dialog_ = new UIDialog(activity_);
			dialog_.onCreate();
			indicator_ = new Indicator(activity_);
			indicator_.onCreate();
		} catch (Throwable e) {
			// Any failure during setup closes the activity.
			finish();
		}
	}

	@Override
	protected final void onDestroy() {
		// onFinished kills the process before it returns, so super.onDestroy is only reached when
		// this instance is no longer activity_.
		onFinished();
		super.onDestroy();
	}
	/**
	 * Tears down in dependency order: native end, audio, each overlay view, the billing helper,
	 * then native destroy and Utils. It runs both from onDestroy and from a terminate event. A
	 * stale instance, or a second call after activity_ has been cleared, returns at the first
	 * check without killing the process.
	 */
	private final void onFinished() {
		try {
			if( activity_ != this ) {
				return;
			}
			onEndNDK();
			AudioPlayer.onUnload();
			if (gl_ != null) {
				gl_.onDestroy();
				gl_ = null;
			}
			if (inputText_ != null) {
				inputText_.onDestroy();
				inputText_ = null;
			}
			if (browser_ != null) {
				browser_.onDestroy();
				browser_ = null;
			}
			if (offerwall_ != null) {
				offerwall_.onDestroy();
				offerwall_ = null;
			}
			if (chooseAccount_ != null) {
				chooseAccount_.onDestroy();
				chooseAccount_ = null;
			}
			if (profile_ != null) {
				profile_.onDestroy();
				profile_ = null;
			}
			if (dialog_ != null) {
				dialog_.onDestroy();
				dialog_ = null;
			}
			if (indicator_ != null) {
				indicator_.onDestroy();
				indicator_ = null;
			}
			onDestroyIAB();
			onDestroyNDK();
			Utils.onEnd();
			activity_ = null;

			RootActivity.isRunning = false;

		} catch (Throwable e) {
		}
		
		try {
			// After a full teardown the whole process is killed, so no static state, such as
			// activity_, the native library state or the queued events, carries into the next
			// launch.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch( Throwable e ) {}
		
	}

	@Override
	protected final void onResume() {
		super.onResume();
		try {
			// Only restarts the timer and queues a resume; the real resume work runs later in
			// execUIRequest, once the device is unlocked, oriented and has a ready GL view.
			startUITimer();
			// イベント設定
			EventQueue.postUIEvent(new UIEvent(UIEvent.TypeResume));
		} catch (Throwable e) {
			finish();
		}
	}

	@Override
	protected final void onPause() {
		try {
			// The timer is stopped first so that run() cannot interleave with the rest of this
			// method.
			stopUITimer();

			// Pending events are drained before native suspend, and drained again after it so that
			// anything native code posted while suspending is also handled now.
			execUIRequest();

			onSuspendNDK();

			execUIRequest();
			try{
				// Stops any running vibration, including the long one started by TypeStartVib.
				Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				vib.cancel();
			}catch( Throwable e ){}
			
			// Every overlay is suspended and detached. The next resume re-attaches only the
			// overlays whose state flag is still set.
			gl_.onSuspend();
			if( gl_.getParent() != null ) {
				layout_.removeView(gl_);
			}
			inputText_.onSuspend();
			if( inputText_.getParent() != null ) {
				layout_.removeView(inputText_);
			}
			browser_.onSuspend();
			if( browser_.getParent() != null ) {
				layout_.removeView(browser_);
			}
			offerwall_.onSuspend();
			if( offerwall_.getParent() != null ) {
				layout_.removeView(offerwall_);
			}
			chooseAccount_.onSuspend();
			if( chooseAccount_.getParent() != null ) {
				layout_.removeView(chooseAccount_);
			}
			profile_.onSuspend();
			if( profile_.getParent() != null ) {
				layout_.removeView(profile_);
			}
			dialog_.onSuspend();
			if( dialog_.getParent() != null ) {
				layout_.removeView(dialog_);
			}
			indicator_.onSuspend();
			if( indicator_.getParent() != null ) {
				layout_.removeView(indicator_);
			}
			AudioPlayer.onSuspend();
		} catch (Throwable e) {
			finish();
		}
		
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first chance at every activity result; only results it does
		// not claim go to the default handling.
		if( ! onActivityResultIAB(requestCode, resultCode, data) ) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected final void onStop() {
		super.onStop();
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		try {
			int action = event.getAction();
			switch( event.getAction() & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_POINTER_DOWN:	// pointer defined in API version 5
			case MotionEvent.ACTION_DOWN:	{
				// The pointer index is packed into the action bits; it is 0 for a plain
				// ACTION_DOWN or ACTION_UP.
				int ii = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pid = event.getPointerId(ii);
				float x = event.getX(ii);
				float y = event.getY(ii);
				if( x < 0 ) { x = 0; }
				if( y < 0 ) { y = 0; }
				touch_[pid*2+0] = x;
				touch_[pid*2+1] = y;
				UIEvent e = new UIEvent(UIEvent.TypeTouchDown);
				e.tid = pid;
				e.tx = x;
				e.ty = y;
				EventQueue.postUIEvent(e);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:		// pointer defined in API version 5
			case MotionEvent.ACTION_UP:	{
				int ii = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pid = event.getPointerId(ii);
				float x = event.getX(ii);
				float y = event.getY(ii);
				if( x < 0 ) { x = 0; }
				if( y < 0 ) { y = 0; }
				touch_[pid*2+0] = x;
				touch_[pid*2+1] = y;
				UIEvent e = new UIEvent(UIEvent.TypeTouchUp);
				e.tid = pid;
				e.tx = x;
				e.ty = y;
				EventQueue.postUIEvent(e);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final int count = event.getPointerCount();
				// ACTION_MOVE carries every active pointer. Ids at or above maxTouch_ (20) are
				// skipped, and a pointer whose position has not changed produces no event, so only
				// real moves reach native code.
				for( int ii = 0; ii < count; ii++ ) {
					final int pid = event.getPointerId(ii);
					if (pid >= maxTouch_) continue;
					float x = event.getX(ii);
					float y = event.getY(ii);
					if( x < 0 ) { x = 0; }
					if( y < 0 ) { y = 0; }
					if (touch_[pid*2+0] == x && touch_[pid*2+1] == y) {
						continue;
					}
					touch_[pid*2+0] = x;
					touch_[pid*2+1] = y;
					UIEvent e = new UIEvent(UIEvent.TypeTouchMove);
					e.tid = pid;
					e.tx = x;
					e.ty = y;
					EventQueue.postUIEvent(e);
				}
				break;
			}
			}
		} catch (Throwable e) {
			finish();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		try {
			// Every key press is forwarded as an event before the default handling runs.
			UIEvent e = new UIEvent(UIEvent.TypeKeyDown);
			e.key = keyCode;
			EventQueue.postUIEvent(e);
		} catch (Throwable e) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		try {
			UIEvent e = new UIEvent(UIEvent.TypeKeyUp);
			e.key = keyCode;
			EventQueue.postUIEvent(e);
		} catch (Throwable e) {
			finish();
		}
		// For the back key super.onKeyUp is skipped, so the framework's own back handling on
		// key-up does not run; native code sees the key only through the queued event.
		if( KeyEvent.KEYCODE_BACK == keyCode ) {
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void startUITimer() {
		// The first tick fires one interval after resume; after that, run() schedules each
		// following tick.
		handler_.postDelayed(this, interval_);
	}
	private void stopUITimer() {
		handler_.removeCallbacks(this);
	}

	@Override
	public void run() {
		try {
			execUIRequest();
			handler_.postDelayed(this, interval_);
		} catch (Throwable e) {
			finish();
		}
	}

	/**
	 * Moves all events from EventQueue into uiQ_ and handles them in order. Each event is polled
	 * only after it has been handled. A resume that cannot be applied yet stays at the head and
	 * breaks the loop, so every later event waits for it. Events posted while handling go to
	 * EventQueue and are picked up on a later call. onUITimerNDK runs at the end of every call,
	 * including both calls from onPause.
	 */
	private final void execUIRequest() {
		final Queue<UIEvent> q = EventQueue.receiveUIEvent();
		// The received queue is copied into uiQ_ and then cleared, so events that a blocked resume
		// holds back survive in uiQ_ until a later call.
		uiQ_.addAll(q);
		q.clear();
		while (uiQ_.isEmpty() == false) {
			final UIEvent e = uiQ_.element();
			if (e.type == UIEvent.TypeResume) {
				boolean isEnableUI = false;
				boolean ok = false;
				// The UI may start only while the keyguard is off and the current orientation
				// equals the expected one, or when no orientation is required.
				if( ! isDeviceLocked() ) {
					final Configuration config = getResources().getConfiguration();
					if( enableOrientation_ == Configuration.ORIENTATION_UNDEFINED || enableOrientation_ == config.orientation ) {
						isEnableUI = true;
					}
				}
				if( ! isEnableUI ) {
					// Whenever the device is not ready, the settle delay restarts at 500 / 66 = 7
					// ticks. Once the device is ready, 7 ticks count this down to 0, and the tick
					// after that performs the resume, about half a second later.
					resumeWaitCnt_ = resumeWaitInterval_ / interval_;
				} else if( resumeWaitCnt_ > 0 ) {
					resumeWaitCnt_--;
				} else {
					if (isInitedUI_ == false) {
						// イベント設定
						isInitedUI_ = true;
						// layout_ becomes the content view only on the first successful resume.
						setContentView(layout_);
					}
					if( layout_ != gl_.getParent() ) {
						layout_.addView(gl_);
					}
					// If the GL view is not ready, ok stays false and the same resume event is
					// retried on the next tick.
					if (gl_.isEnable() == true) {
						gl_.onResume();
						if (isInitedGL_ == false) {
							// イベント設定
							isInitedGL_ = true;
							// onStartNDK gets the GL size once. From that size come the default
							// rectangles: the text and browser rectangles, the offerwall and the
							// indicator all fill the GL area.
							final int w = gl_.getGLWidth();
							final int h = gl_.getGLHeight();
							onStartNDK(w, h);
							// なんも考えずに全面にフィット
							inputTextLoc_[0] = 0;
							inputTextLoc_[1] = 0;
							inputTextLoc_[2] = w;
							inputTextLoc_[3] = h;
							browserLoc_[0] = 0;
							browserLoc_[1] = 0;
							browserLoc_[2] = w;
							browserLoc_[3] = h;
							offerwallParam_.leftMargin = 0;
							offerwallParam_.topMargin = 0;
							offerwallParam_.width = w;
							offerwallParam_.height = h;
							offerwall_.onUpdateLayout(offerwallParam_.leftMargin, offerwallParam_.topMargin, offerwallParam_.width, offerwallParam_.height);
							{
								// The profile view is the largest centred square. For example,
								// with w=1280 and h=720, size is 720, the left margin is
								// (1280-720)/2 = 280 and the top margin is 0.
								final int size = ( w < h )? w: h;
								profileParam_.leftMargin = (w - size) / 2;
								profileParam_.topMargin = (h - size) / 2;
								profileParam_.width = size;
								profileParam_.height = size;
								profile_.onUpdateLayout(profileParam_.leftMargin, profileParam_.topMargin, profileParam_.width, profileParam_.height);
							}
							indicator_.onUpdateLayout(0, 0, w, h);
						}
						// Each overlay whose flag survived the pause is re-attached with its
						// stored layout parameters, if it is not attached already.
						AudioPlayer.onResume();
						if( nowInputingText_ == true ) {
							if( inputText_.getParent() == null ) {
								layout_.addView(inputText_, inputTextParam_);
							}
							inputText_.onResume();
						}
						if( nowBrowsing_ == true ) {
							if( browser_.getParent() == null ) {
								layout_.addView(browser_, browserParam_);
							}
							browser_.onResume();
						}
						if( hasOfferwall == true ) {
							if( offerwall_.getParent() == null ) {
								layout_.addView(offerwall_, offerwallParam_);
							}
							offerwall_.onResume();
						}

						if( nowChoosingAccounting_ == true ) {
							if( chooseAccount_.getParent() == null ) {
								layout_.addView(chooseAccount_, chooseAccountParam_);
							}
							chooseAccount_.onResume();
						}

						if( nowProfileEditting_ == true ) {
							if( profile_.getParent() == null ) {
								layout_.addView(profile_, profileParam_);
							}
							profile_.onResume();
						}
						if( hasDialog_ == true ) {
							if( dialog_.getParent() == null ) {
								layout_.addView(dialog_, dialogParam_);
							}
							dialog_.onResume();
						}
						if( hasIndicator_ == true ) {
							if( indicator_.getParent() == null ) {
								layout_.addView(indicator_, indicatorParam_);
							}
							indicator_.onResume();
						}
						// After returning from an offerwall launched by the offerwall events
						// below, a TypeOfferwallEnd is queued and handled on a later pass.
						if( wentToOfferwall_ == true ) {
							wentToOfferwall_ = false;
							// 途中終了
							EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
						}
						// After returning from the video activity, native code is told once that
						// the video finished, and a new video may then be started.
						if( wentToVideo_ == true ) {
							wentToVideo_ = false;
							onFinishVideo();
						}
						// A new CheatKiller thread starts on every completed resume.
						new Thread(new CheatKiller()).start();
						// Native resume comes last, after the overlays are attached and the
						// one-time GL setup is done.
						onResumeNDK();
						layout_.clearFocus();
						ok = true;
					}
				}
				if( ok ) {
					uiQ_.poll();
				} else {
					break;
				}
			} else if (e.type == UIEvent.TypeSuspend) {
				// Suspend events need no work here and are dropped.
				uiQ_.poll();
			} else if (e.type == UIEvent.TypeTouchDown) {
				// Touch coordinates are truncated to ints for the native calls.
				onTouchDownNDK(e.tid, (int) e.tx, (int) e.ty);
				uiQ_.poll();
			} else if (e.type == UIEvent.TypeTouchMove) {
				onTouchMoveNDK(e.tid, (int) e.tx, (int) e.ty);
				uiQ_.poll();
			} else if (e.type == UIEvent.TypeTouchUp) {
				onTouchUpNDK(e.tid, (int) e.tx, (int) e.ty);
				uiQ_.poll();
			} else if (e.type == UIEvent.TypeKeyUp) {
				onKeyUpNDK(e.key);
				uiQ_.poll();
			} else if (e.type == UIEvent.TypeKeyDown) {
				onKeyDownNDK(e.key);
				uiQ_.poll();
			} else if (e.type == UIEvent.TypeTerminate) {
				// finish() is followed by an immediate onFinished, which tears everything down and
				// kills the process without waiting for onDestroy.
				finish();
				onFinished();
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeInputTextSetLocation ) {
				// The requested rectangle is always stored. It is applied at once only if the text
				// view is attached; otherwise it is used on the next launch. A width or height of
				// 0 or less means the full GL width or height with a zero margin: for example,
				// (10, 20, 0, 100) becomes left 0, top 20, width gl_.getWidth(), height 100.
				inputTextLoc_[0] = e.location[0];
				inputTextLoc_[1] = e.location[1];
				inputTextLoc_[2] = e.location[2];
				inputTextLoc_[3] = e.location[3];
				if( inputText_.getParent() != null ) {
					inputTextParam_.leftMargin = inputTextLoc_[0];
					inputTextParam_.topMargin = inputTextLoc_[1];
					inputTextParam_.width = inputTextLoc_[2];
					inputTextParam_.height = inputTextLoc_[3];
					if( inputTextParam_.width <= 0 ) {
						inputTextParam_.leftMargin = 0;
						inputTextParam_.width = gl_.getWidth();
					}
					if( inputTextParam_.height <= 0 ) {
						inputTextParam_.topMargin = 0;
						inputTextParam_.height = gl_.getHeight();
					}
					inputText_.onUpdateLayout(inputTextParam_.leftMargin, inputTextParam_.topMargin, inputTextParam_.width, inputTextParam_.height);
					layout_.updateViewLayout(inputText_, inputTextParam_);
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeInputTextLaunch ) {
				// A launch while text input is already open is dropped; it does not restart the
				// view.
				if( nowInputingText_ == false ) {
					nowInputingText_ = true;
					inputTextParam_.leftMargin = inputTextLoc_[0];
					inputTextParam_.topMargin = inputTextLoc_[1];
					inputTextParam_.width = inputTextLoc_[2];
					inputTextParam_.height = inputTextLoc_[3];
					if( inputTextParam_.width <= 0 ) {
						inputTextParam_.leftMargin = 0;
						inputTextParam_.width = gl_.getWidth();
					}
					if( inputTextParam_.height <= 0 ) {
						inputTextParam_.topMargin = 0;
						inputTextParam_.height = gl_.getHeight();
					}
					inputText_.onUpdateLayout(inputTextParam_.leftMargin, inputTextParam_.topMargin, inputTextParam_.width, inputTextParam_.height);
					// Password display is chosen when the event's displayMode equals
					// InputTextDisplayModePassword; inputMode and limitChars from startInputText
					// are not carried in the event.
					inputText_.start(e.text, e.hint, e.displayMode == GameActivity.InputTextDisplayModePassword );
					layout_.addView(inputText_, inputTextParam_);
					inputText_.onResume();
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeInputTextFinished ) {
				// Finishing or cancelling when no input is open does nothing. Otherwise the view
				// is detached and ended before native code is told, and finished text is sent as
				// bytes in the platform default charset.
				if( nowInputingText_ == true ) {
					nowInputingText_ = false;
					inputText_.onSuspend();
					if( inputText_.getParent() != null ) {
						layout_.removeView(inputText_);
					}
					inputText_.end();
					onImeFinishedNDK(e.text.getBytes());
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeInputTextCanceled ) {
				if( nowInputingText_ == true ) {
					nowInputingText_ = false;
					inputText_.onSuspend();
					if( inputText_.getParent() != null ) {
						layout_.removeView(inputText_);
					}
					inputText_.end();
					onImeCanceledNDK();
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeBrowserSetLocation ) {
				// Uses the same store-and-apply rule as the text rectangle above, including the
				// full-GL fallback for a width or height of 0 or less.
				browserLoc_[0] = e.location[0];
				browserLoc_[1] = e.location[1];
				browserLoc_[2] = e.location[2];
				browserLoc_[3] = e.location[3];
				if( browser_.getParent() != null ) {
					browserParam_.leftMargin = browserLoc_[0];
					browserParam_.topMargin = browserLoc_[1];
					browserParam_.width = browserLoc_[2];
					browserParam_.height = browserLoc_[3];
					if( browserParam_.width <= 0 ) {
						browserParam_.leftMargin = 0;
						browserParam_.width = gl_.getWidth();
					}
					if( browserParam_.height <= 0 ) {
						browserParam_.topMargin = 0;
						browserParam_.height = gl_.getHeight();
					}
					layout_.updateViewLayout(browser_, browserParam_);
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeBrowserOpen ) {
				// A second open while already browsing is dropped, URL included. After the view is
				// attached, the URL reaches it as a queued WEBEvent of type TypeLoad rather than
				// as a direct call.
				if( nowBrowsing_ == false ) {
					nowBrowsing_ = true;
					browserParam_.leftMargin = browserLoc_[0];
					browserParam_.topMargin = browserLoc_[1];
					browserParam_.width = browserLoc_[2];
					browserParam_.height = browserLoc_[3];
					if( browserParam_.width <= 0 ) {
						browserParam_.leftMargin = 0;
						browserParam_.width = gl_.getWidth();
					}
					if( browserParam_.height <= 0 ) {
						browserParam_.topMargin = 0;
						browserParam_.height = gl_.getHeight();
					}
					browser_.onUpdateLayout(browserParam_.leftMargin, browserParam_.topMargin, browserParam_.width, browserParam_.height);
					browser_.start();
					layout_.addView(browser_, browserParam_);
					browser_.onResume();
					{
						WEBEvent e2 = new WEBEvent(WEBEvent.TypeLoad);
						e2.url = e.url;
						EventQueue.postWEBEvent(e2);
					}
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeBrowserClose ) {
				if( nowBrowsing_ == true ) {
					nowBrowsing_ = false;
					browser_.onSuspend();
					if( browser_.getParent() != null ) {
						layout_.removeView(browser_);
					}
					browser_.end();
					onBrowserClosedNDK();
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeOfferwallStart ) {
				// offerwallParam_ was sized to the GL area at the first GL init.
				if( hasOfferwall == false ) {
					hasOfferwall = true;
					offerwall_.start();
					layout_.addView(offerwall_, offerwallParam_);
					offerwall_.onResume();
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeOfferwallEnd ) {
				// The end callback reaches native code only if the built-in offerwall view is
				// active; otherwise the event is dropped.
				if( hasOfferwall == true ) {
					hasOfferwall = false;
					offerwall_.onSuspend();
					if( offerwall_.getParent() != null ) {
						layout_.removeView(offerwall_);
					}
					offerwall_.end();
					onOfferwallEndNDK();
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeAppDriverOfferwall ) {
				// Marks that the game left for an external offerwall, so that the next completed
				// resume queues TypeOfferwallEnd. The first native parameter is parsed as a
				// decimal media id. A parse or launch failure is ignored, but the flag stays set.
				wentToOfferwall_ = true;
				try {
					int index = 0;
					final String[] appdriverParam = getAppDriverParamNDK();
					String uid = Utils.getUIDNDK();
					
					int mediaId =  Integer.parseInt( appdriverParam[ index++ ] ); 
					launchAppDriverOfferwall(uid,mediaId);
					
				} catch ( Throwable e2) {
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeCARewardOfferwall ) {
				wentToOfferwall_ = true;
				try {
					int index = 0;
					// Native parameters are read by position: m_id, owner id, URL, API key, app
					// key and loading message. The user id comes from Utils instead. Too few
					// entries throws and is ignored.
					final String[] caRewardParam = getCARewardParamNDK();
					String caMId = caRewardParam[index++];
					String caMOwnerId = caRewardParam[index++];
					String uid = Utils.getUIDNDK();
					String caUrl = caRewardParam[index++];
					String caApiKey = caRewardParam[index++];
					String caAppKey = caRewardParam[index++];
					String caLoadingMsg = caRewardParam[index++];
					launchCARewardOfferwall(caMId,caMOwnerId,uid,caUrl,caApiKey,caAppKey,caLoadingMsg);
					
				} catch ( Throwable e2) {
				}
				uiQ_.poll();
				
				
			} else if( e.type == UIEvent.TypeAccountStartChoosing ) {
				// Starting account selection again while it is open does nothing.
				if( nowChoosingAccounting_ == false ) {
					nowChoosingAccounting_ = true;
					chooseAccount_.start();
					layout_.addView(chooseAccount_, chooseAccountParam_);
					chooseAccount_.onResume();
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeAccountChoosen ) {
				if( nowChoosingAccounting_ == true ) {
					nowChoosingAccounting_ = false;
					chooseAccount_.onSuspend();
					if( chooseAccount_.getParent() != null ) {
						layout_.removeView(chooseAccount_);
					}
					chooseAccount_.end();
					// The chosen uid is passed to native code as bytes in the platform default
					// charset.
					onAccountChoosenNDK(e.uid.getBytes());
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeAccountCanceled ) {
				if( nowChoosingAccounting_ == true ) {
					nowChoosingAccounting_ = false;
					chooseAccount_.onSuspend();
					if( chooseAccount_.getParent() != null ) {
						layout_.removeView(chooseAccount_);
					}
					chooseAccount_.end();
					onAccountCanceledNDK();
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeProfileStart ) {
				// The name, gender and mode from startProfileEdit configure the view before it is
				// attached.
				if( nowProfileEditting_ == false ) {
					nowProfileEditting_ = true;
					profile_.start(e.name, e.gender, e.profileMode);
					layout_.addView(profile_, profileParam_);
					profile_.onResume();
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeProfileFinished ) {
				if( nowProfileEditting_ == true ) {
					nowProfileEditting_ = false;
					profile_.onSuspend();
					if( profile_.getParent() != null ) {
						layout_.removeView(profile_);
					}
					profile_.end();
					// Both finished and ignored send the edited name as bytes together with the
					// gender, but only while an edit is active.
					onProfileFinishedNDK(e.name.getBytes(), e.gender);
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeProfileIgnored ) {
				if( nowProfileEditting_ == true ) {
					nowProfileEditting_ = false;
					profile_.onSuspend();
					if( profile_.getParent() != null ) {
						layout_.removeView(profile_);
					}
					profile_.end();
					onProfileIgnoredNDK(e.name.getBytes(), e.gender);
					uiQ_.poll();
				} else {
					uiQ_.poll();
				}
			} else if( e.type == UIEvent.TypeProfileCanceled ) {
				// Unlike finished and ignored, cancel runs its cleanup and the native callback
				// even when no edit is active.
				if( profile_.getParent() != null ) {
					layout_.removeView(profile_);
				}
				profile_.end();
				profile_.onSuspend();
				nowProfileEditting_ = false;
				onProfileCanceledNDK();
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeDialogStart ) {
				// Only starts and resumes dialog_ here; the resume path attaches it to layout_
				// whenever hasDialog_ is set.
				if( hasDialog_ == false ) {
					hasDialog_ = true;
					dialog_.start(e.title, e.msg, e.dlgMode);
					dialog_.onResume();
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeDialogYes ) {
				// Yes and No clear the dialog without checking hasDialog_, so each one always
				// reaches native code.
				dialog_.onSuspend();
				hasDialog_ = false;
				onDialogYesNDK();
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeDialogNo ) {
				dialog_.onSuspend();
				hasDialog_ = false;
				onDialogNoNDK();
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeIndicatorStart ) {
				// The message and x, y position given to startIndicator go to the view; a second
				// start while it is shown is dropped.
				if( hasIndicator_ == false ) {
					hasIndicator_ = true;
					indicator_.start(e.msg, e.x, e.y);
					layout_.addView(indicator_, indicatorParam_);
					indicator_.onResume();
				}
				uiQ_.poll();
			}else if( e.type == UIEvent.TypeIndicatorStop ) {
				if( hasIndicator_ == true ) {
					hasIndicator_ = false;
					indicator_.onSuspend();
					if( indicator_.getParent() != null ) {
						layout_.removeView(indicator_);
					}
					indicator_.end();
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeIABPrepare ) {
				// Setup starts only from IABStateNone. Its result arrives asynchronously and comes
				// back as events. A successful setup also queues a pending-product check, so that
				// purchases left over from earlier runs are exchanged.
				if( iabState_ == IABStateNone ) {
					iabState_ = IABStateInitializing;
					iabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(final IabResult result) {
							if (result.isSuccess()) {
								// IAB initialize success
								EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
								EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABGetPendingProduct));
							} else {
								// IAB is not working
								EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABDisabled));
							}
						}
					});
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeIABEnabled ) {
				// Enabled only moves Initializing or Running to Enable, so it never leaves Disable
				// or None.
				if( iabState_ == IABStateInitializing || iabState_ == IABStateRunning ) {
					iabState_ = IABStateEnable;
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeIABDisabled ) {
				// Disabled is honoured only during initialization.
				if( iabState_ == IABStateInitializing ) {
					iabState_ = IABStateDisable;
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeIABGetPendingProduct ) {
				// An inventory query runs only from Enable, which moves the state to Running until
				// a listener posts TypeIABEnabled. In Running, None or Initializing the event is
				// re-posted and retried on a later tick; in Disable it is dropped.
				if( iabState_ == IABStateEnable ) {
					iabState_ = IABStateRunning;
					iabHelper_.queryInventoryAsync(gotInventoryListener_);
				} else {
					if( iabState_ == IABStateRunning || iabState_ == IABStateNone || iabState_ == IABStateInitializing ) {
						EventQueue.postUIEvent(e);
					}
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeIABPurchase ) {
				// A purchase can start only from Enable. lastMoney_ is reset so that a failed
				// exchange reports -1.
				if( iabState_ == IABStateEnable ) {
					iabState_ = IABStateRunning;
					lastMoney_ = -1;



					// Builds a random developer payload in base-62 digits, lowest digit first:
					// 0-9, then a-z, then A-Z. For example, rand=100 gives n=38, which is 'C';
					// rand then becomes 100/36 = 2, which is '2'; rand then becomes 0, so the
					// payload is "C2".
					final StringBuffer sb = new StringBuffer();
					long rand = genRandomValue();
					do {
						int n = (int) (rand % 62);
						char c;
						if( n < 10 ) {
							c = (char) (n + '0');
						} else if( n < 10 + 26 ) {
							c = (char) (n - 10 + 'a');
						} else {
							c = (char) (n - 10 - 26 + 'A');
						}
						sb.append(c);
						rand = rand / 36;
					} while( rand > 0 );
					final String payload = sb.toString();



					iabHelper_.launchPurchaseFlow(this, e.productId, iabRequestId_, purchaseFinishedListener_, payload);
				} else if( iabState_ == IABStateRunning || iabState_ == IABStateNone || iabState_ == IABStateInitializing ) {
					EventQueue.postUIEvent(e);
				} else if( iabState_ == IABStateDisable ) {
					onIABFinished(IABResultCodeError, -1);
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeIABFinished ) {
				// Ends a purchase flow. The state returns to Enable whatever the code, and native
				// code receives the code with lastMoney_, which is the balance from a successful
				// exchange or -1.
				iabState_ = IABStateEnable;
				onIABFinished(e.code, lastMoney_);
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeStartVib ) {
				try{
					Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					// Vibrates for 86400000 ms, which is one day, until TypeStopVib or onPause
					// cancels it.
					vib.vibrate(86400000);
				}catch( Throwable e2 ){}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeStopVib ) {
				try{
					Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					vib.cancel();
				}catch( Throwable e2 ){}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypePlayVideo ) {
				// wentToVideo_ blocks a second launch until the next completed resume clears it
				// and calls onFinishVideo.
				if( ! wentToVideo_ ) {
					wentToVideo_ = true;
					launchVideoActivity(e.path, e.isStoppable);
				}
				uiQ_.poll();
			} else if( e.type == UIEvent.TypeKillDialog ) {
				// Built from system strings. It cannot be dismissed with back or by tapping
				// outside, and its only button finishes the activity.
				if( ! shownKillDialog_ ) {
					shownKillDialog_ = true;
					final String strTitle = Utils.getSystemString("S:CheatDialog/title");
					final String strMessage = Utils.getSystemString("S:CheatDialog/message");
					final String strOk = Utils.getSystemString("S:ok");
					final AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
					builder.setTitle(strTitle);
					builder.setMessage(strMessage);
					builder.setNeutralButton(strOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.setCancelable(false);
					killDialog_ = builder.create();
					killDialog_.show();
				}
				uiQ_.poll();
			} else {
				// Unknown event types are dropped so that they cannot stall the queue.
				uiQ_.poll();
			}
		}
		onUITimerNDK();
	}

	private boolean isDeviceLocked() {
		// inKeyguardRestrictedInputMode is true while the lock screen is shown, which holds the
		// resume event back.
		final KeyguardManager keyMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return keyMgr.inKeyguardRestrictedInputMode();
	}

	/**
	 * Sends send as a POST body and returns the whole response body only when the status is 200;
	 * any other status, or any exception, gives null. When the array has room, statusCode[0]
	 * receives the status, but it is left unchanged on an exception. The body is read in 100 KB
	 * chunks until read returns 0 or less.
	 */
	private static byte[] httpPost(final String address, final String type, final byte send[], final int[] statusCode, final int connectTimeout, final int readTimeout) {
		byte[] ret = null;
		java.net.HttpURLConnection c = null;
		java.io.InputStream in = null;
		java.io.ByteArrayOutputStream out = null;
		try {
			byte tmp[] = new byte[1024 * 100];
			int size;
			java.net.URL url = new java.net.URL(address);
			c = (java.net.HttpURLConnection) url.openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", type);
			c.setRequestProperty("Content-Length", "" + send.length);
			c.setConnectTimeout(connectTimeout);
			c.setReadTimeout(readTimeout);
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			java.io.OutputStream requestStream = c.getOutputStream();
			requestStream.write(send, 0, send.length);
			requestStream.close();
			c.connect();
			in = c.getInputStream();
			out = new java.io.ByteArrayOutputStream();
			for (;;) {
				size = in.read(tmp);
				if (size <= 0) {
					break;
				}
				out.write(tmp, 0, size);
			}
			ret = out.toByteArray();
			out.close();
			in.close();
			// The status is read after the body, so a body received with a non-200 status is read
			// and then discarded.
			int status = c.getResponseCode();
			if (status != java.net.HttpURLConnection.HTTP_OK) {
				ret = null;
			}
			if (statusCode != null && statusCode.length > 0) {
				statusCode[0] = status;
			}
			c.disconnect();
		} catch (final Exception e) {
			// Resources are released in both this catch and the finally block. Each release sits
			// in its own try, so releasing twice never throws out of the method.
			if (c != null) {
				try {
					c.disconnect();
				} catch (final Exception e2) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (final Exception e2) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (final Exception e2) {
				}
			}
		} finally {
			if (c != null) {
				try {
					c.disconnect();
				} catch (final Exception e2) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (final Exception e2) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (final Exception e2) {
				}
			}
		}
		return ret;
	}

	private static long genRandomValue() {
		// Clearing the sign bit keeps the value in 0..Long.MAX_VALUE, so the payload loop's % 62
		// is never negative.
		final long value = new SecureRandom().nextLong();
		return value & Long.MAX_VALUE;
	}

	// --------------------------------------------------------------
	// private IAB method
	// --------------------------------------------------------------
	private void exchangeMoney(final List<Purchase> purchase, final OnConsumeMultiFinishedListener listener, final boolean notifyNdk) {
		// Verifies purchases with the game server on a new thread. Only if every purchase is
		// accepted are they consumed, on the main thread through handler_. notifyNdk chooses how a
		// failure is reported: true posts TypeIABFinished with the error code for native code,
		// while false only posts TypeIABEnabled to return billing to Enable.
		System.out.println("exchangeMoney exchangeMoney exchangeMoney");

		class Exchanger implements Runnable {
			private List<Purchase> purchase_;
			private OnConsumeMultiFinishedListener listener_;
			private boolean notifyNdk_;

			Exchanger(final List<Purchase> purchase, final OnConsumeMultiFinishedListener listener, final boolean notifyNdk ) {
				purchase_ = purchase;
				listener_ = listener;
				notifyNdk_ = notifyNdk;
			}

			@Override
			public void run() {
				int result = IABResultCodeError;
				int money = -1;
				Utils.traceInAppBilling("<Before Exchange>");
				try {
					boolean hasError = false;
					for( Purchase p: purchase_ ) {
						// For each purchase, the uid, the URL-encoded original purchase JSON and
						// the signature are joined as form fields. The result is encrypted with
						// AES-256 using the IAP:key system string and posted as octet-stream to
						// the apiSrv base plus the purchase CGI path.
						final String key = Utils.getSystemString("IAP:key");
						final String uid = Utils.getUIDNDK();
						final String dir = Utils.getSystemString("U:apiSrv");

						final AES aes = new AES(key.getBytes(), AES.KeyBitSize.KEY_256_BIT);
						final StringBuffer sb = new StringBuffer();
						sb.append("uid=" + uid);
						sb.append("&purch=" + java.net.URLEncoder.encode(p.getOriginalJson()));
						sb.append("&sig=" + p.getSignature());
						byte raw[] = sb.toString().getBytes();
						Utils.traceInAppBilling("<Exchange>" + sb.toString());
						byte enc[] = aes.encrypt(raw);
						final int responseCode[] = new int[1];
						// Timeouts come from system strings; a non-numeric value throws, ends the
						// loop, and leaves the current error code.
						final int connectTimeout = Integer.parseInt(Utils.getSystemString("LIB:SYS:connectTimeOut"));
						final int readTimeout   = Integer.parseInt(Utils.getSystemString("LIB:SYS:readTimeOut"));
						byte resp[] = httpPost(dir + "cgi-bin/in_app_purchase.cgi", "application/octet-stream", enc, responseCode, connectTimeout, readTimeout);
						// A null response counts as a network error, and a result other than 0 or
						// 1 as a server error. The loop goes on, so later purchases are still
						// sent, but one failure fails the whole batch.
						if( resp == null ) {
							result = IABResultCodeNetworkError;
							hasError = true;
							continue;
						}
						String s = new String(resp);
						JSONObject json = new JSONObject(s);
						int ret = json.getInt("result");
						int worth = json.getInt("worth");
						if( ret != 0 && ret != 1 ) {
							result = IABResultCodeServerError;
							hasError = true;
							continue;
						}
						// money keeps the value from the last accepted response.
						money = json.getInt("money");
						// Only result 0 reports the payment worth to Track in JPY; result 1 is
						// accepted without that report.
						if( ret == 0 ) {
							Track.payment(p.getSku(), worth, "JPY", 1);
						}
					}
					if( !hasError ) {
						result = IABResultCodeSuccess;
					}
				} catch (Throwable e) {
				}
				Utils.traceInAppBilling("<After Exchange> result = " + result);				
				if( result == IABResultCodeSuccess ) {
					// Written on this worker thread and read by the TypeIABFinished handler on the
					// main thread.
					lastMoney_ = money;
					class ConsumeRequest implements Runnable {
						private List<Purchase> purchase_;
						private OnConsumeMultiFinishedListener listener_;

						ConsumeRequest(final List<Purchase> purchase, final OnConsumeMultiFinishedListener listener) {
							purchase_ = purchase;
							listener_ = listener;
						}

						@Override
						public void run() {
							iabHelper_.consumeAsync(purchase_, listener_);
						}
					}
					// Posted to handler_ so that consumeAsync runs on the main thread, where the
					// activity and handler_ were created.
					handler_.post(new ConsumeRequest(purchase_, listener_));
				} else {
					if( notifyNdk_ ) {
						UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
						e.code = result;
						EventQueue.postUIEvent(e);
					} else {
						EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
					}
				}
			}
		}

		new Thread(new Exchanger(purchase, listener, notifyNdk)).start();
	}

	private void onCreateIAB() {
		// Derives a stable request code from the package name using a ×31 hash over unsigned
		// bytes. For example, "ab" gives 97, then 97*31+98 = 3105. Int overflow wraps, and the
		// final mask keeps the low 16 bits, so the code is always 0..65535.
		final byte packageName[] = getPackageName().getBytes();
		iabRequestId_ = 0;
		for( int ii = 0; ii < packageName.length; ii++ ) {
			iabRequestId_ = iabRequestId_ * 31 + (packageName[ii] & 0xFF);
		}
		iabRequestId_ = iabRequestId_ & 0xFFFF;
		iabState_ = IABStateNone;
		iabHelper_ = new IabHelper(this);
	}

	private void onDestroyIAB() {
		// Safe to call more than once; the helper reference is cleared either way.
		if( iabHelper_ != null ) {
			iabHelper_.dispose();
		}
		iabHelper_ = null;
	}

	// --------------------------------------------------------------
	// package IAB method
	// --------------------------------------------------------------
	static void preparePurchase() {
		// These static entry points only enqueue events; the billing work happens on a later timer
		// tick in execUIRequest.
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABPrepare));
	}

	static void purchase(final String productId) {
		final UIEvent e = new UIEvent(UIEvent.TypeIABPurchase);
		e.productId = productId;
		EventQueue.postUIEvent(e);
	}

	/**
	 * Queues a pending-product check, which re-runs the inventory exchange once billing is
	 * enabled.
	 */
	static void flushPurchaseProcess() {
		final UIEvent e = new UIEvent(UIEvent.TypeIABGetPendingProduct);
		EventQueue.postUIEvent(e);
	}

	private boolean onActivityResultIAB(int requestCode, int resultCode, Intent data) {
		// Returns true when the billing helper consumed the result, in which case the default
		// handler is skipped.
		return iabHelper_.handleActivityResult(requestCode, resultCode, data);
	}

	// --------------------------------------------------------------
	// public method
	// --------------------------------------------------------------
	public static native void onCreateNDK(byte filesDir[], byte osVer[], byte model[], final AssetManager assets);

	/**
	 * Called once, on the first resume where the GL view is ready, with its size in pixels.
	 */
	public static native void onStartNDK(int glw, int glh);

	public static native void onResumeNDK();

	public static native void onSuspendNDK();

	public static native void onEndNDK();

	public static native void onDestroyNDK();

	/**
	 * Called at the end of every execUIRequest: on each timer tick and twice during onPause.
	 */
	public static native void onUITimerNDK();

	public static native void onTouchDownNDK(int id, int x, int y);

	public static native void onTouchMoveNDK(int id, int x, int y);

	public static native void onTouchUpNDK(int id, int x, int y);

	public static native void onKeyDownNDK(int key);

	public static native void onKeyUpNDK(int key);

	public static native void onImeFinishedNDK(byte text[]);
	public static native void onImeCanceledNDK();

	public static native void onBrowserClosedNDK();

	public static native String inputFilterNDK(byte text[]);
	public static native String inputableFilterNDK(byte text[]);
	public static native String nameLengthFilterNDK(byte text[]);

	public static native void onAccountChoosenNDK( byte uid[] );
	public static native void onAccountCanceledNDK();
	public static native void onProfileFinishedNDK( final byte name[], final int gender );
	public static native void onProfileIgnoredNDK( final byte name[], final int gender );
	public static native void onProfileCanceledNDK();
	public static native void onDialogYesNDK();
	public static native void onDialogNoNDK();
	
	// --------------------------------------------------------------
	// package method
	// --------------------------------------------------------------
	static native String[] getAppDriverParamNDK();
	static native String[] getCARewardParamNDK();
	/**
	 * code is one of the IABResultCode constants; money is the last exchanged balance, or -1.
	 */
	static native void onIABFinished(final int code, final int money);
	static native void onOfferwallEndNDK();
	static native void onFinishVideo();
	static native void sendCheatDeviceReport(final boolean cheat);

	/**
	 * Queued like every request below, so the rectangle is applied by execUIRequest on a later
	 * tick.
	 */
	static void setInputTextLocation(final int x, final int y, final int w, final int h) {
		final UIEvent e = new UIEvent(UIEvent.TypeInputTextSetLocation);
		e.location = new int[4];
		e.location[0] = x;
		e.location[1] = y;
		e.location[2] = w;
		e.location[3] = h;
		EventQueue.postUIEvent(e);
	}

	/**
	 * Only text, hint and displayMode travel with the event.
	 */
	static void startInputText(final String text, final String hint, final int displayMode, final int inputMode, final int limitChars) {
		UIEvent e = new UIEvent(UIEvent.TypeInputTextLaunch);
		e.text = text;
		e.hint = hint;
		e.displayMode = displayMode;
		EventQueue.postUIEvent(e);
	}

	static void cancelInputText() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeInputTextCanceled));
	}

	static void setBrowserLocation(final int x, final int y, final int w, final int h) {
		final UIEvent e = new UIEvent(UIEvent.TypeBrowserSetLocation);
		e.location = new int[4];
		e.location[0] = x;
		e.location[1] = y;
		e.location[2] = w;
		e.location[3] = h;
		EventQueue.postUIEvent(e);
	}

	/**
	 * Opening is ignored while a browser is already open.
	 */
	static void openBrowser(final String url) {
		final UIEvent e = new UIEvent(UIEvent.TypeBrowserOpen);
		e.url = url;
		EventQueue.postUIEvent(e);
	}

	static void closeBrowser() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeBrowserClose));
	}

	static void chooseAccount() {
		final UIEvent e = new UIEvent(UIEvent.TypeAccountStartChoosing);
		EventQueue.postUIEvent(e);
	}

	static void startProfileEdit(final String name, final int gender, final int mode) {
		final UIEvent e = new UIEvent(UIEvent.TypeProfileStart);
		e.name = name;
		e.gender = gender;
		e.profileMode = mode;
		EventQueue.postUIEvent(e);
	}

	static void startDialog(final String title, final String msg, final int mode) {
		final UIEvent e = new UIEvent(UIEvent.TypeDialogStart);
		e.title = title;
		e.msg = msg;
		e.dlgMode = mode;
		EventQueue.postUIEvent(e);
	}

	static void startIndicator(final String msg, final int x, final int y) {
		final UIEvent e = new UIEvent(UIEvent.TypeIndicatorStart);
		e.msg = msg;
		e.x = x;
		e.y = y;
		EventQueue.postUIEvent(e);
	}

	static void stopIndicator() {
		final UIEvent e = new UIEvent(UIEvent.TypeIndicatorStop);
		EventQueue.postUIEvent(e);
	}

	static void startOfferwall() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallStart));
	}


	/**
	 * Failures are ignored; activity_ has to be set, which onCreate does.
	 */
	static void initPartyTrack(final int appId, final String appKey) {
		try {
			Track.start(activity_, appId, appKey);
		} catch( Throwable e ) {}
	}

	/**
	 * Only siteId and siteKey are passed to the SDK; failures are ignored.
	 */
	static void initAppDriver(final boolean isTestMode ,String launchOrder ,final int siteId ,final String siteKey) {
		try {
			ADAService.setup(activity_, siteId, siteKey);
		} catch( Throwable e ) {}
	}
	
	/**
	 * The current activity is the host for the offerwall; any failure is ignored.
	 */
	private static void launchAppDriverOfferwall(String uid,int mediaId) {
		try {
			ADAService.openOfferWall(activity_, mediaId, uid);
			

		} catch( Throwable e ) {}
		
	}
	/**
	 * Copied into statics because the SDK's ready callback runs later and reads them from there.
	 * Launching again before that callback fires overwrites them.
	 */
	private static String caMId_;
	private static String caMOwnerId_;
	private static String uid_;
	private static String caUrl_;
	private static String caApiKey_;
	private static String caAppKey_;
	private static String caLoadingMsg_;
	private static CARAdIdManager _carAdIdManager = null;
	
    /**
     * Builds and starts the ad-id manager. The offerwall activity opens only when the SDK reports
     * that it is ready, using the stored parameters; failures are ignored.
     */
    private static void launchCARewardOfferwall(String caMId,String caMOwnerId,String uid,String caUrl,String caApiKey,String caAppKey,String caLoadingMsg) {
		try {
			caMId_ = caMId;
			caMOwnerId_ = caMOwnerId;
			uid_ = uid;
			caUrl_ = caUrl;
			caApiKey_ = caApiKey;
			caAppKey_ = caAppKey;
			caLoadingMsg_ = caLoadingMsg;
		        _carAdIdManager = CARAdIdManager.getInstance(activity_.getApplicationContext(), new SDK.Listener() {
		            @Override
		            public void onSDKReady() {
						Intent intent = new Intent(activity_, CARMIntent.class);
				        intent.putExtra("m_id", caMId_);
				        intent.putExtra("m_owner_id", caMOwnerId_);
				        intent.putExtra("user_id", uid_);
				        intent.putExtra("url", caUrl_);
				        intent.putExtra("api_key", caApiKey_);
				        intent.putExtra("app_key", caAppKey_);
				        intent.putExtra("loading_msg", caLoadingMsg_);
		
				        // 1: advertising id was obtained
				        if(_carAdIdManager.getStatus() == 1) {
					        intent.putExtra("dpid", _carAdIdManager.getAdId());
					        intent.putExtra("deviceout", _carAdIdManager.getLimitAdTrackingEnabled());
				        }
		        		intent.putExtra("from_id", "FROM_ID");
						activity_.startActivity(intent);
		            }
		        });
 
		    _carAdIdManager.start();
	        
		} catch( Throwable e ) {}
		
	}
	/**
	 * Vibration requests are only queued; execUIRequest calls the Vibrator on the main thread.
	 */
	static void startVib() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeStartVib));
	}
	static void stopVib() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeStopVib));
	}

	/**
	 * The path and stoppable flag go to VideoActivity as extras; launch failures are ignored.
	 */
	private void launchVideoActivity(final String path, final boolean isStoppable) {
		try {
			final Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("isStoppable", isStoppable);
			activity_.startActivity(intent);
		} catch( Throwable e ) {}
	}



	/**
	 * A request made while a video is already out is dropped in execUIRequest.
	 */
	static void playVideo(final String path, final boolean isStoppable) {
		final UIEvent e = new UIEvent(UIEvent.TypePlayVideo);
		e.path = path;
		e.isStoppable = isStoppable;
		EventQueue.postUIEvent(e);
	}

	/**
	 * Null before onCreate and after onFinished.
	 */
	public static Activity getActivity() {
		return activity_;
	}

	public static Context getcont() {
		return activity_;
	}
	
	// --------------------------------------------------------------
	// constant
	// --------------------------------------------------------------
	private final static int InputTextInputModeNumber = 0;
	private final static int InputTextInputModeAlphabet = 1;
	private final static int InputTextInputModeKana = 2;
	private final static int InputTextDisplayModeAny = 0;
	/**
	 * Compared against the input event's displayMode to turn on password display.
	 */
	private final static int InputTextDisplayModePassword = 1;
	/**
	 * Result codes passed to onIABFinished. The handlers here produce Success, Error, Canceled,
	 * Purchasing, NetworkError and ServerError.
	 */
	static final int IABResultCodeSuccess = 0;
	static final int IABResultCodeError = 1;
	static final int IABResultCodeCanceled = 2;
	static final int IABResultCodeNoPermission = 3;
	static final int IABResultCodePurchasing = 4;
	static final int IABResultCodeProductError = 5;
	static final int IABResultCodeNetworkError = 6;
	static final int IABResultCodeServerError = 7;

	// --------------------------------------------------------------
	// member variable
	// --------------------------------------------------------------
	private boolean nowInputingText_;
	private InputTextView inputText_;
	private final RelativeLayout.LayoutParams inputTextParam_ = new RelativeLayout.LayoutParams(0, 0);
	/**
	 * Last requested text rectangle as x, y, w, h; the first GL init sets it to the full GL size.
	 */
	private final int[] inputTextLoc_ = new int[4];

	private boolean nowBrowsing_;
	private BrowserView browser_;
	private final RelativeLayout.LayoutParams browserParam_ = new RelativeLayout.LayoutParams(0, 0);
	private final int[] browserLoc_ = new int[4];

	private boolean hasOfferwall;
	private OfferwallView offerwall_;
	/**
	 * Created as fill-parent, but resized to the GL area at the first GL init.
	 */
	private final RelativeLayout.LayoutParams offerwallParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	/**
	 * Set when the game leaves for an external offerwall; the next completed resume clears it and
	 * queues TypeOfferwallEnd.
	 */
	private boolean wentToOfferwall_;
	private boolean wentToVideo_;

	private boolean nowChoosingAccounting_;
	private MainButton chooseAccount_;
	private final RelativeLayout.LayoutParams chooseAccountParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

	private boolean nowProfileEditting_;
	private ProfileView profile_;
	private final RelativeLayout.LayoutParams profileParam_ = new RelativeLayout.LayoutParams(0, 0);

	private boolean hasDialog_;
	private UIDialog dialog_;
	private final RelativeLayout.LayoutParams dialogParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);


	private boolean hasIndicator_;
	private Indicator indicator_;
	private final RelativeLayout.LayoutParams indicatorParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

	/**
	 * Two floats for each pointer id, 40 in all; maxTouch_ is a compile-time constant, so it can
	 * be used before its declaration.
	 */
	private final float touch_[] = new float[maxTouch_ * 2];
	private static final int maxInputNum_ = 20;
	private static final int maxTouch_ = maxInputNum_;
	private final Handler handler_ = new Handler();
	/**
	 * 1000 / 15 is 66 ms in integer division, about 15 ticks per second.
	 */
	private int interval_ = 1000 / 15;
	/**
	 * Used only by execUIRequest, which runs on the main thread from run() and onPause.
	 */
	private final Queue<UIEvent> uiQ_ = new LinkedList<UIEvent>();
	/**
	 * Ticks still to wait before a resume may proceed; see the computation in execUIRequest.
	 */
	private int resumeWaitCnt_;
	private int resumeWaitInterval_ = 500;
	private IabHelper iabHelper_;
	/**
	 * Billing state: 0 none, 1 initializing, 2 enabled, 3 running, 4 disabled, using the IABState
	 * fields at the end of the class.
	 */
	private int iabState_;
	private int iabRequestId_;
	private int lastMoney_ = -1;
	/**
	 * Handles the inventory query started by a pending-product check. Owned purchases are
	 * exchanged without notifying native code, and an empty or failed query just returns billing
	 * to Enable.
	 */
	private final QueryInventoryFinishedListener gotInventoryListener_ = new QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
			if( result.isSuccess() ) {
				// succeed getting inventory. exchange all money.
				List<Purchase> purchaseList = inventory.getAllPurchases();
				if( ! purchaseList.isEmpty() ) {
					exchangeMoney(purchaseList, pendingProductConsumeFinishedListener_, false);
				} else {
					EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
				}
			} else {
				// failed getting inventory
				EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
			}
		}
	};
	/**
	 * Fires after pending purchases are consumed; it re-enables billing whatever the per-item
	 * results.
	 */
	private final OnConsumeMultiFinishedListener pendingProductConsumeFinishedListener_ = new OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(final List<Purchase> purchases, final List<IabResult> results) {
			EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
		}
    };
	/**
	 * A successful purchase is exchanged alone and reported to native code.
	 */
	private final OnIabPurchaseFinishedListener purchaseFinishedListener_ = new OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
			if( result.isSuccess() ) {
				List<Purchase> list = new LinkedList<Purchase>();
				list.add(purchase);
				exchangeMoney(list, purchasedConsumeFinishedListener_, true);
			} else {
				// A response of 7 does not fail the flow. Instead, the inventory is queried and
				// any owned purchases are exchanged, and that path reports Purchasing.
				if( result.getResponse() == 7 ) {
					iabHelper_.queryInventoryAsync(gotInventoryListenerAtPurchasing_);
				} else {
					UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
					// Responses 1 and -1005 map to Canceled; every other failure maps to Error.
					if( result.getResponse() == 1 || result.getResponse() == -1005 ) {
						e.code = IABResultCodeCanceled;
					} else {
						e.code = IABResultCodeError;
					}
					EventQueue.postUIEvent(e);
				}
			}	
		}
	};
	/**
	 * Reports Success only if every consume result succeeded; a single failure reports Error.
	 */
	private final OnConsumeMultiFinishedListener purchasedConsumeFinishedListener_ = new OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(final List<Purchase> purchases, final List<IabResult> results) {
			boolean isSuccess = true;
			for( int ii = 0; ii < results.size(); ii++ ) {
				IabResult result = results.get(ii);
				if( result.isFailure() ) {
					isSuccess = false;
				}
			}
			if( isSuccess ) {
				// succeed purchasing
				UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
				e.code = IABResultCodeSuccess;
				EventQueue.postUIEvent(e);
			} else {
				// failed purchasing
				UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
				e.code = IABResultCodeError;
				EventQueue.postUIEvent(e);
			}
		}
	};
	/**
	 * Differs from gotInventoryListener_ only in notifying native code of exchange failures and in
	 * its consume listener. An empty or failed query posts TypeIABEnabled, which leaves the flow
	 * with no TypeIABFinished.
	 */
	private final QueryInventoryFinishedListener gotInventoryListenerAtPurchasing_ = new QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
			if( result.isSuccess() ) {
				// succeed getting inventory.
				List<Purchase> purchaseList = inventory.getAllPurchases();
				if( ! purchaseList.isEmpty() ) {
					exchangeMoney(purchaseList, pendingProductConsumeFinishedListenerAtPurchasing_, true);
				} else {
					EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
				}
			} else {
				EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
			}
		}
	};
	/**
	 * After the owned purchases are consumed, native code receives Purchasing rather than Success,
	 * whatever the consume results.
	 */
	private final OnConsumeMultiFinishedListener pendingProductConsumeFinishedListenerAtPurchasing_ = new OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
			e.code = IABResultCodePurchasing;
			EventQueue.postUIEvent(e);
		}
	};
	/**
	 * State values for iabState_. They are instance fields but are never reassigned, so they act
	 * as constants.
	 */
	private int IABStateNone = 0;
	private int IABStateInitializing = 1;
	private int IABStateEnable = 2;
	private int IABStateRunning = 3;
	private int IABStateDisable = 4;
	
}
