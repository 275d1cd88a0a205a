/*
 * Reacts to connectivity change broadcasts by asking the VPN service to handle a mobile MMS
 * network coming up. onReceive reads the NetworkInfo extra and logs its type. It starts VpnService
 * with the MMS_INTERFACE_UP action only when the network is connected and of the MMS type, and the
 * prerequisite check reports no AVF privileges.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

@SuppressWarnings("deprecation")
public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Local copies of the platform's mobile network type numbers, used both for the MMS test and
	 * for readable log labels.
	 */
	private static final int TYPE_MOBILE_MMS= 2;
	private static final int TYPE_MOBILE_HIPRI = 5;
	/**
	 * When the Mobile MMS interface becomes connected and the app does not
	 * hold AVF privileges, asks the VPN service to handle the MMS interface
	 * coming up.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (ni == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                                   ENTITY_NAME,
                                   "NetworkInfo is null.");
			return;
		}

		final NetworkInfo.State state = ni.getState();
		int type = ni.getType();

		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                               ENTITY_NAME,
                               "network info type="+getNetworkTypeString(type)+
                                    " id="+type);

		// The prerequisite check is evaluated first, so it runs for every broadcast that carries
		// network info, not only MMS ones.
		if (Prerequisites.Permissions.HAVE_AVF_PRIVS!=Prerequisites.CheckPrerequisites(context)
				&& NetworkInfo.State.CONNECTED == state
				&& TYPE_MOBILE_MMS == type) {

			Intent i = new Intent();
			i.setClass(context, VpnService.class);

			// fill in the action for any more specialized processing
			i.setAction("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP");
			context.startService(i);
		}
	}

    private static String getNetworkTypeString(int type)
    {
        switch(type)
        {
            case TYPE_MOBILE_MMS:
                return "Mobile MMS";
            case TYPE_MOBILE_HIPRI:
                return "Mobile HIPRI";
            default:
                // Any type other than the two constants is logged under this generic label, with
                // its numeric id alongside.
                return "Unknown Interface Type";
        }
    }
    
	
	private final static String ENTITY_NAME = "NetworkChangeReceiver";
    

}
