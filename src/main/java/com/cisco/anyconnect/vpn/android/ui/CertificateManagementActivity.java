package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.anyconnect.ui.util.TabListener;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ManagedCertificate;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertificateManagementListAdapter;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages client ("AnyConnect"), system and server certificates, one action bar tab per type. Each
 * tab's tag holds the type number used for every service call and list lookup: 0 is client, 1 is
 * system and 2 is server.
 */
public class CertificateManagementActivity extends ACActivity
{
    private static final String ENTITY_NAME = "CertificateManagementActivity";
    private static final int IMPORT_CERTIFICATE_REQUEST = 1;

    private static final int OPTION_MENU_IMPORT_CERTIFICATE = 0;
    private static final int OPTION_MENU_CLEAR_ALL = 1;

    /**
     * Item ids 0 and 1 double as the ids matched in onOptionsItemSelected. The list is
     * unmodifiable, so the static menu definition can't be changed at run time.
     */
    private static final List<ACOptionsMenuItem> OPTION_MENU_ITEMS;
    static {
        List<ACOptionsMenuItem> items = new ArrayList<ACOptionsMenuItem>() {
            {
                add(new ACOptionsMenuItem(OPTION_MENU_IMPORT_CERTIFICATE, R.string.btn_import, -1));
                add(new ACOptionsMenuItem(OPTION_MENU_CLEAR_ALL, R.string.cert_management_btn_clear_all_label, -1));
            }
        };

        OPTION_MENU_ITEMS = Collections.unmodifiableList(items);
    }

    private IVpnService mVpnService;

    private CertListFragment mAnyConnectList;
    private CertListFragment mSystemList;
    private CertListFragment mServerList;
    private AlertDialog mDialog;
    private ProgressDialog mSpinner;
    private INetworkComponentSupportService mNcss;
    private boolean mNcssBindRequested = false;
    private ExecutorService mExecutorService;

    private final List<ICertificateListener> mCertificateListeners = new LinkedList<ICertificateListener>();

