/*
 * Checks how AppTunnelRuleValidator turns a list of AppTunnelRule objects into an AppTunnelPolicy,
 * using packages installed in Robolectric's package manager and read back through
 * AndroidPackageMgr. setUp installs five packages, two of which share one uid and shared user id,
 * all signed with the same bytes. The rule helper builds each rule through AppTunnelRule.Builder
 * with that same package manager, so setUp must run before any rule is made. The tests cover exact
 * and wildcard package names, minimum versions, certificate hashes, shared-uid handling, the MDM
 * app list and the lone * wildcard.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTunnelRuleValidatorTest {

    /**
     * Signature bytes given to every installed package; the first test lists their SHA-1 hex as
     * the allowed certificate id.
     */
    private static final byte[] CERT = {1, 2, 3, 4};
    /**
     * Created after the installs in setUp; every rule built by rule() and every validator reads
     * packages through it.
     */
    private IPackageMgr mPackageMgr;

    @Before
    public void setUp() {
        install("com.corp.mail", 5, 10050, null);
        install("com.corp.chat", 1, 10051, null);
        // Both tools packages share uid 10052 and shared user id corp.shared, which the shared-uid
        // test relies on.
        install("com.corp.tools.scan", 1, 10052, "corp.shared");
        install("com.corp.tools.edit", 1, 10052, "corp.shared");
        install("org.game", 1, 10060, null);
        mPackageMgr = new AndroidPackageMgr(RuntimeEnvironment.getApplication());
    }

    @Test
    public void exactAndWildcardRulesAllowTheirPackagesAndBlockUnlistedMdmApps() throws Exception {
        List<AppTunnelRule> rules = Arrays.asList(
                rule("com.corp.mail", "5", false, Collections.singletonList(sha1(CERT))),
                rule("com.corp.ch*", null, false, null));
        // The second argument is the MDM app list: com.corp.mail is also ruled, org.game is not,
        // and org.game is expected among the blocked MDM ids.
        AppTunnelPolicy policy = new AppTunnelRuleValidator(rules,
                Arrays.asList("com.corp.mail", "org.game"), mPackageMgr).getPolicy();

        assertTrue(policy.getAllowed());
        // Mail matches through its exact rule (installed version 5 meets the minimum 5, and the
        // hash is that of CERT), and chat matches through com.corp.ch*; the tools packages and
        // org.game match neither pattern.
        assertEquals(new HashSet<>(Arrays.asList(
                new AppInfo("com.corp.mail", 10050, false), new AppInfo("com.corp.chat", 10051, false))),
                policy.getAppInfos());
        assertEquals(Collections.singletonList("com.corp.mail"), policy.getAllowedAppIds());
        assertEquals(Collections.singletonList("org.game"), policy.getBlockedMdmAppIds());
    }

    @Test
    public void versionSignatureAndMissingPackageFailValidation() {
        // Mail is installed with versionCode 5, so a minimum of 6 is expected to make validate()
        // return null.
        assertEquals(null, rule("com.corp.mail", "6", false, null).validate());
        // This cert id is not the SHA-1 of CERT, so the signature check fails.
        assertEquals(null, rule("com.corp.mail", null, false, Collections.singletonList("00ff")).validate());
        // No package of this name was installed in setUp.
        assertEquals(null, rule("com.absent", null, false, null).validate());
    }

    @Test
    public void sharedUidAppsFollowTheMostSpecificRule() {
        List<AppTunnelRule> blocked = Arrays.asList(rule("com.corp.tools.scan", null, false, null));
        // scan shares uid 10052 with edit, and setAllowedSharedUid is false, so the rule is
        // expected to yield no app at all.
        assertTrue(new AppTunnelRuleValidator(blocked, null, mPackageMgr).getPolicy().getAppInfos().isEmpty());

        AppInfo scan = new AppInfo("com.corp.tools.scan", 10052, true);
        // Both patterns match scan; the longer com.corp.tools.* rule allows shared uids and is
        // expected to decide, giving an AppInfo flagged as shared.
        List<AppTunnelRule> allowed = Arrays.asList(
                rule("com.corp.*", null, false, null), rule("com.corp.tools.*", null, true, null));
        assertTrue(new AppTunnelRuleValidator(allowed, null, mPackageMgr).getPolicy().getAllowedApps().contains(scan));

        // Same patterns with the flags swapped: the more specific rule refuses the shared uid, so
        // scan is left out even though com.corp.* would allow it.
        List<AppTunnelRule> refused = Arrays.asList(
                rule("com.corp.*", null, true, null), rule("com.corp.tools.*", null, false, null));
        assertFalse(new AppTunnelRuleValidator(refused, null, mPackageMgr).getPolicy().getAllowedApps().contains(scan));
    }

    @Test
    public void wideWildcardTurnsThePolicyIntoABlacklist() {
        // A lone * rule makes getAllowed() false, and the listed ids then include org.game, which
        // no narrower rule names.
        AppTunnelPolicy policy = new AppTunnelRuleValidator(
                Arrays.asList(rule("*", null, true, null)), null, mPackageMgr).getPolicy();
        assertFalse(policy.getAllowed());
        assertFalse(policy.getAllowedApps().isEmpty());
        assertTrue(policy.getAllowedAppIds().contains("org.game"));
    }

    /**
     * Leaves the minimum version and cert ids unset when null, so the builder's defaults apply;
     * cert ids are copied into a new ArrayList before being handed on.
     */
    private AppTunnelRule rule(String pkg, String minVersion, boolean allowSharedUid, List<String> certIds) {
        AppTunnelRule.Builder builder = new AppTunnelRule.Builder(mPackageMgr, pkg)
                .setAllowedSharedUid(allowSharedUid);
        if (minVersion != null) {
            builder.setMinVersion(minVersion);
        }
        if (certIds != null) {
            builder.setCertIds(new ArrayList<>(certIds));
        }
        return builder.build();
    }

    private static void install(String pkg, int version, int uid, String sharedUserId) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        info.sharedUserId = sharedUserId;
        info.signatures = new Signature[] {new Signature(CERT)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Lower-case hex of the SHA-1 digest, two digits per byte: %02x keeps leading zeros and prints
     * negative bytes as two digits, so 0x0a gives "0a" and -1 gives "ff".
     */
    private static String sha1(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
