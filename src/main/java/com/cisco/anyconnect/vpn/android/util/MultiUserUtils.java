package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MultiUserUtils {

	// The range of uids allotted to a particular user.
	public static final int ANDROID_MU_USER_RANGE = 100000;
	public static final int DEVICE_OWNER = 0;
	private static final String ENTITY_NAME = "MultiUserUtils";
	private static final String USER_SERVICE = "user";
	
	public static final String INTERACT_ACROSS_USERS_PERMISSION =	 "android.permission.INTERACT_ACROSS_USERS_FULL";
	
	public static int getUserFreeAppId(int uid) {
		return uid % ANDROID_MU_USER_RANGE;
	}
	
	public static boolean hasInteractAcrossUsersPermission(Context context) {
		int result = context.getPackageManager()
				.checkPermission(INTERACT_ACROSS_USERS_PERMISSION, context.getPackageName());
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * The userId 0 is assumed to be that of the device owner, so it is pruned here.
	 * @return the ids of all other users on the device.
	 */
	public static List<Integer> getAdditionalUserIds(Context context) {
		List<Integer> outList = new ArrayList<Integer>();
		
		try {
			Object mgr = context.getSystemService(USER_SERVICE);
			Method getUsersMethod = mgr.getClass().getMethod("getUsers");
			
			@SuppressWarnings("unchecked")
			List<?> userinfos = (List<?>) getUsersMethod.invoke(mgr);
			Field idField = Class.forName( "android.content.pm.UserInfo" ).getField("id");
					
			for (Object userinfo : userinfos) {
				int uid = idField.getInt(userinfo);
				if (uid != DEVICE_OWNER) {
					outList.add(uid);
				}
			}
			
		} catch (Exception e) {
			// we generally expect to fail if we are either the owner or don't have
			// the interact-across-users permission. So, only log what appears to be unexpected.
			if (!(e.getCause() instanceof SecurityException)) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getAdditionalUserIds failed", e);
			}
		}
		
		return outList;
	}
	
	/**
	 * @return package info for the given package and user or null if not found.
	 */
	public static PackageInfo getPackageInfo(String packageName, int flags, int userId) {
		PackageInfo packageInfo = null;
		
		try {
			Class<?> sm = Class.forName("android.os.ServiceManager");
			
			Method getServiceMethod = sm.getMethod("getService", new Class[]{String.class});
			Object binder = getServiceMethod.invoke(null, new Object[]{"package"});
			
			Class<?> stub = Class.forName("android.content.pm.IPackageManager$Stub");
			Method asInterfaceMethod = stub.getMethod("asInterface", new Class[] { IBinder.class });
			Object pmHandle = asInterfaceMethod.invoke(null, new Object[] { binder });

			Method usersGetPackageInfo = pmHandle.getClass().getMethod("getPackageInfo", 
					new Class[] { String.class, int.class, int.class });
			
			packageInfo = (PackageInfo) usersGetPackageInfo.invoke(pmHandle, new Object[]{packageName, flags, userId});
			
		} catch (Exception e) {
			// we generally expect to fail if we are either the owner or don't have
			// the interact-across-users permission. So, only log what appears to be unexpected.
			if (!(e.getCause() instanceof SecurityException)) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getPackageInfo failed", e);
			}
		}
		
		return packageInfo;
	}
	
	/**
	 * Avoid the common requirement to catch Exception. Falls back to the
	 * device owner if the lookup fails.
	 * 
	 * @return The id of the currently logged in user.
	 */
	public static int myUserId() {
		int userId = DEVICE_OWNER;
		try {
			Class<?> sm = Class.forName("android.os.UserHandle");
			userId = (Integer)sm.getMethod("myUserId").invoke(null);
		} catch(Exception e) {}
		return userId;
	}
}
