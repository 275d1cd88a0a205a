package com.cisco.anyconnect.vpn.android.service;

interface IServiceStateListener {
	void ServiceReadyCB();
	void ServiceShutdownCB(String shutdownMsg);
}
