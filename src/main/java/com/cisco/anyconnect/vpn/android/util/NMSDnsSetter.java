/*
 * Switches DNS to the VPN by calling setDnsServersForInterface and setDefaultInterfaceForDns on
 * the network management service, found through reflection on ServiceManager. The constructor
 * resolves the service and both methods once. Any failure there is rethrown as RuntimeException,
 * so no partly set up object is returned. setDns assigns the servers to an interface and then
 * makes it the DNS default; restoreDns makes the public interface the default again.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.List;

public class NMSDnsSetter extends DnsSetter {

	static private final String ENTITY_NAME = "NMSDnsSetter";
	private final Object mNmsStub;
	private final Method mSetIfDnsMethod;
	private final Method mSetDefaultIfMethod;
	
	public NMSDnsSetter(Context context) {
		super(context);
		// Get ref to the networkmgmtservice so that we can remotely call the dns methods
		try {
			Class<?> sm = Class.forName("android.os.ServiceManager");
			
			Method getServiceMethod = sm.getMethod("getService", new Class[]{String.class});
			Object binder = getServiceMethod.invoke(null, new Object[]{"network_management"});
			
			Class<?> stub = Class.forName("android.os.INetworkManagementService$Stub");
			Method asInterfaceMethod = stub.getMethod("asInterface", new Class[] { IBinder.class });
			mNmsStub = asInterfaceMethod.invoke(null, new Object[] { binder });
			
			// mNmsStub.setDnsServersForInterface(...)
			mSetIfDnsMethod = mNmsStub.getClass()
					.getMethod("setDnsServersForInterface", new Class[]{String.class, String[].class, String.class});
			
			// mNmsStub.setDefaultInterfaceForDns(...)
			mSetDefaultIfMethod = mNmsStub.getClass().getMethod("setDefaultInterfaceForDns", new Class[]{String.class});
			
		} catch (Exception e) {
			throw new RuntimeException("Failed to initialize " + ENTITY_NAME + ": " + e);
		}
	}
	
	@Override
	public boolean setDns(String nameserverProxyAddr, String searchDomain, List<String> servers) {
		boolean result = true;
		try {
			// With an empty server list the servers call is skipped, but the interface is still
			// made the default below.
			if (!servers.isEmpty()) {
				mSetIfDnsMethod.invoke(mNmsStub, new Object[] { nameserverProxyAddr, servers.toArray(new String[servers.size()]), searchDomain });
			} else {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No DNS servers configured.");
			}
			// nameserverProxyAddr is passed as the interface name for both calls.
			mSetDefaultIfMethod.invoke(mNmsStub, new Object[] {nameserverProxyAddr});
		} catch (Exception e) {
			// Reflection or remote-call failures are logged and reported as false, never thrown to
			// the caller.
			result = false;
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setDns failed", e);
		}
		return result;
	}

	@Override
	public boolean restoreDns(String publicIfName) {
		boolean result = true;
		try {
			// Only the default interface changes back; the servers set on the VPN interface are
			// left as they are.
			mSetDefaultIfMethod.invoke(mNmsStub, new Object[]{ publicIfName});
		} catch (Exception e) {
			result = false;
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "restoreDns failed", e);
		}
		return result;
	}

}
