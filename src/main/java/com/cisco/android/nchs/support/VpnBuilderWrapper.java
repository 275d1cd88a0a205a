/*
 * Forwards VPN builder calls (addresses, routes, DNS, MTU, session, establish, protect, socket
 * creation and app IDs) to a remote IICSSupportService over binder. startVpnService starts and
 * binds that service, and the connection callback stores the typed proxy in mService and signals
 * mIPCServer that the requested operation finished, so the forwarding methods should only be used
 * after that signal. Each forwarding method catches RemoteException, logs it, and reports failure
 * as false or null instead of throwing. Destroy unbinds, clears mService and stops the service, so
 * isVpnServiceStarted goes back to false.
 */
package com.cisco.android.nchs.support;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.IICSSupportService;
import com.cisco.android.nchs.ipc.IPCServerThread;
import com.cisco.android.nchs.support.ics.ICSSupportService;
import com.cisco.android.nchs.support.reflection.ICSApiReflection;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

public class VpnBuilderWrapper {

    /**
     * Source tag passed to every AppLog call in this class.
     */
    private final static String ENTITY_NAME = "VpnBuilderWrapper";

    private Context mContext;
    /**
     * Binder proxy to the support service: null until onServiceConnected runs and again after
     * onServiceDisconnected or Destroy. Most forwarding methods call it without a null check, so
     * they require a completed bind.
     */
    private IICSSupportService mService;
    /**
     * Signalled with true when a bind completes or when startVpnService finds the service already
     * bound.
     */
    private IPCServerThread mIPCServer;

    /**
     * Android delivers these callbacks on the main thread, which is why completion is reported to
     * mIPCServer rather than returned from startVpnService.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
            // asInterface wraps the raw IBinder in the typed AIDL proxy, or returns the local
            // object when the service runs in this process.
            mService = IICSSupportService.Stub.asInterface(service);
            //Signal the NCHS thread to continue
            mIPCServer.signalRequestedOperationCompleted(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes isVpnServiceStarted false and lets the next startVpnService
            // call start and bind again. No signal is sent to mIPCServer here.
            mService = null;
        }
    };

    /**
     * Only stores and validates the arguments: the service is not started until startVpnService is
     * called.
     */
    public VpnBuilderWrapper(Context context, IPCServerThread ipcServer) {
        super();
        mContext = context;
        mIPCServer = ipcServer;

        if (mContext == null || mIPCServer == null) {
            throw new IllegalArgumentException("Invalid null args passed to vpnbuilderwrapper");
        }

    }

    public boolean addAddress(String inAddress, int inPrefixLength) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addAddress: " +  inAddress);

        // Stays false when the remote call throws, so a transport failure looks the same as a
        // refusal by the service.
        boolean retVal = false;
        try {
            retVal = mService.addAddress(inAddress, inPrefixLength);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }

    public boolean addDnsServer(String inAddress) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addDnsServer: " +  inAddress);

        boolean retVal = false;
        try {
            retVal = mService.addDnsServer(inAddress);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }


    public boolean addRoute(String inAddress, int inPrefix) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addRoute " +  inAddress);

        boolean retVal = false;
        try {
            retVal = mService.addRoute(inAddress, inPrefix);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }


    public boolean addSearchDomain(String inSearchDomain) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addSearchDomain " +  inSearchDomain);

        boolean retVal = false;
        try {
            retVal = mService.addSearchDomain(inSearchDomain);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }



