/*
 * Shows the VPN service's credential prompts in a dialog fragment and sends the user's answer back
 * to the service. onCreate reads the first prompt from the launching intent, shows it, and binds
 * to the service through a connection manager whose callback registers a prompt handler and an
 * info listener. Later prompts, certificate banners and state changes arrive through those binder
 * callbacks and are posted to the UI thread. Submit, cancel, neutral and certificate requests end
 * in onUserSubmit or onUserCancel, which answer once, finish the activity and hand the prompt
 * parcel to the service.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.cisco.anyconnect.ui.CredentialPromptFragment;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * This Activity handles user input for prompts. It registers a prompt handler with the VpnService
 * to receive the prompts for user input.
 * After the prompts are filled out, the VpnService is notified of the appropriate response with the user-
 * entered information.
 */
public class CredentialActivity extends FragmentActivity
    implements CredentialPromptFragment.CredentialPromptCallback
{
    /**
     * Tag passed to every AppLog call made in this activity.
     */
    private static final String ENTITY_NAME = "CredentialActivity";
    /**
     * Dialog fragment that shows the current prompt; it is created in onCreate only when the
     * intent carries prompts and no saved state exists, otherwise looked up by its tag, and it is
     * reused for later prompts.
     */
    private CredentialPromptFragment mCredentialFrag;
    /**
     * Latest prompt from the service: first read from the intent, then replaced by each later
     * UserPromptCB; onCertBannerResponse cancels with this value.
     */
    private ConnectPromptInfoParcel mPromptInfo;

    /**
     * Binds to the VPN service; GetService returns null while unbound, and each path here that
     * calls the service checks for that.
     */
    private ServiceConnectionManager mServiceConnMgr;

    /**
     * Request code for the banner activity; onActivityResult matches on it to route the result to
     * onCertBannerResponse.
     */
    private static final int REQUEST_CERT_BANNER = 1;

    /**
     * Progress dialog shown while a tunnel group change is pending; null when none is shown, which
     * tryDismissTunnelGroupChangeDialog relies on to skip the dismiss.
     */
    private ProgressDialog mTunnelGroupChangeDlg;

    /**
     * Set by the first call to onUserSubmit or onUserCancel so the service gets only one answer
     * per activity, even if several fragment callbacks fire.
     */
    private boolean mHasUserResponded;

    /**
     * True from onCreate until the first UserPromptCB arrives; that first callback is swallowed
     * because its prompt is already shown from the intent.
     */
    private boolean mIsFirstUserPromptCB;

    /**
     * Optional component from the intent's ParentInfo extra that is told about each credential
     * submission; only an ActivityInfo or ServiceInfo is stored here.
     */
    private PackageItemInfo mParent;

    /**
     * Binder callbacks do not arrive on the UI thread, so each UI action in these methods is
     * posted with runOnUiThread.
     */
    private IPromptHandler mPromptHandler = new IPromptHandler.Stub()
    {
        @Override
        public void BannerCB(String bannerString)
        {
            // Plain banners are not handled by this activity; the call is only logged.
            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "encountered unexpected BannerCB");
        }

        @Override
        public void CertBannerCB(final String banner,
                                 final byte[] certDer,
                                 final String[] confirmReasons,
                                 final boolean allowImport)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The banner activity is started by its action string, and its result comes
                    // back to onActivityResult under REQUEST_CERT_BANNER.
                    Intent i = new Intent("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT");
                    i.putExtra("KEY_BANNER_STRING", banner);
                    // The DER bytes are wrapped in a VpnCertificate so the certificate travels as
                    // one extra.
                    i.putExtra("KEY_BANNER_CERTIFICATE", new VpnCertificate(certDer));
                    i.putExtra("IMPORT_ALLOWED", allowImport);

                    // A null or empty reasons array adds no extra at all, so the banner activity
                    // sees either a non-empty array or nothing.
                    if (confirmReasons != null && confirmReasons.length != 0)
                    {
                        i.putExtra("CONFIRM_REASONS", confirmReasons);
                    }

                    startActivityForResult(i, REQUEST_CERT_BANNER);
                }
            });
        }

        @Override
        public void UserPromptCB(final ConnectPromptInfoParcel connectPrompt) throws RemoteException
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    /* The first prompt callback is skipped; the initial prompt
                     * is shown from the launching intent.
                     */
                    if (mIsFirstUserPromptCB)
                    {
                        mIsFirstUserPromptCB = false;
                    }
                    else
                    {
                        /* Close the tunnel group change dialog before the new prompt is shown.
                         */
                        tryDismissTunnelGroupChangeDialog();

                        /* Save off the latest prompt info.
                         */
                        mPromptInfo = connectPrompt;

                        /* The same fragment shows the new prompt, so what the user typed before
                         * the group change fills it again.
                         */
                        mCredentialFrag.setPromptInfo(connectPrompt);
                        // Showing under the same tag that onCreate uses lets findFragmentByTag
                        // find this fragment again after the activity is recreated.
                        mCredentialFrag.show(getSupportFragmentManager(), "credential_dialog");
                    }
                }
            });
        }

        @Override
        public Intent GetStartIntent() throws RemoteException
        {
            // No start intent is supplied by this handler.
            return null;
        }
    };

    private IInfoListener mInfoListener = new IInfoListener.Stub()
    {

        @Override
        public void StateCB(StateInfo stateInfo) throws RemoteException
        {
            // A disconnecting or disconnected state also ends a pending group change, so the
            // progress dialog is closed; every other state is ignored.
            if (VPNState.DISCONNECTED == stateInfo.getState() || VPNState.DISCONNECTING == stateInfo.getState())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tryDismissTunnelGroupChangeDialog();
                    }
                });
            }
        }

        @Override
        public void ConnectInProgressCB(ConnectProgressState state)
            throws RemoteException
        {
        }

        @Override
        public void NoticeCB(NoticeInfo noticeInfo) throws RemoteException
        {
        }
    };

    @Override
    public void OnCredentialSubmit(ConnectPromptInfoParcel filledOutPromptInfo)
    {
        // Without a bound service the answer cannot be delivered, so this is a terminal error and
        // the parent is not notified either.
        if (mServiceConnMgr.GetService() == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "Failed to submit user credentials due to NULL VpnService");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            return;
        }

        // The parent receives the filled prompt as an extra keyed by the same action string,
        // addressed to its exact package and class name.
        if (mParent != null)
        {
            Intent promptsIntent = new Intent("com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS");
            Bundle b = new Bundle();
            b.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS", filledOutPromptInfo);
            promptsIntent.putExtras(b);
            promptsIntent.setComponent(new ComponentName(mParent.packageName, mParent.name));
            try

            {
                // onCreate stores only ActivityInfo or ServiceInfo in mParent, so anything that is
                // not an ActivityInfo here is a service.
                if (mParent instanceof ActivityInfo)
                {
                    startActivity(promptsIntent);
                }
                else // implied that it's a serviceinfo
                {
                    startService(promptsIntent);
                }
            }
            catch (Exception e)
            {
                // A failure to reach the parent is only logged; the submission to the VPN service
                // below still happens.
                AppLog.logDebugMessage(Severity.DBG_ERROR,
                                       ENTITY_NAME, "Failed to send Credential Submission Notification to parent", e);
            }
        }

        onUserSubmit(filledOutPromptInfo);
    }

    @Override
    public void OnGroupChange(ConnectPromptInfoParcel filledOutPromptInfo,
                              String group)
    {
        // The prompt is dismissed first; the next UserPromptCB shows the same fragment again with
        // the new group's prompt.
        mCredentialFrag.dismiss();

        if (mServiceConnMgr.GetService() == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "Failed to change tunnel group selection due to NULL VpnService");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            return;
        }

        try
        {
            // The progress dialog shown after the request stays up until the next UserPromptCB, a
            // disconnecting state or onDestroy closes it.
            mServiceConnMgr.GetService().SetNewTunnelGroup(group);
            showTunnelGroupChangeDialog();
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "RemoteException on VpnService.SetNewTunnelGroup");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
        }
    }

    @Override
    public void OnCredentialCancel(ConnectPromptInfoParcel promptInfo)
    {
        // Cancel marks the parcel cancelled and still delivers it through UserSubmit, see
        // onUserCancel.
        onUserCancel(promptInfo);
    }

    @Override
    public void OnCredentialNeutral(ConnectPromptInfoParcel promptInfo)
    {
        // The neutral button is answered as a normal submission of the parcel as given.
        onUserSubmit(promptInfo);
    }

    @Override
    public void OnCredentialCertRequested(ConnectPromptInfoParcel filledOutInfo)
    {
        // Submitted like a normal answer, but with useEnrollmentCA set to true on the same parcel.
        filledOutInfo.useEnrollmentCA = true;

        onUserSubmit(filledOutInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");
        // Set before binding so the first UserPromptCB, which repeats the intent's prompt, is
        // skipped.
        mIsFirstUserPromptCB = true;

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        final Bundle b = intent.getExtras();

        // The initial prompt comes from the intent; when the extra is absent no fragment is
        // created further down.
        mPromptInfo = (ConnectPromptInfoParcel) b.getParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS");

        Parcelable parentInfo = b.getParcelable("ParentInfo");
        if (parentInfo != null)
        {
            // Any other parcelable type is logged and ignored, leaving mParent null so no parent
            // is notified on submit.
            if ( !(parentInfo instanceof ServiceInfo)
                 && !(parentInfo instanceof ActivityInfo))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR,
                                       ENTITY_NAME,
                                       "Parent Info specified but is of invalid type- must be ActivityInfo or ServiceInfo");
            }
            else
            {
                mParent = (PackageItemInfo) parentInfo;
            }

        }

        // The connection callbacks register this activity's handler and listener when the service
        // binds and remove them before it goes away.
        mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this)
        {
            @Override
            public void OnServiceConnected(IVpnService vpnService)
            {
                /*
                 * Register our prompt handler and info listener with the service.
                 */

                try
                {
                    // The prompt handler is registered first; the info listener is registered only
                    // if that succeeded.
                    boolean stat = vpnService.RegisterPromptHandler(mPromptHandler);

                    if (stat == false)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR,
                                               ENTITY_NAME,
                                               "RegisterPromptHandler failed");
                        Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
                    }
                    else
                    {
                        stat = vpnService.RegisterInfoListener(mInfoListener);
                        if (stat == false)
                        {
                            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                                   ENTITY_NAME,
                                                   "RegisterInfoListener failed");
                            // If the listener cannot be registered, the prompt handler is removed
                            // again so neither callback stays registered.
                            vpnService.UnregisterPromptHandler(mPromptHandler);
                            Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
                        }
                    }
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR,
                                           ENTITY_NAME,
                                           "RegisterPromptHandler failed");
                    Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
                }
            }

            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown,
                                                String shutdownMsg)
            {
                try
                {
                    // Both unregistrations are attempted even when the first one fails; failures
                    // are only logged.
                    boolean stat = vpnService.UnregisterPromptHandler(mPromptHandler);

                    if (stat == false)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR,
                                               ENTITY_NAME,
                                               "UnregisterPromptHandler failed");
                    }

                    stat = vpnService.UnregisterInfoListener(mInfoListener);

                    if (stat == false)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR,
                                               ENTITY_NAME,
                                               "UnregisterInfoListener failed");
                    }
                }
                catch (RemoteException re)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR,
                                           ENTITY_NAME,
                                           "RemoteException occurred while unregistering callbacks");
                }

                // On a forced shutdown a non-empty message is shown as a terminal error and an
                // empty one just closes the activity; otherwise the activity stays open.
                if (isForcedShutdown)
                {
                    if (shutdownMsg.length() > 0)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR,
                                               ENTITY_NAME,
                                               shutdownMsg);
                        Globals.OnTerminalError(CredentialActivity.this, shutdownMsg);
                    }
                    else
                    {
                        CredentialActivity.this.finish();
                    }
                }

            }

        });

        // Activate only starts the binding; registration happens later in OnServiceConnected, so
        // the prompt below can be shown before the service is reachable.
        boolean stat = mServiceConnMgr.Activate();
        if (stat == false)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
        }
        else if (intent.hasExtra("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS"))
        {
            // After a configuration change the fragment manager restores the dialog, so it is
            // found by tag rather than recreated; the callback is reattached either way because
            // this activity instance is new.
            mCredentialFrag = (CredentialPromptFragment) getSupportFragmentManager()
                .findFragmentByTag("credential_dialog");

            if (savedInstanceState == null)
            {
                // A new fragment is built only on a fresh start, seeded with the prompt read from
                // the intent.
                mCredentialFrag = new CredentialPromptFragment(mPromptInfo);
                mCredentialFrag.show(getSupportFragmentManager(), "credential_dialog");
            }
            mCredentialFrag.setCredentialCallback(this);
        }
    }

    @Override
    public void onResume()
    {
        // Visibility goes to the connection manager as true on resume and false on pause and on
        // stop.
        mServiceConnMgr.OnVisibilityChange(true);
        super.onResume();
    }

    @Override
    public void onStop()
    {
        mServiceConnMgr.OnVisibilityChange(false);
        super.onStop();
    }

    @Override
    public void onPause()
    {
        mServiceConnMgr.OnVisibilityChange(false);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");

        // A pending group change dialog is closed before the service binding is released.
        tryDismissTunnelGroupChangeDialog();

        mServiceConnMgr.Deactivate();
        super.onDestroy();
    }

    private void onUserCancel(ConnectPromptInfoParcel promptInfo)
    {
        // Only the first answer counts; later cancel or submit calls return here without
        // contacting the service.
        if (mHasUserResponded)
            return;
        mHasUserResponded = true;

        // finish only schedules the end of the activity, so the service calls below still run.
        finish();

        IVpnService vpnService = mServiceConnMgr.GetService();
        if (vpnService == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "Unexpected NULL VpnService");
        }
        else
        {
            AppLog.logDebugMessage(Severity.DBG_INFO,
                                   ENTITY_NAME, "User cancelled CredentialActivity");
            // Cancellation is reported through UserSubmit with isCancelled set, after the prompt
            // handler is removed so no further prompt reaches this finishing activity.
            promptInfo.isCancelled = true;
            try
            {
                vpnService.UnregisterPromptHandler(mPromptHandler);
                vpnService.UserSubmit(promptInfo);
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR,
                                       ENTITY_NAME, "RemoteException in UserSubmit", e);
            }
        }
    }

    private void onUserSubmit(ConnectPromptInfoParcel promptInfo)
    {
        if (mHasUserResponded)
            return;
        mHasUserResponded = true;

        finish();

        IVpnService vpnService = mServiceConnMgr.GetService();
        if (vpnService == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "Unexpected NULL VpnService");
        }
        else
        {
            try
            {
                vpnService.UserSubmit(promptInfo);
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR,
                                       ENTITY_NAME,
                                       "RemoteException occurred on VpnService RemoteException");
                // A failed submit is a terminal error, and the early return leaves the connection
                // manager active.
                Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
                return;
            }

            // After a successful submit the binding is released at once; onDestroy calls
            // Deactivate again later.
            mServiceConnMgr.Deactivate();
        }
    }

    private void onCertBannerResponse(boolean accept)
    {
        // Only a rejected banner is acted on, by cancelling the current prompt; an accepted banner
        // does nothing here.
        if (!accept)
        {
            onUserCancel(mPromptInfo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CERT_BANNER:
                // Only RESULT_OK counts as accept; any other result code, such as RESULT_CANCELED,
                // is a reject.
                onCertBannerResponse(resultCode == RESULT_OK);
                break;
            default:
                AppLog.logDebugMessage(Severity.DBG_ERROR,
                                       ENTITY_NAME, "Unexpected request: " + requestCode);
                break;
        }
    }

    private void showTunnelGroupChangeDialog()
    {
        // A fresh dialog is built each time, replacing any dialog already shown.
        createTunnelGroupChangeDialog();
        mTunnelGroupChangeDlg.setMessage(UITranslator.getString(R.string.tunnel_group_change));
        mTunnelGroupChangeDlg.show();
    }

    private void tryDismissTunnelGroupChangeDialog()
    {
        if (mTunnelGroupChangeDlg != null)
        {
            mTunnelGroupChangeDlg.dismiss();
            mTunnelGroupChangeDlg = null;
        }
    }

    private void createTunnelGroupChangeDialog()
    {
        // An existing dialog is dismissed before the field is overwritten, so no earlier dialog is
        // left on screen.
        if (mTunnelGroupChangeDlg != null)
        {
            mTunnelGroupChangeDlg.dismiss();
        }
        mTunnelGroupChangeDlg = new ProgressDialog(this);
        mTunnelGroupChangeDlg.setIndeterminate(true);
        // Not cancelable, so the back key does not close it; it is closed only by
        // tryDismissTunnelGroupChangeDialog or by a replacement.
        mTunnelGroupChangeDlg.setCancelable(false);
        mTunnelGroupChangeDlg.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // swallow the search and menu keys while the dialog is shown
                return (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_MENU == keyCode);
            }
        });
    }
}
