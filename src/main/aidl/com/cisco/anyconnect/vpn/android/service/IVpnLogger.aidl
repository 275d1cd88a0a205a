package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.ACLogEntryParcel;

interface IVpnLogger {
	List<ACLogEntryParcel> GetAllMessages();
}
