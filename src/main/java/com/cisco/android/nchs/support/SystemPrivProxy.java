package com.cisco.android.nchs.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCode;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCodeParcel;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.ISystemSupportService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Proxy class for using system privileges.
 *
 */
public final class SystemPrivProxy {
    /**
     * Log tag used for every message from this class.
     */
    private static final String ENTITY_NAME = "SystemPrivProxy";

    //milliseconds between checks to see if service has connected
    private static final long SERVICE_START_TIMEOUT_INTERVAL_MILLIS = 100;

    //Timeout of 5 seconds in total for service to connect
    private static final long SERVICE_START_MAX_TIMEOUT_MILLIS =  5 * 1000;

    // Map of packages installed to use for privileged operations.
    private static final Map<String, PrivilegeProvider> PACKAGE_MAP = new LinkedHashMap<String, PrivilegeProvider>();

    // Cisco vpn system support component
    private static final String CISCO_VPN_SUPPORT_PACKAGE = "com.cisco.anyconnect.vpn.android.systemsupport";

    static {
        //
        // Map the various system privilege service providers by their package name.
        //
        PACKAGE_MAP.put(CISCO_VPN_SUPPORT_PACKAGE, PrivilegeProvider.CISCO_SYSTEM_SERVICE);
    }
    
    //  enum containing the different privilege providers
    private enum PrivilegeProvider {
        /**
         * NO_PROVIDER is kept when no mapped package is installed. SetProperty then only logs a
         * warning and returns false.
         */
        NO_PROVIDER,
        CISCO_SYSTEM_SERVICE,
    }
    
    //
    //  Instance members
    //
    private PrivilegeProvider mPrivProvider;
    private Context mContext;
    private ServiceConnection mCiscoServiceConnection;
    private ISystemSupportService mSystemSupportService;
    //  keep track of whether service is connected or not
    private boolean mServiceConnected;
    
    /**
     * Constructor for the system privileges proxy.
     * 
     * @param context the current context.
     */
    public SystemPrivProxy(Context context) {
        mPrivProvider = PrivilegeProvider.NO_PROVIDER;
        
        // The context is used right away by detectProvider and bindService, so a null context is
        // rejected here.
        if (null == context) {
            throw new IllegalArgumentException("Invalid null context");
        }
        mContext = context;

        // Determine if Cisco VPN Service is installed on the device.
        detectProvider();
        
        switch (mPrivProvider) {
            case CISCO_SYSTEM_SERVICE:
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Using Cisco system" +
                        " service for System privileges.");
                
                // Connect to the Cisco System Support Service
                mCiscoServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className,
                                                   IBinder service) {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
                        // The flag is set under the proxy's monitor so the constructor's wait loop
                        // sees the change and wakes.
                        mSystemSupportService = ISystemSupportService.Stub
                                                                     .asInterface(service);

                        // notify anyone waiting for connection
                        synchronized(SystemPrivProxy.this) {
                            mServiceConnected = true;
                            SystemPrivProxy.this.notifyAll();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceDisconnected");
                    }
                };

                // The support service is bound by its AIDL interface name, used as the intent
                // action, in the support package (a service intent must be explicit).
                Intent startIntent = new Intent(ISystemSupportService.class.getName());
                startIntent.setPackage(CISCO_VPN_SUPPORT_PACKAGE);
                
