package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Provides a wrapper API around configuration settings that may be stored here via SharedPreferences or obtained from
 * NCHS.
*/
class VpnSettingManager {
	private static String ENTITY_NAME = "VpnSettingsMgr";
	private final Context mContext;
	private INetworkComponentHostService mNchs;
	private boolean mBound;
	private final IVpnSettingManagerCB mCallback;
	
	/**
	 * Interface to this VpnSettingManager's parent to provide asynchronous call backs for {@link VpnSetting} changes.
	 */
	interface IVpnSettingManagerCB {
		/**
		 * Called when a setting has changed
		 * @param key The key specifying the value that changed.
		 * @param value The new value for the specified key.
		 */
		void onSettingChanged(String key, String value);
	};
	
    private final ServiceConnection mNCHSConnection = new ServiceConnection() {
    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		// Synchronized on the outer instance because the synchronized getters and setters read
    		// mNchs under the same monitor.
    		synchronized (VpnSettingManager.this) {
    			mNchs = null;
    		}
    	}
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		synchronized (VpnSettingManager.this) {
    			mNchs = INetworkComponentHostService.Stub.asInterface(service);
    		}
		}
    };
	
	/**
	 * Constructs this VpnSettingManager and binds to NCHS.
	 * @param context The Context in which this object exists.
	 * @param cb Interface to the parent.
	 */
	VpnSettingManager(final Context context, final IVpnSettingManagerCB cb){
		mContext = context;
		mCallback = cb;
        // Start the NCHS service and bind to NCHS
        Intent startIntent = new Intent(mContext, NetworkComponentHostService.class);
        mContext.startService(startIntent);
        
        // Flags of 0 omit BIND_AUTO_CREATE, so the bind does not create the service itself; the
        // startService call above is what brings it up. A false result is only logged, and remote
        // settings then fall back to defaults.
        boolean stat = mContext.bindService(startIntent, mNCHSConnection, 0);
        mBound = stat;
        if(!stat){
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to bind to NCHS.");
        }
	}
	
	/**
	 * Get a setting value. 
	 * 
	 * @param key The setting key.
	 * @param defaultVal The value to return if the setting is not found.
	 * 
	 * @return The setting value.
	 */
	synchronized String getSetting(final String key, final String defaultVal){
		// Every failure path (unbound NCHS, non-completed result, RemoteException) returns
		// defaultVal unchanged.
		String temp = defaultVal;
		
		try {
			// Try to get it as a VPN Setting
			final VpnSetting setting = VpnSetting.get(key);
			
			if(setting == null){ // not a setting we know about
				// Try to get it as a local pref
				temp = getPreference(key, defaultVal, false);
			} else {
				if(setting.isRemote()){
					if(mNchs == null){
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "NCHS is null.");
					} else {
						StringBuilderParcel valueParcel = new StringBuilderParcel();
	
						NCHSReturnCode result = mNchs.GetNetworkComponentProperty(
								mContext.getPackageName(), key, valueParcel).getCode();
						
						if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != result){
							AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, 
									"GetBooleanProperty: failed to get key='" + key + "': " + result);
						} else {
							final String resultValue = valueParcel.getStringBuilder().toString();
							// an empty result keeps the default value
							if (resultValue.length() != 0){
								temp = resultValue;
							}
						}
					}
				} else { // not remote: read the local pref
					temp = getPreference(key, defaultVal, VpnSetting.ValueType.Boolean == setting.getValueType());
				}
			}
		} catch (RemoteException e){
		    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
		    		"Unexpected RemoteException fetching Setting with key=" + key, e);
		}
		
		return temp;
	}

	/**
	 * Resets a known setting to its VpnSetting default through setSetting, so validation and the
	 * change callback still apply. Returns false for a null or unknown key.
	 */
	synchronized boolean setDefaultSetting(final String key){
		boolean retval = false;
		
		if(key == null){
		    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null key");
		} else {
			final VpnSetting setting = VpnSetting.get(key);
			if(setting == null){
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"Cannot find VpnSetting with key=" + key);
			} else {
				retval = setSetting(key, setting.getDefaultValue());
			}
		}
		return retval;
	}
	
	/**
	 * Change a setting.
	 * 
	 * @param key the setting key
	 * @param value The new value for the setting.
	 * 
	 * @return true if the setting was successfully applied.
	 */
	synchronized boolean setSetting(final String key, final String value) {
		
		boolean retval = false;
		try {
			if(key == null){
			    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null key");
			} else {	
				VpnSetting setting = VpnSetting.get(key);
				if(setting == null){
					// The key is not a recognized vpn setting: it must be a local only preference!
				    retval = savePreference(key, value, false);
				} else {	    		
		    		// Captured before any write, so the callback fires only on a real change. A
		    		// missing value reads as "", so setting "" for the first time raises no
		    		// callback.
		    		String existingVal = getSetting(key, ""); // need to save this
		    	
		    		// local-only prefs don't support validation because there is no associated VpnSetting
		    		if(setting.validateStringValue(value)==false){
		    			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
		    					"Failed to validate VpnSetting with value=" + value + " key=" + key);
		    		} else { // the setting is valid, so we can write the setting, 
		    			     // either via a remote call or to a local pref
		    			if(setting.isRemote()){
		    				if(mNchs == null){
		    					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "NCHS is null.");
		    				} else {
		    					NCHSReturnCode result = mNchs.SetNetworkComponentProperty(
		    							mContext.getPackageName(), key, value).getCode();
		    					
		    					if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != result){
		    						AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, 
		    								"Failed to set value for key='" + key + "': " + result);
		    					} else {
		    						if(!existingVal.equals(value)){
		    							mCallback.onSettingChanged(key, value);
		    						}
		    						retval = true;
		    					}
		    				}
		    			} else {
		    				// Booleans are stored with putBoolean, and getPreference must read
		    				// them back with the same flag, or the typed read would not match the
		    				// stored type.
		    				if (VpnSetting.ValueType.Boolean == setting.getValueType()) {
		    					// retval is passed on as the isBoolean flag
		    					retval = true;
		    				}
		    				retval = savePreference(key, value, retval); 		
		    			}
		    		}
				}
			}
		} catch (RemoteException e){
		    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
		    		"Unexpected RemoteException setting VpnSetting with key=" + key + " value=" + value, e);
		    retval = false;
		}

		return retval;
	}
	
	/**
	 * Helper method for setSetting that stores values as preferences using the Android Preference framework.
	 * 
	 * @param key The key name for the preference whose value we want to save
	 * @param value The new value for the setting. 
	 * @param isBoolean value that tells if setting is Boolean
	 * 
	 * @return true if the save operation was successful and false if unsuccessful.
	 */
	private boolean savePreference(final String key, final String value, final boolean isBoolean) {
		boolean retval = false;
		
		// Note: we need to get the status of existingVal *before* committing the new setting
		String existingVal = getSetting(key, "");
		
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("UserPreferences", 0); // use default mode
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (isBoolean){
			// Boolean.valueOf is true only for "true", ignoring case. Any other text, including
			// null, is stored as false.
			editor.putBoolean(key, Boolean.valueOf(value));
		}
		else {
			editor.putString(key, value);
		}
		boolean stat = editor.commit(); // editor.apply() does not return a status but is async -- we need sync!
		if(!stat){
		    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
		    		"Failed to commit value to SharedPreferences");
		} else {
			if(!existingVal.equals(value)){
				mCallback.onSettingChanged(key, value);
			}
			retval = true;
		}
		
		return retval;
	}
	
	/**
	 * Helper method for getSetting that reads values stored as preferences.
	 * 
	 * @param key The key name for the preference whose value we want to read
	 * @param defaultVal The value to return if the preference is not stored.  
	 * @param isBoolean value that tells if setting is Boolean 
	 * @return the stored value, or defaultVal if none is stored.
	 */
	
	private String getPreference(final String key, final String defaultVal, final boolean isBoolean) {
		String retVal = defaultVal;
		boolean val;
		
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("UserPreferences", 0); // use default mode
		
		
		// defaultVal is returned only when the key is absent. A present key is read with its
		// stored type, so the false fallback of getBoolean is never used.
		if (sharedPrefs.contains(key)){
			if(isBoolean){
				val = sharedPrefs.getBoolean(key, false);
				retVal = Boolean.toString(val);
			}
			else{
				retVal = sharedPrefs.getString(key, defaultVal);	
			}
		}
		return retVal;
	}
	
	void Destroy(){
		try {
			// Unbinds only while a bind registration is held. Any exception from unbinding is logged and
			// not rethrown.
			if(mBound){
				mBound = false;
				mContext.unbindService(mNCHSConnection);
			}
		} catch (Exception e){
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					"Exception thrown when unbinding mNCHSConnection");
		}
	}
}
