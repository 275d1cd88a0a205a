/*
 * Lets the user choose how the VPN picks a client certificate (disabled, automatic, or one listed
 * certificate) and hands that choice back to the calling activity as an Intent result. onCreate
 * reads the current mode and certificate hash from the extras and binds to the VPN service through
 * a ServiceConnectionManager. Once connected, it registers a certificate listener and asks the
 * service for the certificate list. The listener's callback builds or refreshes the list adapter
 * on the UI thread and reselects the remembered certificate. An import button starts a child
 * activity; a successful import makes the new hash the selection and requests the list again, and
 * the lifecycle methods pass visibility and teardown on to the connection manager.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertificateListAdapter;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

public class CertificateEditorActivity extends ACActivity {
    private static final String ENTITY_NAME = "CertificateEditorActivity";
    private static final int IMPORT_CERTIFICATE_REQUEST = 1;
    private static final int CONTEXT_MENU_CERT_DETAILS_ID = 0;
    /**
     * Latest certificate list delivered by the service callback; each callback replaces it before
     * the adapter is built or refreshed.
     */
    private IVpnCertificateList mCertList;
    private ICertificateListener mCertListener;
    private ServiceConnectionManager mServiceConnMgr;
    /**
     * Stays null until the first ClientCertificateCB runs, so code that uses it must handle the
     * window before the service answers.
     */
    private CertificateListAdapter mListAdapter;
    /**
     * Hash of the certificate to show as selected. It is kept only when the incoming mode is
     * Manual and is replaced by an imported certificate's hash. While it is non-null and a list
     * exists, Back returns a Manual result.
     */
    private byte[] mOriginalSelectedHash;
    /**
     * Holds a CertAuthMode constant name as a string; it is parsed with valueOf only when the
     * adapter is first built.
     */
    private String mCertAuthMode;
    private View.OnCreateContextMenuListener mContextMenuListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null) {
            mOriginalSelectedHash = b.getByteArray("CertHash");
            mCertAuthMode = b.getString("CertAuthMode");
            // A missing mode (null) or any mode other than Manual drops the hash, so no
            // certificate is preselected. For example, mode "Automatic" with a hash passed leaves
            // mOriginalSelectedHash null.
            if(!CertAuthMode.Manual.name().equals(mCertAuthMode))
            {
                mOriginalSelectedHash = null;
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "hash passed: " + mOriginalSelectedHash + " cert auth mode passed: " + mCertAuthMode);
        }
        // Binder callback object handed to the service; only the client-certificate callback does
        // any work in this screen.
        mCertListener = new ICertificateListener.Stub()
        {
            @Override
            public void ClientCertificateCB(final IVpnCertificateList certList)
            {
                // The callback may arrive off the UI thread, and it touches views and the adapter,
                // so the work is posted to the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ClientCertificateCB()");
                        // The first delivery creates the adapter and attaches it and the click
                        // listener to the list. Later deliveries only swap the items, so the mode
                        // set at creation stays in place.
                        if (mListAdapter == null)
                        {
                            mCertList = certList;
                            try
                            {
                                mListAdapter = new CertificateListAdapter(
                                        CertificateEditorActivity.this,
                                        mCertList.GetClientCerts());
                                // The stored mode is applied only when the adapter is first built;
                                // an unrecognised name is logged and the adapter keeps its own
                                // default.
                                if(mCertAuthMode != null)
                                {
                                    try
                                    {
                                        mListAdapter.setCertAuthMethod(CertAuthMode.valueOf(mCertAuthMode));
                                    }
                                    catch(IllegalArgumentException e) {
                                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid CertAuthMode string.");
                                    }
                                }

                                ListView lv = (ListView) findViewById(android.R.id.list);
                                lv.setAdapter(mListAdapter);
                                lv.setOnItemClickListener(mListItemClick);
                            } catch (RemoteException e)
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                        "remote Exception caught while instantiating certlist adapter.");
                            }
                        }
                        else
                        {
                            mCertList = certList;
                            try
                            {
                                // Refreshes the rows of the existing adapter in place, for example
                                // after an import triggered a new GetClientCertificates request.
                                mListAdapter.updateItems(mCertList.GetClientCerts());
                            }
                            catch (RemoteException e)
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                        "remote Exception caught while updating certlist adapter");
                            }
                        }
                        // Runs after both branches, so a refreshed list also highlights the
                        // remembered hash; notifyDataSetChanged redraws the rows with the new
                        // selection.
                        if(mOriginalSelectedHash != null && mListAdapter != null)
                        {
                            mListAdapter.setSelectedCert(mOriginalSelectedHash);
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            @Override
            public void ImportPKCS12CompleteCB(byte[] certHash, String error){

            }

            @Override
            public void SCEPEnrollStartCB() throws RemoteException {

            }

            @Override
            public void SCEPEnrollExitCB() throws RemoteException {

            }
        };

        mContextMenuListener = new View.OnCreateContextMenuListener() {

                                   @Override
                                   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                       // The cast assumes the menu was opened from an AdapterView
                                       // row, which holds because the listener is only attached to
                                       // the ListView.
                                       AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                                       // Positions 0 and 1 are the two mode rows, so the menu
                                       // below is built only for certificate rows.
                                       int pos = aMenuInfo.position;

                                       //only enable the context menu for certificates, not for auth methods
                                       if (2 <= pos) {
                                           menu.setHeaderTitle(UITranslator.getString(R.string.certificate_context_menu_title));

                                           // The item id is CONTEXT_MENU_CERT_DETAILS_ID so the
                                           // switch in the click handler below can recognise it.
                                           MenuItem certDetails = menu.add(Menu.NONE, CONTEXT_MENU_CERT_DETAILS_ID,
                                                   Menu.NONE, UITranslator.getString(R.string.certificate_details_label));

                                           if (certDetails != null) {
                                               certDetails.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                                                   @Override
                                                   public boolean onMenuItemClick(MenuItem item) {

                                                       // Stays false for any other item id, and also if the
                                                       // cast fails, so the click is reported as unhandled.
                                                       boolean handled = false;

                                                       switch (item.getItemId()) {

                                                           case CONTEXT_MENU_CERT_DETAILS_ID: {
                                                               Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT");
                                                               Bundle b = new Bundle();

                                                               try {
                                                                   // The menu item carries the same adapter info, and
                                                                   // its position selects the certificate that is sent
                                                                   // as a parcelable to the summary screen. A failed
                                                                   // cast shows an error popup instead of opening that
                                                                   // screen.
                                                                   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                                                                   b.putParcelable("VpnCertificate", (VpnCertificate) mListAdapter.getItem(info.position));
                                                                   i.putExtras(b);
                                                                   startActivity(i);
                                                                   handled = true;

                                                               } catch (ClassCastException e) {

                                                                   AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not cast menuInfo to Adapterview.AdapterContextMenuInfo");
                                                                   Globals.PopupError(CertificateEditorActivity.this, UITranslator.getString(R.string.certificate_details_error));
                                                               }


                                                               break;
                                                           }
                                                       }

                                                       return handled;
                                                   }

                                               });
                                           }
                                       }

                                   }
                               };

        // Connection callbacks: connecting registers the listener and then requests certificates,
        // and disconnecting unregisters it.
        mServiceConnMgr = new ServiceConnectionManager(
                new ServiceConnectionCB(this)
                {
                    @Override
                    public void OnServiceConnected(IVpnService service)
                    {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected()");
                        try
                        {
                            // The listener must be registered before GetClientCertificates,
                            // because the list comes back only through ClientCertificateCB.
                            service.RegisterCertificateListener(mCertListener);
                            service.GetClientCertificates();
                        }
                        catch (RemoteException e)
                        {
                            AppLog.logDebugMessage(
                                    AppLog.Severity.DBG_ERROR,
                                    ENTITY_NAME,
                                    "exception occurred while registering callbacks");
                            // A failure to register leaves the screen with no way to receive
                            // certificates, so it is treated as terminal.
                            Globals.OnTerminalError(
                                CertificateEditorActivity.this,
                                    UITranslator.getString(R.string.failed_to_register));
                        }
                    }
                    @Override
                    public void OnServiceWillDisconnect(
                        IVpnService service,
                        boolean isForcedShutdown,
                        String shutdownMsg)
                    {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,"OnServiceDisconnected");
                        try
                        {
                            service.UnregisterCertificateListener(mCertListener);
                        }
                        catch (RemoteException e)
                        {
                            AppLog.logDebugMessage(
                                    AppLog.Severity.DBG_ERROR,
                                    ENTITY_NAME,
                                    "exception occurred while unregistering callbacks");
                        }
                        // On a forced shutdown, a non-empty message is shown as a terminal error;
                        // an empty one simply closes the screen.
                        if (isForcedShutdown)
                        {
                            if (shutdownMsg.length() > 0)
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg);
                                Globals.OnTerminalError(CertificateEditorActivity.this, shutdownMsg);
                            }
                            else
                            {
                                finish();
                            }
                        }
                    }
                });

        // If activation fails, the layout is never set and the screen ends through the terminal
        // error path.
        boolean stat = mServiceConnMgr.Activate();
        if (!stat)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
        }
        else
        {
            setContentView(R.layout.cert_editor);
            Button importButton = (Button)findViewById(R.id.cert_editor_btn_import);
            importButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent("com.cisco.anyconnect.vpn.android.IMPORT_CERTIFICATE_SHOW_INTENT");
                            // The request code lets onActivityResult tell the import result apart
                            // from other results.
                            startActivityForResult(intent, IMPORT_CERTIFICATE_REQUEST);
                        }
                    });
            ListView lv = (ListView)findViewById(android.R.id.list);
            // Long-pressing a row opens the details menu built by mContextMenuListener.
            lv.setOnCreateContextMenuListener(mContextMenuListener);
        }
    }

    // This listener is called when the user selects cert or dynamic authentication
    AdapterView.OnItemClickListener mListItemClick =
            new AdapterView.OnItemClickListener()
            {
                // Each tap ends the screen with RESULT_OK, and the mode is put as a CertAuthMode
                // enum extra rather than the string name this screen reads on input. For a
                // certificate row, the adapter item at that position is cast to VpnCertificate and
                // returned as well.
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id)
                {
                    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onListItemClick()");
                    Intent i = new Intent();

                    // Positions follow the list layout: the Disabled and Automatic rows, and
                    // anything higher is a certificate row read from the adapter.
                    switch(position) {
                        case CertificateListAdapter.INDEX_CERTIFICATE_DISABLED: i.putExtra("CertAuthMode", CertAuthMode.Disabled);
                            break;
                        case CertificateListAdapter.INDEX_CERTIFICATE_AUTOMATIC: i.putExtra("CertAuthMode", CertAuthMode.Automatic);
                            break;
                        default: i.putExtra("CertAuthMode", CertAuthMode.Manual);
                            i.putExtra("SelectedCertificate", (VpnCertificate)mListAdapter.getItem(position));
                            break;
                    }
                    setResult(RESULT_OK, i);
                    finish();
                }
            };

    /**
     * Functionality specific to how this activity's immediate, child activity handles certs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful import is handled. Its hash becomes the selection, and a fresh list is
        // requested, which arrives later through ClientCertificateCB. For example, an import
        // returning hash H sets mOriginalSelectedHash to H, and the next callback updates the rows
        // and selects H.
        if (requestCode == IMPORT_CERTIFICATE_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                byte[] certHash = data.getByteArrayExtra("cert_hash");
                mOriginalSelectedHash = certHash;
                // The service can be null if the connection is gone; the hash is still kept, but
                // no refresh is requested.
                IVpnService vpnService = mServiceConnMgr.GetService();
                if (vpnService == null)
                {
                    AppLog.logDebugMessage(
                            AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "Unexpected null VpnService");
                }
                else
                {
                    try
                    {
                        // The return value only says whether the request was sent; the list itself
                        // comes back through the callback.
                        boolean status = vpnService.GetClientCertificates();
                        if (status == true)
                        {
                            // Kept so that an adapter first created by the refreshed list
                            // also starts in Manual.
                            mCertAuthMode = CertAuthMode.Manual.name();
                            if (mListAdapter != null)
                            {
                                // If the list already exists, it switches to Manual now instead of
                                // waiting for the callback.
                                mListAdapter.setCertAuthMethod(CertAuthMode.Manual);
                            }
                        }
                        else
                        {
                            AppLog.logDebugMessage(
                                    AppLog.Severity.DBG_ERROR,
                                    ENTITY_NAME,
                                    "GetClientCertificates failed");
                        }
                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(
                                AppLog.Severity.DBG_ERROR,
                                ENTITY_NAME,
                                "Unexpected RemoteException",
                                e);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // With a selection known and a list shown, Back returns Manual and the adapter's selected
        // certificate. Otherwise no result is set, so the caller gets the default RESULT_CANCELED.
        if(mOriginalSelectedHash != null && mListAdapter != null)
        {
            Intent i = new Intent();
            i.putExtra("CertAuthMode", CertAuthMode.Manual);
            // The certificate is taken from the adapter's current selection, not looked up again
            // from the stored hash.
            i.putExtra("SelectedCertificate", mListAdapter.getSelectedCert());
            setResult(RESULT_OK, i);
        }
        // The superclass finishes the activity, so setResult has to run before this call for the
        // result to reach the caller.
        super.onBackPressed();
    }


    @Override
    protected void onStop()
    {
        // Logs only; no service state changes on stop.
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
        super.onStop();
    }
    @Override
    protected void onRestart()
    {
        // Logs only; the service connection is handled in onResume and onPause.
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart()");
        super.onRestart();
    }
    @Override
    protected void onResume()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume()");
        // Tells the connection manager the screen is visible; this pairs with the false call in
        // onPause.
        mServiceConnMgr.OnVisibilityChange(true);
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        // Reports the screen as hidden before the superclass pause runs.
        mServiceConnMgr.OnVisibilityChange(false);
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause()");
        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy()");
        // Releases the service connection made by Activate in onCreate once the activity is
        // destroyed.
        mServiceConnMgr.Deactivate();
        super.onDestroy();
    }
}
