/*
 * Value object for one app in the app tunnel: its package id, its uid and whether it shares a uid.
 * Equality and hash use only appId and uid, so two entries that differ only in sharedUid count as
 * one in a HashSet.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

public class AppInfo {

	public String appId;
	public int uid;
	public boolean sharedUid;
	
	public AppInfo(String pkg, int uid, boolean sharedUid) {
		this.appId = pkg;
		this.uid = uid;
		this.sharedUid = sharedUid;
	}
	
	public String toString() {
		return "appid=" + appId + " uid=" + uid + " sharedUid=" + sharedUid;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppInfo other = (AppInfo) obj;
		if (!appId.equals(other.appId)) {
			return false;
		}
		if (uid != other.uid) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + appId.hashCode();
		result = prime * result + uid;
		return result;
	}
}
