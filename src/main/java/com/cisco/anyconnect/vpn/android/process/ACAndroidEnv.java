package com.cisco.anyconnect.vpn.android.process;

import android.content.Context;

/**
 * Thin wrapper around the native libraries' environment set-up: at the app's start it tells them
 * the app's own data folder (SNAK), and before the VPN API attaches the folder where the native
 * component keeps its data. The native side checks each folder; a folder it refuses throws.
 */
public class ACAndroidEnv
{
    static {
        // Runs once, when the class is first initialised: at the app's start, before the VPN API
        // loads. acjni, which holds the native methods below, loads last, after the libraries it
        // needs, in the order VpnApiImpl loads them.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("acciscocrypto");
        System.loadLibrary("acciscossl");
        System.loadLibrary("vpncommon");
        System.loadLibrary("vpncommoncrypt");
        System.loadLibrary("vpnapi");
        System.loadLibrary("vpnagentutilities");
        System.loadLibrary("acjni");
    }

    public static void SetSNAKEnv(Context context) throws Exception
    {
        if (!setSNAKEnv(context.getApplicationInfo().dataDir))
        {
            throw new Exception("SNAK environment not set");
        }
    }

    public static void SetVpnApiEnv(String dataDir) throws Exception
    {
        if (!setVpnApiEnv(dataDir))
        {
            throw new Exception("VPN API environment not set, data directory: " + dataDir);
        }
    }

    private static native boolean setSNAKEnv(String appDataDir);
    private static native boolean setVpnApiEnv(String dataDir);
}
