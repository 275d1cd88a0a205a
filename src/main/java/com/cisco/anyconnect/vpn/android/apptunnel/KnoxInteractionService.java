/*
 * Connects the Knox VPN framework to this app's VPN service and to the NCHS certificate service,
 * and manages the Knox app-tunnel profile named "ac". onBind picks one of two binders: the
 * Knox-facing one handles connection, state, FIPS and certificate calls, and the app-facing one
 * handles the device-admin prompt, package rules and license setup. Most binder methods first call
 * bindServices, which blocks the calling non-main thread on this service's monitor until a
 * ServiceConnection callback stores the remote interface and calls notifyAll. A looper thread
 * started in onCreate sets the device-admin flag and the license result, which waitForDeviceAdmin
 * and activateKnoxLicense poll under the same monitor. The VPN state, progress state, last error
 * and active profile are also shared under that monitor.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.CertificateInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.CertOpCode;
import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSCertStore;
import com.cisco.android.nchs.aidl.NCHSCertStoreParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.android.nchs.support.CertificateManager;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnConnectionValidationError;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.MultiUserUtils;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.GenericVpnPolicy;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.KnoxVpnState;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own license callback: the requester built in onCreate receives this instance and
 * reports back through onKnoxLicenseResult, which in turn wakes the waiting activateKnoxLicense
 * call.
 */
public class KnoxInteractionService extends Service implements KnoxLicenseRequester.IKnoxLicenseRequesterCB
{
    /**
     * The only action onStartCommand acts on; receiving it releases a pending device-admin wait
     * set up by prepare. Any other action, a null intent or a null action is only logged.
     */
    public final static String ACTION_DEVICE_ADMIN_ENABLED = "com.cisco.anyconnect.vpn.android.apptunnel.DEVICE_ADMIN_ENABLED";
    private final static String ENTITY_NAME = "KnoxInteractionService";
    /**
     * Stored by the ServiceConnectionCB when the VPN service connects and cleared when it is about
     * to disconnect; bindVpnService waits until this becomes non-null.
     */
    private IVpnService mVpnService;
    /**
     * Stored when the NCHS binding connects and cleared on its shutdown message or disconnect, so
     * the next bindServices call binds again.
     */
    private INetworkComponentHostService mNchs;
    /**
     * Written only by runnables posted to mMainHandler from the info listener; getState reads it.
     * It stays null until the first progress callback arrives.
     */
    private ConnectProgressState mConnectProgressState;
    /**
     * Last VPN state posted from the info listener; null until the first state callback, in which
     * case getState falls through to idle.
     */
    private VPNState mVpnState;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * posted state updates run on that thread.
     */
    private final Handler mMainHandler = new Handler();
    /**
     * Started in onCreate; its handler receives the device-admin release and license results,
     * posted to the front of its queue, and its looper is quit in onDestroy.
     */
    private LooperThread mLooperThread;
    private KnoxLicenseRequester mKnoxLicenseRequester;
    /**
     * License string passed in through setEdm; activateKnoxLicense gives it to the requester only
     * when it is non-null and non-empty.
     */
    private String mEdm;
    /**
     * Text of the most recent error-type notice; getErrorString returns it whatever profile name
     * is asked for, and it is null until an error arrives.
     */
    private String mLastErrorNotice;
    /**
     * startConnection sets this, stopConnection clears it to null and setAppTunnelRule forces it
     * to "ac"; getState reports idle for any profile other than this one.
     */
    private String mActiveKnoxProfileName;
    /**
     * Three states: null while a license request is pending, then true or false once
     * onKnoxLicenseResult's runnable sets it under the monitor.
     */
    private Boolean mKnoxLicenseResult;
    /**
     * Set by prepare when device admin must be added; cleared by mWaitKnoxInit on the looper
     * thread. waitForDeviceAdmin blocks while it is true.
     */
    private boolean mWaitForDeviceAdmin;
    /**
     * Set by the looper thread's OnReady; onCreate does not finish until it becomes true or the
     * one-second limit passes.
     */
    private boolean mLooperThreadReady = false;

    // will wait this much for device admin to be enabled
    private final static int WAIT_DEVICE_ADMIN_ENABLE_TIMEOUT_MS = 20000;  // 20 secs
    /**
     * License wait limit; activateKnoxLicense waits in slices of 20000 / 40 = 500 ms, checking
     * elapsed time after each wake.
     */
    private final static int WAIT_KNOX_LICENSE_ACTIVATION_TIMEOUT_MS = 20000;  // 20 secs
    /**
     * onCreate waits for the looper thread in slices of 1000 / 2 = 500 ms, so a timeout is
     * detected on the first wake after one second has passed.
     */
    private final static int WAIT_LOOPER_THREAD_TIMEOUT_MS = 1000;  // 1 second
    /**
     * Both bind waits poll in slices of 2000 / 4 = 500 ms; setAppTunnelRule also reuses this value
     * as a fixed two-second pause after license activation.
     */
    private final static int BIND_SERVICE_TIMEOUT_MS = 2000; // 2 seconds
    /**
     * Status values returned to the Knox caller: 0 for success and 1 for a general failure.
     */
    private final static int KNOX_SUCCESS = 0;
    private final static int KNOX_ERROR_GENERIC = 1;
    /**
     * Failure value returned by the two FIPS mode methods, for example when no binding, no
     * matching connection or an unknown mode is found.
     */
    private final static int KNOX_ERROR_FIPS = -1;
    /**
     * Mode values that setVpnModeOfOperation accepts and getVpnModeOfOperation returns as its
     * result: 1 means FIPS on and 0 means FIPS off.
     */
    private final static int KNOX_MODE_FIPS = 1;
    private final static int KNOX_MODE_NOFIPS = 0;

