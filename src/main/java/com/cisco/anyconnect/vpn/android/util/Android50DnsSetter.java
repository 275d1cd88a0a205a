package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Android50DnsSetter extends DnsSetter {
	static private final int AC_VPN_NETID = 5995;

	static private final String ENTITY_NAME = "Android50DnsSetter";
	private final List<Object> mVpnUidRanges;
	private final Object mNmsStub;
	private final Class mUidRangeClass;
	private final Method mCreateForUserMethod;
	private final Method mCreateVirtualNetworkMethod;
	private final Method mRemoveNetworkMethod;
	private final Method mSetDnsServersForNetworkMethod;
	private final Method mAddVpnUidRangeMethod;
	private final Method mRemoveVpnUidRangeMethod;
	
	public Android50DnsSetter(Context context) {
		super(context);
		mVpnUidRanges = new ArrayList<Object>();
		
		// Get ref to the networkmgmtservice so that we can remotely call the dns methods
		try {
			Class<?> sm = Class.forName("android.os.ServiceManager");
			
			Method getServiceMethod = sm.getMethod("getService", new Class[]{String.class});
			Object binder = getServiceMethod.invoke(null, new Object[]{"network_management"});
			
			Class<?> stub = Class.forName("android.os.INetworkManagementService$Stub");
			Method asInterfaceMethod = stub.getMethod("asInterface", new Class[] { IBinder.class });
			mNmsStub = asInterfaceMethod.invoke(null, new Object[] { binder });
			
			/**
			 * UidRange is a hidden class.
			 */
			mUidRangeClass = Class.forName("android.net.UidRange");
			mCreateForUserMethod = mUidRangeClass.getMethod("createForUser", new Class[]{int.class});
			
			/*
			 * Next methods will be used as follows:
			 * mNmsStub.createVirtualNetwork(AC_VPN_NETID, true, true);
			 */
			mCreateVirtualNetworkMethod = mNmsStub.getClass()
					.getMethod("createVirtualNetwork", new Class[]{int.class, boolean.class, boolean.class});
			
			// mNmsStub.removeNetwork(AC_VPN_NETID);
			mRemoveNetworkMethod = mNmsStub.getClass().getMethod("removeNetwork", new Class[]{int.class});
			
			// mNmsStub.setDnsServersForNetwork(AC_VPN_NETID, servers, searchDomain);
			mSetDnsServersForNetworkMethod = mNmsStub.getClass()
					.getMethod("setDnsServersForNetwork", new Class[]{int.class, String[].class, String.class});
		
			// UidRange[] is also a hidden class.
			Class<?> uidRangeArrayClass = Class.forName("[Landroid.net.UidRange;");
			// mNmsStub.addVpnUidRanges(AC_VPN_NETID, ranges)
			mAddVpnUidRangeMethod = mNmsStub.getClass().getMethod("addVpnUidRanges", new Class[]{int.class, uidRangeArrayClass});
			
			// mNmsStub.removeVpnUidRanges(AC_VPN_NETID, ranges)
			mRemoveVpnUidRangeMethod = mNmsStub.getClass().getMethod("removeVpnUidRanges", new Class[]{int.class, uidRangeArrayClass});
			
		} catch (Exception e) {
			throw new RuntimeException("Failed to initialize " + ENTITY_NAME + ": " + e);
		}
	}
	
	@Override
	public boolean setDns(String nameserverProxyAddr, String searchDomain, List<String> servers) {
		boolean result = true;
		try {
			/**
			 * A new network will be created for our vpn-ed traffic.
			 * and dns servers set for this "network".
			 * Then add uids to whom will be allowed to use our dns.
			 */
			mVpnUidRanges.clear();
			
			try {
				mCreateVirtualNetworkMethod.invoke(mNmsStub, new Object[]{AC_VPN_NETID, true, true});
			} catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Failed to create virtual network.");
			}
			
			mSetDnsServersForNetworkMethod.invoke(mNmsStub, new Object[] { AC_VPN_NETID, servers.toArray(new String[servers.size()]), searchDomain });

			// allow DNS traffic in secondary and primary user spaces.
			// This is accomplished by creating "allowed" ranges used
			// when deciding which packets get VPN-ed.

			Object uidRangeObj = mCreateForUserMethod.invoke(null, new Object[] {MultiUserUtils.myUserId()});
			mVpnUidRanges.add(uidRangeObj);
			
			for (int user : MultiUserUtils.getAdditionalUserIds(mContext)) {
				uidRangeObj = mCreateForUserMethod.invoke(null, new Object[] {user});
				mVpnUidRanges.add(uidRangeObj);
			}
			
			applyVpnUidRanges();
		} catch (Exception e) {
			result = false;
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setDns failed", e);
		}
		return result;
	}
	
	private void applyVpnUidRanges() throws Exception {
		for (Object vpnRange : mVpnUidRanges) {
			Object rangeArray = Array.newInstance(mUidRangeClass, 1);
			Array.set(rangeArray, 0, vpnRange);
			mAddVpnUidRangeMethod.invoke(mNmsStub, new Object[] {AC_VPN_NETID, rangeArray});
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "applied dns uid range=" + vpnRange);
		}
	}
	
	private void restoreVpnUidRanges() {
		for (Object vpnRange : mVpnUidRanges) {
			try {
				Object rangeArray = Array.newInstance(mUidRangeClass, 1);
				Array.set(rangeArray, 0, vpnRange);
				mRemoveVpnUidRangeMethod.invoke(mNmsStub, new Object[] {AC_VPN_NETID, rangeArray});
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "restored dns uid range=" + vpnRange);
			} catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Failed to restore uid range:" + vpnRange);
			}
		}
		mVpnUidRanges.clear();
	}
	
	@Override
	public boolean restoreDns(String publicIfName) {
		boolean result = true;
		try {
			// Just restore the uid ranges and remove our virtual network.
			restoreVpnUidRanges();
			mRemoveNetworkMethod.invoke(mNmsStub, new Object[]{ AC_VPN_NETID });
		} catch (Exception e) {
			result = false;
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "restoreDns failed", e);
		}
		return result;
	}
}
