/*
 * Base for the ways of pointing the resolver at VPN DNS servers and back again; both methods
 * report success as true, and subclasses can use the stored context.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;

import java.util.List;

public abstract class DnsSetter {

	protected final Context mContext;
	
	public DnsSetter(Context context) {
		mContext = context;
	}
	
	abstract public boolean setDns(String nameserverProxyAddr, String searchDomain, List<String> servers);
	abstract public boolean restoreDns(String publicIfName);
}
