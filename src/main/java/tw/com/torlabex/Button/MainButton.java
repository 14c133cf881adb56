/*
 * Static helpers that place a draggable floating icon over the activity and open a web view when
 * it is tapped. showBarIcon must run first: it stores the activity, builds the overlay and icon,
 * reads the screen size, and installs the touch handler. That handler drags the icon, snaps it to
 * an edge and detects taps. The start position comes from margins saved in shared preferences, or
 * else from the public leftMargin and topMargin fields.
 */
package tw.com.torlabex.Button;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.HashMap;

import tw.com.torlabex.activity.WebViewActivity;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.GetWebConfig;

public class MainButton {

	static final String TAG = "Launcher";
	static FrameLayout layout_FrameLayout;
	static long DownTime;
	public static int leftMargin = 0;
	public static int topMargin = 0;
	/**
	 * Screen size from BasicClass.getScreen, filled by showBarIcon and used to clamp drags and
	 * choose the snapping edge.
	 */
	static int width;
	static int height;
	static ImageButton bar;
	/**
	 * Assigned only in showBarIcon, and CallWebView starts its activity from it, so it is null
	 * until showBarIcon has run.
	 */
	private static Activity mActivity;
	
	
	public static void showBarIcon(Activity act){
		// The activity comes from RunupAgent.activity, not from the act argument.
		mActivity = RunupAgent.activity;
		bar = (ImageButton) mActivity.findViewById(RunupAgent.getId("gamemily_bar_icon"));
		// A transparent full-screen frame added on top of the activity's content, so the icon can
		// be placed anywhere by its margins.
		final FrameLayout layout = new FrameLayout(mActivity);layout.setBackgroundColor(RunupAgent.getColor("gamemily_transparent"));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
		mActivity.addContentView(layout, params);
		final ImageButton btn_bar = new ImageButton(mActivity);
		btn_bar.setId(RunupAgent.getId("gamemily_bar_icon"));
		
		btn_bar.setImageDrawable(RunupAgent.getDrawable("gamemily_bar_icon"));
		btn_bar.setBackgroundColor(RunupAgent.getColor("gamemily_transparent"));  
		btn_bar.setPadding(0, 0, 0, 0);
	    btn_bar.setAdjustViewBounds(true);
	    btn_bar.setScaleType(ImageView.ScaleType.FIT_XY);
		final FrameLayout.LayoutParams btn_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		btn_params.gravity = Gravity.TOP;
		btn_params.topMargin = getInitTopMargin( topMargin );
		btn_params.leftMargin = getInitLeftMargin( leftMargin );
		int iconsize =  BasicClass.getMainIconsize();
		btn_params.height = iconsize;
	    btn_params.width = iconsize;
	    layout.addView(btn_bar, btn_params);
		
		layout_FrameLayout = layout;

		HashMap<String , Integer> screen = BasicClass.getScreen();
		width = screen.get("width");
		height = screen.get("height");	
		btn_bar.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        final int X = (int) event.getRawX();
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                // lastX and lastY follow the pointer through the drag, while downX and
		                // downY stay fixed for the tap test on release.
		                DownTime = Long.parseLong(BasicClass.getUnixTime());
		            	lastX = (int) event.getRawX();lastY = (int) event.getRawY();
		                downX = (int) event.getRawX();
		                downY = (int) event.getRawY();
		                
		                break;
		            case MotionEvent.ACTION_UP:
		            	v.setBackgroundColor(RunupAgent.getColor("gamemily_transparent"));
		            	 // A release within 150 ms of the down event counts as a tap, and so does
		            	 // a release at exactly the down point. Either one opens the web view, and
		            	 // the snap below still runs.
		            	 long etime = event.getEventTime()-event.getDownTime();
		            		if( etime < 150 ){
		            			CallWebView();
				    		}
				    		else if( downX == (int) event.getRawX() && downY == (int) event.getRawY() ){
				    			CallWebView();
				    		}
				    		// 動畫判斷移動位置做法
				    		int btn_size = v.getWidth();
				            int leftTarget = 0;
				            Animation animation;
							// leftMargin is zeroed so the translation is measured from the edge,
							// and the target margin is applied afterwards. With width 1080 and a
							// 100 px icon released at X 700, the icon goes right: the target is
							// 980 and it slides in from -100. At X 1000, 100 + 1000 >= 1080, so it
							// does not slide.
							int originalMarginLeft = btn_params.leftMargin;
							btn_params.leftMargin = 0;
				            if(X > width/2){ 
				            	leftTarget = width - btn_size ;
				                if( v.getWidth() + X  >= width){
				                	animation = new TranslateAnimation(0, 0, 0,0 );  
				                }
				                else{
				                	animation = new TranslateAnimation(0 - btn_size, 0, 0,0 );  
				                }
				            }else{
				            	 // On the left half the target stays 0, and the icon is drawn
				            	 // moving from its old margin back to the edge.
				            	 animation = new TranslateAnimation(originalMarginLeft, 0, 0,0 );  
				            }

				            animation.setDuration(100);  
				            btn_bar.startAnimation(animation);

				    		// Layout up params
				            btn_params.leftMargin = leftTarget;
							layout.requestLayout();
		                break;
		            case MotionEvent.ACTION_MOVE:
		            	
		            	 // Dragging starts only 100 ms after the down event, so quick taps do not
		            	 // shift the icon.
		            	 long moveetime = event.getEventTime()-event.getDownTime();
		            	 if( moveetime  >= 100  ){
		                
		                v.setBackgroundDrawable(RunupAgent.getDrawable("gamemily_bar_icon_pressed"));
		                
		                final int offsetX = (int) event.getRawX() - lastX;
		                final int offsetY = (int) event.getRawY() - lastY;
		                int left, bottom, right, top;
		                // The bounds move by the pointer delta since the last event and are
		                // clamped side by side to the screen. For example, a left of -20 becomes
		                // 0, and right becomes the icon width.
		                left = v.getLeft() + offsetX;
		                bottom = v.getBottom() + offsetY;
		                right = v.getRight() + offsetX;
		                top = v.getTop() + offsetY;
		                if (left < 0) {
		                    left = 0;
		                    right = left + v.getWidth();
		                }
		                if (top < 0) {
		                    top = 0;
		                    bottom = top + v.getHeight();
		                }
		                if (right > width) {
		                    right = width;
		                    left = right - v.getWidth();
		                }
		                if (bottom > height) {
		                    bottom = height;
		                    top = bottom - v.getHeight();
		                }
		                btn_params.topMargin = top;
		                btn_params.leftMargin = left;  
						
						v.setLayoutParams(btn_params);
						layout.requestLayout();
		                lastX = (int) event.getRawX();
		                lastY = (int) event.getRawY();
		                v.layout(left, top, right, bottom);
		                v.postInvalidate();  
		            }
		                break;
		        }
		        return false;
		    }
		    int lastX;
		    int lastY;
		    int downX;
		    int downY;
		});

		
		
	}
	
	/**
	 * Does nothing unless both the network check and the login check pass. If no web view URL is
	 * recorded, GetWebConfig.callCheck runs first. The URL reaches WebViewActivity through its
	 * static startURL, set before the activity starts.
	 */
	public static void CallWebView(){
		//判斷目前網路是否連線
		if ( BasicClass.checkNetwork(TAG) ){
			//確認是否已經登入
			if ( BasicClass.LoginCheck() ){
				//確認是否記錄請求webview的URL
				if(!BasicClass.checkwebviewURL()){
					//狀態偵測判斷
					GetWebConfig.callCheck(TAG);	//紀錄URL		
				}
				WebAPI api = new WebAPI();
				WebViewActivity.startURL = api.getLOGINWEB();
				Intent intent = new Intent(mActivity, WebViewActivity.class);
				mActivity.startActivity(intent); 
			}	
		}
	}

	public static void hideBarIcon(Activity act){

		bar = (ImageButton) act.findViewById(RunupAgent.getId("gamemily_bar_icon"));
		if( bar != null )
			bar.setVisibility(View.GONE); 
	}
	
	/** 取得Activity內容區的根View */
	public static View getRootView(Activity context) {
	    return ((ViewGroup) context.findViewById(android.R.id.content))
	          .getChildAt(0);
	}

	public static void showIcon(Activity act){
		bar = (ImageButton) act.findViewById(RunupAgent.getId("gamemily_bar_icon"));
		if( bar != null )
			bar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * getInt returns 0 for an absent key, so a saved 0 also falls back to the argument. A saved 0
	 * with an argument of 50 gives 50, and a saved 120 gives 120.
	 */
	private static int getInitTopMargin(int topMargin) {
		int sharedTop = getInt("launcher_top_margin");
		if( sharedTop != 0 ){
			return sharedTop;
		}
		
		return topMargin;
	}
	/**
	 * Get int value from cache.
	 */
	public static int getInt(String key) {
		SharedPreferences store = RunupAgent.getInstance().getSharedPreferences("gamemily_shared_store",Context.MODE_PRIVATE);
		return store.getInt(key, 0);
	}

	private static int getInitLeftMargin(int leftMargin) {
		int sharedLeft = getInt("launcher_left_margin");
		if( sharedLeft != 0 ){
			return sharedLeft;
		}
		return leftMargin;
	}
}
