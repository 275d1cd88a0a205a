/*
 * Shows the VPN service's connections as a checkable list, lets the user pick the active one, and
 * offers add, edit and delete actions through taps and a long-press menu. onCreate builds an
 * adapter over a list of names and activates a ServiceConnectionManager. Once the service
 * connects, a connection listener and then an info listener are registered, and the list is
 * filled. Service callbacks are posted to the UI thread: connection updates rebuild the names
 * through populateConnections, and state callbacks record the latest StateInfo that
 * isInteractiveState checks before the active connection may change. populateConnections appends
 * the translated "Add VPN" entry last, and the tap and menu handlers find it by that last
 * position.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.helpers.CheckListAdapter;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.VPNState;

import java.util.ArrayList;

public class ConnectionSelectorFragment extends Fragment  {

    /**
     * Tag passed as the entity name to the AppLog calls in this class.
     */
    private static final String ENTITY_NAME = "ConnectionSelectorFragment";

    /**
     * Names shown in the list, in display order: the filtered connection names, then the add
     * entry. ListView positions index straight into this list, so it must stay in step with what
     * the adapter shows.
     */
    private ArrayList<String> mConnectionNames;
    private CheckListAdapter mConnectionNamesAdapter;
    private ServiceConnectionManager mServiceConnMgr;
    /**
     * Service-side connection list. It is null until OnServiceConnected succeeds and is replaced
     * on each ConnectionUpdateCB by populateConnections. SetActive, GetConnection and Delete go
     * through it.
     */
    private IVpnConnectionList mConnList;
    /**
     * Latest VPN state from StateCB. It is null until the first callback, and isInteractiveState
     * treats null as not interactive, so changes are allowed before any state arrives.
     */
    private StateInfo mState;

    /**
     * Request code used when the connection editor is started to add a connection.
     * onActivityResult does not compare it and acts on any returned connection name.
     */
    private static final int ADD_CONNECTION_REQUEST_CODE = 13337;

    /**
     * Item ids given to menu entries in onCreateContextMenu and matched against getItemId in
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_ADD_VPN_ID = 0;
    private static final int CONTEXT_MENU_EDIT_CONNECTION_ID = 3;
    private static final int CONTEXT_MENU_DELETE_CONNECTION_ID = 4;

    /**
     * Info callbacks from the service. Only StateCB does any work; the notice and progress
     * callbacks are empty.
     */
    private IInfoListener mInfoListener = new IInfoListener.Stub()
    {
        @Override
        public void NoticeCB(NoticeInfo noticeInfo) throws RemoteException {
        }

        @Override
        public void StateCB(final StateInfo stateInfo) throws RemoteException {
            // Service callbacks arrive off the UI thread. The state is stored through
            // runOnUiThread, where the tap and result handlers that read it also run.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "StateCB");
                	// store the state information so we can check whether or not we can edit 
                	// the connection list
                    mState = stateInfo;
                }
            });
        }

        @Override
        public void ConnectInProgressCB(ConnectProgressState state) throws RemoteException {
        }

    };

private IConnectionListener mConnectionListener = new IConnectionListener.Stub()
{
    @Override
    public void ConnectionUpdateCB(final IVpnConnectionList connList) throws RemoteException {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ConnectionUpdateCB");
        // Posted to the UI thread because populateConnections rewrites the adapter's backing list
        // and notifies the adapter, which must happen on that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populateConnections(connList);
            }
        });
    }
};

/**
 * Handles a tap on a row. The last row opens the connection editor for a new connection. Any other
 * row tries to make that connection active and then finishes the activity.
 */
AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // set the clicked connection as the active connection
        TextView tv = (TextView) v.findViewById(R.id.tv_check_list_item_text);
        // If the row layout has no text view, the UI ends with a terminal error instead of reading
        // a name.
        if (null == tv) {
            Globals.OnTerminalError(getActivity(),
                    "error: null view for R.id.tv_check_list_item_text");
        }
        else {
            // The row's displayed text is the connection name later passed to SetActive.
            String host = tv.getText().toString();
            // Example: with two connections the list is [A, B, Add VPN], size 3, so a tap at
            // position 2 opens the editor and positions 0 and 1 select A or B.
            if (position == mConnectionNames.size() - 1) {
                // This is the "Add VPN" entry
                Intent i = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT");
                startActivityForResult(i, ADD_CONNECTION_REQUEST_CODE);
            }
            else {   // Attempt to set the connection as active
                try {
                	// While the tunnel is connected, reconnecting or paused, the active connection
                	// may not change. A popup says so, and the early return keeps the activity
                	// open.
                	if (isInteractiveState()) {
                		// create the intent for displaying the "must be disconnected" dialog
                        Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
                        i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", UITranslator.getString(R.string.must_be_disconnected));
                        i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", true);
                        getActivity().startActivity(i);
                		return;
                	}
                    // If SetActive returns false, an error popup shows the no-connection text when
                    // host is null and the MDM-controlled text otherwise. The activity still
                    // finishes afterwards.
                    boolean stat = mConnList.SetActive(host);
                    if (false == stat) {
                        Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
                        i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", host == null ? UITranslator.getString(R.string.no_connection): UITranslator.getString(R.string.mdm_controlled_connection));
                        i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", true);
                        getActivity().startActivity(i);
                    }
                }
                catch(RemoteException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "unable to set active connection: " + host,
                            e);
                }
                // Reached alike after success, after a failed SetActive, or after a
                // RemoteException that was only logged.
                getActivity().finish();
            }
        }
    }

};

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    mConnectionNames = new ArrayList<String>();
    // create the adapter for the connection names array
    mConnectionNamesAdapter = new CheckListAdapter(getActivity(), R.layout.list_item_not_active, mConnectionNames);
    mConnectionNamesAdapter.setNotifyOnChange(true);
    // Callbacks for the service binding: listeners are registered on connect and unregistered
    // before disconnect.
    mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(getActivity()) {
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");
                try {
                    boolean stat = false;
                    // The connection listener is registered first. If that fails, no info listener
                    // is attempted and the UI ends with a terminal error.
                    stat = vpnService.RegisterConnectionListener(mConnectionListener);
                    if(!stat) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterConnectionListener failed");
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.failed_to_register));
                    }
                    else {
                    	// register for VPN info callbacks to get connection state information so we can
                    	// determine whether or not we can edit the connection list
                        stat = vpnService.RegisterInfoListener(mInfoListener);
                        if (!stat) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterInfoListener failed");
                            // The connection listener is unregistered before the terminal error is
                            // raised.
                            vpnService.UnregisterConnectionListener(mConnectionListener);
                            Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.failed_to_register));
                        } else {
	                        // The list is fetched only after both listeners are in place, so any
	                        // later change arrives through ConnectionUpdateCB.
	                        mConnList = mServiceConnMgr.GetService().GetConnectionList();
	                        populateConnections(mConnList);
                        }
                    }
                }
                catch(RemoteException e) {
                    // A RemoteException from either registration ends the UI the same way a false
                    // return does.
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exception occurred while registering callbacks");
                    Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.failed_to_register));
                }
            }

            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg) {
            	// Both listeners are unregistered, with each failure only logged, before deciding
            	// whether to end the activity.
            	boolean stat = false;
                try
                {
                    stat = vpnService.UnregisterConnectionListener(mConnectionListener);
                    if(!stat)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterConnectionListener failed");
                    }
                    stat = vpnService.UnregisterInfoListener(mInfoListener);
                    if(!stat)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterInfoListener failed");
                    }
                }
                catch(android.os.RemoteException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
                }
                // Only a forced shutdown ends the UI. A non-empty message is logged and shown as a
                // terminal error; an empty one just finishes the activity.
                if (isForcedShutdown) {
                    if (shutdownMsg.length() > 0) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg);
                        Globals.OnTerminalError(getActivity(), shutdownMsg);
                    } else {
                        getActivity().finish();
                    }
                }
           }

            @Override
            public void OnServiceDisconnected() { 
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceDisconnected");
            }
        });
    // If Activate fails, the terminal error is raised, but the view setup below still runs.
    boolean stat = mServiceConnMgr.Activate();
    if (!stat) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
        // service has failed to connect - terminate the UI
        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.failed_to_connect_to_service));
    }
    // Sets the activity's content view and wires the list to the adapter, the tap handler and the
    // long-press menu.
    getActivity().setContentView(R.layout.connection_selector_fragment);
    ListView lv = (ListView)getActivity().findViewById(android.R.id.list);
    lv.setAdapter(mConnectionNamesAdapter);
    lv.setOnItemClickListener(mListItemClick);
    registerForContextMenu(lv);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Inflates the same layout separately from the view that onCreate sets on the activity.
	View mainView = inflater.inflate(R.layout.connection_selector_fragment, container, false);
	return mainView;
}