    /**
     * Registered with the VPN service when it connects and unregistered before it disconnects.
     * State and progress updates are posted to mMainHandler so the fields change on that thread,
     * while notices are stored directly on the calling binder thread.
     */
    private IInfoListener mInfoListener = new IInfoListener.Stub()
    {
        @Override
        public void StateCB(final StateInfo stateInfo) throws RemoteException
        {
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    KnoxInteractionService.this.setVpnState(stateInfo.getState());
                }
            });
        }

        @Override
        public void NoticeCB(NoticeInfo notice) throws RemoteException
        {
            // Only error notices are kept; informational notices never overwrite the stored text,
            // so getErrorString keeps returning the last error seen.
            if(notice.getMessageType() == MessageType.MsgType_Error)
            {
                KnoxInteractionService.this.setLastError(notice.getNotice());
            }
        }

        @Override
        public void ConnectInProgressCB(final ConnectProgressState state) throws RemoteException
        {
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    KnoxInteractionService.this.setConnectProgressState(state);
                }
            });
        }
    };

    /**
     * Registered with NCHS right after it connects. On a shutdown message it unbinds and clears
     * the reference under the service monitor, so a concurrent bindNchsService check sees either
     * the old interface or null, never a half-finished change.
     */
    private final INCHSShutdownListener mNchsShutdownListener = new INCHSShutdownListener.Stub()
    {
        @Override
        public void NCHSShutdownCB(final String msg) throws RemoteException
        {
            synchronized(KnoxInteractionService.this)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "got NCHS shutdown message=" + msg);

                unbindService(mNchsConnection);
                setNchs(null);
            }
        }
    };

    /**
     * Handles the NCHS binding that bindNchsService starts; its connect callback is what ends that
     * method's wait loop.
     */
    ServiceConnection mNchsConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            synchronized(KnoxInteractionService.this)
            {
                // The interface is stored before the shutdown listener is registered, because
                // listenNchsShutdown reads it through getNchs and does nothing while it is null.
                setNchs(INetworkComponentHostService.Stub.asInterface(service));
                listenNchsShutdown(true);
                // Wakes bindNchsService, which waits on this same monitor and exits once getNchs()
                // returns non-null.
                KnoxInteractionService.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the reference makes the next bindNchsService call ask Android to bind again
            // instead of reusing a dead binder.
            setNchs(null);
        }
    };

    /**
     * Activated by bindVpnService when no VPN service is held and deactivated in onDestroy; its
     * callbacks keep mVpnService in step with the binding.
     */
    private ServiceConnectionManager mServiceConn = new ServiceConnectionManager(
            new ServiceConnectionCB(this)
            {
                @Override
                public void OnServiceConnected(IVpnService vpnService)
                {
                    try
                    {
                        // The service is stored before notifyAll below, so a woken bindVpnService
                        // finds it non-null; a failed listener registration is only logged and the
                        // binding still counts as made.
                        setVpnService(vpnService);
                        boolean stat = vpnService.RegisterInfoListener(mInfoListener);
                        if(!stat)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to register info listener");
                        }

                        // notifyAll must hold the monitor it signals; it wakes the bindVpnService
                        // wait loop.
                        synchronized(KnoxInteractionService.this)
                        {
                            KnoxInteractionService.this.notifyAll();
                        }
                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "OnServiceConnected failed", e);
                    }
                }

                @Override
                public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg)
                {
                    try
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "VpnService will disconnect forceShutdown=" + isForcedShutdown);
                        // The callback can be given a null service; in that case unregistering is
                        // skipped and only the stored reference is cleared.
                        if(vpnService != null)
                        {
                            boolean stat = vpnService.UnregisterInfoListener(mInfoListener);
                            if(!stat)
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to unregister info listener");
                            }
                        }

                        // A forced shutdown of the VPN service also stops this service; the stored
                        // reference is still cleared on the next line.
                        if(isForcedShutdown)
                        {
                            // stop ourselves
                            stopSelf();
                        }
                        // With the reference cleared, the next bindVpnService call activates the
                        // connection manager again.
                        KnoxInteractionService.this.setVpnService(null);
                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "OnServiceWillDisconnect failed", e);
                    }

                }
            }
    );

    /**
     * Posted to the front of the looper thread's queue when the device-admin-enabled action
     * arrives; it clears the pending flag and wakes waitForDeviceAdmin, which may be blocked in
     * setAppTunnelRule.
     */
    private Runnable mWaitKnoxInit = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized(KnoxInteractionService.this)
            {
                KnoxInteractionService.this.mWaitForDeviceAdmin = false;
                KnoxInteractionService.this.notifyAll();
            }
        }
    };

    /**
     * App-facing binder, returned by onBind for any action other than the Knox bind action.
     */
    private final IKnoxInteractionService.Stub mKnoxInteractionBinder = new IKnoxInteractionService.Stub()
    {

        // Returns true only when binding succeeds, an active connection name resolves to a
        // connection, and that connection is MDM controlled. A bind failure, including a call from
        // the main thread, or a RemoteException returns false.
        @Override
        public boolean isMDMInitiatedConnect()
        {
            boolean connected = false;
            try
            {
                boolean bound = bindServices();
                if(!bound)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "can't bind to services");
                }
                else
                {
                    // If nothing is active or the name does not resolve, GetConnection yields no
                    // connection and the result stays false.
                    IVpnConnectionList connList = getVpnService().GetConnectionList();
                    String activeConnName = connList.GetActive();
                    VpnConnection conn = connList.GetConnection(activeConnName);

                    connected = (null != conn) && conn.IsMDMControlled();
                }
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "isMDMInitiatedConnect failed", e);
            }
            return connected;
        }

        // Returns null when the connection is MDM initiated or device admin is already active.
        // Otherwise it returns an add-device-admin intent for the caller to launch and marks a
        // pending wait, so a later setAppTunnelRule blocks until the enable action arrives or 20 s
        // pass.
        @Override
        public Intent prepare()
        {
            Intent intent = null;
            if(!isMDMInitiatedConnect())
            {
                // Knox VPN initiated connect
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean isActive = dpm.isAdminActive(new ComponentName(KnoxInteractionService.this, KnoxDeviceAdminReceiver.class));
                if(!isActive)
                {
                    intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(KnoxInteractionService.this, KnoxDeviceAdminReceiver.class));
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, UITranslator.getString(R.string.device_admin_app_tunnel));
                    // The flag is written under the monitor because waitForDeviceAdmin reads it
                    // there and mWaitKnoxInit clears it from the looper thread.
                    synchronized(KnoxInteractionService.this)
                    {
                        mWaitForDeviceAdmin = true;
                    }
                }
            }
            return intent;
        }

        // Makes the packages in the "ac" Knox profile match packageNames. It returns null when the
        // device-admin wait, the admin check, license activation, or profile creation or
        // activation fails; an empty list on RemoteException; and otherwise the packages Knox
        // reports after the changes.
        @Override
        public List<String> setAppTunnelRule(List<String> packageNames)
        {
            List<String> retPkgs;
            try
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "configuring Knox for app tunneling: " + packageNames);

                // wait for device admin and knox to be initialized
                boolean stat = waitForDeviceAdmin();
                if(!stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "wait for device admin failed");
                    return null;
                }

                // The wait can succeed without any prompt having been shown, so the admin state is
                // checked again before the Knox policy APIs are used.
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean isActive = dpm.isAdminActive(new ComponentName(KnoxInteractionService.this, KnoxDeviceAdminReceiver.class));
                if(!isActive)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "device admin is not active");
                    return null;
                }

                // wait for Knox license activation before invoking VPN APIs
                stat = activateKnoxLicense();
                if(!stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to activate Knox licenses.");
                    return null;
                }

                try
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "sleeping for a bit");
                    // A fixed two-second pause before the policy calls; an interruption ends it
                    // early and execution continues.
                    Thread.sleep(BIND_SERVICE_TIMEOUT_MS);
                }
                catch (InterruptedException e)
                {
                }

                EnterpriseKnoxManager mgr = EnterpriseKnoxManager.getInstance();
                GenericVpnPolicy pol = mgr.getGenericVpnPolicy(getPackageName());

                // check for previous existence of unmanged profile, create it if it doesn't exist
                String profile = pol.getVpnProfile("ac");
                if(profile == null)
                {
                    KnoxJsonConnectionProfile kjcp = new KnoxJsonConnectionProfile(getUnmanagedHostEntry(), true);
                    String json = kjcp.GetJsonProfile(Prerequisites.getKnoxVer());
                    int stat2 = pol.createVpnProfile(json);
                    if(stat2 != KNOX_SUCCESS)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to create Knox unmanaged profile.");
                        return null;
                    }
                    if(pol.activateVpnProfile("ac", true) != KNOX_SUCCESS)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to activate Knox unmanaged profile.");
                        return null;
                    }
                }
                // For single profile implementation: always set active profile name to unmanaged profile
                setActiveKnoxProfile("ac");

                String[] pkgs = pol.getAllPackagesInVpnProfile("ac");
                // A profile with no packages may come back as null; treating it as empty makes
                // every requested package an addition.
                if(pkgs == null)
                {
                    pkgs = new String[0];
                }
                List<String> existingPackages = Arrays.asList(pkgs);

                // check for changes in list
                List<String> pkgsToRemove = new ArrayList<String>();
                List<String> pkgsToAdd = new ArrayList<String>();

                for(String existingPkg : existingPackages)
                {
                    if(!packageNames.contains(existingPkg))
                    {
                        pkgsToRemove.add(existingPkg);
                    }
                }
                for(String newPkg: packageNames)
                {
                    if(!existingPackages.contains(newPkg))
                    {
                        pkgsToAdd.add(newPkg);
                    }
                }
                if(pkgsToRemove.size() > 0)
                {
                    // Each package is changed in its own call, so one failure is logged by name
                    // and the rest still run; failures do not change the return value.
                    for(String pkg : pkgsToRemove)
                    {
                        int pkgStat = pol.removePackagesFromVpn(new String[]{pkg});
                        if(pkgStat != KNOX_SUCCESS)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to remove package: " + pkg);
                        }
                    }
                }
                if(pkgsToAdd.size() > 0)
                {
                    for(String pkg : pkgsToAdd)
                    {
                        int pkgStat = pol.addPackagesToVpn(new String[]{pkg}, "ac");
                        if(pkgStat != KNOX_SUCCESS)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to add package: " + pkg);
                        }
                    }
                }
                // The result is read back from Knox instead of being computed, so a failed add or
                // remove shows in the list returned.
                String[] allpkgs = pol.getAllPackagesInVpnProfile("ac");
                if(allpkgs == null)
                {
                    retPkgs = new ArrayList<String>();
                }
                else
                {
                    // Arrays.asList returns a fixed-size list backed by the array Knox returned.
                    retPkgs = Arrays.asList(allpkgs);
                }
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "packages configured for Knox: " + retPkgs);

            }
            catch (RemoteException e)
            {
                // A remote failure returns an empty list rather than the null used for setup
                // failures.
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setAppTunnelRule failed", e);
                retPkgs = new ArrayList<String>();
            }
            return retPkgs;
        }

        @Override
        public IKnoxVpnService getKnoxVpnService()
        {
            // Gives app-side clients the same Knox-facing binder that onBind returns for the Knox
            // bind action.
            return mKnoxSystemBinder;
        }

        @Override
        public String getActiveKnoxProfileName()
        {
            // May return null, either after stopConnection or before any connection has started.
            return getActiveKnoxProfile();
        }

        @Override
        public void setEdm(String lic)
        {
            // Only stored; the value takes effect the next time activateKnoxLicense runs.
            setEdmInternal(lic);
        }

        @Override
        public void clearAppRules()
        {
            try
            {
                // The rules are left alone while an MDM-controlled connection is active.
                // Deactivating and then removing "ac" drops every package in it, the status codes
                // are ignored, and any exception is logged and swallowed.
                if(!isMDMInitiatedConnect())
                {
                    EnterpriseKnoxManager mgr = EnterpriseKnoxManager.getInstance();
                    GenericVpnPolicy pol = mgr.getGenericVpnPolicy(getPackageName());
                    if(pol != null)
                    {
                        // in single-profile world, we need to clear all packages inside the unmanaged profile
                        pol.activateVpnProfile("ac", false);
                        pol.removeVpnProfile("ac");
                    }
                }
            }
            catch (Exception e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "clearAppRules failed", e);
            }
        }

        // Collects the packages in the active profile for the current user and for each additional
        // user's container. A HashSet removes duplicates, so the list order is not defined, and
        // any exception gives an empty list.
        @Override
        public List<String> getManagedMdmApps()
        {
            List<String> pkgList;

            try
            {
                EnterpriseKnoxManager mgr = EnterpriseKnoxManager.getInstance();
                GenericVpnPolicy pol = mgr.getGenericVpnPolicy(getPackageName());
                Set<String> uniquePackages = new HashSet<String>();
                String[] pkgs;

                pkgs = pol.getAllPackagesInVpnProfile(getActiveKnoxProfileName());
                if(pkgs != null)
                {
                    for(String pkg: pkgs)
                    {
                        uniquePackages.add(pkg);
                    }
                }

                for(Integer userId : MultiUserUtils.getAdditionalUserIds(KnoxInteractionService.this))
                {
                    pkgs = pol.getAllContainerPackagesInVpnProfile(userId, getActiveKnoxProfileName());
                    if(pkgs != null)
                    {
                        for(String pkg: pkgs)
                        {
                            uniquePackages.add(pkg);
                        }
                    }
                }

                pkgList = new ArrayList<String>();
                pkgList.addAll(uniquePackages);
            }
            catch (Exception e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getManagedMdmApps failed", e);
                pkgList = new ArrayList<String>();
            }
            return pkgList;
        }

    };

    /**
     * Knox-facing binder. Knox profile names map to VPN connections named "<profile> (knox)" and
     * to certificate group "knox_<profile>" with the MDM-provisioned tag, and most methods bind
     * first and report failure when binding fails.
     */
    private final IKnoxVpnService.Stub mKnoxSystemBinder = new IKnoxVpnService.Stub()
    {
        // Parses the Knox JSON into a host entry, marks the connection as app-tunnel or system
        // type from the parsed flag, imports any certificate alias, and saves the connection
        // unless it is "ac". A parse error or any other exception leaves the generic error.
        @Override
        public int createConnection(String jsonProfile) throws RemoteException
        {
            VpnConnection vpnconn;
            int status;
            status = KNOX_ERROR_GENERIC;

            try
            {
                boolean bound = bindServices();
                if(!bound)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
                }
                else
                {
                    KnoxJsonConnectionProfile.KnoxJsonParser parser = new KnoxJsonConnectionProfile.KnoxJsonParser(jsonProfile);
                    HostEntry hostEntry = parser.GetHostEntry();
                    vpnconn = new VpnConnection(hostEntry);
                    vpnconn.SetType(parser.isAppTunnel() ? ConnectionType.Profile_Knox_AppTunnel : ConnectionType.Profile_Knox_System);

                    // import the cert alias
                    String certalias = parser.GetCertalias();

                    // A null or empty alias skips the import, and a failed import (-1) is only
                    // logged; creating the connection continues either way.
                    if(certalias != null && certalias.length() != 0)
                    {
                        int ret = getNchs().GetNCSS().ImportAliasCertificate(new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT), certalias);
                        if(-1 == ret)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ImportAliasCertificate");
                        }
                    }

                    // The parsed name already carries the " (knox)" suffix: the profile name is tested.
                    if(isUnmanagedProfile(vpnconn.GetName().substring(0, vpnconn.GetName().lastIndexOf(" (knox)"))))
                    {
                        // Example: a parsed name "ac (knox)" is cut to "ac", so the unmanaged
                        // profile reports success without saving any VPN connection.
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "not creating connection, internal profile");
                        status = KNOX_SUCCESS;
                    }
                    else
                    {
                        IVpnConnectionList connList = getVpnService().GetConnectionList();
                        int err = connList.Save(vpnconn);
                        // A duplicate name counts as success, so pushing the same profile again is
                        // not an error; any other validation bitmask keeps the generic error and
                        // is logged.
                        if((err == VpnConnectionValidationError.None.GetBitmask()) || (err == VpnConnectionValidationError.DuplicateName.GetBitmask()))
                        {
                            if(err == VpnConnectionValidationError.DuplicateName.GetBitmask())
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "createConnection VpnConnection already exists" + vpnconn.GetName());
                            }
                            else
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "createConnection VpnConnection saved: name=" + vpnconn.GetName());
                            }
                            status = KNOX_SUCCESS;
                        }
                        else
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createConnection VpnConnection not valid: " + err);
                        }
                    }
                }
            }
            catch (ParseException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to parse profile", e);
            }
            catch (Exception e)
            {
                // RemoteException and every other non-parse failure end here and also return the
                // generic error.
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "failed to create vpn profile", e);
            }
            return status;
        }

        // Deletes the "<profile> (knox)" connection if it exists; a missing connection is not an
        // error. If the delete fails it returns at once without touching certificates. After that,
        // the certificates tagged for group "knox_<profile>" are deleted, and a failure there is
        // logged but still returns success.
        @Override
        public int removeConnection(String profileName) throws RemoteException
        {
            boolean stat;
            int status = KNOX_ERROR_GENERIC;
            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
            }
            else
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "removeConnection: " + profileName);
                IVpnConnectionList connList = getVpnService().GetConnectionList();

                String profileNameKnox = getKnoxConnectionName(profileName);
                VpnConnection conn = connList.GetConnection(profileNameKnox);
                if(conn != null)
                {
                    stat = connList.Delete(conn);
                    if(!stat)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to delete connection: " + conn.GetName());
                        return status;
                    }
                }
                stat = getNchs().GetNCSS().deleteCertificates(getCertGroupId(profileName), "CERTIFICATE_MDM_PROVISIONED_TAG", null, new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT));
                if(!stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to delete certs for group=" + getCertGroupId(profileName));
                }
                status = KNOX_SUCCESS;
            }
            return status;
        }

        @Override
        public List<String> getAllConnections() throws RemoteException
        {
            // Serializes every connection flagged as Knox back to JSON for the reported Knox
            // version; getKnoxConnections binds itself and gives an empty list when binding fails.
            List<String> connRetList = new ArrayList<String>();
            List<VpnConnection> connList = getKnoxConnections();
            for(VpnConnection conn : connList)
            {
                KnoxJsonConnectionProfile profile = new KnoxJsonConnectionProfile(conn.GetHostEntry(), true);
                String json = profile.GetJsonProfile(Prerequisites.getKnoxVer());
                connRetList.add(json);
            }
            return connRetList;
        }

        @Override
        public String getConnection(String profileName) throws RemoteException
        {
            // Stays null when binding fails or no "<profile> (knox)" connection exists.
            String json = null;
            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
            }
            else
            {
                IVpnConnectionList connList = getVpnService().GetConnectionList();
                VpnConnection knoxconn = connList.GetConnection(getKnoxConnectionName(profileName));
                if(knoxconn != null)
                {
                    KnoxJsonConnectionProfile profile = new KnoxJsonConnectionProfile(knoxconn.GetHostEntry(), true);
                    json = profile.GetJsonProfile(Prerequisites.getKnoxVer());

                }
                else
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getConnection failed. No connection for Knox profile=" + profileName);
                }
            }
            return json;
        }

        // Returns false when binding fails or the import does not succeed.
        @Override
        public boolean setUserCertificate(String profileName, byte[] pkcs12Blob, String password) throws RemoteException
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setUserCertificate " + profileName);

            boolean bound = bindServices();
            boolean ok;
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
                ok = false;
            }
            else
            {
                // Imports the PKCS#12 data into the NCHS store under group "knox_<profile>" with
                // the MDM-provisioned tag; the result is compared with the ordinal of the
                // CertOpCode success value.
                int ret = getNchs().GetNCSS().ImportPKCS12ClientCertificates(new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT), pkcs12Blob, password, null, null, getCertGroupId(profileName), "CERTIFICATE_MDM_PROVISIONED_TAG");
                if(CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal() != ret)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ImportPKCS12ClientCertificates");
                    ok = false;
                }
                else
                {
                    ok = true;
                }
            }

            return ok;
        }

        @Override
        public boolean setCACertificate(String profileName, byte[] certificateBlob) throws RemoteException
        {
            boolean ok = false;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setCACertificate " + profileName);
            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
            }
            else
            {
                // The single DER certificate is sent as a one-element chain into the same group
                // and tag that getCACertificate reads back.
                CertificateChain importChain = new CertificateChain();
                importChain.getDerEncodedCerts().add(certificateBlob);

                final NCHSReturnCodeParcel ret = getNchs().GetNCSS().ImportServerCertificateChain(new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT), importChain, getCertGroupId(profileName), "CERTIFICATE_MDM_PROVISIONED_TAG");
                // A certificate that already exists counts as success, so sending the same CA
                // certificate again returns true.
                if(ret.getCode() == NCHSReturnCode.RESULT_CERTIFICATE_ALREADY_EXISTS)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "cert already exist");
                    ok = true;
                }
                else
                {
                    if(ret.getCode() != NCHSReturnCode.RESULT_OPERATION_COMPLETED)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unable to import server certificate chain");
                    }
                    else
                    {
                        ok = true;
                    }
                }
            }
            return ok;
        }

        /***************************************************************************************************
         * Use knox profile name for Certificates
         ***************************************************************************************************/
        private String getCertGroupId(String knoxProfileName)
        {
            // Example: profile "corp" gives group "knox_corp"; removeConnection and the
            // certificate setters and getters all derive the group this way, so they address the
            // same certificates.
            return "knox_" + knoxProfileName;
        }

        @Override
        public int startConnection(String profileName) throws RemoteException
        {
            // The profile is recorded as active before anything else, even for "ac" and even if
            // the connect then fails, so getState follows this profile from now on. "ac" returns
            // success without any connect call.
            int status = KNOX_SUCCESS;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "startConnection: Knox profile=" + profileName);

            setActiveKnoxProfile(profileName);

            if(!isUnmanagedProfile(profileName))
            {
                boolean bound = bindServices();
                if(!bound)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
                    status = KNOX_ERROR_GENERIC;
                }
                else
                {
                    IVpnService vpnService = getVpnService();
                    IVpnConnectionList connList = vpnService.GetConnectionList();
                    VpnConnection conn = connList.GetConnection(getKnoxConnectionName(profileName));

                    // The result is mapped to 0 on success and 1 otherwise; on failure the
                    // service's error string for the result is logged.
                    VpnServiceResult result = vpnService.GetPrivateApi().Connect(conn, 1);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "startConnection: result=" + result);
                    if(VpnServiceResult.SUCCESS != result)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "connect failed: " + vpnService.GetErrorString(result));
                    }
                    status = (VpnServiceResult.SUCCESS == result) ? KNOX_SUCCESS : KNOX_ERROR_GENERIC;
                }
            }
            return status;
        }

        @Override
        public int stopConnection(String profileName) throws RemoteException
        {
            int status = KNOX_ERROR_GENERIC;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "stopConnection: Knox profile=" + profileName);

            // Clearing the active profile first means getState reports idle for this profile
            // afterwards, even if binding fails.
            setActiveKnoxProfile(null);

            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
            }
            else
            {
                if(isUnmanagedProfile(profileName))
                {
                    status = KNOX_SUCCESS;
                }
                else
                {
                    // Only managed profiles are disconnected; the outcome of Disconnect is not
                    // checked and success is returned.
                    getVpnService().GetPrivateApi().Disconnect(1);
                    status = KNOX_SUCCESS;
                }
            }

            return status;
        }

        @Override
        public int getState(String profileName) throws RemoteException
        {
            // Returns KnoxVpnState ordinals, so that enum's order sets the numbers Knox receives.
            // A bind failure gives unknown; a null or non-active profile gives idle; a managed
            // profile whose connection is gone gives deleted; otherwise the stored states are
            // mapped below.
            int ret;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getState: Knox profile=" + profileName);

            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
                ret = KnoxVpnState.KNOX_UNKNOWN.ordinal();
            }
            else
            {
                String profileNameKnox = getKnoxConnectionName(profileName);
                VPNState vpnState;
                ConnectProgressState cps;

                // The connection list is fetched before the profile check, so a RemoteException
                // here reaches the caller even for an inactive profile.
                IVpnConnectionList connList = getVpnService().GetConnectionList();

                if((profileName == null) || !profileName.equals(getActiveKnoxProfile()))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "profile not found state=idle");
                    ret = KnoxVpnState.KNOX_IDLE.ordinal();
                }
                else
                {
                    // if profile was deleted by Knox...
                    if(!isUnmanagedProfile(profileName) && (connList.GetConnection(profileNameKnox) == null))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "state=deleted");
                        ret = KnoxVpnState.KNOX_DELETED.ordinal();
                    }
                    else
                    {
                        // These are the last values posted from the info listener; both are null
                        // before any callback, which falls through to the idle fallback.
                        vpnState = getVpnState();
                        cps = getConnectProgressState();

                        // The connecting test comes first, so progress state wins over VPN state.
                        // Example: vpnState DISCONNECTED with progress Connecting gives
                        // KNOX_CONNECTING, not idle.
                        if((VPNState.CONNECTING == vpnState) ||
                                (VPNState.RECONNECTING == vpnState) ||
                                (VPNState.PAUSING == vpnState) ||
                                (VPNState.OPENPAUSED == vpnState) || (ConnectProgressState.Connecting == cps))
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "state=connecting");
                            ret = KnoxVpnState.KNOX_CONNECTING.ordinal();
                        }
                        else if((VPNState.DISCONNECTING == vpnState) || (ConnectProgressState.Disconnecting == cps))
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "state=disconnecting");
                            ret = KnoxVpnState.KNOX_DISCONNECTING.ordinal();
                        }
                        else if(VPNState.DISCONNECTED == vpnState)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "state=idle");
                            ret = KnoxVpnState.KNOX_IDLE.ordinal();
                        }
                        else if(VPNState.CONNECTED == vpnState)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "state=connected");
                            ret = KnoxVpnState.KNOX_CONNECTED.ordinal();
                        }
                        else
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "state fallback to idle");
                            ret = KnoxVpnState.KNOX_IDLE.ordinal();
                        }
                    }
                }
            }
            return ret;
        }

        @Override
        public String getErrorString(String profileName) throws RemoteException
        {
            // The profile name is ignored; this returns the last error notice, or null if none has
            // arrived.
            return getLastError();
        }

        @Override
        public int setVpnModeOfOperation(String profileName, int vpnMode) throws RemoteException
        {
            // Success needs three steps in order: save the connection's FIPS mode, set the
            // service-wide FIPS mode, then store the "Fips" setting. The first failure stops the
            // chain without undoing earlier steps and leaves KNOX_ERROR_FIPS.
            int status = KNOX_ERROR_FIPS;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setVpnModeOfOperation profileName=" + profileName + " vpnMode=" + vpnMode);

            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bindServices failed");
            }
            else
            {
                IVpnService vpnService = getVpnService();

                IVpnConnectionList connList = vpnService.GetConnectionList();
                VpnConnection conn = connList.GetConnection(getKnoxConnectionName(profileName));

                if(conn == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setVpnModeOfOperation failed- no matching connection for matching Knox profile=" + profileName);
                }
                else
                {
                    switch(vpnMode)
                    {
                        // Example: mode 0 sets Disable, saves, calls SetFipsMode(false) and writes
                        // "Fips" = "false"; mode 1 does the same with Enable and "true".
                        case KNOX_MODE_NOFIPS:
                            conn.SetFipsMode(VpnConnection.FipsMode.Disable);
                            int err = connList.Save(conn);
                            if(err != VpnConnectionValidationError.None.GetBitmask())
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to update connection " + err);
                                // do nothing
                            }
                            else
                            {
                                boolean stat = vpnService.SetFipsMode(false);
                                if(!stat)
                                {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetFipsMode failed");
                                }
                                else if(!vpnService.GetPrivateApi().SetSetting("Fips", "false"))
                                {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetSetting failed");
                                }
                                else
                                {
                                    status = KNOX_SUCCESS;
                                }
                            }
                            break;

                        case KNOX_MODE_FIPS:
                            conn.SetFipsMode(VpnConnection.FipsMode.Enable);
                            // TODO: How to set minimum TLS version ?

                            err = connList.Save(conn);
                            if(err != VpnConnectionValidationError.None.GetBitmask())
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to update connection " + err);
                                // do nothing
                            }
                            else
                            {
                                boolean stat = vpnService.SetFipsMode(true);
                                if(!stat)
                                {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetFipsMode failed");
                                }
                                else if(!vpnService.GetPrivateApi().SetSetting("Fips", "true"))
                                {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetSetting failed");
                                }
                                else
                                {
                                    status = KNOX_SUCCESS;
                                }
                            }
                            break;
                        // Any mode other than 0 or 1 is logged and changes nothing, returning
                        // KNOX_ERROR_FIPS.
                        default:
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unknown Knox VPN Mode: " + vpnMode);
                    }
                }
            }
            return status;
        }

        @Override
        public int getVpnModeOfOperation(String profileName) throws RemoteException
        {
            // The result is a mode value (1 or 0), not a status; KNOX_ERROR_FIPS is returned when
            // binding fails, no connection matches or the mode value is not recognised.
            int status = KNOX_ERROR_GENERIC;
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getVpnMode profileName=" + profileName);

            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bindServices failed");
                status = KNOX_ERROR_FIPS;
            }
            else
            {
                IVpnConnectionList connList = getVpnService().GetConnectionList();
                VpnConnection conn = connList.GetConnection(getKnoxConnectionName(profileName));

                if(conn == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setVpnModeOfOperation failed- no matching connection for matching Knox profile=" + profileName);
                    status = KNOX_ERROR_FIPS;
                }
                else
                {
                    switch(conn.GetFipsMode())
                    {
                        case Default:
                            // Could append additional Knox specific settings to getFipsMode if needed
                            String fipsmsg = getVpnService().GetPrivateApi().GetSetting("Fips", "false");
                            if(fipsmsg.equals("true"))
                            {
                                status = KNOX_MODE_FIPS;
                            }
                            else
                            {
                                status = KNOX_MODE_NOFIPS;
                            }
                            break;
                        case Enable:
                            status = KNOX_MODE_FIPS;
                            break;
                        case Disable:
                            status = KNOX_MODE_NOFIPS;
                            break;
                        default:
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid FipsMode: " + conn.GetFipsMode());
                            status = KNOX_ERROR_FIPS;
                            break;
                    }
                }
            }
            return status;
        }

        @Override
        public boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enableValidation, List condition, int frequency) throws RemoteException
        {
            // TODO: Support bool validation, List
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "setServerCertValidationUserAcceptanceCriteria invoked, but not supported");
            // This call is not handled; it always logs a warning and returns false.
            return false;
        }

        @Override
        public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) throws RemoteException
        {
            // TODO: Support autoretry
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "setAutoRetryOnConnectionError invoked, but not supported");
            // This call is not handled; it always logs a warning and returns false.
            return false;
        }

        @Override
        public CertificateInfo getUserCertificate(String profileName) throws RemoteException
        {
            CertificateInfo info = null;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getUserCertificate profileName=" + profileName);

            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bindServices failed");
            }
            else
            {
                // Reads the certificates in group "knox_<profile>" and wraps the first DER entry
                // as the leaf. It returns null when binding fails or the group is empty.
                CertificateChain certs = getNchs().GetNCSS().GetACCerts(true, getCertGroupId(profileName), "CERTIFICATE_MDM_PROVISIONED_TAG");
                if(!certs.getDerEncodedCerts().isEmpty())
                {
                    X509Certificate leafCert = CertificateManager.derToX509Certificate(certs.getDerEncodedCerts().get(0));
                    info = new CertificateInfo(leafCert);
                }
            }
            return info;
        }

        @Override
        public CertificateInfo getCACertificate(String profileName) throws RemoteException
        {
            CertificateInfo info = null;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getCACertificate profileName=" + profileName);

            boolean bound = bindServices();
            if(!bound)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bindServices failed");
            }
            else
            {
                // Same lookup with the flag set to false; the first returned certificate is
                // wrapped, and null is returned when none exist or binding fails.
                CertificateChain certs = getNchs().GetNCSS().GetACCerts(false, getCertGroupId(profileName), "CERTIFICATE_MDM_PROVISIONED_TAG");
                if(!certs.getDerEncodedCerts().isEmpty())
                {
                    X509Certificate leafCert = CertificateManager.derToX509Certificate(certs.getDerEncodedCerts().get(0));
                    info = new CertificateInfo(leafCert);
                }
            }
            return info;
        }
    };

    /**
     * A thread with its own looper. Its handler is created on the thread, OnReady is reported, and
     * then the thread runs the message loop until onDestroy quits the looper.
     */
    static class LooperThread extends Thread
    {
        /**
         * Written on the looper thread before OnReady; other threads use it only after onCreate
         * has seen the ready flag under the monitor.
         */
        public Handler handler;
        private ILooperThreadCB mCb;

        public LooperThread(ILooperThreadCB cb)
        {
            this.mCb = cb;
        }

        @Override
        public void run()
        {
            Looper.prepare();
            // The handler must exist before OnReady fires, because other code posts to it as soon
            // as onCreate returns.
            handler = new Handler();
            mCb.OnReady();
            Looper.loop();
        }
    }

    /**
     * Lets the looper thread signal readiness without knowing the service; onCreate's
     * implementation sets the flag and calls notifyAll.
     */
    interface ILooperThreadCB
    {
        public void OnReady();
    }

    /**
     * This and the other synchronized accessors lock the service instance, the same monitor the
     * bind, device-admin and license waits use. A setter called while a waiter holds the lock
     * blocks only until that waiter calls wait, which releases it.
     */
    private synchronized IVpnService getVpnService()
    {
        return mVpnService;
    }

    private synchronized void setVpnService(IVpnService vpnService)
    {
        mVpnService = vpnService;
    }

    private synchronized INetworkComponentHostService getNchs()
    {
        return mNchs;
    }

    private synchronized void setNchs(INetworkComponentHostService nchs)
    {
        mNchs = nchs;
    }

    private synchronized VPNState getVpnState()
    {
        return mVpnState;
    }

    private synchronized void setVpnState(VPNState state)
    {
        mVpnState = state;
    }

    private synchronized ConnectProgressState getConnectProgressState()
    {
        return mConnectProgressState;
    }

    private synchronized void setConnectProgressState(ConnectProgressState state)
    {
        mConnectProgressState = state;
    }

    private synchronized String getActiveKnoxProfile()
    {
        return mActiveKnoxProfileName;
    }

    private synchronized void setEdmInternal(String lic)
    {
        mEdm = lic;
    }

    private synchronized String getEdm()
    {
        return mEdm;
    }

    private synchronized void setActiveKnoxProfile(String name)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setActiveKnoxProfile name=" + name);
        mActiveKnoxProfileName = name;
    }

    /**
     * Passing true registers the shutdown listener under this package's name and false unregisters
     * it. It does nothing when no NCHS interface is held, and a RemoteException is only logged.
     */
    private void listenNchsShutdown(boolean stat)
    {
        try
        {
            INetworkComponentHostService nchs = getNchs();
            if(nchs != null)
            {
                NCHSReturnCodeParcel nstat;
                if(stat)
                {
                    nstat = nchs.RegisterShutdownListener(getPackageName(), mNchsShutdownListener);
                    nstat.getCode();
                }
                else
                {
                    nchs.UnregisterShutdownListener(getPackageName(), mNchsShutdownListener);
                }
            }
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "listenNchsShutdown failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onCreate()
    {
        // onCreate is synchronized, so the wait below releases this monitor and lets OnReady's
        // synchronized block set the flag and notify.
        super.onCreate();

        ((GlobalAppHelpers) getApplication()).acquireResources(KnoxInteractionService.this);

        mLooperThread = new LooperThread(new ILooperThreadCB()
        {
            @Override
            public void OnReady()
            {
                synchronized(KnoxInteractionService.this)
                {
                    KnoxInteractionService.this.mLooperThreadReady = true;
                    KnoxInteractionService.this.notifyAll();
                }
            }
        });
        mLooperThread.start();
        long startTime = System.currentTimeMillis();
        // A RuntimeException is thrown if the thread is not ready within one second. Example:
        // readiness after 10 ms wakes the first 500 ms wait early and the loop exits.
        while(!mLooperThreadReady)
        {
            if((System.currentTimeMillis() - startTime) > WAIT_LOOPER_THREAD_TIMEOUT_MS)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "timed out waiting for looper thread start");
                throw new RuntimeException("Looper thread failed to start");
            }
            try
            {
                this.wait(WAIT_LOOPER_THREAD_TIMEOUT_MS / 2);
            } catch(InterruptedException e)
            {
            }
        }

        // Created only after the looper thread is ready, because license results are posted to
        // that thread's handler.
        mKnoxLicenseRequester = new KnoxLicenseRequester(this, this);
    }

    @Override
    public synchronized void onDestroy()
    {
        super.onDestroy();

        ((GlobalAppHelpers) getApplication()).releaseResources(KnoxInteractionService.this);

        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "onDestroy");

        if(mServiceConn != null)
        {
            // Deactivation releases the VPN service binding that bindVpnService may have started.
            mServiceConn.Deactivate();
        }
        // Unregistering must come before unbinding, since it needs the NCHS interface, which is
        // only non-null while bound.
        listenNchsShutdown(false);
        if(mNchsConnection != null)
        {
            try
            {
                // Unbinding when no bind happened throws IllegalArgumentException, which is caught
                // and logged as not bound.
                unbindService(mNchsConnection);
            }
            catch (IllegalArgumentException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "NCHS not bound at destroy");
            }
        }
        if(mLooperThread != null)
        {
            // Quitting the looper ends LooperThread.run, and no further device-admin or license
            // posts are handled.
            mLooperThread.handler.getLooper().quit();
        }

        if(mKnoxLicenseRequester != null)
        {
            mKnoxLicenseRequester.destroy();
        }
    }

    private HostEntry getUnmanagedHostEntry()
    {
        // The host entry for the unmanaged "ac" profile, with a placeholder host and the SSL
        // protocol; it is used only to build that profile's JSON in setAppTunnelRule.
        HostEntry entry = new HostEntry();
        entry.name = "ac";
        entry.host = "acdummy.example";
        entry.protocol = ConnectProtocolType.Ssl;
        return entry;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
        if((intent == null) || (intent.getAction() == null))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid params to onStartCommand");
        }
        else
        {
            if(!intent.getAction().equals(ACTION_DEVICE_ADMIN_ENABLED))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown action: " + intent.getAction());
            }
            else
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Received Knox Device Admin enabled.");
                // The flag is cleared on the looper thread, ahead of anything already queued
                // there. START_NOT_STICKY below means Android does not restart the service with a
                // null intent if it is killed.
                mLooperThread.handler.postAtFrontOfQueue(mWaitKnoxInit);
            }
        }
        return Service.START_NOT_STICKY;
    }

    private boolean isUnmanagedProfile(String profileName)
    {
        // Exact, case-sensitive comparison with "ac"; getState checks for null before it reaches
        // this call.
        return profileName.equals("ac");
    }

    //********************************************************************
    //* Grab Knox license * { *****************************/
    //********************************************************************

    private boolean activateKnoxLicense()
    {
        // The wait below runs only on a binder thread, never on the main thread. When mEdm is set
        // it is given to the requester before licenses are requested; without it the request still
        // goes out.
        boolean activated = false;
        synchronized(this)
        {
            // Don't wait on the main thread
            if(Looper.myLooper() == Looper.getMainLooper())
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "waitForKnoxLicenseActivation can't be invoked on main thread.");
                return activated;
            }

            if(mEdm == null || mEdm.length() == 0)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No edm for Knox");
            }
            else
            {
                mKnoxLicenseRequester.setLicense(KnoxLicenseRequester.KnoxLicenseType.EDM_LICENSE, getEdm());
            }

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Requesting and waiting for Knox license");

            // The result is reset before the request, so the loop waits for the outcome posted by
            // onKnoxLicenseResult for this request.
            mKnoxLicenseResult = null;
            mKnoxLicenseRequester.requestLicenses();
            long startTime = System.currentTimeMillis();
            while(mKnoxLicenseResult == null)
            {
                if(System.currentTimeMillis() - startTime > WAIT_KNOX_LICENSE_ACTIVATION_TIMEOUT_MS)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "timed out waiting for Knox license to activate");
                    return activated;
                }
                try
                {
                    this.wait(WAIT_KNOX_LICENSE_ACTIVATION_TIMEOUT_MS / 40);
                } catch(InterruptedException ex)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "waitForKnoxLicenseActivation interrupted.");
                    return activated;
                }
            }
            // The loop exits only when the result is non-null, so unboxing here cannot fail.
            activated = mKnoxLicenseResult;
        }
        return activated;
    }

    @Override
    public void onKnoxLicenseResult(final boolean stat)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Knox license result stat=" + stat);

        // The result is set on the looper thread, at the front of its queue, under the monitor
        // that activateKnoxLicense waits on.
        mLooperThread.handler.postAtFrontOfQueue(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(KnoxInteractionService.this)
                {
                    mKnoxLicenseResult = stat;
                    KnoxInteractionService.this.notifyAll();
                }
            }
        });
    }

    //********************************************************************
    //* } Grab Knox license ***********************************************/
    //********************************************************************
    private boolean waitForDeviceAdmin()
    {
        // With no pending flag this returns true at once, even on the main thread; the main-thread
        // check applies only when a wait is needed. Otherwise it waits for up to 20 s in 500 ms
        // slices for mWaitKnoxInit to clear the flag.
        boolean ok = true;
        synchronized(this)
        {
            // Don't wait on the main thread
            if(mWaitForDeviceAdmin)
            {
                if(Looper.myLooper() == Looper.getMainLooper())
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "waitForDeviceAdmin can't be invoked on main thread.");
                    ok = false;
                }
                else
                {
                    long startTime = System.currentTimeMillis();
                    while(mWaitForDeviceAdmin)
                    {
                        if(System.currentTimeMillis() - startTime > WAIT_DEVICE_ADMIN_ENABLE_TIMEOUT_MS)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "timed out waiting for device admin enable");
                            ok = false;
                            break;
                        }
                        try
                        {
                            this.wait(WAIT_DEVICE_ADMIN_ENABLE_TIMEOUT_MS / 40);
                        } catch(InterruptedException ex)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "waitForDeviceAdmin interrupted.");
                            ok = false;
                            break;
                        }
                    }
                }
            }
        }
        return ok;
    }

    private boolean bindServices()
    {
        boolean ok = true;
        // Android delivers ServiceConnection callbacks on the main thread, so waiting there for a
        // binding could only end in timeout; a call from the main thread fails at once.
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bindServices can't be invoked on main thread.");
            ok = false;
        }
        else if(!bindVpnService())
        {
            ok = false;
        }
        else if(!bindNchsService())
        {
            ok = false;
        }
        return ok;
    }

    private boolean bindNchsService()
    {
        boolean ok = true;
        synchronized(this)
        {
            INetworkComponentHostService nchs = getNchs();
            if(nchs == null)
            {
                // The intent uses the NCHS interface name as its action, limited to this package.
                // A false return means nothing matched and fails at once without waiting.
                boolean status = bindService(new Intent(INetworkComponentHostService.class.getName()).setPackage(getPackageName()), mNchsConnection, Context.BIND_AUTO_CREATE);
                if(!status)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to bind to NCHS");
                    ok = false;
                }
                else
                {
                    // Waits for up to 2 s in 500 ms slices for onServiceConnected to store the
                    // interface and call notifyAll.
                    long startTime = System.currentTimeMillis();
                    while(getNchs() == null)
                    {
                        if((System.currentTimeMillis() - startTime) > BIND_SERVICE_TIMEOUT_MS)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "timed out waiting to bind to NCHS");
                            ok = false;
                            break;
                        }
                        try
                        {
                            this.wait(BIND_SERVICE_TIMEOUT_MS / 4);
                        } catch(InterruptedException e)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind NCHS interrupted.");
                            ok = false;
                            break;
                        }
                    }
                }
            }
        }
        return ok;
    }

    private boolean bindVpnService()
    {
        boolean ok = true;
        synchronized(this)
        {
            IVpnService vpnService = getVpnService();
            if(vpnService == null)
            {
                // Activate starts the binding, and OnServiceConnected stores the service and calls
                // notifyAll to end the wait below; after 2 s without it the method returns false.
                mServiceConn.Activate();
                long startTime = System.currentTimeMillis();
                while(getVpnService() == null)
                {
                    if((System.currentTimeMillis() - startTime) > BIND_SERVICE_TIMEOUT_MS)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "timed out waiting to bind to VpnService");
                        ok = false;
                        break;
                    }
                    try
                    {
                        this.wait(BIND_SERVICE_TIMEOUT_MS / 4);
                    } catch(InterruptedException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind VpnService interrupted.");
                        ok = false;
                        break;
                    }
                }
            }
        }
        return ok;
    }

    /***************************************************************************************************
     * Use "profileName (knox)" for AnyConnect profile name
     ***************************************************************************************************/
    private String getKnoxConnectionName(String profileName)
    {
        // Example: "corp" gives "corp (knox)". The connection lookups in removeConnection,
        // getConnection, startConnection, getState and the FIPS mode methods all use this name.
        return profileName + " (knox)";
    }

    private List<VpnConnection> getKnoxConnections() throws RemoteException
    {
        // Returns every connection flagged as Knox, in the order GetAllNames gives; the list is
        // empty when binding fails.
        List<VpnConnection> outList = new ArrayList<VpnConnection>();

        boolean bound = bindServices();
        if(!bound)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bind services failed");
        }
        else
        {
            IVpnConnectionList connList = getVpnService().GetConnectionList();

            List<String> names = connList.GetAllNames();
            for(String name : names)
            {
                VpnConnection conn = connList.GetConnection(name);

                if(conn.IsKnox())
                {
                    outList.add(conn);
                }
            }
        }
        return outList;
    }

    private synchronized String getLastError()
    {
        return mLastErrorNotice;
    }

    private synchronized void setLastError(String msg)
    {
        mLastErrorNotice = msg;
    }

    @Override
    public synchronized IBinder onBind(Intent intent)
    {
        // The Knox bind action is this package name plus ".BIND_SERVICE"; any other action,
        // including a null one, gets the app-facing binder.
        String knoxSystemBindAction = getPackageName() + ".BIND_SERVICE";
        if(knoxSystemBindAction.equals(intent.getAction()))
        {
            return mKnoxSystemBinder;
        }
        return mKnoxInteractionBinder;
    }

    /**
     * Reads an asset into a String, sizing the buffer from available() and decoding with the
     * platform default charset; an IOException is printed and null is returned.
     */
    private String getJson(String path)
    {
        String xmlString = null;

        AssetManager am = getAssets();
        try
        {
            InputStream is = am.open(path);
            int length = is.available();
            byte[] data = new byte[length];
            is.read(data);
            xmlString = new String(data);
        } catch(IOException e)
        {
            e.printStackTrace();
        }
        return xmlString;
    }
}
