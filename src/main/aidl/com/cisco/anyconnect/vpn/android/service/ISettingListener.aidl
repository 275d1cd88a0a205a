package com.cisco.anyconnect.vpn.android.service;

interface ISettingListener {
	void SettingChangedCB(String key, String value);
	void SettingUserControllableChangedCB(String key, boolean isUserControllable);
}
