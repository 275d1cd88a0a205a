package com.cisco.anyconnect.vpn.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.permissions.Prerequisites;

/**
 * functions required to work with NCHS library
 * are encapsulated within this class
 */
public final class NchsUtils {

	
	/**
	 * entity name for logging
	 */
	private static final String ENTITY_NAME = "NchsUtils";
	
	
	/**
     * private constructor
     * this is a util class and is not meant to be instantiated
     */
    private NchsUtils()
    {
        // Throwing here also blocks instantiation through reflection, not just through ordinary
        // code.
        throw new IllegalAccessError("this class cannot be instantiated");
    }
    
    /**
     * determine if package is installed as a Native component
     * @param nchs INetworkComponentHostService for making the call
     * @param packageId application package id as string
     * @return true if is installed; false otherwise
     */
    public static boolean isNativeComponentInstalled(final INetworkComponentHostService nchs,
            						    final String packageId)
    {
        // Null arguments are a caller error and throw. A failed remote call is not an error here
        // and just yields false.
        if (nchs == null || packageId == null)
        {
            throw new IllegalArgumentException("Unexpected null inputs");
        }
        
        boolean retValue = false;
        NCHSReturnCodeParcel ret;
        try
        {
            ret = nchs.IsNetworkComponentInstalled(packageId);
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME,
                    "Remote Exception occurred in NCHS aidl call.", e);
            // A RemoteException gives the same false as "not installed", so callers cannot tell
            // the two apart.
            return false;
        }
       
