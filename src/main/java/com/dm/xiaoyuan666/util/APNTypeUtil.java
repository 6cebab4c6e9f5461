/*
 * Reports the type of the active network as a ConnectivityManager type constant, such as TYPE_WIFI
 * or TYPE_MOBILE. The update tasks treat -1 as offline and skip their request.
 */
package com.dm.xiaoyuan666.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class APNTypeUtil {

	/** 当前网络类型，无网络返回 -1 */
	public static int getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return -1;
		}
		return info.getType();
	}
}
