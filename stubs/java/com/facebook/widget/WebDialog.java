// Stand-in for the Facebook SDK 3.x widget.WebDialog: a dialog showing the feed story or request with Post/Send (android.R.id.button1) and Cancel (button2); it completes with a post or request id, or a cancel.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.TreeSet;

/**
 * Draws native views listing the params sorted by key instead of a Facebook web page, and Post or
 * Send returns a made-up id from one static counter shared by both builders.
 */
public class WebDialog extends Dialog {
	private static int count;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, String action, final String idKey, final String idPrefix, Bundle params,
			final OnCompleteListener listener) {
		super(context);
		setTitle(action);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		StringBuilder b = new StringBuilder();
		for (String k : params == null ? new TreeSet<String>() : new TreeSet<String>(params.keySet())) {
			b.append(k).append(": ").append(params.get(k)).append("\n");
		}
		text.setText(b);
		layout.addView(text);
		Button ok = new Button(context);
		ok.setId(android.R.id.button1);
		ok.setText(action);
		ok.setOnClickListener(v -> {
			Bundle values = new Bundle();
			values.putString(idKey, idPrefix + (++count));
			dismiss();
			listener.onComplete(values, null);
		});
		layout.addView(ok);
		Button cancel = new Button(context);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> cancel());
		layout.addView(cancel);
		setOnCancelListener(d -> listener.onComplete(new Bundle(), new FacebookOperationCanceledException("User canceled")));
		setContentView(layout);
	}

	/** What both dialog builders keep: the context, the dialog's fields and the listener. */
	public abstract static class Builder {
		final Context context;
		final Bundle params;
		OnCompleteListener listener;

		Builder(Context context, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public abstract WebDialog build();
	}

	public static class FeedDialogBuilder extends Builder {
		/**
		 * The session argument is ignored here.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			super(context, params);
		}

		public WebDialog build() {
			return new WebDialog(context, "Post", "post_id", Session.userId() + "_", params, listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			super(context, params);
		}

		public WebDialog build() {
			return new WebDialog(context, "Send", "request", "5000000000", params, listener);
		}
	}
}
