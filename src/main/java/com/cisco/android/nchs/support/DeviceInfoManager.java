/*
 * Works out a device identifier and the other device details, keeping state in the private
 * "DeviceInfo" shared preferences. GetDeviceID uses a system property when one is set. Otherwise
 * it returns a SHA-1 hex hash of the Android ID, the telephone ID and the Wi-Fi MAC, or of a
 * stored random number. On its first run generateDeviceID records a bitmask and the non-Android-ID
 * portion, so later calls rebuild the same hash from storage and the current Android ID alone.
 * refreshSavedDeviceInfo saves the telephone ID and the MAC once, so they can stand in later when
 * the hardware no longer reports them.
 */
package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;

public class DeviceInfoManager {
	
	public static final String DEVICE_INFO_PREFS = "DeviceInfo";
    private static final String KEY_WIFI_ID = "wifi-mac";
    private static final String KEY_TELEPHONE_ID = "telephone-id";
    
    private static final String KEY_GEN_ID = "generated-device-id";
    
    private static final String ENTITY_NAME = DeviceInfoManager.class.getSimpleName();
		
	private Context mContext = null;
	
	/**
	 * A null context is only logged and mContext stays null, yet every method except
	 * GetPlatformVersion and GetDeviceType reads it.
	 */
	public DeviceInfoManager(Context context) {
		if (context == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no context provided");
		} 
		else
			mContext = context;
	}
	
	/**
	 * This method stores the MAC address and the telephony ID.
	 * In case the user has admin disconnected or disabled the
	 * wi-fi or telephone iD, the appliance can continue to use
	 * the stored information (MAC and telephone Id) to identify
	 * the phone.
	 */
	public boolean refreshSavedDeviceInfo() {
		// Only keys not yet stored get written, so the first non-empty value is kept even if the
		// hardware later reports a different one.
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// get and store the MAC address
		if (!sharedPrefs.contains(KEY_WIFI_ID)) {
			String wifiMac = getCurrentWifiMac();
			if (wifiMac != null && wifiMac.length() > 0)
				editor.putString(KEY_WIFI_ID, wifiMac);
		}

		// get and store the telephony manager device ID
		if (!sharedPrefs.contains(KEY_TELEPHONE_ID)) {
			String teleId = getCurrentTelephoneID();
			if (teleId != null && teleId.length() > 0)
				editor.putString(KEY_TELEPHONE_ID, teleId);
		}

		// write out the changed  info
		return editor.commit();
	}
	
