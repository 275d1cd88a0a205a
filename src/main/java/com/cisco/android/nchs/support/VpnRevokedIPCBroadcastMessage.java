package com.cisco.android.nchs.support;

import android.content.Intent;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.ipc.IIPCBroadcastMessage;

/**
 * The user or the system took the VPN away from the app; the event has no arguments.
 */
public class VpnRevokedIPCBroadcastMessage implements IIPCBroadcastMessage {

    public VpnRevokedIPCBroadcastMessage(Intent intent) {
    }

    @Override
    public byte[] getMessageBytes() {
        return new byte[0];
    }

    @Override
    public BroadcastOpcode getOpCode() {
        return BroadcastOpcode.VPN_REVOKED_EVENT;
    }
}
