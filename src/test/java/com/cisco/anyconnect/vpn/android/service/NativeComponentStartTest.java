package com.cisco.anyconnect.vpn.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import com.cisco.android.nchs.NchsTestHost;
import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.VpnServiceTest.ScreenCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The chain that runs at every start of the app: the VPN service has NCHS install (first start) or
 * start (later starts) the native component, then attaches the engine and reports ready.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeComponentStartTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NchsTestHost mHost = new NchsTestHost();
    private ServiceConnectionManager mScm;

    /** A screen of the app, bound through ServiceConnectionManager as the screens bind. */
    private ScreenCallback start() {
        ScreenCallback screen = new ScreenCallback(mApp);
        mScm = new ServiceConnectionManager(screen);
        assertTrue(mScm.Activate());
        return screen;
    }

    /** The app's process ends: its services go, and the agent with them. */
    @After
    public void endProcess() throws Exception {
        if (mScm != null) {
            mScm.Deactivate();
        }
        mHost.unbind();
        mApp.stopService(new Intent(mApp, NetworkComponentHostService.class));
        waitFor(() -> agentPid() == -1);
    }

    /** Runs the main looper, its clock keeping pace with the real one, until done (a minute at most). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private List<Intent> record(String action) {
        final List<Intent> got = new ArrayList<Intent>();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    private String property(String key) throws Exception {
        StringBuilderParcel value = new StringBuilderParcel();
        mHost.nchs.GetNetworkComponentProperty(mApp.getPackageName(), key, value);
        return value.getStringBuilder().toString();
    }

    private NCHSNativeServiceState agentState() throws Exception {
        NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
        mHost.nchs.GetNativeServiceState(mApp.getPackageName(), "vpnagentd", state);
        return state.getState();
    }

    /** The running process of the agent that this test's NCHS installed, or -1. */
    private long agentPid() {
        final String program = new File(mApp.getFilesDir(), mApp.getPackageName() + "/vpnagentd").getPath();
        return ProcessHandle.current().children()
                .filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains(program))
                .mapToLong(ProcessHandle::pid).findFirst().orElse(-1);
    }

    @Test
    public void firstStartInstallsTheComponentLaterStartsOnlyStartTheAgent() throws Exception {
        List<Intent> installs = record("com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE");
        final ScreenCallback first = start();
        waitFor(() -> first.service != null);
        assertEquals(1, installs.size());

        mHost.bind();
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED,
                mHost.nchs.IsNetworkComponentInstalled(mApp.getPackageName()).getCode());
        assertEquals(mApp.getString(R.string.cvc_build_ver), property("vpnagentver"));
        assertEquals(NCHSNativeServiceState.STARTED, agentState());
        assertNotEquals(-1, agentPid());
        // The copies of the archive and its signature are gone; the default localization is in place.
        assertFalse(new File(mApp.getFilesDir(), "anyconnect_native_component_pie.zip").exists());
        assertTrue(new File(mApp.getFilesDir(), "l10n.zip").exists());

        endProcess();
        // The next start finds the component installed and current: NCHS starts the agent (it runs
        // at startup), and the service attaches once the agent's ready signal reaches it.
        final ScreenCallback second = start();
        waitFor(() -> second.service != null);
        assertEquals(1, installs.size());
        assertNotEquals(-1, agentPid());
    }

    @Test
    public void tamperedArchiveIsRefusedAndTheServiceStops() throws Exception {
        // Someone alters the archive copied to the files dir before NCHS verifies it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            try (RandomAccessFile zip = new RandomAccessFile(
                    new File(mApp.getFilesDir(), "anyconnect_native_component_pie.zip"), "rw")) {
                zip.seek(zip.length() / 2);
                int b = zip.read();
                zip.seek(zip.length() / 2);
                zip.write(b ^ 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        final ScreenCallback screen = start();
        waitFor(() -> screen.shutdownMsg != null);
        assertEquals(mApp.getString(R.string.vpn_service_shutdown_generic), screen.shutdownMsg);

        mHost.bind();
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED,
                mHost.nchs.IsNetworkComponentInstalled(mApp.getPackageName()).getCode());
        assertEquals(-1, agentPid());
    }

    @Test
    public void olderComponentIsReplacedKeepingItsData() throws Exception {
        // An earlier version of the app installed its component, which keeps a setting in its data.
        String pkg = mHost.bind().install();
        mHost.nchs.SetNetworkComponentProperty(pkg, "vpnagentver", "3.9.0");
        mHost.nchs.SetNetworkComponentProperty(pkg, "BootLaunch", "true");
        long oldAgent = agentPid();

        final ScreenCallback screen = start();
        waitFor(() -> screen.service != null);
        assertEquals(mApp.getString(R.string.cvc_build_ver), property("vpnagentver"));
        assertEquals("true", property("BootLaunch"));
        assertNotEquals(oldAgent, agentPid());
    }

    @Test
    public void killedAgentIsRestarted() throws Exception {
        mHost.bind().install();
        long agent = agentPid();
        ProcessHandle.of(agent).get().destroyForcibly();
        waitFor(() -> agentPid() != -1 && agentPid() != agent);
        waitFor(() -> NCHSNativeServiceState.STARTED == agentState());
    }

    @Test
    public void stoppedAgentIsStartedByTheNextStart() throws Exception {
        // The component is installed and current, but its agent was stopped.
        String pkg = mHost.bind().install();
        mHost.nchs.SetNetworkComponentProperty(pkg, "vpnagentver", mApp.getString(R.string.cvc_build_ver));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, mHost.nchs.StopNativeService(pkg, "vpnagentd").getCode());
        assertEquals(NCHSNativeServiceState.STOPPED, agentState());
        waitFor(() -> agentPid() == -1);

        // The service has NCHS start it, and attaches once the agent's ready signal comes.
        final ScreenCallback screen = start();
        waitFor(() -> screen.service != null);
        assertEquals(NCHSNativeServiceState.STARTED, agentState());
        assertNotEquals(-1, agentPid());
    }
}
