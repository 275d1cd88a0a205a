/*
 * Shows each native component's state in a list, fed by the host service over its binder
 * interface. onCreate registers a broadcast receiver and binds to NetworkComponentHostService. The
 * first list appears when the binding connects, and after that every
 * NCHS_COMPONENT_STATE_UPDATED_INTNET broadcast rebuilds it through refresh(). mNCHS is the state
 * the callbacks share: it is set on connect, cleared on disconnect, and checked by refresh(), so
 * broadcasts that arrive while unbound change nothing. onDestroy undoes both the receiver and the
 * binding.
 */
package com.cisco.android.nchs;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Lists the native components and their states, as the host service reports them; the list is
 * refreshed whenever a component's state changes.
 */
public class ComponentStatusActivity extends ListActivity
{
    private static final String ENTITY_NAME = "ComponentStatusActivity";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. The connection
     * callbacks and this activity's receiver both run on the main thread, so the field is only
     * read and written there.
     */
    private INetworkComponentHostService mNCHS;

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mNCHS = INetworkComponentHostService.Stub.asInterface(service);
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mNCHS = null;
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        registerReceiver(mStateReceiver, new IntentFilter("NCHS_COMPONENT_STATE_UPDATED_INTNET"));
        Intent intent = new Intent(INetworkComponentHostService.class.getName());
        intent.setClass(this, NetworkComponentHostService.class);
        if (!bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to bind to NCHS");
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(mStateReceiver);
        unbindService(mConnection);
        super.onDestroy();
    }

    private void refresh()
    {
        if (null == mNCHS)
        {
            return;
        }
        NativeComponentInfo[] info = null;
        try
        {
            info = mNCHS.GetAllComponentInfo();
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "GetAllComponentInfo failed", e);
        }
        // A failed call or a null reply shows an empty list instead of keeping the previous one,
        // and the adapter never gets a null array.
        if (null == info)
        {
            info = new NativeComponentInfo[0];
        }
        setListAdapter(new NativeComponentInfoAdapter(info, getLayoutInflater()));
    }
}
