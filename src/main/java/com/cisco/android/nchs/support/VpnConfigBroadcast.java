/*
 * Sends broadcasts announcing VPN DNS changes: one when DNS is restored and one when DNS is
 * configured, which carries the server list and search domain as extras.
 */
package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class VpnConfigBroadcast {

    /**
     * On restore DNS
     */
    public static void onRestoreDns(Context inContext) {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.VPN_DNS_RESTORED");
        inContext.sendBroadcast(intent);
    }

    /**
     * On configure DNS
     */
    public static void onConfigDns(Context inContext, List<String>dnsServers, String mDnsSearch) {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.VPN_DNS_CONFIGURED");
        // putStringArrayListExtra needs an ArrayList, hence the copy. dnsServers must be non-null
        // or the constructor throws.
        intent.putStringArrayListExtra("VPN_DNS_SERVERS", new ArrayList<String>(dnsServers));
        intent.putExtra("VPN_DNS_SEARCH", mDnsSearch);
        inContext.sendBroadcast(intent);
    }

}
