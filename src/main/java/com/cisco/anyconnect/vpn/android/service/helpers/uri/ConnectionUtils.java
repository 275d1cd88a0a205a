package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.JniHashMapParcel;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.JniHashMap;

import java.util.ArrayList;

/**
 * Carries out the connection requests of a URI: connect (finding or creating the entry),
 * disconnect and create. Connect and disconnect are handed to the VPN service as start commands.
 */
public class ConnectionUtils
{
    private static final String ENTITY_NAME = "ConnectionUtils";

    private final IImportOperationCB mCB;
    private final Context mContext;
    private final IVpnService mVpnService;

    public ConnectionUtils(IImportOperationCB cb, Context context, IVpnService vpnService)
    {
        mCB = cb;
        mContext = context;
        mVpnService = vpnService;
    }

    /**
     * The saved connection with the name, else the first with the host; null if none (or both
     * are null).
     */
    public static VpnConnection getConnection(String name, String host, IVpnService vpnService)
    {
        try
        {
            IVpnConnectionList list = vpnService.GetConnectionList();
            VpnConnection conn = (null == name) ? null : list.GetConnection(name);
            if (null == conn && null != host)
            {
                for (String connName : list.GetAllNames())
                {
                    VpnConnection c = list.GetConnection(connName);
                    if (null != c && host.equalsIgnoreCase(c.GetHost()))
                    {
                        return c;
                    }
                }
            }
            return conn;
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to read the connection list", e);
            return null;
        }
    }

    /**
     * Connects to the connection named or with the host (created if there is none and a host is
     * given), or to the active one when neither is given.
     */
    public boolean processConnect(String name, String host, JniHashMap prefill, ArrayList<String> onSuccess,
            ArrayList<String> onError)
    {
        VpnConnection conn = getConnection(name, host, mVpnService);
        if (null == conn && null != host)
        {
            conn = createConnection((null == name) ? host : name, host, null, null, null, null, null);
            if (null == conn)
            {
                return false;
            }
        }

        Intent intent = new Intent(Globals.ACTION_CONNECT);
        intent.setClass(mContext, VpnService.class);
        if (null != conn)
        {
            intent.putExtra(Globals.EXTRA_CONNECTION_NAME, conn.GetName());
        }
        intent.putStringArrayListExtra(Globals.EXTRA_CONNECTION_SUCCESS_URI, onSuccess);
        intent.putStringArrayListExtra(Globals.EXTRA_CONNECTION_FAILURE_URI, onError);
        if (null != prefill)
        {
            try
            {
                intent.putExtra(Globals.EXTRA_CONNECTION_PREFILL, new JniHashMapParcel(prefill.getMap()));
            }
            catch (JniHashMap.JniHashMapCreateException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid prefill", e);
                return false;
            }
        }
        intent.putExtra(Globals.EXTRA_IS_WIDGET, false);
        mCB.LaunchActivityOrService(intent, true);
        mCB.ImportEndCB(true, null, null);
        return true;
    }

    public void processDisconnect(ArrayList<String> onSuccess, ArrayList<String> onError)
    {
        Intent intent = new Intent(Globals.ACTION_DISCONNECT);
        intent.setClass(mContext, VpnService.class);
        intent.putStringArrayListExtra(Globals.EXTRA_CONNECTION_SUCCESS_URI, onSuccess);
        intent.putStringArrayListExtra(Globals.EXTRA_CONNECTION_FAILURE_URI, onError);
        mCB.LaunchActivityOrService(intent, true);
        mCB.ImportEndCB(true, null, null);
    }

    /**
     * Saves a new connection: "usecert" false disables certificate authentication; an IPsec
     * protocol takes the authentication mode and IKE identity.
     */
    public boolean processCreate(String name, String host, String usecert, String certCommonName, String protocol,
            String authentication, String ikeIdentity)
    {
        VpnConnection conn = createConnection(name, host, usecert, certCommonName, protocol, authentication, ikeIdentity);
        if (null != conn)
        {
            mCB.ImportEndCB(true, String.format(UITranslator.getString(R.string.uri_connection_created), name), null);
        }
        return null != conn;
    }

    private VpnConnection createConnection(String name, String host, String usecert, String certCommonName,
            String protocol, String authentication, String ikeIdentity)
    {
        try
        {
            IVpnConnectionList list = mVpnService.GetConnectionList();
            VpnConnection conn = list.CreateNew();
            conn.SetName(name);
            conn.SetHost(host);
            if (ConnectProtocolType.Ipsec.name().equalsIgnoreCase(protocol))
            {
                conn.SetIsIPsecUsed(true);
                conn.SetIPsecAuthModeViaURI(authentication);
                conn.SetIKEIdentity(ikeIdentity);
            }
            if (Boolean.FALSE.toString().equalsIgnoreCase(usecert))
            {
                conn.SetCertAuthMode(CertAuthMode.Disabled);
            }
            if (null != certCommonName)
            {
                conn.SetCertCommonName(certCommonName);
            }
            int errors = list.Save(conn);
            if (0 != errors)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "connection not saved, validation errors: " + errors);
                return null;
            }
            return conn;
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to save the connection", e);
            return null;
        }
    }
}
