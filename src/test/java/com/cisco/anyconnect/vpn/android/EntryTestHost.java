package com.cisco.anyconnect.vpn.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.JniHashMapParcel;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** What the entry-point tests share: waiting on the main looper, started activities, the app's service binding. */
public final class EntryTestHost {

    public static final String ACTION = "com.cisco.anyconnect.vpn.android.";

    private EntryTestHost() {
    }

    /** Runs the main looper, its clock no faster than the service's worker threads, until done (30 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The next activity started in the app with the action, the ones before it passed over. */
    public static Intent nextStarted(final String action) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; null == found[0] && null != (i = shadowOf(app).getNextStartedActivity()); ) {
                found[0] = action.equals(i.getAction()) ? i : null;
            }
            return null != found[0];
        });
        return found[0];
    }

    /** The VPN service as the app's screens get it, once ready; the user accepted the licence agreement earlier. */
    public static IVpnService service() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("eula", true).commit();
        final IVpnService[] ready = new IVpnService[1];
        new ServiceConnectionManager(new ServiceConnectionCB(app) {
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
                ready[0] = vpnService;
            }
        }).Activate();
        waitFor(() -> null != ready[0]);
        return ready[0];
    }

    /** Saves a connection as the user's own, made active. */
    public static VpnConnection saveActive(IVpnService vpn, String name, String host) throws Exception {
        IVpnConnectionList list = vpn.GetConnectionList();
        VpnConnection conn = list.CreateNew();
        conn.SetName(name);
        conn.SetHost(host);
        assertEquals(0, list.Save(conn));
        assertTrue(list.SetActive(name));
        return conn;
    }

    public static JniHashMapParcel credentials(String user, String password) throws Exception {
        HashMap<String, String> creds = new HashMap<String, String>();
        creds.put(PromptEntry.PROMPT_ENTRY_NAME_USERNAME, user);
        creds.put(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD, password);
        return new JniHashMapParcel(creds);
    }
}