        // Only RESULT_OPERATION_COMPLETED counts as installed. Every other return code means
        // false.
        if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == ret.getCode())
        {
            retValue = true;
        }
        
        return retValue;
    }
    
    /**
     * determine if device supports NCHS
     * @param nchs INetworkComponentHostService for making the call
     * @return true if device supports; false otherwise
     */
    public static boolean isDeviceSupported(final INetworkComponentHostService nchs)
    {
    	// Same contract as isNativeComponentInstalled: null throws, and a remote failure returns
    	// false.
    	if (nchs == null)
    	{
    		throw new IllegalArgumentException("Unexpected null inputs");
    	}
    	
    	boolean retValue = false;
    	NCHSReturnCodeParcel ret;
    	try
        {
            ret = nchs.IsDeviceSupported();
        }
        catch (RemoteException e)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME,
                    "Remote Exception occurred in NCHS aidl call.", e);
            return false;
        }
      
    	// Any code other than RESULT_OPERATION_COMPLETED, including error codes, reports the
    	// device as unsupported.
    	if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == ret.getCode())
        {
            retValue = true;
        }
    	
    	return retValue;
    }
    
    /**
     * wrap the call to the NCHS aidl so that display of vpn icon can be controlled 
     * @param nchs ref to the active nchs service aidl
     * @param context application context
     * @param displayControlString string required by NCHS to identify the component
     * @param showNotifications boolean - if set to true, display user notification is enabled; false = disabled
     */
    public static void SetDisplayNotification(final INetworkComponentHostService nchs, final Context context, 
    																final String displayControlString, final boolean showNotifications)
    {
    	// Unlike the query methods, a null service is only logged and the call becomes a no-op.
    	if (nchs == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "Unexpected null NCHS");
        }
    	else
    	{
    		try 
    		{
	            // The context must be non-null. Its package name tells NCHS which component the
	            // setting applies to.
	            String packageId = context.getPackageName();
	        	
	        	// make the call to modify the display notification
	        	NCHSReturnCode result = nchs.SetDisplayNotifications(packageId, displayControlString, showNotifications).getCode();
	        	
	        	// A failure is only logged. The caller gets no indication that the notification
	        	// state did not change.
	        	if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result)
	            {
	            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, 
	            			"failed to SetDisplayNotifications: " + result);
	            }
            } 
    		catch (RemoteException e) 
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "got RemoteException trying to SetDisplayNotifications", e);
            }
    	}
    }
 
    
    /**
     * wrap the call to the NCHS shutdown aidl
     * @param context application context
     * @param displayControlString message passed to NCHS with the shutdown request
     */
    public static void ShutdownService(final Context context, final String displayControlString)
    {
    	// make sure we have a valid context
    	if (context == null)
    	{
    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "ShutdownService: no context");
    		return;
    	}
    	
    	 // setup the connection object for NCHS
        ServiceConnection nchsConnection = new ServiceConnection()
        {
            // This runs asynchronously after bindService returns, so ShutdownService has already
            // returned before the shutdown request is sent.
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // got connection, get NCHS interface
                INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(service);
                // Unbind even when no interface is obtained, so the binding does not outlive this
                // one-shot request.
                if (nchs == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "failed to get NCHS interface.");
                    context.unbindService(this);
                    return;
                }

                try
                {
                    // make the call to shutdown NCHS.
                    NCHSReturnCode result =
                            nchs.ShutdownService(context.getPackageName(), displayControlString).getCode();
                    if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME,
                                "failed to shutdown NCHS: " + result);
                    }
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME,
                                           "got RemoteException trying to shutdown NCHS", e);
                }
                finally
                {
                    // Unbinding in finally releases the binding in every case: success, a failure
                    // code, or a RemoteException.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // either we lost or never had the connection, just unbind
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, NchsUtils.ENTITY_NAME, "lost NCHS service");
                // A binding stays registered after the service process dies, and the system would
                // reconnect it when the service restarts. Unbinding here stops that reconnect.
                context.unbindService(this);
            }
        };
        
        // attempt to bind to NCHS to shutdown service
        boolean status = context.bindService(new Intent(context, NetworkComponentHostService.class),
                nchsConnection,
                Context.BIND_AUTO_CREATE);
        // When binding fails, neither callback ever runs, so no shutdown request is sent.
        if (false == status)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, NchsUtils.ENTITY_NAME, "failed to bind to NCHS service");
        }
    }

    /**
     * Find component state for AnyConnect
     * @param context application context
     * @param nchs INetworkComponentHostService for making the call
     * @return NCHSState of AnyConnect
     */
    private static NCHSState getNativeComponentState(final Context context,
                                                               final INetworkComponentHostService nchs)
    {
        // The service must be non-null. AdjustVpnNotificationDisplay checks this before calling.
        try
        {
            NativeComponentInfo infoList[] = nchs.GetAllComponentInfo();
            for( NativeComponentInfo info : infoList)
            {
                // Matches on this app's own package name, and the first matching entry wins.
                if (info.getPackageName().equals(context.getPackageName()))
                {
                    return info.getState();
                }
            }
        }
        catch(RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, e.toString());
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME,
                "Did not find NativeComponentInfo for " + context.getPackageName());
        // IDLE is returned both when no entry matches and when the remote call fails. The
        // notification logic then treats that case as idle.
        return NCHSState.IDLE;
    }

    /**
     * Decides whether NCHS shows the VPN notification. It is hidden when the component is ACTIVE
     * with HAVE_AVF_PRIVS, or IDLE with no SCEP in progress. Otherwise it is shown: for example
     * ACTIVE without AVF privileges, or IDLE while SCEP is running.
     */
    public static void AdjustVpnNotificationDisplay(final Context context,
                                                    final INetworkComponentHostService nchs,
                                                    final Prerequisites.Permissions runningMode,
                                                    final boolean isScepInProgress)
    {
        if (nchs == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "Unexpected null NCHS");
        }
        else
        {
            NCHSState nchsState = getNativeComponentState(context, nchs);
            if (nchsState == NCHSState.ACTIVE && runningMode == Prerequisites.Permissions.HAVE_AVF_PRIVS)
            {
                // "AnyConnect" is the display control string passed in all three branches.
                SetDisplayNotification(nchs, context, "AnyConnect", false);
            }
            else if (nchsState == NCHSState.IDLE && !isScepInProgress)
            {
                SetDisplayNotification(nchs, context, "AnyConnect", false);
            }
            else
            {
                SetDisplayNotification(nchs, context, "AnyConnect", true);
            }
        }
    }
}
