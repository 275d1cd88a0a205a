// Stand-in for the Samsung enterprise SDK's EnterpriseDeviceManager (the "enterprise_policy" system
// service), which cannot be had: it hands out the device's security policy.
package android.app.enterprise;

public class EnterpriseDeviceManager {
    private final SecurityPolicy mSecurityPolicy = new SecurityPolicy();

    public SecurityPolicy getSecurityPolicy() {
        return mSecurityPolicy;
    }
}
