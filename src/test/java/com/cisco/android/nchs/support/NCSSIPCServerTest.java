/*
 * Robolectric tests that connect to the com.cisco.android.ncss local socket as the native engine
 * does, through an AgentClient stub. Each test sends opcode messages and checks the reply's return
 * code or its arguments. Each test binds the host service first so the socket server is listening,
 * then connects; tearDown unbinds. reply sends one request and returns the answer, call reduces
 * that answer to an NCHSReturnCode, broadcast finds the last intent of an action the app sent, and
 * consent answers the VPN permission screen that the proxy activity shows. The tests cover
 * building the tunnel, certificate verify, import and delete, system properties, device details,
 * the HTTP proxy, link DNS and the running mode.
 */
package com.cisco.android.nchs.support;

import static com.cisco.android.nchs.NchsTestHost.await;
import static com.cisco.android.nchs.NchsTestHost.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.LocalSocket;
import android.content.pm.Signature;
import android.net.Network;
import android.os.Build;

import com.cisco.android.nchs.NCHSProxyActivity;
import com.cisco.android.nchs.NchsTestHost;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.permissions.Prerequisites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import stubs.agent.AgentClient;

/**
 * The support server (socket com.cisco.android.ncss) as the native VPN engine uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class NCSSIPCServerTest {
    /**
     * Request opcodes as sent on the wire, one per support operation; only these values are used
     * by the tests, and they are not contiguous.
     */
    private static final int VERIFY_CERT_FOR_HOST = 0, IMPORT_TRUSTED_CERT = 1, CHANGE_HTTP_PROXY = 2, GET_HTTP_PROXY = 3,
            GET_LOCALE = 8, GET_CERTIFICATES = 9, DELETE_CERTIFICATES = 10, GET_RUNNING_MODE = 21, GET_DEVICE_ID = 23,
            GET_DEVICE_TYPE = 24, GET_PLATFORM_VERSION = 25, GET_PACKAGE_INFO = 33, GET_DNS_SERVERS = 37,
            GET_DNS_SEARCH = 38, SET_DNS = 34, RESTORE_DNS = 35, USING_NAT464XLAT = 36,
            GET_DEVICE_IMEI = 40, USE_AVF = 53, GET_SYSTEM_PROPERTY = 54, MODIFY_SYSTEM_PROPERTY = 22;
    /**
     * Opcodes of the VPN builder: PREPARE asks for the user's consent, the add and set calls
     * collect the configuration, ESTABLISH opens the tunnel, and RESTORE undoes it.
     */
    private static final int ADD_ADDRESS = 12, ADD_DNS_SERVER = 13, ADD_ROUTE = 14, ADD_SEARCH_DOMAIN = 15,
            ESTABLISH = 16, PREPARE = 17, SET_MTU = 18, SET_SESSION = 19, PROTECT = 20, RESTORE = 52;

    private final NchsTestHost mHost = new NchsTestHost();
    private LocalSocket mSocket;
    private AgentClient mAgent;

    @Before
    public void setUp() throws Exception {
        mHost.bind();
        mSocket = NchsTestHost.connect("com.cisco.android.ncss");
        mAgent = NchsTestHost.agent(mSocket);
    }

    @After
    public void tearDown() {
        mHost.unbind();
    }

    /**
     * Sends one request with these arguments and returns the server's answer message; the order of
     * arguments is the order on the wire.
     */
    private AgentClient.Message reply(int opcode, Object... args) throws Exception {
        return NchsTestHost.reply(mAgent, opcode, args);
    }

    /**
     * For requests whose answer is only a status; args beyond the code are ignored.
     */
    private NCHSReturnCode call(int opcode, Object... args) throws Exception {
        return code(reply(opcode, args));
    }

    /** The last broadcast of action that the app sent. */
    private Intent broadcast(String action) {
        // The last match wins, so after two ESTABLISH calls the second announcement is the one
        // checked.
        Intent last = null;
        for (Intent sent : shadowOf(mHost.context).getBroadcastIntents()) {
            last = action.equals(sent.getAction()) ? sent : last;
        }
        // Fails with the action as its message when the app never sent it.
        assertNotNull(action, last);
        return last;
    }

    /** The user's answer to the VPN consent that the proxy activity shows. */
    private void consent(int result) throws Exception {
        // NCHS starts the proxy activity; the proxy then starts the consent screen for a result,
        // and receiveResult delivers the chosen result code as the user's answer.
        Intent started = mHost.startedActivity(NCHSProxyActivity.class);
        ShadowActivity proxy = shadowOf(Robolectric.buildActivity(NCHSProxyActivity.class, started).setup().get());
        proxy.receiveResult(proxy.getNextStartedActivityForResult().intent, result, null);
    }

    @Test
    public void tunnelIsPreparedConfiguredEstablishedAndProtected() throws Exception {
        // PREPARE is sent off the test thread because its reply only comes once consent below has
        // answered the screen; a blocking call here would never return.
        FutureTask<AgentClient.Message> prepare = NchsTestHost.async(mAgent, PREPARE);
        consent(Activity.RESULT_OK);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code(await(prepare)));

        // Session name, a /32 address, a /16 route, a DNS server, a search domain and an MTU of
        // 1400 are each accepted before ESTABLISH.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(SET_SESSION, "corp"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_ADDRESS, "10.8.0.2", 32));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_ROUTE, "10.1.0.0", 16));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_DNS_SERVER, "10.1.0.53"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_SEARCH_DOMAIN, "corp.example"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(SET_MTU, 1400));
        // The builder refuses what Android refuses: a loopback address, a route with host bits.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(ADD_ADDRESS, "127.0.0.1", 8));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(ADD_ROUTE, "10.1.2.3", 16));

        // The tunnel's descriptor comes back as ancillary data on the same socket, exactly one per
        // establish.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ESTABLISH));
        FileDescriptor[] tun = mSocket.getAncillaryFileDescriptors();
        assertEquals(1, tun.length);
        // Writing a few bytes shows the received descriptor is open for writing.
        new FileOutputStream(tun[0]).write(new byte[] {0x45, 0, 0, 20});
        // Establishing also announces the tunnel's DNS servers and search domain to the app by
        // broadcast.
        Intent dns = broadcast("com.cisco.anyconnect.vpn.android.VPN_DNS_CONFIGURED");
        assertEquals(Arrays.asList("10.1.0.53"), dns.getStringArrayListExtra("VPN_DNS_SERVERS"));
        assertEquals("corp.example", dns.getStringExtra("VPN_DNS_SEARCH"));
        // A tunnel set up again without a restore announces only its own DNS.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_ADDRESS, "10.8.0.3", 32));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_DNS_SERVER, "10.1.0.54"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ESTABLISH));
        dns = broadcast("com.cisco.anyconnect.vpn.android.VPN_DNS_CONFIGURED");
        assertEquals(Arrays.asList("10.1.0.54"), dns.getStringArrayListExtra("VPN_DNS_SERVERS"));
        // No search domain was added since the first establish, so the second announcement carries
        // an empty one.
        assertEquals("", dns.getStringExtra("VPN_DNS_SEARCH"));

        // The engine's own socket kept out of the tunnel; without a descriptor there is nothing to protect.
        File socket = File.createTempFile("socket", null);
        // The descriptor rides with the next message only, so the first PROTECT gets it and the
        // second PROTECT arrives with none.
        mSocket.setFileDescriptorsForSend(new FileDescriptor[] {new FileInputStream(socket).getFD()});
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(PROTECT));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, call(PROTECT));

        // RESTORE ends the tunnel set-up and announces the DNS restore; broadcast asserts that it
        // was sent.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(RESTORE));
        broadcast("com.cisco.anyconnect.vpn.android.VPN_DNS_RESTORED");
    }

    @Test
    public void serverCertificateCheckedAgainstTheTrustedStore() throws Exception {
        // The whole certificate is read from the asset, with available() taken as its full length.
        InputStream in = mHost.context.getAssets().open("codeSign.der");
        byte[] der = new byte[in.available()];
        new DataInputStream(in).readFully(der);
        // VERIFY_CERT_FOR_HOST takes an array of certificate lengths, the DER bytes laid end to
        // end, and the host name; one length equal to der.length means a single certificate.
        String host = "Stand-in code signer"; // the certificate's name
        // Unknown to the stores: untrusted (16); then imported, trusted, and for another name a mismatch (2).
        assertEquals(16, reply(VERIFY_CERT_FOR_HOST, new int[] {der.length}, der, host).args.get(0));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(IMPORT_TRUSTED_CERT, der));
        // Each listed certificate is its DER bytes, then an identifier (args 1) that
        // DELETE_CERTIFICATES takes, then the values checked in subList(2, 5).
        AgentClient.Message trusted = reply(GET_CERTIFICATES, 2);
        assertArrayEquals(der, (byte[]) trusted.args.get(0));
        assertEquals(Arrays.<Object>asList("AC/root", 2, 2), trusted.args.subList(2, 5));
        assertEquals(0, reply(VERIFY_CERT_FOR_HOST, new int[] {der.length}, der, host).args.get(0));
        assertEquals(2, reply(VERIFY_CERT_FOR_HOST, new int[] {der.length}, der, "vpn.example.com").args.get(0));
        // Lengths that do not add up to the bytes sent are refused.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(VERIFY_CERT_FOR_HOST, new int[] {der.length + 1}, der, host));

        // Deleting by that identifier replies true; afterwards the list is empty and the
        // certificate is untrusted again.
        assertEquals(Arrays.<Object>asList(true), reply(DELETE_CERTIFICATES, trusted.args.get(1)).args);
        assertTrue(reply(GET_CERTIFICATES, 2).args.isEmpty());
        assertEquals(16, reply(VERIFY_CERT_FOR_HOST, new int[] {der.length}, der, host).args.get(0));
    }

    @Test
    public void systemPropertiesRead() throws Exception {
        // The SDK level is read back as a string, the same way as any other property.
        assertEquals(Arrays.<Object>asList(String.valueOf(Build.VERSION.SDK_INT)),
                reply(GET_SYSTEM_PROPERTY, "ro.build.version.sdk").args);
    }

    @Test
    public void systemPropertySetThroughTheSupportApp() throws Exception {
        // Setting goes through the support app; the value is then read back by the same server.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(MODIFY_SYSTEM_PROPERTY, "vpn.status", "ok"));
        assertEquals(Arrays.<Object>asList("ok"), reply(GET_SYSTEM_PROPERTY, "vpn.status").args);
        // A value longer than the platform allows is refused by the support app, and so to the agent.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(MODIFY_SYSTEM_PROPERTY, "vpn.status", String.format("%0100d", 0)));
        // Without the support app nobody here may set it.
        shadowOf(mHost.context.getPackageManager()).removePackage("com.cisco.anyconnect.vpn.android.systemsupport");
        // With the support app's package removed, the set fails and the earlier value "ok" stays.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(MODIFY_SYSTEM_PROPERTY, "vpn.status", "down"));
        assertEquals(Arrays.<Object>asList("ok"), reply(GET_SYSTEM_PROPERTY, "vpn.status").args);
    }

    @Test
    public void deviceDescribed() throws Exception {
        // The socket reply and the binder's GetDeviceID give the same value.
        assertEquals(Arrays.<Object>asList(mHost.nchs.GetNCSS().GetDeviceID()), reply(GET_DEVICE_ID).args);
        assertEquals(Arrays.<Object>asList(Build.MANUFACTURER + " " + Build.MODEL), reply(GET_DEVICE_TYPE).args);
        assertEquals(Arrays.<Object>asList(Build.VERSION.RELEASE), reply(GET_PLATFORM_VERSION).args);
        assertEquals(Arrays.<Object>asList("unknown"), reply(GET_DEVICE_IMEI).args); // no telephony here
        assertEquals(Arrays.<Object>asList(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()),
                reply(GET_LOCALE).args.subList(0, 2));
        // The app's own package yields a single 0; a package that is not installed fails instead
        // of returning a value.
        assertEquals(Arrays.<Object>asList(0), reply(GET_PACKAGE_INFO, mHost.context.getPackageName()).args);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, call(GET_PACKAGE_INFO, "com.example.absent"));
    }

    @Test
    public void httpProxySetReadAndCleared() throws Exception {
        // Setting sends PROXY_CHANGE, and an empty string clears the proxy, which then reads back
        // as empty.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(CHANGE_HTTP_PROXY, "proxy.example:8080"));
        broadcast("android.intent.action.PROXY_CHANGE");
        assertEquals(Arrays.<Object>asList("proxy.example:8080"), reply(GET_HTTP_PROXY).args);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(CHANGE_HTTP_PROXY, ""));
        assertEquals(Arrays.<Object>asList(""), reply(GET_HTTP_PROXY).args);
    }

    @Test
    public void dnsOfTheLinksReadAndSetOnlyWhereThePlatformAllows() throws Exception {
        // the device's links as the platform holds them: Wi-Fi and mobile data (IPv6 only, the active one)
        ConnectivityManager connectivity = (ConnectivityManager) mHost.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives each network of the shadow its links: Wi-Fi gets wlan0 with a search domain and an
        // IPv4 address, the other gets rmnet0 with no domain and an IPv6 address only.
        for (Network network : connectivity.getAllNetworks()) {
            boolean wifi = ConnectivityManager.TYPE_WIFI == connectivity.getNetworkInfo(network).getType();
            LinkProperties link = new LinkProperties();
            link.setInterfaceName(wifi ? "wlan0" : "rmnet0");
            link.setDomains(wifi ? "corp.example" : null);
            link.addLinkAddress(new LinkAddress(wifi ? "192.168.1.5/24" : "2001:db8::5/64"));
            shadowOf(connectivity).setLinkProperties(network, link);
        }
        // The checks below assume mobile data is the active network.
        assertEquals(ConnectivityManager.TYPE_MOBILE, connectivity.getActiveNetworkInfo().getType());

        // The lookup is by interface name; tun0 matches no link and yields an empty string, not a
        // failure.
        assertEquals(Arrays.<Object>asList("corp.example"), reply(GET_DNS_SEARCH, "wlan0").args);
        assertEquals(Arrays.<Object>asList(""), reply(GET_DNS_SEARCH, "tun0").args);
        // The servers of a link are read through a LinkProperties method that this platform no longer has.
        assertEquals(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, call(GET_DNS_SERVERS, "wlan0"));
        assertEquals(Arrays.<Object>asList(true), reply(USING_NAT464XLAT).args); // an IPv6-only active link

        // The app is not signed with the system's key: DNS is neither set nor restored.
        assertEquals(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, call(SET_DNS, "tun0", "", "10.1.0.53"));
        assertEquals(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, call(RESTORE_DNS));

        // A build signed with the system's key: every argument a string, the interface first.
        shadowOf(mHost.context.getPackageManager()).getInternalMutablePackageInfo(mHost.context.getPackageName())
                .signatures = new Signature[] {new Signature("0102")};
        // With this signature on the app and uid 1000, the system uid, listing the app's package,
        // the server treats the app as signed like the system.
        shadowOf(mHost.context.getPackageManager()).setPackagesForUid(1000, mHost.context.getPackageName());
        // A non-string argument or no arguments at all is an error before any DNS work is tried.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(SET_DNS, "tun0", 5));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(SET_DNS));
        // The network management calls behind the setter are gone from this platform: no DNS is set, none announced.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(SET_DNS, "tun0", "", "10.1.0.53"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(RESTORE_DNS));
        // With no networks left there is no link to restore, so RESTORE_DNS completes.
        shadowOf(connectivity).clearAllNetworks();
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(RESTORE_DNS)); // no public link, nothing to restore
        // None of the DNS calls in this test announced anything.
        for (Intent sent : shadowOf(mHost.context).getBroadcastIntents()) {
            assertFalse(sent.getAction().startsWith("com.cisco.anyconnect.vpn.android.VPN_DNS_"));
        }
    }

    @Test
    public void dnsSearchIsReadWithWifiSwitchedOff() throws Exception {
        // Wi-Fi is off (its network gone, no link properties for its type); mobile data is the link
        ConnectivityManager connectivity = (ConnectivityManager) mHost.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi's network is removed outright; the remaining mobile network gets rmnet0 and a
        // search domain.
        for (Network network : connectivity.getAllNetworks()) {
            if (ConnectivityManager.TYPE_WIFI == connectivity.getNetworkInfo(network).getType()) {
                shadowOf(connectivity).removeNetwork(network);
            } else {
                LinkProperties link = new LinkProperties();
                link.setInterfaceName("rmnet0");
                link.setDomains("carrier.example");
                shadowOf(connectivity).setLinkProperties(network, link);
            }
        }
        assertEquals(Arrays.<Object>asList("carrier.example"), reply(GET_DNS_SEARCH, "rmnet0").args);
        // The lookup for the removed Wi-Fi interface still replies, with an empty string.
        assertEquals(Arrays.<Object>asList(""), reply(GET_DNS_SEARCH, "wlan0").args);
    }

    @Test
    public void runningModeIsTheVpnFrameworkOfThisBuild() throws Exception {
        // The reported mode is the code of HAVE_AVF_PRIVS, and USE_AVF agrees by replying true.
        assertEquals(Arrays.<Object>asList(Prerequisites.Permissions.HAVE_AVF_PRIVS.getCode()), reply(GET_RUNNING_MODE).args);
        assertEquals(Arrays.<Object>asList(true), reply(USE_AVF).args);
    }
}
