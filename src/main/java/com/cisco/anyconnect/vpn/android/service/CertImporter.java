/*
 * Tracks whether a PKCS#12 certificate import is under way and gates new imports on VPN and
 * connect state. StartImportPKCS12 sets the in-progress flag once the API accepts the request, and
 * OnImportCompleted clears it. OnImportCompleted must be called when the import ends, or CanImport
 * stays false.
 */
package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IVpnApi;
import com.cisco.anyconnect.vpn.jni.VPNState;

class CertImporter {
	private static final String ENTITY_NAME = "CertImporter";
	
	private boolean mIsImportInProgress;

	/**
	 * True only when the VPN is fully disconnected or connected, no connect action is pending and
	 * no import is running.
	 */
	boolean CanImport(VPNState vpnState, ConnectProgressState connectProgressState) {
		 return ((VPNState.DISCONNECTED == vpnState || VPNState.CONNECTED == vpnState) &&
				 ConnectProgressState.NoAction == connectProgressState &&
				 !mIsImportInProgress);
	}
	
	boolean StartImportPKCS12(IVpnApi vpnAPI, byte[] pData)
	{
		// Null inputs are logged and give false without calling the API or touching the flag.
		boolean bResult = false;
		if (vpnAPI == null)
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null API for importPKCS12");
		else if (pData == null)
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null cert data for importPKCS12");
		else {
		    boolean stat = vpnAPI.RequestImportPKCS12(pData);
	
		    if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IVpnAPI RequestImportPKCS12 failed");
		    } else {
		    	mIsImportInProgress = true;
		    	bResult = true;
		    }
		}
		return bResult;
	}
	
	byte[] ImportPKCS12WithPassword(IVpnApi vpnAPI, byte[] pData, String pcsPass12)
	{
		byte[] byImportedData = null;
		if (vpnAPI == null)
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null API for importPKCS12");
		else if (pData == null)
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null cert data for importPKCS12");
		else {
			// Synchronous, unlike StartImportPKCS12: the in-progress flag is left alone and the
			// API's result is returned directly, or null on null inputs.
			byImportedData = vpnAPI.ImportPKCS12WithPassword(pData, pcsPass12);
		}
        return byImportedData;
	}

	boolean IsImportInProgress() {
		return mIsImportInProgress;
	}
	
	void OnImportCompleted() {
		mIsImportInProgress = false;
	}

}
