/*
 * Shows a predefined alert in response to a matching broadcast action. onReceive looks up the
 * intent's action in a static table and calls show with the receiving context, or logs an error
 * when the action has no entry.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.HashMap;
import java.util.Map;

public class AlertReceiver extends BroadcastReceiver
{
    private static final String ENTITY_NAME = "AlertReceiver";
    private static final String NAT46_WARNING = "com.cisco.anyconnect.vpn.android.CLAT46_ACTION";
    /**
     * Holds a single entry, mapping the CLAT46 action to a popup with the NAT 464 title and text
     * plus the "nat_464_impact_ack" string; the table is filled once, when the class loads.
     */
    private static final Map<String, VpnAlert> mActionAlertMap = new HashMap<String, VpnAlert>()
    {
        {
            put(NAT46_WARNING, new VpnAlertPopup(R.string.nat_464_warning_title,
                                                 R.string.nat_464_warning_text,
                                                 "nat_464_impact_ack"));
        }
    };

    @Override
    public void onReceive(Context context, Intent intent)
    {
        VpnAlert alert = mActionAlertMap.get(intent.getAction());
        if (alert == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "No alert found for action=" + intent.getAction());
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "samdebug found alert: " + alert);
            alert.show(context);
        }
    }
}
