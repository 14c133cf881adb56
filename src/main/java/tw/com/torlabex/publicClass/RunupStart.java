/*
 * Shows a full-screen loading overlay on the host activity, then clears the cached login fields,
 * sets up app info and may run a web config check. hideLayout later fades that overlay out and
 * starts automatic login. The overlay is kept in the static layout field, which only start
 * assigns, so start must run before hideLayout. A flag checked under a lock makes start build the
 * overlay at most once.
 */
package tw.com.torlabex.publicClass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;

import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.GetWebConfig;
import tw.com.torlabex.tools.RunupService;

public class RunupStart {
    private static final String TAG = "RunupStart";
    /**
     * Guards the runing check-and-set so two threads calling start at once cannot both inflate and
     * add the overlay.
     */
    private static final Object STATIC_LOCK = new Object();
    private static RelativeLayout layout;
    /**
     * Set by the first start call and never cleared in this class, so later start calls return at
     * once.
     */
    private static boolean runing = false;

    static {
        System.loadLibrary("RunupUserKey");
    }

    public static void start() throws Exception {
        synchronized (STATIC_LOCK) {
            if (runing) return;
            runing = true;
            LayoutInflater ll = RunupAgent.activity.getLayoutInflater();
            RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Inflated with a null parent, so its size comes from the MATCH_PARENT params passed
            // to addContentView below.
            layout = (RelativeLayout) ll.inflate(RunupAgent.Rr("layout",
                    "grunup_loading"), null);
            RunupAgent.activity.addContentView(layout, lpl);
        }
        // Runs outside the lock and only on the first start call, and only when the network check
        // passes.
        if (BasicClass.checkNetwork("RunupStart")) StartupCheck();
    }

    public static void StartupCheck() {
        // These session fields are reset before SetAppInfo, so no login values from an earlier
        // session are carried into the new startup.
        RunupService.ACCESS_TOKEN = null;
        RunupService.UID = null;
        RunupService.loginOPENID = null;
        RunupService.loginEX = null;
        RunupService.logintime = null;
        RunupService.SetAppInfo();
        if (!BasicClass.checkwebviewURL()) {
            GetWebConfig.callCheck("RunupStart");
        }

    }


    public static void hideLayout() {

        AnimationSet set = new AnimationSet(false);
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        set.addAnimation(animation);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An AlphaAnimation without fillAfter restores full opacity when it ends, so the
                // view is hidden here to keep it from showing again.
                layout.setVisibility(View.GONE);
            }
        });
        layout.startAnimation(set);
        // Called right away, not in onAnimationEnd, so login starts while the one-second fade is
        // still running.
        RunupAgent.AutoLogin();
    }
}
