/*
 * Sends each AppLog severity to the matching android.util.Log level under one shared tag;
 * DBG_TRACE goes to the debug level, and the throwable may be null.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.util.Log;

public class AndroidLogger implements AppLog.ILogger {
	
	@Override
	public void log(AppLog.Severity sev, String msg, Throwable tr) {
		switch (sev) {
		case DBG_ERROR:
			Log.e(AppLog.GLOBAL_LOG_TAG, msg, tr);
			break;
		case DBG_WARN:
			Log.w(AppLog.GLOBAL_LOG_TAG, msg, tr);
			break;
		case DBG_INFO:
			Log.i(AppLog.GLOBAL_LOG_TAG, msg, tr);
			break;
		case DBG_TRACE:
			Log.d(AppLog.GLOBAL_LOG_TAG, msg, tr);
			break;
		}
	}
	
}
