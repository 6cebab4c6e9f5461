/*
 * Initializes the RongIM and JPush libraries when the application process starts, and offers a
 * lookup of the current process's name.
 */
package com.dm.xiaoyuan666;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import io.rong.imkit.RongIM;

public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		RongIM.init(this);
		JPushInterface.init(this);
	}

	/** 当前进程名 */
	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches this process's pid against the running app processes; returns null when no entry
		// matches.
		for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}
}
