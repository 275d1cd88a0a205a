/*
 * Compile-time build description plus flags marking this as an official, non-debug build.
 */
package com.cisco.anyconnect.vpn.android.service;

public class BuildStamp {
	public static final String BUILDSTAMP = "Built at Mon Apr  6 17:02:23 EDT 2015";
	public static final boolean OFFICIAL_BUILD = true;
	public static final boolean DEBUG_BUILD = false;
}
