package com.cisco.android.nchs.support;

import static com.cisco.android.nchs.NchsTestHost.async;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Looper;

import com.cisco.android.nchs.NchsTestHost;
import com.cisco.android.nchs.support.ics.ICSSupportService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.agent.AgentClient;

/**
 * The event server (socket com.cisco.android.ncss.broadcast): device events pushed to the
 * native engine while it stays connected.
 */
@RunWith(RobolectricTestRunner.class)
public class IPCBroadcastServerImplTest {
    private static final int CONNECTIVITY = 0x00, LOCALE = 0x01, VPN_REVOKED = 0x02, PACKAGE_CHANGE = 0x05;

    private final NchsTestHost mHost = new NchsTestHost();
    private final Locale mLocale = Locale.getDefault();
    private LocalSocket mSocket;
    private AgentClient mEngine;

    @Before
    public void setUp() throws Exception {
        mHost.bind();
        mSocket = NchsTestHost.connect("com.cisco.android.ncss.broadcast");
        mEngine = NchsTestHost.agent(mSocket);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        mHost.unbind();
    }

    /** The next event besides repeats of the first connectivity event, which is to be of the given opcode. */
    private FutureTask<AgentClient.Message> next(final int opcode) {
        return async(new Callable<AgentClient.Message>() {
            @Override
            public AgentClient.Message call() throws Exception {
                AgentClient.Message event;
                while ((event = mEngine.read()).code == CONNECTIVITY && opcode != CONNECTIVITY) {
                    // a repeat
                }
                assertEquals(opcode, event.code);
                return event;
            }
        });
    }

    private static Intent lostNetwork() {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
    }

    /** The next event of opcode after the host sent intent. */
    private AgentClient.Message pushed(int opcode, Intent intent) throws Exception {
        FutureTask<AgentClient.Message> event = next(opcode);
        mHost.context.sendBroadcast(intent);
        return NchsTestHost.await(event);
    }

    /** Connectivity events until the server has taken the connection and one reaches the engine. */
    private AgentClient.Message firstConnectivityEvent() throws Exception {
        FutureTask<AgentClient.Message> event = next(CONNECTIVITY);
        for (int i = 0; i < 500 && !event.isDone(); i++) {
            mHost.context.sendBroadcast(lostNetwork());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return event.get(0, TimeUnit.SECONDS);
    }

    @Test
    public void connectivityChangeIsPushedToTheConnectedEngine() throws Exception {
        AgentClient.Message event = firstConnectivityEvent();
        // Not connected; no network named.
        assertEquals(Arrays.<Object>asList(false, -1), event.args);
    }

    @Test
    public void localeVpnRevocationAndPackageChangesArePushed() throws Exception {
        firstConnectivityEvent();

        // Another app's revocation is not pushed: the locale's is the next event.
        NchsTestHost.otherApp(mHost.context).sendBroadcast(new Intent("com.cisco.android.nchs.VPN_REVOKED"));
        Locale.setDefault(Locale.GERMANY);
        assertEquals(Arrays.<Object>asList("de", "DE"),
                pushed(LOCALE, new Intent(Intent.ACTION_LOCALE_CHANGED)).args.subList(0, 2));

        FutureTask<AgentClient.Message> revoked = next(VPN_REVOKED);
        Robolectric.buildService(ICSSupportService.class).create().get().onRevoke();
        assertEquals(0, NchsTestHost.await(revoked).args.size());

        // Package events are gathered for three seconds, then reported as action, package, user-free uid.
        FutureTask<AgentClient.Message> changed = next(PACKAGE_CHANGE);
        mHost.context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.mail", null))
                .putExtra(Intent.EXTRA_UID, 1010123));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.<Object>asList(0, "com.example.mail", 10123), NchsTestHost.await(changed).args);
    }
}
