package com.cisco.anyconnect.vpn.android.process;

import android.content.Context;

/**
 * Stands in for the native libraries' environment set-up (the app's JNI glue that tells the
 * native VPN engine where the app's libraries and the native component's data live). There is no
 * native engine here, so the values are only checked and kept.
 */
public class ACAndroidEnv
{
    private static String sLibraryDir;
    private static String sVpnApiDataDir;

    public static synchronized void SetSNAKEnv(Context context) throws Exception
    {
        sLibraryDir = context.getApplicationInfo().nativeLibraryDir;
    }

    /** Fails when there is no data directory, as the engine cannot attach without one. */
    public static synchronized void SetVpnApiEnv(String dataDir) throws Exception
    {
        if (null == dataDir || dataDir.length() == 0)
        {
            throw new Exception("no native component data directory");
        }
        sVpnApiDataDir = dataDir;
    }
}
