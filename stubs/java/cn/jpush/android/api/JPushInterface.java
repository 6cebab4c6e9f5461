// Stand-in for the JPush SDK (cn.jpush.android.api): push on/off and notification limit, kept in SharedPreferences "jpush".
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushInterface {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	/**
	 * Does nothing in this stub, while the JPush SDK's init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void setLatestNotificationNumber(Context context, int maxNum) {
		prefs(context).edit().putInt("latestNotificationNumber", maxNum).apply();
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).apply();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).apply();
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}
}
