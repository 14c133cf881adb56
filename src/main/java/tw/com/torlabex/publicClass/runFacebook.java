/*
 * Opens Facebook web dialogs for a user who is logged in through Facebook. CallFacebook checks the
 * network, the login and the account type. It then posts a feed story for type 1 or sends app
 * requests for type 2. Each dialog is built on the host activity and the active Facebook Session.
 * Results are only logged: a returned id means success, while a missing id or a cancel exception
 * counts as cancelled.
 */
package tw.com.torlabex.publicClass;

import static tw.com.torlabex.tools.BasicClass.ShowLog;
import static tw.com.torlabex.tools.BasicClass.checkNetwork;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.tools.BasicClass;

public class runFacebook {
    public static String TAG = "runFacebook";

    /**
     * A facebooktype other than 1 or 2 does nothing. A non-Facebook account and a failed network
     * check are each logged at level 2.
     */
    public void CallFacebook(final Bundle bundle, final int facebooktype) {

        if (!checkNetwork(TAG))
            ShowLog(TAG, "Network is Down", 2);
        else if (BasicClass.LoginCheck()) {
            // Passport.user_type must be non-null here, because equals is called on it.
            if (Passport.user_type.equals("facebook")) {
                if (facebooktype == 1) {
                    publishFeed(bundle);
                } else if (facebooktype == 2) {
                    callFBFriend(bundle);
                }

            } else ShowLog(TAG, "No Facebook account", 2);
        }

    }


    public void publishFeed(final Bundle bundle) {
        WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                if (error == null) {

                    // If error is null but there is no post_id, the user closed the dialog without
                    // posting, so it is logged as a cancel.
                    final String postId = values.getString("post_id");
                    if (postId != null) {
                        ShowLog(TAG, "Posted story, id: " + postId, 1);
                    } else {
                        ShowLog(TAG, "Publish cancelled", 1);
                    }
                } else if (error instanceof FacebookOperationCanceledException) {
                    ShowLog(TAG, "Publish cancelled", 1);
                } else {
                    ShowLog(TAG, "Error posting story", 1);
                }
            }
        };
        final WebDialog feedDialog = new WebDialog.
                FeedDialogBuilder(RunupAgent.getactivity(),
                Session.getActiveSession(),
                bundle)
                .setOnCompleteListener(listener)
                .build();
        feedDialog.show();
    }

    static boolean issession = false;

    public static void callFBFriend(final Bundle bundle) {
        WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // Any error other than a cancel is logged as a network error, whatever its actual
                // cause.
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                        ShowLog(TAG, "Request cancelled", 1);
                    } else {
                        ShowLog(TAG, "Network Error", 1);
                    }
                } else {
                    // A request id is present only when the request was sent. If it is absent with
                    // no error, the dialog was dismissed.
                    final String requestId = values.getString("request");
                    if (requestId != null) {
                        ShowLog(TAG, "Request sent", 1);
                    } else {
                        ShowLog(TAG, "Request cancelled", 1);
                    }
                }
            }
        };

        WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(RunupAgent.getactivity(), Session.getActiveSession(), bundle)
                .setOnCompleteListener(onCompleteListener)
                .build();
        requestsDialog.show();
    }

}
