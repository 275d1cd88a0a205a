/*
 * Holds a snapshot of tunnel status and traffic counters, with every scalar value kept as text,
 * plus arrays of secure and non-secure routes, tunneled and blocked apps, and per-protocol
 * details. Only hasProtocolInfo carries any logic.
 */
package com.cisco.anyconnect.vpn.jni;

public class VPNStats {
		public String proxyAddress;
		public String proxyPort;
		public String proxyHostName;

	    public String state;
	    public String enable;
	    public String disable;
	    public String fipsMode;

	    public String unconfirmed;
	    public String trustedNetworkDetectionMode;
	    public String tunnelingMode;
	    
	    public String clientAddress;
	    public String clientAddressV6;
	    public String serverAddress;
	    public String serverAddressV6;
	    public String serverHostName;
	    
	    public String timeConnected;

	    public String inboundBypassed;
	    public String outboundBypassed;
	    public String inboundDiscarded;
	    public String outboundDiscarded;

	    /**
	     * These counters are strings, so callers must parse them before any arithmetic or
	     * comparison.
	     */
	    public String bytesSent;
	    public String bytesReceived;
	    public String packetsSent;
	    public String packetsReceived;
	    public String controlBytesSent;
	    public String controlBytesReceived;
	    public String controlPacketsSent;
	    public String controlPacketsReceived;
	    public String encryptedBytesSent;
	    public String encryptedBytesReceived;
	    public String encryptedPacketsSent;
	    public String encryptedPacketsReceived;
	    public String compressedBytesSent;
	    public String compressedBytesReceived;
	    public String compressedPacketsSent;
	    public String compressedPacketsReceived;

	    public RouteInfo[] secureRoutes;
	    public RouteInfo[] nonSecureRoutes;

	    public String[] tunneledApps;
	    public String[] blockedApps;
	    
	    public ProtocolInfo[] protocolInfo;
	    
	    /**
	     * True only when protocolInfo is non-null and holds at least one element; a null array and
	     * a zero-length array both give false, so after a true result element 0 can be read.
	     */
	    public boolean hasProtocolInfo() {
	    	return protocolInfo != null && protocolInfo.length != 0;
	    }

	}
