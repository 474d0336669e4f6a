/*
 * Forwards info messages to android.util.Log, but only when BuildConfig.DEBUG is true.
 */
package com.syvetro.util;

import android.util.Log;

import com.syvetro.BuildConfig;

/**
 * Logs only in debug builds.
 */
public class LogUtils {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
