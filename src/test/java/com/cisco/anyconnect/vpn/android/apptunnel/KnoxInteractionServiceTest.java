/*
 * Drives the Knox interaction service through the binder interfaces its callers use:
 * IKnoxVpnService, bound with the app's package name plus .BIND_SERVICE, and an agent connected
 * through NchsTestHost that sends numbered messages. setUp accepts the licence agreement and waits
 * for the app's IVpnService, which the tests then share through mVpn. Binder calls go through
 * call(), which runs them off the main thread. The main looper is idled wherever the app posts
 * work or broadcasts to it. The tests cover creating, starting, stopping and removing profiles,
 * certificates and mode of operation, rebinding after an early unbind, and per-app rules reaching
 * Knox.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.cisco.android.nchs.NCHSProxyActivity;
import com.cisco.android.nchs.NchsTestHost;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.support.TestCertificates;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.GenericVpnPolicy;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.KnoxVpnState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubs.agent.AgentClient;

/**
 * The Knox interaction service as its two callers reach it: the Knox framework binds it with
 * "<package>.BIND_SERVICE" (IKnoxVpnService), NCSS with its own action (IKnoxInteractionService).
 * Calls that bind the app's services are made off the main thread, as binder calls arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxInteractionServiceTest {

    /** A Knox profile as an MDM gives it to the framework (vendor layout). */
    private static final String OFFICE = "{\"KNOX_VPN_PARAMETERS\":{\"profile_attribute\":{\"profileName\":\"Office\","
            + "\"vpn_type\":\"ssl\",\"vpn_route_type\":1},\"vendor\":{\"AnyConnectVPNConnection\":{\"host\":\"vpn.example.test\"}},"
            + "\"knox\":{\"uidpid_search_enabled\":0}}}";

    /**
     * Message codes passed as the first argument of AgentClient.call.
     */
    private static final int SET_APP_RULES = 48, IS_VPN_KNOX_INITIATED = 49, SET_KNOX_EDM = 57;

    private Context mContext;
    /**
     * volatile because the service callback sets it on one thread while waitFor polls it from the
     * thread that call() runs on.
     */
    private volatile IVpnService mVpn;

    /**
     * The user has run the app: its licence agreement is accepted, and its screen has bound the VPN
     * service, which is ready once the native component it installs runs.
     */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mContext.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("eula", true).commit();
        // The assertion requires Activate to report success; mVpn is set only later in
        // OnServiceConnected, so setUp polls until it is set.
        assertTrue(new ServiceConnectionManager(new ServiceConnectionCB(mContext) {
            @Override public void OnServiceConnected(IVpnService vpnService) { mVpn = vpnService; }
        }).Activate());
        waitFor(() -> mVpn != null);
    }

    private IBinder bind(Intent intent) {
        final IBinder[] binder = new IBinder[1];
        // setPackage pins the implicit action to this app, so the bind resolves to the app's own
        // service.
        mContext.bindService(intent.setPackage(mContext.getPackageName()), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper lets Robolectric deliver onServiceConnected; without it,
        // binder[0] would still be null at the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(binder[0]);
        return binder[0];
    }

    /** Runs a call on a binder thread while the main looper delivers what the app posts to it. */
    private static <T> T call(Callable<T> call) throws Exception {
        return NchsTestHost.offMain(call);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms for up to 30 s, running each check through call(), then asserts once
        // more so that a timeout fails the test.
        while (!call(done) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(call(done));
    }

    /** The user at the app's credentials prompt. */
    private static class User extends IPromptHandler.Stub {
        /**
         * Set by UserPromptCB on the service's thread and polled by waitFor, hence volatile.
         */
        volatile ConnectPromptInfoParcel prompt;
        @Override public void BannerCB(String banner) { }
        @Override public void CertBannerCB(String banner, byte[] certDer, String[] reasons, boolean importAllowed) { }
        @Override public void UserPromptCB(ConnectPromptInfoParcel connectPrompt) { prompt = connectPrompt; }
        @Override public Intent GetStartIntent() { return null; }

        void answer(IVpnService vpn, String user, String password) throws Exception {
            // Fills only the username and password entries, matched by name, and leaves the other
            // entries as the prompt gave them; prompt must already be set, or the loop throws
            // NullPointerException.
            for (PromptEntry entry : prompt.entries) {
                if (PromptEntry.PROMPT_ENTRY_NAME_USERNAME.equals(entry.name)) {
                    entry.value = user;
                } else if (PromptEntry.PROMPT_ENTRY_NAME_PASSWORD.equals(entry.name)) {
                    entry.value = password;
                }
            }
            vpn.UserSubmit(prompt);
        }
    }

    @Test
    public void knoxCreatesAndStartsAConnectionThatTheAppConnects() throws Exception {
        final IKnoxVpnService knox = IKnoxVpnService.Stub.asInterface(bind(new Intent(mContext.getPackageName() + ".BIND_SERVICE")));
        // Result 0 means accepted; getConnection then returns the stored JSON with the profile
        // name and vendor host intact.
        assertEquals(Integer.valueOf(0), call(() -> knox.createConnection(OFFICE)));
        JSONObject profile = new JSONObject(call(() -> knox.getConnection("Office"))).getJSONObject("KNOX_VPN_PARAMETERS");
        assertEquals("Office", profile.getJSONObject("profile_attribute").getString("profileName"));
        assertEquals("vpn.example.test", profile.getJSONObject("vendor").getJSONObject("AnyConnectVPNConnection").getString("host"));
        // an IPsec profile whose authentication the app does not know is refused
        final String unknownAuth = OFFICE.replace("Office", "Lab").replace("\"ssl\"", "\"ipsec\"")
                .replace("\"vpn.example.test\"", "\"vpn.example.test\",\"authentication\":\"EAP-TLS\"");
        // The Lab copy differs in vpn_type ipsec and an EAP-TLS authentication entry; it is
        // expected to be refused with 1 and not stored, so only Office is listed.
        assertEquals(Integer.valueOf(1), call(() -> knox.createConnection(unknownAuth)));
        assertEquals(1, call(() -> knox.getAllConnections()).size());
        // the app's own unmanaged profile, handed back by the framework, is not made a connection
        assertEquals(Integer.valueOf(0), call(() -> knox.createConnection(OFFICE.replace("Office", "ac"))));
        assertNull(mVpn.GetConnectionList().GetConnection("ac (knox)"));

        // The prompt handler is registered after the start, and the test waits for the credentials
        // prompt; meanwhile Knox must report the profile as connecting.
        assertEquals(Integer.valueOf(0), call(() -> knox.startConnection("Office")));
        final IVpnService vpn = mVpn;
        final User user = new User();
        assertTrue(vpn.RegisterPromptHandler(user));
        waitFor(() -> user.prompt != null);
        assertEquals(KnoxVpnState.KNOX_CONNECTING.ordinal(), (int) call(() -> knox.getState("Office")));
        // Submitting credentials leads to KNOX_CONNECTED; states are compared by ordinal because
        // getState returns an int.
        user.answer(vpn, "alice", "wonderland");
        waitFor(() -> KnoxVpnState.KNOX_CONNECTED.ordinal() == knox.getState("Office"));
        assertTrue(vpn.IsConnected());

        // The connection is stopped and awaited before removal; after removal getConnection
        // returns null and the list is empty.
        assertEquals(Integer.valueOf(0), call(() -> knox.stopConnection("Office")));
        waitFor(() -> !vpn.IsConnected());
        assertEquals(Integer.valueOf(0), call(() -> knox.removeConnection("Office")));
        assertNull(call(() -> knox.getConnection("Office")));
        assertTrue(call(() -> knox.getAllConnections()).isEmpty());
    }

    /** The framework lets the service go before any call, so before it bound NCHS: the service ends, and binds again. */
    @Test
    public void serviceUnboundBeforeAnyCallEndsAndBindsAgain() throws Exception {
        // Stands in place of the framework's connection; it needs no callbacks because it only
        // binds and unbinds.
        ServiceConnection framework = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        Intent intent = new Intent(mContext.getPackageName() + ".BIND_SERVICE").setPackage(mContext.getPackageName());
        assertTrue(mContext.bindService(intent, framework, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        // Unbinding happens before any call; a fresh bind must then give a working service with no
        // connections.
        mContext.unbindService(framework);
        shadowOf(Looper.getMainLooper()).idle();

        final IKnoxVpnService knox = IKnoxVpnService.Stub.asInterface(bind(intent));
        assertTrue(call(() -> knox.getAllConnections()).isEmpty());
    }

    @Test
    public void knoxProfileKeepsItsCertificatesAndFipsModeUntilRemoved() throws Exception {
        final IKnoxVpnService knox = IKnoxVpnService.Stub.asInterface(bind(new Intent(mContext.getPackageName() + ".BIND_SERVICE")));
        assertEquals(Integer.valueOf(0), call(() -> knox.createConnection(OFFICE)));
        // A CA, a user certificate it issues, and a PKCS#12 bundle of the user key with both
        // certificates under the password "secret".
        KeyPair caKey = TestCertificates.newKey();
        KeyPair userKey = TestCertificates.newKey();
        final X509Certificate ca = TestCertificates.issue("Corp CA", caKey, null, null);
        X509Certificate user = TestCertificates.issue("alice", userKey, ca, caKey);
        final byte[] p12 = TestCertificates.pkcs12(userKey, new X509Certificate[] {user, ca}, "secret");

        assertTrue(call(() -> knox.setCACertificate("Office", ca.getEncoded())));
        assertTrue(call(() -> knox.setUserCertificate("Office", p12, "secret")));
        // The getters return wrappers whose getCertificate equals the certificate that was set.
        assertEquals(ca, call(() -> knox.getCACertificate("Office")).getCertificate());
        assertEquals(user, call(() -> knox.getUserCertificate("Office")).getCertificate());
        // The same bundle with a wrong password must fail to import.
        assertFalse(call(() -> knox.setUserCertificate("Office", p12, "wrong")));

        // Modes 1 and 0 both round-trip with result 0, while a name with no profile gives -1.
        assertEquals(Integer.valueOf(0), call(() -> knox.setVpnModeOfOperation("Office", 1)));
        assertEquals(Integer.valueOf(1), call(() -> knox.getVpnModeOfOperation("Office")));
        assertEquals(Integer.valueOf(0), call(() -> knox.setVpnModeOfOperation("Office", 0)));
        assertEquals(Integer.valueOf(0), call(() -> knox.getVpnModeOfOperation("Office")));
        assertEquals(Integer.valueOf(-1), call(() -> knox.getVpnModeOfOperation("Lab")));

        // Removal drops the certificates and the mode with the profile: the getters return null,
        // and setting a mode gives -1.
        assertEquals(Integer.valueOf(0), call(() -> knox.removeConnection("Office")));
        assertNull(call(() -> knox.getCACertificate("Office")));
        assertNull(call(() -> knox.getUserCertificate("Office")));
        assertEquals(Integer.valueOf(-1), call(() -> knox.setVpnModeOfOperation("Office", 1)));
    }

    /**
     * Unlike the validator test's install, this sets no signatures and no shared user id.
     */
    private static void install(String pkg, int version, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The user's own connection is the app's active one; the agent that connects it reaches NCSS. */
    private AgentClient connectingAgent(NchsTestHost host) throws Exception {
        // Installs packages for the rules to match, saves Office as the active connection, then
        // binds NCHS through the host and connects an agent as the ncss package.
        install("com.corp.mail", 5, 10050);
        install("com.corp.chat", 1, 10051);
        install("org.game", 1, 10060);
        IVpnConnectionList list = mVpn.GetConnectionList();
        VpnConnection office = list.CreateNew();
        office.SetName("Office");
        office.SetHost("vpn.example.test");
        assertEquals(0, list.Save(office));
        assertTrue(list.SetActive("Office"));
        host.bind();
        return NchsTestHost.agent(NchsTestHost.connect("com.cisco.android.ncss"));
    }

    /** The per-app policy broadcasts, as the app's screens receive them. */
    private List<Intent> perAppReports() {
        // Registered before any broadcast is sent; the list fills only as the main looper delivers
        // broadcasts, so callers idle it before reading.
        final List<Intent> reports = new ArrayList<Intent>();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { reports.add(intent); }
        }, new IntentFilter("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ACTION"));
        return reports;
    }

    private void makeDeviceAdmin() {
        // Marks KnoxDeviceAdminReceiver as an active admin in the DevicePolicyManager shadow.
        shadowOf((DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(mContext, KnoxDeviceAdminReceiver.class));
    }

    @Test
    public void agentRulesReachKnoxOnceTheUserMakesTheAppADeviceAdmin() throws Exception {
        NchsTestHost host = new NchsTestHost();
        final AgentClient agent = connectingAgent(host);
        final List<Intent> reports = perAppReports();

        // the head-end's rules: mail allowed, chat only from version 5
        FutureTask<AgentClient.Message> reply = NchsTestHost.async(() -> agent.call(SET_APP_RULES,
                "com.corp.mail", "", false, 0, "com.corp.chat", "5", false, 0));

        // the app asks to become a device administrator; the user accepts
        ShadowActivity proxy = shadowOf(Robolectric.buildActivity(NCHSProxyActivity.class,
                host.startedActivity(NCHSProxyActivity.class)).setup().get());
        // The proxy activity, built from the intent the host saw started while the rules call was
        // pending, must first ask for ACTION_ADD_DEVICE_ADMIN.
        Intent asked = proxy.getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        // The user's acceptance is played out in three steps: the shadow admin state, the enabled
        // broadcast to the receiver, then RESULT_OK delivered to the proxy.
        makeDeviceAdmin();
        mContext.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setComponent(new ComponentName(mContext, KnoxDeviceAdminReceiver.class)));
        proxy.receiveResult(asked, Activity.RESULT_OK, null);

        // await blocks until the pending rules call returns; idling the looper then delivers the
        // per-app broadcast that is read below.
        AgentClient.Message rules = NchsTestHost.await(reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AgentClient.COMPLETED, rules.code);
        // Only mail, with uid 10050, comes back in the reply and the broadcast, while Knox profile
        // ac lists both packages the rules named; chat is installed at version 1 under a version-5
        // rule.
        assertEquals(Arrays.<Object>asList(true, "com.corp.mail", 10050, false, false), rules.args);
        assertEquals(Arrays.asList("com.corp.mail", "com.corp.chat"), Arrays.asList(knoxPolicy().getAllPackagesInVpnProfile("ac")));
        assertEquals(Arrays.asList("com.corp.mail"), reports.get(0).getStringArrayListExtra(
                "com.cisco.anyconnect.vpn.android.PER_APP_APPS_ALLOWED_KEY"));
    }

    @Test
    public void rulesForAKnoxStartedConnectionBlockTheMdmAppsTheyDoNotAllow() throws Exception {
        // Only mail and org.game are installed here, and the MDM step puts both into Knox's Office
        // profile.
        install("com.corp.mail", 5, 10050);
        install("org.game", 1, 10060);
        // the MDM gives Knox the profile and its apps; Knox hands the profile to the app and starts it
        assertEquals(0, knoxPolicy().createVpnProfile(OFFICE));
        assertEquals(0, knoxPolicy().addPackagesToVpn(new String[] {"com.corp.mail", "org.game"}, "Office"));
        // The agent connects before any connection exists, so IS_VPN_KNOX_INITIATED first answers
        // false.
        new NchsTestHost().bind();
        final AgentClient agent = NchsTestHost.agent(NchsTestHost.connect("com.cisco.android.ncss"));
        // no connection is active yet: none was started by Knox
        assertEquals(Arrays.<Object>asList(false), call(() -> agent.call(IS_VPN_KNOX_INITIATED)).args);
        final IKnoxVpnService knox = IKnoxVpnService.Stub.asInterface(bind(new Intent(mContext.getPackageName() + ".BIND_SERVICE")));
        assertEquals(Integer.valueOf(0), call(() -> knox.createConnection(OFFICE)));
        assertEquals(Integer.valueOf(0), call(() -> knox.startConnection("Office")));

        final List<Intent> reports = perAppReports();
        // After Knox creates and starts Office, the same question answers true.
        assertEquals(Arrays.<Object>asList(true), call(() -> agent.call(IS_VPN_KNOX_INITIATED)).args);
        // The rules allow only mail, so org.game, which the MDM placed in the Knox profile, is
        // expected in the broadcast's blocked list.
        AgentClient.Message rules = call(() -> agent.call(SET_APP_RULES, "com.corp.mail", "", false, 0));
        assertEquals(AgentClient.COMPLETED, rules.code);
        assertEquals(Arrays.<Object>asList(true, "com.corp.mail", 10050, false, false), rules.args);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("org.game"), reports.get(0).getStringArrayListExtra(
                "com.cisco.anyconnect.vpn.android.PER_APP_APPS_BLOCKED_KEY"));
    }

    @Test
    public void refusedLicenceFailsTheRulesBeforeTheyReachKnox() throws Exception {
        // Here the app is already an admin, and SET_KNOX_EDM must complete before the rules are
        // sent.
        final AgentClient agent = connectingAgent(new NchsTestHost());
        makeDeviceAdmin();
        assertEquals(AgentClient.COMPLETED, NchsTestHost.offMain(() -> agent.call(SET_KNOX_EDM, "edm-key-from-the-mdm")).code);
        AgentClient.Message rules = NchsTestHost.offMain(() -> agent.call(SET_APP_RULES, "com.corp.payroll", "", false, 0));
        // The rules fail with RESULT_OPERATION_ERROR; the check below also accepts a null array,
        // for when profile ac lists no packages.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, NchsTestHost.code(rules));
        // (Knox keeps its profiles for the whole run, as a device keeps them)
        String[] inKnox = knoxPolicy().getAllPackagesInVpnProfile("ac");
        assertFalse(inKnox != null && Arrays.asList(inKnox).contains("com.corp.payroll"));
    }

    /**
     * Knox policy for this app's package: the object the MDM steps and the assertions on profile
     * contents both use.
     */
    private GenericVpnPolicy knoxPolicy() {
        return EnterpriseKnoxManager.getInstance().getGenericVpnPolicy(mContext.getPackageName());
    }
}
