/*
 * Tests VpnService through its two client paths. Client binds by the IVpnService action like an
 * outside app, edits the connection list, and checks the validation bitmasks. It then checks that
 * the edits outlive a destroyed and recreated service. ScreenCallback with
 * ServiceConnectionManager follows the screens' path: Activate, wait for the ready service, watch
 * the widget broadcasts, then Shutdown. waitFor advances the looper's clock and sleeps for real in
 * turn, because the service's worker threads do part of the work.
 */
package com.cisco.anyconnect.vpn.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.jni.VPNState;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The VPN service as clients reach it: bound through its IVpnService action, as other apps bind
 * it, or through ServiceConnectionManager, as the app's screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A client binding of the service, the way an outside app binds it. */
    private class Client implements ServiceConnection {
        /**
         * Null until onServiceConnected delivers the binder.
         */
        IVpnService service;

        Client bind() {
            Intent intent = new Intent(IVpnService.class.getName());
            ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
            intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            assertTrue(mApp.bindService(intent, this, Context.BIND_AUTO_CREATE));
            // One idle is enough here for the connection callback to run before service is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(service);
            return this;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IVpnService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    }

    /**
     * The connection is only filled in here; nothing is stored until Save is called on it.
     */
    private static VpnConnection newConnection(IVpnConnectionList list, String name, String host) throws Exception {
        VpnConnection conn = list.CreateNew();
        conn.SetName(name);
        conn.SetHost(host);
        return conn;
    }

    @Test
    public void connectionListIsEditedAndKeptAcrossServiceInstances() throws Exception {
        Client client = new Client().bind();
        IVpnConnectionList list = client.service.GetConnectionList();

        // Save returns 0 for a valid connection, otherwise the bitmask of the validation errors it
        // found.
        assertEquals(0, list.Save(newConnection(list, "Office", "vpn.example.test")));
        assertEquals(0, list.Save(newConnection(list, "Lab", "lab.example.test")));
        int dupe = list.Save(newConnection(list, "Office", "other.example.test"));
        // The second "Office" has a valid host, so its only error is the duplicate name bit.
        assertEquals(VpnConnectionValidationError.DuplicateName.GetBitmask(), dupe);
        int noHost = list.Save(newConnection(list, "Home", ""));
        // An empty host gives only the InvalidHost bit; the name "Home" is still free.
        assertEquals(VpnConnectionValidationError.InvalidHost.GetBitmask(), noHost);

        assertTrue(list.SetActive("Lab"));
        // SetActive returns false for a name that is not in the list.
        assertFalse(list.SetActive("Nowhere"));
        assertTrue(list.Delete(list.GetConnection("Office")));
        assertEquals(Arrays.asList("Lab"), list.GetAllNames());

        // the last client leaves: the service is destroyed; the next bind makes a new one
        mApp.unbindService(client);
        // The idle lets the unbind take effect before the next bind.
        shadowOf(Looper.getMainLooper()).idle();
        Client again = new Client().bind();
        // A different binder shows that the bind made a new service instance.
        assertNotSame(client.service.asBinder(), again.service.asBinder());

        IVpnConnectionList loaded = again.service.GetConnectionList();
        assertEquals(Arrays.asList("Lab"), loaded.GetAllNames());
        // Both the deletion and the active choice were stored, since the new instance reads them
        // back.
        assertEquals("Lab", loaded.GetActive());
        assertEquals("lab.example.test", loaded.GetConnection("Lab").GetHost());
    }

    /** The app's screens bind through ServiceConnectionManager, which reports the service once it is ready. */
    static class ScreenCallback extends ServiceConnectionCB {
        IVpnService service;
        /**
         * Holds the message only for forced shutdowns; any other disconnect resets it to null.
         */
        String shutdownMsg;

        ScreenCallback(Context context) {
            super(context);
        }

        @Override
        public void OnServiceConnected(IVpnService vpnService) {
            service = vpnService;
        }

        @Override
        public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String msg) {
            // Shutdown("Bye") reaches this callback as a forced shutdown with msg "Bye", which the
            // ready test relies on.
            shutdownMsg = isForcedShutdown ? msg : null;
        }
    }

    /** Runs the main looper (and its timers) while the service's worker threads do their part. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 100 rounds, moving the looper clock 100 ms and sleeping 20 ms each: up to 10 s
        // of looper time and about 2 s of real time before the final assert fails.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void serviceReportsReadyAndItsStateToScreensAndWidgets() throws Exception {
        final List<Intent> widgetUpdates = new ArrayList<Intent>();
        IntentFilter widgetFilter = new IntentFilter("com.cisco.anyconnect.vpn.android.UPDATE_STATE");
        widgetFilter.addAction("com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS");
        widgetFilter.addAction("com.cisco.anyconnect.vpn.android.VPN_SERVICE_SHUTDOWN_INTENT");
        // Collects state updates, in-progress updates and shutdown notices in the order they are
        // broadcast.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                widgetUpdates.add(intent);
            }
        }, widgetFilter);

        final ScreenCallback screen = new ScreenCallback(mApp);
        ServiceConnectionManager scm = new ServiceConnectionManager(screen);
        assertTrue(scm.Activate());
        // first start: NCHS installs the native component, the engine attaches, then ServiceReadyCB
        waitFor(() -> screen.service != null);
        assertFalse(screen.service.IsConnected());
        waitFor(() -> !widgetUpdates.isEmpty()
                && ConnectProgressState.NoAction == lastExtra(widgetUpdates, "State"));
        StateInfo state = lastExtra(widgetUpdates, "StateInfo");
        assertEquals(VPNState.DISCONNECTED, state.getState());

        scm.Shutdown("Bye");
        // Shutdown is reported to the screen asynchronously, hence the wait.
        waitFor(() -> screen.shutdownMsg != null);
        assertEquals("Bye", screen.shutdownMsg);
        // After the shutdown the manager no longer hands out the service.
        assertEquals(null, scm.GetService());
        // the screen let go of it, so the service is destroyed
        waitFor(() -> "com.cisco.anyconnect.vpn.android.VPN_SERVICE_SHUTDOWN_INTENT".equals(
                widgetUpdates.get(widgetUpdates.size() - 1).getAction()));
    }

    /** A screen that goes away before the service connects lets go of its binding: the service does not connect to it later. */
    @Test
    public void screenDeactivatedBeforeTheServiceConnectsIsNotConnectedLater() throws Exception {
        ServiceConnectionManager scm = new ServiceConnectionManager(new ScreenCallback(mApp));
        assertTrue(scm.Activate());
        // Deactivating right after Activate, before any idle, drops the binding before a
        // connection can be delivered.
        scm.Deactivate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, scm.GetService());
    }

    /** The engine attaches through the native component's data folder: without it the service shuts down. */
    @Test
    public void missingDataDirectoryFailsTheAttachAndShutsTheServiceDown() throws Exception {
        final ScreenCallback first = new ScreenCallback(mApp);
        ServiceConnectionManager scm = new ServiceConnectionManager(first);
        assertTrue(scm.Activate());
        waitFor(() -> first.service != null);
        scm.Shutdown("Bye");
        // The first run installs the component and attaches; the shutdown leaves the next start to
        // find that installed state.
        waitFor(() -> first.shutdownMsg != null);

        // the installed component's data folder is gone when the service starts again
        File data = new File(new File(mApp.getFilesDir(), mApp.getPackageName()), "data");
        // The folder exists after a successful first start; its absence below is what makes the
        // next attach fail.
        assertTrue(data.isDirectory());
        deleteTree(data);
        final ScreenCallback second = new ScreenCallback(mApp);
        assertTrue(new ServiceConnectionManager(second).Activate());
        waitFor(() -> second.shutdownMsg != null);
        assertEquals(mApp.getString(R.string.vpn_service_shutdown_generic), second.shutdownMsg);
        // The second screen gets only the generic shutdown message and never a service.
        assertEquals(null, second.service);
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file, which ends the recursion, and any failed delete
     * fails the test.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; null != children && i < children.length; i++) {
            deleteTree(children[i]);
        }
        assertTrue(file.delete());
    }

    @SuppressWarnings("unchecked")
    private static <T> T lastExtra(List<Intent> intents, String key) {
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).hasExtra(key)) {
                return (T) intents.get(i).getParcelableExtra(key);
            }
        }
        return null;
    }
}
