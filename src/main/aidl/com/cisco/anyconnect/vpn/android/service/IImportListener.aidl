package com.cisco.anyconnect.vpn.android.service;

interface IImportListener {
	void RestoreDefaultL10nDataCB(boolean status);
	void ImportServerL10nDataCB(boolean status);
}
