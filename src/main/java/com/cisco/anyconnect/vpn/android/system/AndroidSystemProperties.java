package com.cisco.anyconnect.vpn.android.system;

import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;

/**
 * System properties as android.os.SystemProperties holds them; an unset property reads as "".
 */
public class AndroidSystemProperties implements ISystemProperties {
    @Override
    public String get(String key) {
        return SystemPropertyUtil.get(key);
    }
}
