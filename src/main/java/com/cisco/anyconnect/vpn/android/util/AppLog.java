package com.cisco.anyconnect.vpn.android.util;

public class AppLog {
	public enum Severity {
		DBG_ERROR,
		DBG_WARN,
		DBG_INFO,
		DBG_TRACE,
	}

	public static final String GLOBAL_LOG_TAG = "AnyConnect";

	private static ILogger sLogger;
	
	private AppLog() {}

	public static void setLogger(ILogger logger) {
		sLogger = logger;
	}
		
	/**
	 * Log a debug string
	 * @param sev The severity of the message.
	 * @param tag The message will be prefixed by 'tag'
	 * @param msg The message to log.
	 * @param tr The throwable. Can be null.
	 */
	public static void logDebugMessage(Severity sev, String tag, String msg, Throwable tr) {
		String logString = tag + ": " + msg;
		sLogger.log(sev,  logString, tr);
	}

	public static void logDebugMessage(Severity sev, String tag, String msg) {
		String logString = tag + ": " + msg;
		sLogger.log(sev, logString, null);
	}

	public static void logDebugBuildDebugMessage(Severity sev, String tag, String msg) {
	}
	
	public static void dt(String msg) {
	}
	
	public static void logDebugBuildFunctionEntry(String tag, String functionName){ 
	}
	
	public static void logDebugBuildFunctionExit(String tag, String functionName){
	}
	
	public interface ILogger {
		public void log(Severity sev, String msg, Throwable tr);
	}
	
}
