/*
 * Captures a connectivity intent's state when constructed and encodes it as two arguments for the
 * broadcast server each time getMessageBytes is called.
 */
package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCBroadcastMessage;

import java.util.ArrayList;

/**
 * A change of network connectivity: BOOLEAN whether any network is connected, then INT the type
 * (ConnectivityManager.TYPE_*) of the network the change is about, -1 if none is named.
 */
public class ConnectivityIPCBroadcastMessage implements IIPCBroadcastMessage {

    private final boolean mConnected;
    private final int mNetworkType;

    @SuppressWarnings("deprecation")
    public ConnectivityIPCBroadcastMessage(Context context, Intent intent) {
        // A missing EXTRA_NO_CONNECTIVITY counts as connected. For example, an intent with that
        // extra set true and network info of TYPE_WIFI gives false and 1.
        mConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // Without network info in the intent, the type falls back to -1.
        mNetworkType = (null == info) ? -1 : info.getType();
    }

    @Override
    public byte[] getMessageBytes() {
        // A fresh list is built on each call from the fixed fields, so repeated calls give equal
        // bytes.
        ArrayList<ArgumentMapping> arguments = new ArrayList<ArgumentMapping>();
        arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.BOOLEAN, mConnected));
        arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.INT, mNetworkType));
        return ArgumentMapping.convertArgumentMappingListToByteArray(arguments);
    }

    @Override
    public BroadcastOpcode getOpCode() {
        return BroadcastOpcode.NETWORK_CONNECTIVITY_EVENT;
    }
}
