package com.cisco.anyconnect.vpn.android.service;

import android.content.Context;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * What a ServiceConnectionManager tells its owner about the binding to the VPN service. Only
 * OnServiceConnected must be implemented; the rest have defaults.
 */
public abstract class ServiceConnectionCB
{
    private static final String ENTITY_NAME = "ServiceConnectionCB";

    private final Context mContext;

    public ServiceConnectionCB(Context context)
    {
        mContext = context;
    }

    public Context GetContext()
    {
        return mContext;
    }

    /** The service is bound and ready for requests. */
    public abstract void OnServiceConnected(IVpnService vpnService);

    /** The binding is about to be dropped, because of a shutdown or a Deactivate. */
    public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg)
    {
    }

    /** The service went away unexpectedly; the binding stays and reconnects when it returns. */
    public void OnServiceDisconnected()
    {
    }

    public void ShowConnectingMessage()
    {
        Toast.makeText(mContext, UITranslator.getString(R.string.connection_progress_initializing), Toast.LENGTH_SHORT).show();
    }

    public void OnBindTimeout()
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "VPN service did not become ready in time");
        Toast.makeText(mContext, UITranslator.getString(R.string.failed_to_connect_to_service), Toast.LENGTH_LONG).show();
    }
}
