// Stand-in for the Samsung Knox SDK's EnterpriseKnoxManager, which cannot be had: the device reports
// the Knox SDK version whose ordinal is 3, and each VPN vendor package has one in-memory
// GenericVpnPolicy.
package com.sec.enterprise.knox;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseKnoxManager {
    public enum EnterpriseKnoxSdkVersion {
        NONE, VERSION_1, VERSION_2, VERSION_3
    }

    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();

    private final Map<String, GenericVpnPolicy> mVpnPolicies = new HashMap<String, GenericVpnPolicy>();

    private EnterpriseKnoxManager() {}

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    public EnterpriseKnoxSdkVersion getVersion() {
        return EnterpriseKnoxSdkVersion.VERSION_3;
    }

    /** The VPN policy for the profiles of the given VPN vendor package. */
    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vendorPackage) {
        GenericVpnPolicy policy = mVpnPolicies.get(vendorPackage);
        if (policy == null) {
            policy = new GenericVpnPolicy();
            mVpnPolicies.put(vendorPackage, policy);
        }
        return policy;
    }
}
