package tw.com.torlabex.publicClass;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.KeyEvent;

import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.tools.RunupService;

/**
 * Base for SDK screens. Every resume reapplies the orientation and asks for a login count. Pause and
 * destroy each ask for a logout count.
 */
public class PlatformActivity  extends Activity{
	
	
	protected void onResume()
	{
		if(RunupAgent.ScreedOrientationLandscape)
		{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else
		{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The count is requested before super.onResume().
		RunupService.logincount(); //[ Send login counts ]
		super.onResume();
	}
	protected void onPause()
	{
		RunupService.logoutcount(); //[ Send Logout counts ]
		super.onPause();
	}
    protected void onDestroy()
    {
    	// Destroy follows pause; logoutcount sends nothing while the last count sent was a logout.
    	RunupService.logoutcount();
    	super.onDestroy();
    	
    }
    
	/**
	 * The back key notifies the listener and finishes RunupAgent.activity. That activity may not
	 * be this one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK){
		RunupAgent.onExit();
		RunupAgent.activity.finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	   public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Passport.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
			
		}
	
	public Context getInstance() {
		return this;
	}
	
	public Activity getactivity()
	{
		return this;
	}
	
	public String checkAtcivity()
	{
		
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
		// Assumes at least one running task; an empty list throws IndexOutOfBoundsException.
		ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity;
		Log.d("","pkg:" + cn.getPackageName());
		Log.d("","cls:" + cn.getClassName());
				
		return cn.getClassName();
	}

}
