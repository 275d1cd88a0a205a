/*
 * Drives the host service's IPC server the way the native agent does. setUp binds the service,
 * connects a local socket and wraps it in an AgentClient. Each test sends opcode requests with
 * typed arguments and checks the decoded return code, and sometimes the service's state read back
 * through the binder. Requests run on a worker thread while the test idles the main looper, so
 * work the service posts there can finish. The proxy test also plays the system's part between a
 * request and its reply.
 */
package com.cisco.android.nchs;

import static com.cisco.android.nchs.NchsTestHost.code;
import static com.cisco.android.nchs.NchsTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import stubs.agent.AgentClient;

/**
 * The host service's IPC server (socket com.cisco.android.nchs) as the native agent uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class NCHSIPCServerTest {
    /**
     * The abstract socket name the client connects to; it must equal the server's name or connect
     * fails.
     */
    private static final String SOCKET = "com.cisco.android.nchs";
    private static final String APP = "com.example.app";
    /**
     * Opcode values of the agent protocol. The server picks its handler by these numbers, so they
     * must match its table.
     */
    private static final int INSTALL = 0x00, UNINSTALL = 0x01, START = 0x02, STOP = 0x03, RUNNING = 0x04,
            INSTALLED = 0x05, SET_PROPERTY = 0x06, GET_PROPERTY = 0x07, INSTALL_APK = 0x08,
            UNINSTALL_APK = 0x09, UPGRADE_APK = 0x0A, UPDATE_STATE = 0x0B;

    /**
     * A fresh host per test: bound in setUp and unbound in tearDown.
     */
    private final NchsTestHost mHost = new NchsTestHost();
    private LocalSocket mSocket;
    private AgentClient mAgent;
    private String mPkg;

    @Before
    public void setUp() throws Exception {
        // bind puts busybox in place and binds the service before the socket connects; every
        // request in a test then goes over this one connection.
        mHost.bind();
        mSocket = NchsTestHost.connect(SOCKET);
        mAgent = NchsTestHost.agent(mSocket);
        // The test app's own package. Calls naming it pass the owner checks that
        // "com.example.other" fails.
        mPkg = mHost.context.getPackageName();
    }

    @After
    public void tearDown() {
        mHost.unbind();
    }

    /**
     * Blocks until the worker's request is answered, idling the main looper meanwhile; gives the
     * whole reply, arguments included.
     */
    private AgentClient.Message reply(int opcode, Object... args) throws Exception {
        return NchsTestHost.reply(mAgent, opcode, args);
    }

    private NCHSReturnCode call(int opcode, Object... args) throws Exception {
        return code(reply(opcode, args));
    }

    @Test
    public void agentReadyMarksTheServiceStartedAndIsBroadcast() throws Exception {
        // Filled by the receiver on the main looper, so the loop below must idle that looper to
        // see any entry.
        final List<String> ready = new ArrayList<String>();
        mHost.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready.add(intent.getStringExtra("package_name") + "/" + intent.getStringExtra("service_name"));
            }
        }, new IntentFilter("NCHS_COMPONENT_SERVICE_READY_INTENT"));

        // The install waits for the agent it starts to report SERVICE_READY.
        mHost.install();
        // (the agent's socket thread sends the broadcast after it releases the install)
        for (long end = System.currentTimeMillis() + 10000; ready.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Polls for up to 10 s in 20 ms steps. On timeout the list stays empty and the
            // assertion below fails.
            shadowOf(Looper.getMainLooper()).idle();
        }

        NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
        mHost.nchs.GetNativeServiceState(mPkg, "vpnagentd", state);
        assertEquals(NCHSNativeServiceState.STARTED, state.getState());
        // Exactly one entry: the ready broadcast came once, for this package's vpnagentd.
        assertEquals(Arrays.asList(mPkg + "/vpnagentd"), ready);
    }

    @Test
    public void componentIsInstalledStartedStoppedAndUninstalled() throws Exception {
        // Before install, INSTALLED answers FAILED. Here a failed code means "no", not an error.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, call(INSTALLED, mPkg));
        // INSTALL takes package, archive path, signature path and caller uid, in that order.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED,
                call(INSTALL, mPkg, mHost.copyAsset(".zip"), mHost.copyAsset(".sign"), Process.myUid()));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(INSTALLED, mPkg));
        // Installing also started vpnagentd, with no START request.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(RUNNING, mPkg, "vpnagentd"));

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(STOP, mPkg, "vpnagentd"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, call(RUNNING, mPkg, "vpnagentd"));
        // Started again, the agent reports ready again.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(START, mPkg, "vpnagentd"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(RUNNING, mPkg, "vpnagentd"));
        // Only the owner of a package may stop its services, or install its component.
        assertEquals(NCHSReturnCode.RESULT_PERMISSION_DENIED, call(STOP, "com.example.other", "vpnagentd"));
        assertEquals(NCHSReturnCode.RESULT_PERMISSION_DENIED,
                call(INSTALL, "com.example.other", mHost.copyAsset(".zip"), mHost.copyAsset(".sign"), Process.myUid()));

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(UNINSTALL, mPkg));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, call(INSTALLED, mPkg));
        // A request that does not match its opcode's arguments is refused without a call.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(INSTALLED, 1));
    }

    @Test
    public void propertiesAndStateReports() throws Exception {
        mHost.install();
        // A value set over the socket comes back from GET_PROPERTY as the reply's only argument.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, call(SET_PROPERTY, mPkg, "vpnagentver", "4.0.1"));
        AgentClient.Message reply = reply(GET_PROPERTY, mPkg, "vpnagentver");
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code(reply));
        assertEquals(Arrays.<Object>asList("4.0.1"), reply.args);
        reply = reply(GET_PROPERTY, mPkg, "absent");
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, code(reply));
        // A missing key gives FAILED and a reply with no arguments.
        assertTrue(reply.args.isEmpty());

        // The state travels as one byte holding the NCHSState ordinal.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED,
                call(UPDATE_STATE, mPkg, "Connected", (byte) NCHSState.ATTENTION.ordinal()));
        NCHSStateParcel state = new NCHSStateParcel();
        mHost.nchs.GetNCHSState(state);
        assertEquals(NCHSState.ATTENTION, state.getState());
        // A state the host does not know is refused, also one whose byte reads as negative.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(UPDATE_STATE, mPkg, "?", (byte) 6));
        // In Java (byte) 0x80 is -128, so checking only the upper bound would let it through.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, call(UPDATE_STATE, mPkg, "?", (byte) 0x80));
        mHost.nchs.GetNCHSState(state);
        // The refused updates left the earlier ATTENTION state in place.
        assertEquals(NCHSState.ATTENTION, state.getState());
    }

    /**
     * Returns at once, so the test can act as the system before it waits for the reply.
     */
    private FutureTask<AgentClient.Message> async(int opcode, Object... args) {
        return NchsTestHost.async(mAgent, opcode, args);
    }

    /**
     * The system's part in what the host service's proxy activity asks for: the package broadcast
     * (if any), then the result of the activity that the proxy started.
     */
    private void answerProxy(String packageAction, int result) throws Exception {
        Intent started = mHost.startedActivity(NCHSProxyActivity.class);
        // setup runs the proxy's lifecycle, so it starts the activity it asks the system for.
        ShadowActivity proxy = shadowOf(Robolectric.buildActivity(NCHSProxyActivity.class, started).setup().get());
        Intent asked = proxy.getNextStartedActivityForResult().intent;
        if (packageAction != null) {
            // The package broadcast, with a package: URI naming APP, is delivered before the
            // result.
            mHost.context.sendBroadcast(new Intent(packageAction, Uri.fromParts("package", APP, null)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        proxy.receiveResult(asked, result, null);
    }

    @Test
    public void applicationPackagesInstalledRemovedAndUpgradedThroughTheProxy() throws Exception {
        String apk = mHost.copyAsset(".zip");
        // The INSTALL_APK reply stays pending until answerProxy supplies the broadcast and the
        // activity result.
        FutureTask<AgentClient.Message> reply = async(INSTALL_APK, APP, apk);
        answerProxy(Intent.ACTION_PACKAGE_ADDED, Activity.RESULT_OK);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code(await(reply)));

        reply = async(UNINSTALL_APK, APP);
        answerProxy(Intent.ACTION_PACKAGE_REMOVED, Activity.RESULT_OK);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code(await(reply)));

        // An upgrade installs, then starts the activity that the new package has for the action.
        ResolveInfo upgraded = new ResolveInfo();
        upgraded.activityInfo = new ActivityInfo();
        upgraded.activityInfo.packageName = APP;
        upgraded.activityInfo.name = APP + ".Upgraded";
        // Makes the package manager resolve APP.UPGRADED to an activity, which the upgrade starts
        // after installing.
        shadowOf(mHost.context.getPackageManager()).addResolveInfoForIntent(new Intent(APP + ".UPGRADED"), upgraded);
        reply = async(UPGRADE_APK, APP, apk, APP + ".UPGRADED");
        // An upgrade needs two proxy rounds: the install with a replace broadcast, then the new
        // package's activity with no broadcast.
        answerProxy(Intent.ACTION_PACKAGE_REPLACED, Activity.RESULT_OK);
        answerProxy(null, Activity.RESULT_OK);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code(await(reply)));

        // The user leaves the installer without installing.
        reply = async(INSTALL_APK, APP, apk);
        // A canceled result with no package broadcast makes the install fail.
        answerProxy(null, Activity.RESULT_CANCELED);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, code(await(reply)));
        // No package named: the request fails at once rather than waiting for the proxy.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, code(await(async(INSTALL_APK, "", apk))));
    }
}
