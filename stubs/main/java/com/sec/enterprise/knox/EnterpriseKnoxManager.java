// Stand-in for the Samsung Knox SDK's EnterpriseKnoxManager, which cannot be had: the device reports
// the Knox SDK version whose ordinal is 3.
package com.sec.enterprise.knox;

public class EnterpriseKnoxManager {
    public enum EnterpriseKnoxSdkVersion {
        NONE, VERSION_1, VERSION_2, VERSION_3
    }

    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();

    private EnterpriseKnoxManager() {}

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    public EnterpriseKnoxSdkVersion getVersion() {
        return EnterpriseKnoxSdkVersion.VERSION_3;
    }
}
