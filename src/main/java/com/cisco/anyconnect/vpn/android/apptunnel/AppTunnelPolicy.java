package com.cisco.anyconnect.vpn.android.apptunnel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppTunnelPolicy {
	
	private Set<AppInfo> mAppInfos;
	private boolean mAllow;
	private List<String> mMdmAppRules;
	private Set<AppInfo> mAllAppInfos;
	
	/**
	 * This constructor has no full app list, so convertToBlackList does nothing and the blacklist
	 * form of getAllowedApps returns null.
	 */
	public AppTunnelPolicy(Set<AppInfo> apps, boolean allow, List<String> mdmAppRules) {
		mAppInfos = apps;
		mAllow = allow;
		mMdmAppRules = mdmAppRules;
	}

	public AppTunnelPolicy(Set<AppInfo> apps, boolean allow,
			List<String> mdmAppRules, Set<AppInfo> allAppIds) {
		mAppInfos = apps;
		mAllow = allow;
		mMdmAppRules = mdmAppRules;
		mAllAppInfos = allAppIds;
	}
	
	@Override
	public String toString() {
		return "AppTunnelPolicy " + ((mAllow)? "(whitelist): " : "(blacklist): ") + mAppInfos;
	}

	/**
	 * Turns an allow list into a deny list of all other known apps. For example, all={a,b,c} and
	 * allowed={a} gives a deny list of {b,c}.
	 */
	public void convertToBlackList() {
		if(mAllow == false) {
			//already a blacklist (so nothing to do)
			return;
		}
		
		if(mAllAppInfos == null) {
			//no list of all apps to build the blacklist from
			return;
		}
		
		mAllow = false;
		Set<AppInfo> mNewList = new HashSet<com.cisco.anyconnect.vpn.android.apptunnel.AppInfo>();
		
		for(AppInfo appInfo : mAllAppInfos) {
			if(mAppInfos.contains(appInfo) == false) {
				mNewList.add(appInfo);
			}
		}
		
		mAppInfos = mNewList;
		
	}

	public boolean getAllowed() {
		return mAllow;
	}

	public Set<AppInfo> getAppInfos() {
		return mAppInfos;
	}
	
	/**
	 * In allow mode this returns the list itself. In deny mode it returns the complement within
	 * mAllAppInfos: all={a,b,c}, deny={b} gives {a,c}.
	 */
	public Set<AppInfo> getAllowedApps() {
		if (mAllow) {
			// can tunnel only the apps in our list
			return mAppInfos;
		} else {
			// Blacklist: we can tunnel all the apps except the ones in our list.
			// Without the list of all apps the result is null.

			Set<AppInfo> blacklistedApps = null;

			if (mAllAppInfos != null) {
				//we have the list of all apps - collect those not in our list
				blacklistedApps = new HashSet<AppInfo>();
				for (AppInfo allowedAppInfo : mAllAppInfos) {
					if (!mAppInfos.contains(allowedAppInfo)) {
						blacklistedApps.add(allowedAppInfo);
					}
				}
			}

			return blacklistedApps;
		}
	}

	public List<String> getAllowedAppIds() {
		List<String> outList = new ArrayList<String>();
		for(AppInfo appInfo  : getAllowedApps()) {
			// A null rule list means no filtering, and every allowed app is kept.
			if(mMdmAppRules == null || mMdmAppRules.contains(appInfo.appId)) {
				//Pick only those apps can be handled by MDM rules
				
				outList.add(appInfo.appId);
			}
		}
		
		return outList;
	}
	
	/**
	 * Returns the MDM rule ids that are not allowed. For example, rules={x,y} and allowed ids={x}
	 * gives {y}. It is empty when there are no rules.
	 */
	public List<String> getBlockedMdmAppIds() {
		List<String> outList = null;
		
		if(mMdmAppRules == null) {
			outList = new ArrayList<String>();
		} else {
			outList = new ArrayList<String>();
			
			List<String> allowedAppIds = getAllowedAppIds();
			
			for(String mdmAppId : mMdmAppRules) {
				if(! allowedAppIds.contains(mdmAppId)) {
					//allowedAppIds do not contain the MDM rule - this will be blocked
					
					outList.add(mdmAppId);
				}
			}
		}
		
		return outList;
		
	}

}