    /**
     * Only the client tab allows import. An unknown type is logged and leaves the item in whatever
     * state it was in.
     */
    void updateImportMenuItem()
    {
        switch(getCurrentCertType()) {
        case ManagedCertInfo.CERT_TYPE_CLIENT:
            setMenuItemEnabled(OPTION_MENU_IMPORT_CERTIFICATE, true);
            break;
        case ManagedCertInfo.CERT_TYPE_SYSTEM_TRUSTED:
            setMenuItemEnabled(OPTION_MENU_IMPORT_CERTIFICATE, false);
            break;
        case ManagedCertInfo.CERT_TYPE_SERVER:
            setMenuItemEnabled(OPTION_MENU_IMPORT_CERTIFICATE, false);
            break;
        default:
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected cert type for display: " + getCurrentCertType());
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch(item.getItemId())
        {
        case OPTION_MENU_IMPORT_CERTIFICATE:
            // The result comes back through onActivityResult, which refreshes the list only for
            // this request code.
            startActivityForResult( new Intent("com.cisco.anyconnect.vpn.android.IMPORT_CERTIFICATE_SHOW_INTENT"), IMPORT_CERTIFICATE_REQUEST );
            break;
        case OPTION_MENU_CLEAR_ALL:
            confirmDeleteAllCertificates();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        super.onCreate(savedInstanceState);

        setOptionsMenu(OPTION_MENU_ITEMS);

        // Create executor service
        mExecutorService = Executors.newSingleThreadExecutor();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create fragments for each different type of cert to manage.
        mAnyConnectList = new CertListFragment(this);
        mSystemList = new CertListFragment(this);
        mServerList = new CertListFragment(this);

        // Tabs are added in the order client, server, system, so tab position doesn't match the
        // type number. Always read the type from the tag, never from the position.
        ActionBar.Tab tab = actionBar.newTab()
                                     .setText( UITranslator.getString(R.string.cert_management_user_tab_header) )
                                     .setTag(ManagedCertInfo.CERT_TYPE_CLIENT)  // Tag the tab with cert type (AnyConnect client).
                                     .setTabListener(new TabListener<CertListFragment>(mAnyConnectList));
        // The client tab is selected first, so it is the tab shown at start.
        actionBar.addTab(tab, true);

        tab = actionBar.newTab()
                       .setText( UITranslator.getString(R.string.cert_management_server_tab_header) )
                       .setTag(ManagedCertInfo.CERT_TYPE_SERVER)  // Tag the tab with cert type (server).
                       .setTabListener(new TabListener<CertListFragment>(mServerList));
        actionBar.addTab(tab);

        tab = actionBar.newTab()
                       .setText( UITranslator.getString(R.string.cert_management_system_tab_header) )
                       .setTag(ManagedCertInfo.CERT_TYPE_SYSTEM_TRUSTED)  // Tag the tab with cert type (system).
                       .setTabListener(new TabListener<CertListFragment>(mSystemList));
        actionBar.addTab(tab);

        // If the VPN service can't be activated, the activity ends and the NCSS bind is never
        // tried.
        boolean stat = mVPNServiceConnection.Activate();
        if (stat == false)
        {
            Globals.OnTerminalError( this, UITranslator.getString(R.string.failed_to_connect_to_service) );
            finish();
        }
        else
        {
            Intent i = new Intent(INetworkComponentSupportService.class.getName());
            i.setClassName(this, NetworkComponentHostService.class.getName());
            // Failing to bind only logs a warning. The admin certificate list then stays empty,
            // and no id counts as administrative.
            boolean status = this.bindService(i, mNcssConnection, BIND_AUTO_CREATE);
            mNcssBindRequested = true;
            if ( !status )
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Failed to bind to NCSS");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mVPNServiceConnection.Deactivate();
        clearPopups();

        // shutdown() lets queued tasks finish but accepts no new ones.
        mExecutorService.shutdown();
        if (mNcssBindRequested)
        {
            unbindService(mNcssConnection);
        }
    }

    /**
     * Creates a separate summary for the certificate being clicked and displays it.
     *
     * @param managedCert The certificate whose details are shown.
     */
    private boolean viewCertficateDetails(ManagedCertificate managedCert)
    {
        // Populate the certificate details summary page and display it
        VpnCertificate cert = new VpnCertificate( managedCert.GetDerBlob() );
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT");
        i.putExtra("VpnCertificate", cert);
        startActivity(i);

        return true;
    }

    /**
     * Gets the list of AnyConnect, System, or Server certificates depending on which tab is selected.
     *
     * All of the service calls are performed on a background thread.
     */
    private void updateCertLists()
    {
        showSpinner();

        // Get the cert type associated with the currently selected tab
        final int certType = getCurrentCertType();

        Runnable task = new Runnable() {

            public void run() {

                try
                {
                    // Get the list of certificates of the appropriate type for the selected tab
                    final List<ManagedCertificate> certList = mVpnService.EnumerateCertificates(certType);
                    // A null list means the enumeration failed. The spinner is dismissed here
                    // because the return skips the dismiss at the end.
                    if (certList == null)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "EnumerateCertificates failed.");
                        dismissSpinner();
                        return;
                    }

                    // Adapter and menu changes must happen on the UI thread, so the result is
                    // handed back there.
                    runOnUiThread( new Runnable() {
                        public void run() {
                            // Update the appropriate cert list UI based on which tab is selected
                            switch (certType)
                            {
                            case ManagedCertInfo.CERT_TYPE_CLIENT:
                                mAnyConnectList.getAdapter().updateCertificateList(certList);
                                break;
                            case ManagedCertInfo.CERT_TYPE_SYSTEM_TRUSTED:
                                mSystemList.getAdapter().updateCertificateList(certList);
                                break;
                            case ManagedCertInfo.CERT_TYPE_SERVER:
                                mServerList.getAdapter().updateCertificateList(certList);
                                break;
                            }

                            // Enable or disable the clear all button as appropriate
                            updateClearButton();
                        }
                    });
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "EnumerateCertificates failed", e);
                }
                // Reached after success or a RemoteException. The spinner is dismissed in both
                // cases.
                dismissSpinner();
            }
        };

        mExecutorService.submit(task);
    }

    /**
     * May be called from any thread, so the dialog work is posted to the UI thread. A new dialog
     * is created only if none is showing, so overlapping refreshes share one spinner, and the
     * first refresh to finish dismisses it.
     */
    private void showSpinner()
    {
        runOnUiThread( new Runnable() {
            public void run() {
                if (mSpinner == null || mSpinner.isShowing() == false) {
                    mSpinner = ProgressDialog.show(CertificateManagementActivity.this,
                            null, UITranslator.getString(R.string.please_wait), true);
                }
            }
        });
    }

    private void dismissSpinner()
    {
        runOnUiThread( new Runnable() {
            public void run() {
                if (mSpinner != null) {
                    mSpinner.dismiss();
                }
            }
        });
    }

