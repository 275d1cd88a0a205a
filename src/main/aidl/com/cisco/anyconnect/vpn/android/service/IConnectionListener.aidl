package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;

interface IConnectionListener {
	void ConnectionUpdateCB(IVpnConnectionList connList);
}
