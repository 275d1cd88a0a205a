package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.VpnConnection;

interface IVpnConnectionList {
	VpnConnection CreateNew();
	boolean Delete(in VpnConnection conn);
	List<String> GetAllNames();
	int Save(in VpnConnection conn);
	boolean SetActive(String connName);
	String GetActive();
	VpnConnection GetConnection(String connName);
}
