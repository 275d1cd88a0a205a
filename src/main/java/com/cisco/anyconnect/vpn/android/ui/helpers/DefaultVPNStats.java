package com.cisco.anyconnect.vpn.android.ui.helpers;

import com.cisco.anyconnect.vpn.jni.VPNStats;

/**
 * Stats shown before the service has sent any: every value the stats screen reads holds the given
 * "not available" text, and there are no routes, apps or protocols.
 */
public class DefaultVPNStats extends VPNStats {
    public DefaultVPNStats(String notAvailable) {
        state = notAvailable;
        tunnelingMode = notAvailable;
        trustedNetworkDetectionMode = notAvailable;
        timeConnected = notAvailable;
        clientAddress = notAvailable;
        serverAddress = notAvailable;
        clientAddressV6 = notAvailable;
        bytesSent = notAvailable;
        bytesReceived = notAvailable;
        packetsSent = notAvailable;
        packetsReceived = notAvailable;
        controlPacketsSent = notAvailable;
        controlPacketsReceived = notAvailable;
        fipsMode = notAvailable;
    }
}
