// Stand-in for the Samsung Knox SDK's KnoxVpnState, which cannot be had: the connection states a
// VPN vendor reports to the Knox framework, by ordinal.
package com.sec.enterprise.mdm.services.vpn.knoxvpn;

public enum KnoxVpnState {
    KNOX_UNKNOWN,
    KNOX_IDLE,
    KNOX_CONNECTING,
    KNOX_CONNECTED,
    KNOX_DISCONNECTING,
    KNOX_DELETED
}
