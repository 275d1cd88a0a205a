package com.cisco.anyconnect.vpn.android.apptunnel;

import java.util.Set;

/**
 * Gets info about packages from the system
 */
public interface IPackageMgr {

    /**
     * Looks up the package by the specified package name.
     *
     * @param pkgName package name
     * @return DetailedPackageInfo object
     */
    DetailedPackageInfo getPackageInfo(String pkgName);

    /**
     * Gets all the packages on the system.
     *
     * @return a set of all the packages on the system
     */
    Set<AppInfo> getAllPackages();
}
