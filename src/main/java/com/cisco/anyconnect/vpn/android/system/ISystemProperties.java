package com.cisco.anyconnect.vpn.android.system;

/**
 * Read access to the device's system properties.
 */
public interface ISystemProperties {
    String get(String key);
}