/**
 * Rebuilds the names from a connection list and keeps that list as mConnList. It checks the active
 * connection and appends the add entry. A RemoteException is logged, and the names gathered up to
 * that point stay as they are without an add entry.
 */
private void populateConnections(IVpnConnectionList connList) {
    try{
        // add all of the connections to our list so they can be presented to user as
        // selectable connections; names or hosts longer than 64 characters are skipped
    	mConnectionNames.clear();
    	mConnList = connList;
        for (String connectName: connList.GetAllNames()) {
            // The limit is inclusive: a 64-character name is kept, while a 65-character one is
            // logged and skipped. A null name passes this check.
            if (null != connectName && 64 < connectName.length()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "connectName " + connectName + " " + getString(R.string.host_name_too_long));
                continue;
            }
            // The same 64-character limit applies to the connection's host. A connection the list
            // does not return, or one with no host, passes.
            if (connList.GetConnection(connectName) != null &&
                connList.GetConnection(connectName).GetHost() != null &&
                64 < connList.GetConnection(connectName).GetHost().length()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "host address " + connList.GetConnection(connectName).GetHost() + " " + getString(R.string.host_addr_too_long));
                continue;
            }
            mConnectionNames.add(connectName);
        }
        // The active connection is marked checked by name before the add entry is appended.
        mConnectionNamesAdapter.setConnectionToChecked(mConnList.GetActive());
        populateAddConnectionEntry();
    }
    catch(RemoteException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Error, unable to populate connections");
        e.printStackTrace();
    }
}

/**
 * Appending last puts the add entry at size minus one, the position the tap and menu handlers
 * test.
 */
private void populateAddConnectionEntry() {
    // add a new element to the connection name list so that users will have an
    // "Add Connection" option
    mConnectionNames.add(UITranslator.getString(R.string.add_vpn));
    mConnectionNamesAdapter.notifyDataSetChanged();
}

