package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.ISettingListener;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;

interface IPrivateVpnService {
	VpnServiceResult Connect(in VpnConnection conn, int clientType);
	VpnServiceResult Disconnect(int clientType);
	String GetSetting(String key, String defaultValue);
	boolean IsSettingUserControllable(String key);
	boolean SetSetting(String key, String value);
	boolean SetSettingUserControllable(String key, boolean isUserControllable);
	boolean SetDefaultSetting(String key);
	List<String> getTunneledApps();
	List<String> getBlockedApps();
	boolean RegisterSettingListener(ISettingListener cb);
	boolean UnregisterSettingListener(ISettingListener cb);
	boolean isDisconnected();
}