    /**
     * Returns the tunnel descriptor produced by the service, or null if the binder call fails.
     */
    public ParcelFileDescriptor establish() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "establish");

        ParcelFileDescriptor retVal = null;
        try {
            retVal = mService.establish();
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }


    /**
     * Returns whatever Intent the service reports, or null when the binder call throws.
     */
    public Intent prepare(Context mActivityContext) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "prepare");

        Intent intent = null;
        try {
            intent = mService.prepare();
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }
        return intent;
    }


    /**
     * Failures are only logged, so the caller cannot tell whether the restore happened.
     */
    public void restore() {

        try {
            mService.restore();
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

    }

    /**
     * Wraps the descriptor with dupFD so it can cross the binder as a ParcelFileDescriptor, asks
     * the service to protect it, then closes the wrapper in finally whatever the outcome.
     */
    public boolean protect(FileDescriptor fd) {

        boolean retVal = false;

        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "protect");
        ParcelFileDescriptor dup = ICSApiReflection.ParcelFileDescriptorReflector.dupFD(fd);
        // Without a wrapper there is nothing to send, so false is returned before the service is
        // contacted.
        if (dup == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "dup failed");
            return retVal;
        }

        try {
            retVal = mService.protect(dup);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        } finally {
            // A failed close is logged and does not change the result of the protect call.
            try {
                dup.close();
            } catch (IOException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IOException", e);
            }
        }
        return retVal;
    }


    /**
     * Unlike the setters, this checks for a missing binding first and returns null instead of
     * calling through a null proxy.
     */
    public ParcelFileDescriptor CreateStreamSocket() {
        ParcelFileDescriptor retVal = null;
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "createStreamSocket ");

        if (mService == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "mService was null when trying to create a TCP socket");
            return retVal;
        }

        try {
            retVal = mService.createStreamSocket();
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }
        return retVal;
    }


    /**
     * Same pattern as CreateStreamSocket: null when unbound or when the binder call fails.
     */
    public ParcelFileDescriptor CreateDatagramSocket() {
        ParcelFileDescriptor retVal = null;
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "createDatagramSocket ");

        if (mService == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "mService was null when trying to create a UDP socket");
            return retVal;
        }

        try {
            retVal = mService.createDatagramSocket();
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }
        return retVal;
    }

    /**
     * Forwards the PendingIntent. The result is false on RemoteException.
     */
    public boolean setConfigureIntent(PendingIntent inPendingIntent) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "setConfigureIntent");

        boolean retVal = false;
        try {
            retVal = mService.setConfigureIntent(inPendingIntent);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }

    /**
     * Forwards the MTU value unchanged. The result is false on RemoteException.
     */
    public boolean setMtu(int inMtu) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "setMtu");

        boolean retVal = false;
        try {
            retVal = mService.setMtu(inMtu);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }

    /**
     * Forwards the session name. The result is false on RemoteException.
     */
    public boolean setSession(String inSessionName) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "setSession");

        boolean retVal = false;
        try {
            retVal = mService.setSession(inSessionName);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }

        return retVal;
    }

    /**
     * Returns true either when already bound, in which case the completion signal is sent at once,
     * or when both the start and bind requests were accepted, in which case the signal comes later
     * from onServiceConnected. On false no signal is sent from here.
     */
    public boolean startVpnService() {
        boolean result = true;

        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "startVpnService");

        if (mService != null) {
            //already bound to the service
            mIPCServer.signalRequestedOperationCompleted(true);
            return result;
        }

        //This is the Dalvik function for starting a service
        Intent serviceIntent = new Intent("com.cisco.anyconnect.vpn.android.support.ics.ICSSupportService");
        // setClassName makes the intent explicit, pointing it at ICSSupportService inside this
        // application's package.
        serviceIntent.setClassName(mContext, ICSSupportService.class.getName());
        // startService returns null when the component cannot be found, which is the failure case
        // checked below.
        ComponentName serviceName = mContext.startService(serviceIntent);
        if (serviceName == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not start support service");
            result = false;
        } else {
            //Bind to the service and wait for it to be established
            if (mContext.bindService(serviceIntent, mServiceConnection, 0) == false) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not bind to support service");
                result = false;
            }
        }

        return result;
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected or Destroy.
     */
    public boolean isVpnServiceStarted() {
        if (mService != null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless bound. Any exception raised while unbinding or stopping, for example
     * unbindService rejecting an unregistered connection, is caught and logged.
     */
    public void Destroy() {

        try {
            if (isVpnServiceStarted()) {
                // Rebuilt to name the same component used when starting, so stopService targets
                // that service.
                Intent serviceIntent = new Intent("com.cisco.anyconnect.vpn.android.support.ics.ICSSupportService");
                serviceIntent.setClassName(mContext, ICSSupportService.class.getName());
                mContext.unbindService(mServiceConnection);
                // unbindService does not trigger onServiceDisconnected, so the proxy is cleared
                // here by hand.
                mService = null;
                boolean result = mContext.stopService(serviceIntent);
                if (result == false) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "stopService failed for ICSSupportService");
                }
            }
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to stop ICSSupportService: " + e);
        }
    }

    /**
     * Forwards the profile string. Failures are only logged.
     */
    public void setKnoxProfile(String profile) {
        try {
            mService.setKnoxProfile(profile);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setKnoxProfile failed", e);
        }
    }

    /**
     * Forwards the flag. Failures are only logged.
     */
    public void setRequestKnoxMeta(boolean value) {
        try {
            mService.setRequestKnoxMeta(value);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setRequestKnoxMeta failed", e);
        }
    }

    /**
     * Reports the service's flag, or false if the binder call fails.
     */
    public boolean isKnoxMetaEnabled() {
        boolean linkLayer = false;

        try {
            linkLayer = mService.isKnoxMetaEnabled();
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "isKnoxMetaEnabled failed", e);
        }

        return linkLayer;
    }


    /**
     * The initial true is always replaced by the service's answer or by false after a
     * RemoteException.
     */
    public boolean addAppIds(List<String> appIds) {

        boolean result = true;

        try {
            result = mService.addAppIds(appIds);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "addAppRules failed", e);
            result = false;
        }

        return result;
    }
}
