package tw.com.torlabex.tools;

import android.content.Context;

public class MResource {
	/** The id of the resource of this type and name in the context's package, 0 when there is none. */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