	/**
	 * Returns the stored random ID if there is one. Otherwise it makes a new one and saves it, so
	 * later calls return the same value once the commit succeeds. If the commit fails, the new ID
	 * is still returned but not kept.
	 */
	private String generateRandomID() {
		String _id = null; 
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
		
		if(!sharedPrefs.contains(KEY_GEN_ID)){
			SharedPreferences.Editor editor = sharedPrefs.edit();
			_id = CryptoAlgorithms.GetRandomString();
			if(_id != null && _id.length() > 0) {				
				editor.putString(KEY_GEN_ID, _id);
				if(!editor.commit()) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "random id is not commited");
				}
			} else {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "random id generation failed!");
			}	
		} else {
			_id = sharedPrefs.getString(KEY_GEN_ID, null);
		}
		
		return _id;
	}
	
	private final static String PROP_CIUS_DEV_TYPE = "vpn.anyconnect.devicetype";
	private final static String PROP_CIUS_DEV_ID = "vpn.anyconnect.deviceuniqueid";
	
	protected class NotAvailableException extends Exception {
		public NotAvailableException( String reason ){
			super(reason);
		}
	}
	
 	
 	/**
 	 * The bitmask records which sources built the ID: 8 for the Android ID, 4 for the telephone
 	 * ID, 2 for the Wi-Fi MAC and 1 for the random fallback.
 	 */
 	private static final String KEY_DEVICE_ID_SALTS_FLAG = "device-id-salts-flag";
 	/**
 	 * Holds the telephone ID, MAC and random parts joined in that order, without the Android ID.
 	 */
 	private static final String KEY_DEVICE_ID_STORED = "device_id_stored_portion";
 	
 	private String getAndroidID() {
 		String android_id = Settings.Secure.getString(mContext.getContentResolver(),
 	            Settings.Secure.ANDROID_ID);
 		if(android_id != null && android_id.length() > 0)
 			return android_id;
 		else
 			return null;
 	}
 	
	/**
	 * A missing value, an empty value or a value of the wrong type all come back as null.
	 */
	private String getPreferenceString(String key){
		String prestring = null;
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
		try {
			prestring = sharedPreferences.getString(key, null);
			if(prestring == null || prestring.length() <= 0) 
				prestring = null;
		}catch(ClassCastException ex) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Error in retrieving preference "+ex.toString());	
		}
		return prestring;
	}
	
	/**
	 * A missing value reads as 0, and getDeviceID takes 0 to mean no ID has been generated yet.
	 */
	private int getPreferenceInt(String key){
		int preferenceValue = 0;
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
		try {
			preferenceValue = sharedPreferences.getInt(key, 0);
		}catch(ClassCastException ex) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Error in retrieving preference "+ex.toString());	
		}
		
		return preferenceValue;
	}
	
	/**
	 * Reads a system property. The method is protected, so a subclass can supply other values.
	 */
	protected String getCiusProperty( String propertyName ){
		return SystemPropertyUtil.get( propertyName );
	}
	
	
	/**
	 * This method returns the Platform version such as "1.6"
	 */
	public String GetPlatformVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * This method retrieve the device type as
	 *  such as "Nexus One" etc. first check if 
	 *  device type is present in build.prop file. 
	 *	If not then combine manufacturer (Build.MANUFACTURER) and model (Build.MODEL) 
	 *	to create something like HTC One.
	 */
	public String GetDeviceType()
	{
		// A non-empty property wins. Otherwise manufacturer and model are joined with a space, so
		// "HTC" and "One" give "HTC One".
		String deviceType = getCiusProperty( PROP_CIUS_DEV_TYPE );
		if( deviceType == null || deviceType.length() == 0 ){
			deviceType = Build.MANUFACTURER + " " + Build.MODEL;
		}
		return deviceType;
	}
	
	/**
	 * This methods retrieves the telephony manager IMEI for GSM devices or
	 * MEID for CDMA devices.
	 */
	protected String  getCurrentTelephoneID() {
		String telephoneID = null;
		// The result is null when there is no TelephonyManager or the phone type is
		// PHONE_TYPE_NONE.
		Object service = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if ((service != null) && (service instanceof TelephonyManager)) {
			TelephonyManager teleMgr = (TelephonyManager) service;
			if (teleMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No phone service");
			else 
				telephoneID = teleMgr.getDeviceId();	
		} else 
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No telephone manager");
		return telephoneID;
	}
	
	
	public int getCurrentTelephoneType() {
		// Stays PHONE_TYPE_NONE unless a TelephonyManager reports a real phone type.
		int telephoneType = TelephonyManager.PHONE_TYPE_NONE;
		Object service = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if ((service != null) && (service instanceof TelephonyManager)) {
			TelephonyManager teleMgr = (TelephonyManager) service;
			if (teleMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No phone service");
			else 
				telephoneType =  teleMgr.getPhoneType();
		} else
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No telephone manager");
		return telephoneType;
	}
	
	/**
	 * If the current TelephoneID is not available, the previously
	 * stored preference TelephoneID will be used.
	 */
	private String getTelephoneID() {
		String telephoneID = getCurrentTelephoneID();
		if(telephoneID == null || telephoneID.length() <= 0) {
			// Falls back to the value saved by refreshSavedDeviceInfo.
			telephoneID = getPreferenceString(KEY_TELEPHONE_ID);
			if(telephoneID == null || telephoneID.length() <= 0) 
				telephoneID = null;
		}
		return telephoneID;
	}
	
	/**
	 * This method retrieves the current wifi MAC from the wifiManager.
	 */
	protected String getCurrentWifiMac() {
		String wifiMac = null;
		// The result is null when there is no WifiManager, no connection info or no MAC address.
		Object service = mContext.getSystemService(Context.WIFI_SERVICE);
		if ((service != null) && (service instanceof WifiManager)) {
			WifiManager wifiMgr = (WifiManager) service;
			//Retrieve MAC address:
			WifiInfo connInfo = wifiMgr.getConnectionInfo();
			if ( connInfo == null) 
				AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "no wifi connection info");
			else {
				if (connInfo.getMacAddress() != null) 
					wifiMac = connInfo.getMacAddress();
			}
			

		} else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No wifi manager");
		}
		return wifiMac;
	}
	
	private String getWifiMac() {
		String MacID = getCurrentWifiMac();
		if(MacID == null || MacID.length() <= 0) {
			MacID = getPreferenceString(KEY_WIFI_ID);
			if(MacID == null || MacID.length() <= 0) 
				MacID = null;
		}
		return MacID;
	}
	
	
	/**
	 * Example: Android ID "a1" with telephone ID "t2" and no MAC gives a flag of 8|4=12, hashes
	 * "a1t2", and stores "t2". The random part is added only when neither the telephone ID nor the
	 * MAC is available, so the Android ID alone gives a flag of 9.
	 */
	private String generateDeviceID() {
		String deviceID = "";
		int salts_flag = 0;
 		boolean deviceInfo = false;
 		String devieID_salts_saved = "";
 		SharedPreferences sharedPrefs = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
 		
 		String id = getAndroidID();
 		if(id != null && id.length() > 0) {
 			salts_flag = (salts_flag | 8);
 			deviceID = deviceID + id;
 		}
 		
 		id = getTelephoneID();
 		if(id != null && id.length() > 0) {
 			salts_flag = (salts_flag | 4);
 			deviceID = deviceID + id;
 			deviceInfo = true;
 			devieID_salts_saved = devieID_salts_saved + id;
 		}
 		
 		id = getWifiMac();
 		if(id != null && id.length() > 0){
 			salts_flag = (salts_flag | 2);
 			deviceID = deviceID + id;
 			deviceInfo = true;
 			devieID_salts_saved = devieID_salts_saved + id;
 		}
 		
 		if (!deviceInfo){
 			salts_flag = (salts_flag | 1);
 			String ran = generateRandomID();
 			if (ran != null && ran.length() > 0){
 				deviceID = deviceID + ran;
 				devieID_salts_saved = devieID_salts_saved + ran;
 			}
 			
 		}
 		
 		// The flag and the stored portion let getDeviceID build the same input again later without
 		// reading the hardware.
 		editor.putInt(KEY_DEVICE_ID_SALTS_FLAG, salts_flag);
 		editor.putString(KEY_DEVICE_ID_STORED, devieID_salts_saved);
 		if(!editor.commit()) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "device ID salt is not commited");
		}
 		
		// getBytes uses the platform default charset, so the hash input depends on it.
		return CryptoAlgorithms.hashToHexString(deviceID.getBytes() );
	}
	
	private String mDeviceID = null;
	/**
	 * Setting null or an empty string makes the next GetDeviceID call compute the ID again.
	 */
	public void setDeviceID(String id){
		mDeviceID = id;
	}
	
	public String GetDeviceID()
	{
		// The first non-empty result is cached for the life of this object.
		if( mDeviceID == null || mDeviceID.length() == 0)
			mDeviceID = getDeviceID();
		return  mDeviceID;
	}
	
	private String getDeviceID() {
		String deviceID = "";
		// A non-empty property is returned as is, without hashing.
		String ciusValue = getCiusProperty(PROP_CIUS_DEV_ID);
		if( ciusValue == null || ciusValue.length() == 0 ) {
					
			int salts_flag = getPreferenceInt(KEY_DEVICE_ID_SALTS_FLAG);
			if(salts_flag == 0) {
				ciusValue = generateDeviceID();
			} else {
				// The Android ID is read fresh each time and put before the stored portion,
				// matching the order generateDeviceID used. The hash therefore stays the same
				// while the Android ID is unchanged.
				if ((salts_flag & 8) > 0 )
					deviceID += getAndroidID();
				
				deviceID += getPreferenceString(KEY_DEVICE_ID_STORED);
				ciusValue = CryptoAlgorithms.hashToHexString(deviceID.getBytes() );
				
			}
		} 	
		return ciusValue;
	}
 	
	/**
	 * Returns the legacy release 2.5 style device ID.
	 */
	public String getRel25DeviceID() {
		// Tries stored and then current values, telephone ID before MAC each time, and may return
		// null.
		String deviceID = getPreferenceString(KEY_TELEPHONE_ID);
		if(deviceID == null) {
			deviceID = getPreferenceString(KEY_WIFI_ID);
			if(deviceID == null) {
				deviceID = getCurrentTelephoneID();
				if (deviceID == null)
					deviceID = getCurrentWifiMac();
			}
		}
		return deviceID;
	}
	
	/**
	 * Returns the legacy release 2.4 style device ID.
	 */
	public String GetRelease24DeviceID(){
		// "unknownDevId" is returned only when there is no TelephonyManager. Otherwise
		// getDeviceId's result is returned unchanged.
		String _id = "unknownDevId";
		Object service = mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if ((service != null) && (service instanceof TelephonyManager)) {
			TelephonyManager teleMgr = (TelephonyManager) service;
			_id = teleMgr.getDeviceId();
		}
		return _id;
	}
}
