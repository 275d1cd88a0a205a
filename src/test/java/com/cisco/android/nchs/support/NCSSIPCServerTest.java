package com.cisco.android.nchs.support;

import static com.cisco.android.nchs.NchsTestHost.await;
import static com.cisco.android.nchs.NchsTestHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.LocalSocket;
import android.os.Looper;

import com.cisco.android.nchs.NCHSProxyActivity;
import com.cisco.android.nchs.NchsTestHost;
import com.cisco.android.nchs.aidl.NCHSReturnCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import stubs.agent.AgentClient;

/**
 * The support server (socket com.cisco.android.ncss) as the native VPN engine uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class NCSSIPCServerTest {
    private static final int ADD_ADDRESS = 12, ADD_DNS_SERVER = 13, ADD_ROUTE = 14, ADD_SEARCH_DOMAIN = 15,
            ESTABLISH = 16, PREPARE = 17, SET_MTU = 18, SET_SESSION = 19, PROTECT = 20;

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

    private AgentClient.Message reply(int opcode, Object... args) throws Exception {
        return NchsTestHost.reply(mAgent, opcode, args);
    }

    private NCHSReturnCode call(int opcode, Object... args) throws Exception {
        return code(reply(opcode, args));
    }

    /** The last broadcast of action that the app sent. */
    private Intent broadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(mHost.context).getBroadcastIntents()) {
            last = action.equals(sent.getAction()) ? sent : last;
        }
        assertNotNull(action, last);
        return last;
    }

    /** The user's answer to the VPN consent that the proxy activity shows. */
    private void consent(int result) throws Exception {
        Intent started = mHost.startedActivity(NCHSProxyActivity.class);
        ShadowActivity proxy = shadowOf(Robolectric.buildActivity(NCHSProxyActivity.class, started).setup().get());
        proxy.receiveResult(proxy.getNextStartedActivityForResult().intent, result, null);
    }

    @Test
    public void tunnelIsPreparedConfiguredEstablishedAndProtected() throws Exception {
        FutureTask<AgentClient.Message> prepare = NchsTestHost.async(mAgent, PREPARE);
        consent(Activity.RESULT_OK);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code(await(prepare)));

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(SET_SESSION, "corp"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_ADDRESS, "10.8.0.2", 32));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_ROUTE, "10.1.0.0", 16));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_DNS_SERVER, "10.1.0.53"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ADD_SEARCH_DOMAIN, "corp.example"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(SET_MTU, 1400));
        // The builder refuses what Android refuses: a loopback address, a route with host bits.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(ADD_ADDRESS, "127.0.0.1", 8));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(ADD_ROUTE, "10.1.2.3", 16));

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(ESTABLISH));
        FileDescriptor[] tun = mSocket.getAncillaryFileDescriptors();
        assertEquals(1, tun.length);
        new FileOutputStream(tun[0]).write(new byte[] {0x45, 0, 0, 20});
        Intent dns = broadcast("com.cisco.anyconnect.vpn.android.VPN_DNS_CONFIGURED");
        assertEquals(Arrays.asList("10.1.0.53"), dns.getStringArrayListExtra("VPN_DNS_SERVERS"));
        assertEquals("corp.example", dns.getStringExtra("VPN_DNS_SEARCH"));

        // The engine's own socket kept out of the tunnel; without a descriptor there is nothing to protect.
        File socket = File.createTempFile("socket", null);
        mSocket.setFileDescriptorsForSend(new FileDescriptor[] {new FileInputStream(socket).getFD()});
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(PROTECT));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, call(PROTECT));
    }
}
