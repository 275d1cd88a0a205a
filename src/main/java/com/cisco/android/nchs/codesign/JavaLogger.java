package com.cisco.android.nchs.codesign;

import com.cisco.android.filesignerlib.LogInterface;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Routes the code-signing library's messages to the app log. The library logs through log() when
 * a check fails, so those go out as errors; debuglog() output is kept for debug builds.
 */
public class JavaLogger implements LogInterface {
    private static final String ENTITY_NAME = "CodeSign";

    @Override
    public void log(String msg) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, msg);
    }

    @Override
    public void debuglog(String msg) {
        AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, msg);
    }
}
