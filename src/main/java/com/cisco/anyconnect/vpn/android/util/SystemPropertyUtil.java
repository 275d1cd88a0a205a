package com.cisco.anyconnect.vpn.android.util;

import java.lang.reflect.Method;

/**
 * Reads and writes android.os.SystemProperties through reflection because that class is not part
 * of the public SDK.
 */
public class SystemPropertyUtil
{
    /**
     * VPN_STATUS system property.
     */
    public final static String VPN_STATUS = "vpn.status";
    
    /**
     * value for VPN_STATUS system property
     * to indicate connected status
     */
    public final static String VPN_STATUS_VALUE_CONNECTED = "ok";
      
    /**
     * Entity name used for logging
     */
    private final static String ENTITY_NAME = "SystemPropertyUtil";
    
    
    /**
     * Calls system properties class { @see android.os.SystemProperties } to
     * lookup property value { @see get(String) }
     * 
     * @param key SystemProperty key name
     * @return String value of key, empty string returned on error
     * @throws IllegalArgumentException if key passed is null
     */
    public static String get(String key) throws IllegalArgumentException
    {
        // A null key is the only input that throws. Every other failure is logged and reported
        // through the return value.
        if (key == null)
        {
            throw new IllegalArgumentException("Invalid null key");
        }
        
        // "" is also returned on failure, so a failed lookup looks the same as an unset property.
        String retValue = "";
        try
        {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            
            // get a reference to the get method
            Class<?>[] paramTypes = { String.class };
            Method get = SystemProperties.getMethod("get", paramTypes);
            
            // call the get method with the desired key
            Object[] params = { new String(key) };
            // The target method is static, so the receiver argument is ignored.
            retValue = (String)get.invoke(SystemProperties , params);
        }
        catch (Exception e)
        {       
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
                                   SystemPropertyUtil.ENTITY_NAME, 
                                   "failed to get system property \"" + key + "\"",
                                   e);
        }
        return retValue;
    }

    
    /**
     * Calls system properties class { @see android.os.SystemProperties } to
     * update property to requested value { @see set(String, String) }
     * 
     * @param key SystemProperty key name
     * @param value string value to set
     * @return boolean if property was updated successfully, true; otherwise false
     * @throws IllegalArgumentException if key passed is null
     */
    public static boolean set(String key, String value) throws IllegalArgumentException
    {
        if (key == null)
        {
            throw new IllegalArgumentException("Invalid null key");
        }
        
        // Stays true unless the reflective lookup or the call throws.
        boolean success = true;
        try
        {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            
            // get a reference to set method(s)
            Class<?>[] paramTypes = { String.class, String.class };          
            Method set = SystemProperties.getMethod("set", paramTypes);
            
            // call the set method with the desired key and value
            Object[] params = { new String(key), new String(value) };
            // Exceptions raised while making the copies or by the platform refusing the write are
            // caught below and reported as false. This includes a null value.
            set.invoke(SystemProperties , params);
        }
        catch (Exception e)
        {       
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
                                   SystemPropertyUtil.ENTITY_NAME, 
                                   "failed to set system property \"" + key + "\"",
                                   e);
            success = false;
        }
        return success;
    }
}