    /**
     * Enables/disables the clear button based on whether there are any certificates to clear.
     */
    private void updateClearButton()
    {
        // The system type is included here, but deletion itself is only carried out for client and
        // server types.
        switch (getCurrentCertType())
        {
        case ManagedCertInfo.CERT_TYPE_CLIENT:
            setMenuItemEnabled(OPTION_MENU_CLEAR_ALL, mAnyConnectList.getAdapter().hasDeletableCerts());
            break;
        case ManagedCertInfo.CERT_TYPE_SYSTEM_TRUSTED:
            setMenuItemEnabled(OPTION_MENU_CLEAR_ALL, mSystemList.getAdapter().hasDeletableCerts());
            break;
        case ManagedCertInfo.CERT_TYPE_SERVER:
            setMenuItemEnabled(OPTION_MENU_CLEAR_ALL, mServerList.getAdapter().hasDeletableCerts());
            break;
        }
    }

    /**
     * Responsible for showing the confirm dialog and deleting the selected certificate iff the user
     * chooses to do so.
     *
     * @param cert The certificate to delete.
     */
    private void confirmDeleteCertificate(final ManagedCertificate cert)
    {
        // Administrative certificates are refused before any dialog is shown. Their ids come from
        // the NCSS tags and are only known once that service has connected.
        if ( this.mAdminCertIdList.contains(cert.GetId()) )
        {
            Globals.PopupError(this, UITranslator.getString(R.string.admin_cert_delete_failed));
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String alertText;
            // KeyChain certificates get their own confirmation text. Both texts take the subject
            // short name as their only format argument.
            if (cert.isKeyChainCert())
            {
                alertText = String.format(UITranslator.getString(R.string.cert_delete_dialog_keychain_confirm),
                        cert.getSubjectShortName());
            }
            else
            {
                alertText = String.format(UITranslator.getString(R.string.cert_delete_dialog_confirm),
                        cert.getSubjectShortName());
            }

            builder.setMessage(alertText);
            builder.setTitle( UITranslator.getString(R.string.cert_delete_dialog_title) );
            builder.setCancelable(true);
            builder.setPositiveButton( UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    mDialog = null;

                    List<ManagedCertificate> certList = new LinkedList<ManagedCertificate>();
                    certList.add(cert);

                    // The type is read when Yes is pressed, not when the dialog opened. A
                    // system-type certificate only reaches the log here.
                    switch (getCurrentCertType())
                    {
                    case ManagedCertInfo.CERT_TYPE_CLIENT:
                        deleteClientCerts(certList);
                        break;
                    case ManagedCertInfo.CERT_TYPE_SERVER:
                        deleteServerCerts(certList);
                        break;
                    default:
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Unexpected cert type to delete: " + getCurrentCertType());
                        break;
                    }
                }
            });
            builder.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    mDialog = null;
                }
            });

            mDialog = builder.create();
            mDialog.show();
        }
    }

    private int getCurrentCertType() {
        // Assumes a tab is selected and that its tag is an Integer. A tab added without a tag
        // would throw here.
        return ((Integer)getSupportActionBar().getSelectedTab().getTag()).intValue();
    }

    /**
     * Returns null for a type other than 0, 1 or 2.
     */
    private CertificateManagementListAdapter getCurrentCertListAdapter() {
        CertificateManagementListAdapter adapter = null;

        switch (getCurrentCertType())
        {
        case ManagedCertInfo.CERT_TYPE_CLIENT:
            adapter = mAnyConnectList.getAdapter();
            break;
        case ManagedCertInfo.CERT_TYPE_SYSTEM_TRUSTED:
            adapter = mSystemList.getAdapter();
            break;
        case ManagedCertInfo.CERT_TYPE_SERVER:
            adapter = mServerList.getAdapter();
            break;
        }

        return adapter;
    }

    /**
     * Responsible for prompting the user to confirm the delete all operation.  If the user opts to
     * continue with the delete, all of the appropriate certificates are removed.
     */
    private void confirmDeleteAllCertificates()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String alertText = UITranslator.getString(R.string.cert_delete_all_dialog_confirm);
        builder.setMessage( alertText );
        builder.setTitle( UITranslator.getString(R.string.cert_delete_dialog_title) );
        builder.setCancelable(true);
        builder.setPositiveButton( UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mDialog = null;

                deleteAllCertificates();
            }
        });
        builder.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mDialog = null;
            }
        });

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Responsible for deleting all non-administrative certificates of the selected type. An error is
     * shown if administrative certificates had to be skipped.
     */
    private void deleteAllCertificates()
    {
        List<ManagedCertificate> certList = new LinkedList<ManagedCertificate>();
        boolean containsAdminCert = false;

        switch (getCurrentCertType())
        {
        case ManagedCertInfo.CERT_TYPE_CLIENT:
        {
            CertificateManagementListAdapter list = mAnyConnectList.getAdapter();
            // Admin certificates are skipped, but the rest are still deleted. The error popup only
            // reports that some were left.
            for (int i = 0; i < list.getCount(); i++)
            {
                ManagedCertificate cert = (ManagedCertificate)list.getItem(i);
                if ( this.mAdminCertIdList.contains(cert.GetId()) )
                {
                    containsAdminCert = true;
                }
                else
                {
                    certList.add((ManagedCertificate)list.getItem(i));
                }
            }
            // The popup is shown before the deletion result, so a failure popup can appear on top
            // of it.
            if (containsAdminCert)
                Globals.PopupError(this, UITranslator.getString(R.string.admin_cert_delete_failed));
            deleteClientCerts(certList);
            break;
        }
        case ManagedCertInfo.CERT_TYPE_SERVER:
        {
            CertificateManagementListAdapter list = mServerList.getAdapter();
            for (int i = 0; i < list.getCount(); i++)
            {
                ManagedCertificate cert = (ManagedCertificate)list.getItem(i);
                if ( this.mAdminCertIdList.contains(cert.GetId()) )
                {
                    containsAdminCert = true;
                }
                else
                {
                    certList.add(cert);
                }
            }
            if (containsAdminCert)
                Globals.PopupError(this, UITranslator.getString(R.string.admin_cert_delete_failed));
            deleteServerCerts(certList);
            break;
        }
        // System certificates (type 1) can't be cleared from here.
        default:
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot delete unknown certificate tyep: " + getCurrentCertType());
            break;
        }
    }

    /**
     * Responsible for removing any server certificates from the VPN app's server certificate store.  A
     * failure is shown in an error popup; otherwise the list is refreshed.
     *
     * @param certList The list of certificates that will be deleted.
     */
    private void deleteServerCerts(List<ManagedCertificate> certList)
    {
        // A result of 0 (nothing to delete) still refreshes the list, unlike the client path.
        int result = deleteCertificates(2, certList);

        if (-1 == result) {
            Globals.PopupError(this, UITranslator.getString(R.string.cert_delete_result_failed));
        } else {
            updateCertLists();
        }
    }

    /**
     * Responsible for removing any client certificates from the VPN app's client certificate store and
     * reverting any saved connections' authentication to the "Automatic" certificate authentication
     * policy.  Success is displayed in a toast message, failure in an error popup.
     *
     * @param certList The list of certificates that will be deleted.
     */
    private void deleteClientCerts(List<ManagedCertificate> certList)
    {
        // A result of 0 means nothing was sent for deletion, so no connection is changed, no toast
        // is shown and the list isn't refreshed.
        int result = deleteCertificates(0, certList);

        if (-1 == result) {
            Globals.PopupError(this, UITranslator.getString(R.string.cert_delete_result_failed));
        } else if (0 != result) {
            // update the connections...
            try {
                IVpnConnectionList connectionList = mVpnService.GetConnectionList();

                List<String> connlist = connectionList.GetAllNames();

                for (String name : connlist) {
                    VpnConnection conn = connectionList.GetConnection(name);
                    // Only connections pinned to a specific certificate (Manual mode) can refer to
                    // a deleted one.
                    if (conn != null && CertAuthMode.Manual == conn.GetCertAuthMode()) {

                        String cName = conn.GetCertCommonName();
                        byte[] cHash = conn.GetCertHash();

                        // delete did not fail at this point.
                        // if the manual cert was one we just deleted, clear it
                        for (ManagedCertificate cert: certList) {
                            // Both the subject short name and the hash must match. Arrays.equals
                            // treats two null hashes as equal.
                            if (cert.getSubjectShortName().equals(cName) && Arrays.equals(cert.GetHash(), cHash)) {
                                // The connection falls back to Automatic selection, and its stored
                                // name and hash are cleared so no reference to the removed
                                // certificate remains.
                                conn.SetCertAuthMode(CertAuthMode.Automatic);
                                conn.SetCertCommonName(null);
                                conn.SetCertHash(null);
                                connectionList.Save(conn);
                                // Each connection is saved at most once, even if several deleted
                                // certificates match it.
                                break;
                            }
                        }
                    }
                }

                // get the new list
                updateCertLists();
                Toast.makeText(this, UITranslator.getString(R.string.cert_delete_result_success), Toast.LENGTH_SHORT).show();

            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to fetch new list after delete or failed to fetch the connection list", e);
                Globals.PopupError(this, UITranslator.getString(R.string.cert_unable_to_get_certificates));
            }
        }
    }

    /**
     * Responsible for the removal of the specified certificate type and certificates from the VPN app's
     * certificate store.
     *
     * @param certType The type of certificate that will be removed (server only, AnyConnect (client), or
     * System).
     * @param certList A list of cert objects that will be removed from the VPN appliance's certificate
     * store.
     * @return If the delete was successful, the number of certificates requested for deletion will be
     * returned. Otherwise a -1 will be returned indicating a failure.
     */
    private int deleteCertificates(int certType, List<ManagedCertificate> certList)
    {
        int size = 0;

        try
        {
            // An empty or null list returns 0 without calling the service.
            if ( (certList == null) || (certList.size() == 0) ) {
                size = 0;
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no certificates to delete!");
            } else {
                List<String> idList = new LinkedList<String>();

                for (ManagedCertificate cert : certList)
                {
                    // Admin ids are filtered out again here, so neither caller can send one to the
                    // service.
                    if ( this.mAdminCertIdList.contains(cert.GetId()) )
                    {
                        // Can not remove administrative certificates
                    }
                    else
                    {
                        idList.add(cert.GetId());
                    }
                }

                // The count is of ids sent, not ids the service actually removed. For example, 3
                // certificates with 1 administrative give 2. If all are administrative, the
                // service is called with an empty list and 0 is returned.
                size = idList.size();

                // Notify VPN service to delete the certificates
                if ( !mVpnService.DeleteCertificates(certType, idList) )
                    size = -1;
            }
        }
        catch (RemoteException e)
        {
            // A RemoteException also gives -1, even though some ids may already have been removed.
            size = -1;
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "remote exception during certificate delete: " + e);
        }

        return size;
    }

    private void clearPopups()
    {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // cancelled here.
        if (mDialog != null)
            mDialog.cancel();
    }


    /** Refreshes the current list view after a successful import.
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (IMPORT_CERTIFICATE_REQUEST == requestCode && RESULT_OK == resultCode) {
            updateCertLists();
        }
    }

    /**
     * Each fragment's adapter is bound to the activity instance it is made for. The activity
     * keeps one fragment per certificate type and fills its adapter through getAdapter().
     */
    public static class CertListFragment extends Fragment {
        public static final String ADAPTER_KEY = "adapter_key";

        /**
         * The adapter exists before the view does, so the activity can fill it while the tab isn't
         * showing.
         */
        private CertificateManagementListAdapter mAdapter;
        private CertificateContextMenu mMenu;

        public CertListFragment() {
            super();
        }

        CertListFragment(CertificateManagementActivity activity) {
            mAdapter = new CertificateManagementListAdapter(activity);
            mMenu = activity.new CertificateContextMenu( mAdapter );
        }

        public CertificateManagementListAdapter getAdapter() {
            return mAdapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View fragView = inflater.inflate(R.layout.cert_management, container, false);

            ListView listView = (ListView) fragView.findViewById(R.id.cert_management_lv_content);
            // If the layout lacks the list or the empty view, null is returned and the tab shows
            // no content.
            if (listView == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get list");
                fragView = null;
            }
            else
            {
                View emptyView = fragView.findViewById(R.id.cert_management_tv_empty);
                if (emptyView == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get AnyConnect empty view");
                    fragView = null;
                }
                else
                {
                    ((CertificateManagementActivity)getActivity()).updateCertLists();
                    ((CertificateManagementActivity)getActivity()).setMenuItemEnabled(OPTION_MENU_CLEAR_ALL, mAdapter.hasDeletableCerts());
                    ((CertificateManagementActivity)getActivity()).updateImportMenuItem();

                    // The empty view is shown automatically while the adapter has no items.
                    listView.setAdapter(mAdapter);
                    listView.setOnCreateContextMenuListener(mMenu);
                    listView.setEmptyView(emptyView);
                }
            }

            return fragView;
        }
    }

    /**
     * A wrapper class for creating the context menu for an individual certificate that can be handled by
     * a list view.
     *
     */
    private class CertificateContextMenu implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener
    {
        private final CertificateManagementListAdapter mAdapter;

        CertificateContextMenu(CertificateManagementListAdapter adapter) {
            mAdapter = adapter;
        }

        public boolean onMenuItemClick(MenuItem item)
        {
            // Cast the source of the context menu selection to get the selected item's data
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The position comes from the list view that opened the menu, so it indexes the same
            // adapter.
            ManagedCertificate cert = (ManagedCertificate)mAdapter.getItem(info.position);

            boolean handled = false;

            // Determine which menu item was selected and perform the appropriate action
            switch(item.getItemId())
            {
            case R.id.certificate_details: // View certificate details
                handled = viewCertficateDetails(cert);
                break;

            case R.id.certificate_delete: // Delete certificate
                confirmDeleteCertificate(cert);
                handled = true;
                break;
            }

            return handled;
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Cast the source of the context menu call to get the selected item's data
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The certificate is needed only to decide whether Delete is offered.
            ManagedCertificate cert = (ManagedCertificate)getCurrentCertListAdapter().getItem(info.position);

            // Inflate the menu and setup the headings
            getMenuInflater().inflate(R.menu.certificate_management_context_menu, menu);
            menu.setHeaderTitle(UITranslator.getString(R.string.certificate_context_menu_title));

            // Setup the message handler for the view certificate details menu item (always enabled)
            MenuItem certDetails = menu.findItem(R.id.certificate_details);
            if (certDetails != null)
            {
                certDetails.setOnMenuItemClickListener(this);
                certDetails.setTitle( UITranslator.getString(R.string.certificate_details_label) );
            }

            // The certificate delete menu option should only be displayed if the cert
            //  is deletable
            MenuItem certDelete = menu.findItem(R.id.certificate_delete);
            if (certDelete != null)
            {
                certDelete.setTitle( UITranslator.getString(R.string.certificate_delete_label) );

                // A read-only certificate gets no Delete entry and no click listener, so it can't
                // reach confirmDeleteCertificate from this menu.
                if (cert.isReadOnly())
                {
                    certDelete.setVisible(false);
                }
                else
                {
                    certDelete.setOnMenuItemClickListener(this);
                }
            }
        }
    }

    /**
     * Sets up a service connection handler for when the VPN service binds or unbinds.
     */
    private ServiceConnectionManager mVPNServiceConnection = new ServiceConnectionManager( new ServiceConnectionCB(this) {
        // The first enumeration can only run after this reference is set.
        public void OnServiceConnected(IVpnService vpnService) {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ServiceConnectionManager.OnServiceConnected");

            // On connection to the service update the internal IVpnService reference and perform the necessary setup.
            mVpnService = vpnService;
            updateCertLists();
        }

        public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg) {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceWillDisconnect");

            try {
                // A false return is logged and the loop goes on. A RemoteException ends the loop,
                // and the remaining listeners stay registered.
                for( ICertificateListener listener : mCertificateListeners) {
                    if ( !vpnService.UnregisterCertificateListener(listener) )
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterCertificateListener failed");
                    }
                }
            }
            catch(RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
            }
        }
    });

    /**
     * Ids of certificates that can't be deleted from this screen. The list starts empty, is filled
     * when the NCSS connects and is never cleared, so a reconnect adds duplicates. contains() is
     * unaffected by the duplicates.
     */
    private List<String> mAdminCertIdList = new ArrayList<String>();
    private ServiceConnection mNcssConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service) {
            CertificateManagementActivity.this.mNcss = INetworkComponentSupportService.Stub.asInterface(service);
            try {
                // A failure here is only logged. Ids added before the failure stay in the list.
                getAdminCertsFromTag();
            } catch (Exception e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception while calling getAdminCerts()",e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            CertificateManagementActivity.this.mNcss = null;
        }
    };

    /**
     * Combines the aliases of three tags into the admin list. A tag that returns null is skipped.
     */
    private void getAdminCertsFromTag() throws RemoteException
    {
        List<String> adminServerAliasList, adminAliasList, otherMdmAliasList;
        adminServerAliasList = mNcss.GetAliasList("CERTIFICATE_MDM_SERVER_TAG");
        if (adminServerAliasList != null) {
            mAdminCertIdList.addAll(adminServerAliasList);
        }
        adminAliasList = mNcss.GetAliasList("CERTIFICATE_ADMIN_TAG");
        if (adminAliasList != null) {
            mAdminCertIdList.addAll(adminAliasList);
        }
        otherMdmAliasList = mNcss.GetAliasList("CERTIFICATE_MDM_PROVISIONED_TAG");
        if (otherMdmAliasList != null) {
            mAdminCertIdList.addAll(otherMdmAliasList);
        }
    }

}