                // wait until service connects in case we're trying to send request right away
                synchronized (SystemPrivProxy.this) {
                        
                    // bindService is called while the monitor is held, so the callback cannot set
                    // the flag and notify before the wait loop starts. wait() releases the monitor
                    // while it sleeps.
                    boolean ret = mContext.bindService(
                                                       startIntent,
                                                       mCiscoServiceConnection,
                                                       Context.BIND_AUTO_CREATE);
        
                    if (!ret) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                               "failed to bind to System Support Service");
                    } else {
                        long startTime = System.currentTimeMillis();
                        while (!mServiceConnected) {
                            try {
                                // The loop waits in 100 ms slices and rechecks the flag, so a
                                // missed notify costs at most one slice. An interrupt is only
                                // printed, and waiting continues.
                                wait(SERVICE_START_TIMEOUT_INTERVAL_MILLIS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            
                            // The loop gives up after more than 5000 ms, checked after each slice,
                            // so the worst case is about 5100 ms. A clock that moves backwards
                            // also ends the wait. Construction then completes without a connected
                            // service.
                            long currentTime = System.currentTimeMillis();
                            long elapsedTime = currentTime - startTime;

                            //give up and get out of while loop if we have waited too long
                            if (currentTime < startTime || elapsedTime > SERVICE_START_MAX_TIMEOUT_MILLIS) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Timeout waiting for support service to start.");
                                break;
                            }
                        }
                    } 
                }     

                break;
            default:
                //
                // No special handling required.
                //
                break;
        }
    }

    
    /**
     * Destructor for the system privilege proxy.
     */
    public void Destroy() {
        switch(mPrivProvider) {
            case CISCO_SYSTEM_SERVICE:
                // Clearing the connection marks the proxy as destroyed. SetProperty checks for
                // this null and throws IllegalStateException.
                mContext.unbindService(mCiscoServiceConnection);
                mCiscoServiceConnection = null;
                break;
            default:
                break;
        }
    }

    
    /**
     * Method to set a system property.
     * 
     * @param sysProperty name of the system property to set.
     * @param value value for the system property.
     * 
     * @return true  if property was set.
     *         false otherwise.
     */
    public boolean SetProperty(String sysProperty, String value) {
        //
        // WARNING: method can potentially throw IllegalStateException
        //          if call made after calling 'destroy'
        //
        boolean bRet = false;
        
        switch (mPrivProvider) {
            case CISCO_SYSTEM_SERVICE:
                if (null != mCiscoServiceConnection) {
                    if (null == mSystemSupportService) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "System Support Service is not connected");
                        return false;
                    }
                    try {
                        AAVKReturnCodeParcel aavkRet = mSystemSupportService.SetSystemProperty(sysProperty, value);
                        
                        // Log on error.
                        if (AAVKReturnCode.RESULT_OPERATION_COMPLETED != aavkRet.getCode()) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "CiscoServiceConnect.SetSystemProperty returned "
                                    + aavkRet.getCode());
                        }
                        
                        // Only a completed code means the property was set.
                        bRet = AAVKReturnCode.RESULT_OPERATION_COMPLETED == aavkRet.getCode();
                    } catch (RemoteException remExc) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Unexpected RemoteException in calling " +
                                "SetSystemProperty", remExc);
                    }
                } else {
                    throw new IllegalStateException(
                                                    "invalid state - Destroy() already invoked");
                }
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Unknown SystemPrivProxy" +
                    " service provider");
                
                break;
        }
        
        return bRet;
    }

    
    /** 
     * Verify if a package is installed.
     * 
     * @param packageName package name to look for.
     * 
     * @return true if the package is installed.
     *         false otherwise.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean foundIt = false;
        try {
            // Flags 0 request only basic package info. Only NameNotFoundException is taken to mean
            // the package is absent.
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            foundIt = true;
        } catch (PackageManager.NameNotFoundException nnfExc) {
            //ignore
        }
        
        return foundIt;
    }

    
    /**
     * Find the provider with the privileges we need to make the calls we need.
     * 
     * <b>NOTE: This only determines if a provider with the required package
     *          name is installed and assumes you can make calls to it.</b>
     * 
     */
    private void detectProvider() {
        mPrivProvider = PrivilegeProvider.NO_PROVIDER;

        // LinkedHashMap iterates in insertion order, so the first installed package in the order
        // it was added in the static block decides the provider.
        for (Map.Entry<String, PrivilegeProvider> entry : PACKAGE_MAP.entrySet()) {
            if (isPackageInstalled(entry.getKey())) {
                mPrivProvider = entry.getValue();
                break;
            }
        }
    }

}
