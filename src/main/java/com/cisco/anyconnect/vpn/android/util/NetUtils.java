package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Network utility methods
 */
public class NetUtils 
{
	/**
	 * Entity name used by logger
	 */
	private final static String ENTITY_NAME = "NetUtils";

	/**
	 * Gets DNS server IPs.
	 * 
	 * @param context This is application context
	 * @param ifaceName Returning DNS servers associated with this interface name.
	 * 
	 * @return List of DNS server IP addresses.
	 * 
	 * @throws UnsupportedOperationException This is thrown if fetching DNS servers has failed,
	 *  for example some of the used methods are not supported by this platform.
	 */
	public static List<String> getDnsServers(Context context, String ifaceName) throws UnsupportedOperationException
	{
		// Any failure, including a missing hidden method (NoSuchMethodException), surfaces as
		// UnsupportedOperationException with the cause attached.
		try
		{
			List<String> outList = new ArrayList<String>();
			
			// Null means no network uses this interface. The result is then an empty list, not an
			// exception.
			Object lp = getLinkPropertiesForIface(context, ifaceName);
			if (lp != null)
			{
				// Get DNS servers from the LinkProperties object
				Method getDnsesMethod = lp.getClass().getMethod("getDnses");
				// getDnses is looked up by name only, so its element type cannot be checked at
				// compile time.
				@SuppressWarnings("unchecked")
				Collection<InetAddress> dnsServers = (Collection<InetAddress>)getDnsesMethod.invoke(lp);
				
				// Fill in to the output list dns servers
				for (InetAddress addr : dnsServers)
					outList.add(addr.getHostAddress());	
	
			}
			return outList;
		}
		catch (Exception e)
		{
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Gets DNS search domains.
	 * <p>
	 * Implementation uses the LinkProperties getDomains() function.
	 * 
	 * @param context This is application context
	 * @param ifaceName Returning DNS search domains associated with this interface name.
	 * 
	 * @return DNS search domains, empty string if no matching interface was found
	 * 
	 * @throws UnsupportedOperationException This is thrown if fetching DNS search domains has failed,
	 *  for example some of the used methods are not supported by this platform.
	 */
	public static String getDnsSearch(Context context, String ifaceName) throws UnsupportedOperationException
	{
		try
		{
			Object lp = getLinkPropertiesForIface(context, ifaceName);
			// No matching interface yields "" rather than an exception, as the javadoc promises.
			if (lp == null)
				return "";
			Method getDomainsMethod = lp.getClass().getMethod("getDomains");
			// The cast passes a null result from getDomains through unchanged.
			return (String)getDomainsMethod.invoke(lp);
		}
		catch (Exception e)
		{
			throw new UnsupportedOperationException(e);
		}
		
	}
	
    /**
     * Gets LinkProperties from ConnectivityManager which are associated with
     * the network interface which name is 'ifaceName'.
     * 
     * @param context This shall be valid application context.
     * @param ifaceName Choosing correct LinkProperties by this interface name.
     * @return LinkProperties instance, or null if no network has this interface name.
     * @throws Exception Unable to fetch LinkProperties.
     */
    private static Object getLinkPropertiesForIface(Context context,
    		String ifaceName) throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getLinkProperties(int) is not in the public SDK, so it is looked up by reflection. If it
        // is absent, the exception reaches the caller.
        Method getLinkPropertiesMethod = cm.getClass().getMethod(
                "getLinkProperties", int.class);

        // Loop all networks and compare the interface name of each...
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        // Networks are scanned in the order getAllNetworkInfo returns them, and the first whose
        // interface name equals ifaceName is returned. A null ifaceName never matches.
        for (NetworkInfo info : infos)
        {
        	int networkType = info.getType();
            // Link properties are fetched per network type, so networks sharing a type all get the
            // same answer.
            Object lp = getLinkPropertiesMethod.invoke(cm, networkType);
            if (lp == null)
                continue;

            Method getIfNameMethod = lp.getClass().getMethod("getInterfaceName");
            String name = (String) getIfNameMethod.invoke(lp);
            
            if (name != null && name.equals(ifaceName))
            	return lp;
        }

        return null;
    }
    
    /**
     * Returns active network interface name
     * @param context This shall be valid application context.
     * @return interface name e.g. "rmnet0", or null if unavailable
     */
    public static String getActiveIface(Context context)
    {
    	// Any reflection failure is logged at info level and gives null, the same result as having
    	// no active link.
    	try
        {
	        ConnectivityManager cm = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	  
	        Method method = cm.getClass().getMethod("getActiveLinkProperties");
	        Object lp = method.invoke(cm);
	
	        if (lp ==  null)
	        	return null;
	        
	        Method getInterfaceNameMethod = lp.getClass().getMethod("getInterfaceName");
	        return (String)getInterfaceNameMethod.invoke(lp);
        }
        catch (Exception ex)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getActiveIface failed", ex);
        }
    	return null;
    }
    
    /**
     * Returns true if current active network interface doesn't support IPv4.
     * NOTE: Always false below API level 18.
     * @param context This shall be valid application context.
     * @return True if current active network interface doesn't support IPv4.
     */
	public static boolean usingNat464(Context context)
    {
		try
        {
			// hasIPv4Address is not called below API 18, so the method returns false there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				return false;
			
	        ConnectivityManager cm = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	  
	        Method method = cm.getClass().getMethod("getActiveLinkProperties");
	        Object lp = method.invoke(cm);
	
	        // With no active network there is nothing to check, so the answer is false.
	        if (lp ==  null)
	        	return false;
	        
	        method = lp.getClass().getMethod("hasIPv4Address");
	        boolean hasV4 = (Boolean)method.invoke(lp);
	        
	        if (!hasV4)
	        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
	        			"Warning: running unsupported configuration (Nat464)");
	        // True means the active link has no IPv4 address.
	        return !hasV4;
        }
        catch (Exception ex)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "usingNat464 failed", ex);
        }
    	// A reflection failure also reports false, which is indistinguishable from "has IPv4".
    	return false;
    }
}
