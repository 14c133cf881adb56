// Stand-in for the Facebook SDK 3.x Request: the "me" request answers the signed-in account of an open session, on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			GraphUser user = null;
			if (session != null && session.isOpened()) {
				final String id = Session.userId(), name = Session.userName();
				user = new GraphUser() {
					public String getId() {
						return id;
					}

					public String getName() {
						return name;
					}
				};
			}
			callback.onCompleted(user, new Response());
		});
	}
}
