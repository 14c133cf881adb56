package tw.com.torlabex.passport;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * GoogleAuth's base: fetches a token for mEmail and mScope in the background and gives
 * onPostExecute {name, email} once a token came (name = the email's part before "@"), else null.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, String[]> {
	private static final String TAG = "AbstractGetNameTask";
	protected String mEmail;
	protected String mScope;

	public AbstractGetNameTask(String email, String scope) {
		mEmail = email;
		mScope = scope;
	}

	/** The auth token, or null when none came. */
	protected abstract String fetchToken() throws IOException;

	protected void onError(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}

	@Override
	protected String[] doInBackground(Void... params) {
		try {
			if (fetchToken() != null) {
				return new String[] { mEmail.split("@")[0], mEmail };
			}
		} catch (IOException e) {
			onError("Following Error occured, please try again. " + e.getMessage(), e);
		}
		return null;
	}
}