/**
 *
 * Handles activity results
 *
 * @param requestCode - id for request to identify in case of outstanding requests
 * @param resultCode - result code
 * @param data - result data, may carry the name of the edited connection
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any returned intent that carries a connection name is handled, whatever the requestCode or
    // resultCode. A null intent changes nothing.
    super.onActivityResult(requestCode, resultCode, data);
    if (data != null){
        String newConn = data.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME");
        if(newConn != null ) {
        	// The returned connection becomes active only outside the interactive states. The
        	// check mark is set to it either way.
        	if (false == isInteractiveState()) {
        		// Only set new connection if in disconnected states
	            try {
	                mConnList.SetActive(newConn);
	            }
	            catch(RemoteException e) {
	                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unable to set active connection: " + newConn, e);
	            }
        	}
            // Check the connection returned by the connection editor
        	mConnectionNamesAdapter.setConnectionToChecked(data.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME"));
        }
    }
}

@Override
public void onDestroy() {
    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
    // Pairs with the Activate call in onCreate.
    mServiceConnMgr.Deactivate();
    super.onDestroy();
}

/**
 * Builds the long-press menu. The add entry offers only Add VPN. A connection offers Edit and
 * Delete, with Delete disabled for imported-profile and MDM-imported connections.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo  info;
    try {
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    } catch (ClassCastException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bad menuInfo", e);
        return;
    }
    MenuItem mi;
    menu.setHeaderTitle(UITranslator.getString(R.string.select_action)); 
    // info.position indexes mConnectionNames directly, matching the rows, as in the tap handler.
    String selectedName = mConnectionNames.get(info.position);
    if (info.position == mConnectionNames.size() - 1) {
        // This is the "Add Connection" entry
        mi = menu.add(0, CONTEXT_MENU_ADD_VPN_ID, 0, UITranslator.getString(R.string.add_vpn));
    } else {
        // This is regular connection entry
        boolean allowDelete = true;
        try {
            VpnConnection conn = mConnList.GetConnection(selectedName);
            if (null != conn) {
                // Imported profile and MDM connections may not be deleted
                if (ConnectionType.Profile_Imported == conn.GetType() || conn.IsMDMImported()) {
                	allowDelete = false;
                }
                }  else {
                // A name the service no longer returns gets a menu with only the header title.
                return;
            }
        } catch (RemoteException e) {
            // After a RemoteException, allowDelete stays true, so Delete is offered enabled.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException occurred when trying to get the connection list", e);
        }
        menu.add(0, CONTEXT_MENU_EDIT_CONNECTION_ID, 0, UITranslator.getString(R.string.edit_connection));
        mi = menu.add(0, CONTEXT_MENU_DELETE_CONNECTION_ID, 0, UITranslator.getString(R.string.delete_connection));
        // Disable the "Delete Connection" menu item for imported and MDM connections
        mi.setEnabled(allowDelete);
    }
}

/**
 * Returns true for a handled, enabled item. A bad menuInfo, a disabled item or an unknown id
 * returns false.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    AdapterView.AdapterContextMenuInfo info;
    try {
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    } catch (ClassCastException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bad menuInfo", e);
        return result;
    }
    if (item.isEnabled()) {
        final String selectedConnection = mConnectionNames.get(info.position);
        if (CONTEXT_MENU_DELETE_CONNECTION_ID == item.getItemId() ) {
            // show a dialog which confirms the delete request
            try {
                // The connection object is looked up now and captured by the dialog. The Yes
                // handler deletes this object, not whatever name sits at that position later.
                final VpnConnection connectionForDelete = mConnList.GetConnection(selectedConnection);

                if (null != connectionForDelete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(String.format(UITranslator.getString(R.string.confirm_connection_delete), selectedConnection));
                    builder.setCancelable(true);
                    builder.setTitle(UITranslator.getString(R.string.confirm_connection_delete_title));
                    builder.setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                boolean deleteStat;
                                    // On success the local list is updated at once, without
                                    // waiting for ConnectionUpdateCB. ArrayList.remove(Object)
                                    // drops the first entry equal to the name.
                                    deleteStat = mConnList.Delete(connectionForDelete);
                                if(false == deleteStat) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "error deleting connection");
                                    Globals.PopupError(ConnectionSelectorFragment.this.getActivity(), UITranslator.getString(R.string.unable_to_remove) + selectedConnection);
                                    return;
                                }
                                else {
                                    // remove the connection from the list of names
                                    mConnectionNames.remove(selectedConnection);
                                    mConnectionNamesAdapter.notifyDataSetChanged();
                                    Toast.makeText(ConnectionSelectorFragment.this.getActivity().getBaseContext(), UITranslator.getString(R.string.connection_removed) + selectedConnection, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (RemoteException e) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exception deleting connection", e);
                                Globals.PopupError(ConnectionSelectorFragment.this.getActivity(), UITranslator.getString(R.string.unable_to_remove) + selectedConnection);
                                return;
                            }
                            finally {
                                // The finally block runs after the early returns too, so the
                                // dialog is dismissed on success, on failure and on exception.
                                dialog.dismiss();
                            }
                        };
                    });
                    builder.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Error: Unable to find connection that needs to be deleted");
                }
            }
            catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "error: delete connection failed", e);
            }
        }
        else if (CONTEXT_MENU_EDIT_CONNECTION_ID == item.getItemId() ) {
            // Edit passes the name as an extra through startActivity, so no result comes back to
            // onActivityResult. The add paths use startActivityForResult.
            Intent i = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT");
            i.putExtra("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME", selectedConnection);
            startActivity(i);
        }
        else if (CONTEXT_MENU_ADD_VPN_ID == item.getItemId()) {
            Intent i = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT");
            startActivityForResult(i, ADD_CONNECTION_REQUEST_CODE);
        }
        else {
            return result;
        }
    result = true;
    }

    return result;
}

/**
 * True only when a state has been received and it is CONNECTED, RECONNECTING, PAUSING or
 * OPENPAUSED. Any other state, or none yet, lets the active connection change.
 */
private boolean isInteractiveState() {
	return (null != mState && (VPNState.CONNECTED == mState.getState() ||
			   VPNState.RECONNECTING == mState.getState() ||
			   VPNState.PAUSING == mState.getState() ||
			   VPNState.OPENPAUSED == mState.getState())
		);
}

}
