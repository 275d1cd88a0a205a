/*
 * Describes one app tunnel rule for a package, built through Builder with an optional minimum
 * version, accepted certificate ids and a shared-uid flag. validate looks the package up through
 * the injected IPackageMgr and returns an AppInfo only when every configured check passes;
 * otherwise it logs the reason and returns null. Wildcard rules use a prefix match: hasWildcard
 * detects the star, and matchWildcard compares candidate names, which can then be passed to
 * validate(String).
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import android.annotation.SuppressLint;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.List;

@SuppressLint("DefaultLocale")
public class AppTunnelRule {
	
	/* DEBUG */
	private static final String ENTITY_NAME = "AppTunnelRule";

	/* Basic rule info */
	private final String mPackageName;
    private final String mMinVersion;
	private final List<String> mCertIds;
	private final boolean mAllowSharedUid;
    
	private final IPackageMgr mPackageMgr;
    
	private AppTunnelRule(Builder builder) {
		mPackageName = builder.mPackageName;
		mMinVersion = builder.mMinVersion;
		mCertIds = builder.mCertIds;
		mAllowSharedUid = builder.mAllowSharedUid;

		mPackageMgr = builder.mPackageMgr;
	}
    
    public String toString()
	{
		String out;
		
		out = "mPackageName=" + mPackageName; 
		out += " mMinVersion=" + mMinVersion;
		out += " mAllowSharedUid=" + mAllowSharedUid;
		out += " mCertIds=" + mCertIds;
		
		return out.toString();
	}
    
    /** Attempt to get detailed package info about the rule's package
     * name and if it exists compare its signature to the list of
     * acceptable signatures for this rule.
     * 
     * @return an AppInfo object with info about the app if the package is
     * present and meets the criteria of this rule else null.
     */
    public AppInfo validate() {
    	return validate(mPackageName);
    }
    
    public AppInfo validate(String pkgname) {
 	   
 	   // Checks run in order (presence, then version, then signature), and the first failure is
 	   // the one logged. A rule with no min version and no cert ids accepts any installed package.
 	   DetailedPackageInfo packageInfo = mPackageMgr.getPackageInfo(pkgname);
 	   AppInfo appInfo = null;
 		
 	   if(packageInfo == null) {
	   	   logValidateFailure("no package info");
	   } else if(mMinVersion != null && packageInfo.getVersion() < Integer.parseInt(mMinVersion)) {
	 	   logValidateFailure("minimum version mismatch");
	    } else if(mCertIds != null) {
	 	   String signature = packageInfo.getSignature();
	 	   // The signature is lowercased before lookup, so only lowercase cert ids in the list can
	 	   // match it.
	 	   if(signature != null && mCertIds.contains(signature.toLowerCase())) {
	 		   // sharedUid is true whenever the package declares any shared user id;
	 		   // mAllowSharedUid is not consulted here.
	 		   appInfo = new AppInfo(pkgname, packageInfo.getUid(), packageInfo.getSharedUserId() != null);
	 	   } else {
	 	    		logValidateFailure("package signature mismatch");
	 	    	}
	    } else {
	    	appInfo = new AppInfo(pkgname, packageInfo.getUid(), packageInfo.getSharedUserId() != null);
	 	   }
 	   
 	   return appInfo;
    }
    
    private void logValidateFailure(String msg)
    {
        // The log names the rule's own package, even when validate(String) was called with a
        // different name.
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Failed to validate app tunnel rule for pkg=" + mPackageName + ": " + msg);
    }
    
    public String getPackageName() { return mPackageName; }

    public boolean getAllowShareUid() { return mAllowSharedUid; }
    
    public boolean hasWildcard() {
    	return mPackageName.contains("*");
    }
    
    public boolean matchWildcard(String pkgname) {
    	// Every star is removed and the remainder is used as a prefix: "com.example.*" matches
    	// "com.example.app" but not "com.other".
    	String fixedPrefix = mPackageName.replace("*", "");
    	return pkgname.startsWith(fixedPrefix);
    }

    public static final int ANDROID_MU_USER_RANGE = 100000; 
    	   	  
	public static class Builder {
		private final String mPackageName;
		private String mMinVersion;
		private List<String> mCertIds;
		private boolean mAllowSharedUid;
		public IPackageMgr mPackageMgr;
		
		/**
		 * Only the package manager and the package name are required. Unset options stay null or
		 * false, which disables the version and signature checks.
		 */
		public Builder(IPackageMgr packageMgr, String pkgName) {
			mPackageMgr = packageMgr;
			mPackageName = pkgName;
		}
		
		
		public Builder setMinVersion(String minVersion) {
			mMinVersion = minVersion;
			return this;
		}

		public Builder setCertIds(List<String> certIds) {
			mCertIds = certIds;
			return this;
		}
		
		public AppTunnelRule build() {
			return new AppTunnelRule(this);
		}


		public Builder setAllowedSharedUid(boolean allowSharedUid) {
			mAllowSharedUid = allowSharedUid;
			return this;
		}
	}
}
