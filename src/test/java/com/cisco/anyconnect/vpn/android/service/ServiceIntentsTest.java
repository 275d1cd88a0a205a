/*
 * Drives the VPN service the way another app would. bindAsOutsideApp() finds the service by the
 * IVpnService action, waits for the binder and then for ServiceReadyCB, and only then do the tests
 * send start intents. serviceIntent() builds those intents with success and failure URI lists, and
 * the tests check which activity the service opens next. The last test fakes a caller with another
 * uid and signature, and checks which IVpnService calls it gets and whether its broadcast can
 * change the tunneled apps.
 */
package com.cisco.anyconnect.vpn.android.service;

import static com.cisco.anyconnect.vpn.android.EntryTestHost.ACTION;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.credentials;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.nextStarted;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.saveActive;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import com.cisco.anyconnect.vpn.android.ui.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Another app drives the VPN service: it binds IVpnService by its action, waits for the service to be
 * ready, then starts it with ACTION_CONNECT / ACTION_DISCONNECT and their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceIntentsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Null until onServiceConnected runs and again after a disconnect; waitFor polls it.
     */
    private IVpnService mService;
    /**
     * Set only by ServiceReadyCB. JUnit makes a new instance for each test, so it starts out false
     * every time.
     */
    private boolean mReady;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // For a binder living in this process, asInterface returns the local implementation;
            // otherwise it returns a proxy.
            mService = IVpnService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private void bindAsOutsideApp() throws Exception {
        // the user accepted the licence agreement earlier
        mApp.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("eula", true).commit();
        Intent intent = new Intent(IVpnService.class.getName());
        ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
        // The action is resolved to a concrete package and class first, because services must be
        // bound with an explicit intent.
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        assertTrue(mApp.bindService(intent, mConnection, Context.BIND_AUTO_CREATE));
        waitFor(() -> mService != null);
        // The listener is registered only once the binder exists; calls before the ready signal
        // are not made by these tests.
        mService.RegisterServiceStateListener(new IServiceStateListener.Stub() {
            @Override
            public void ServiceReadyCB() {
                mReady = true;
            }

            @Override
            public void ServiceShutdownCB(String msg) {
            }
        });
        waitFor(() -> mReady);
    }

    private Intent serviceIntent(String action, String onSuccess) {
        Intent intent = new Intent(ACTION + action).setClassName(mApp, VpnService.class.getName());
        intent.putStringArrayListExtra("connection_success_uri", new ArrayList<String>(Arrays.asList(onSuccess)));
        intent.putStringArrayListExtra("connection_failure_uri", new ArrayList<String>(Arrays.asList("https://err.example.test/")));
        intent.putExtra(ACTION + "EXTRA_IS_WIDGET", false);
        return intent;
    }

    @Test
    public void connectWithPrefilledCredentialsThenDisconnectOpenTheirSuccessUris() throws Exception {
        bindAsOutsideApp();
        // The connection that the connect intent names below is set up through the bound service
        // first.
        saveActive(mService, "Office", "vpn.example.test");

        Intent connect = serviceIntent("ACTION_CONNECT", "https://ok.example.test/up");
        connect.putExtra("connection_name", "Office");
        // The credentials travel in the intent, so the test answers no prompt itself.
        connect.putExtra("connection_prefill", credentials("alice", "wonderland"));
        mApp.startService(connect);
        // The connect intent's success URI, not its failure URI, is what gets opened, and the
        // tunnel is up by then.
        assertEquals("https://ok.example.test/up", nextStarted(Intent.ACTION_VIEW).getDataString());
        assertTrue(mService.IsConnected());

        // The disconnect intent carries its own success URI, and that one is the URI opened.
        mApp.startService(serviceIntent("ACTION_DISCONNECT", "https://ok.example.test/down"));
        assertEquals("https://ok.example.test/down", nextStarted(Intent.ACTION_VIEW).getDataString());
        assertFalse(mService.IsConnected());
    }

    @Test
    public void connectToAnUnknownConnectionShowsTheAppAndOpensNoUri() throws Exception {
        bindAsOutsideApp();
        Intent connect = serviceIntent("ACTION_CONNECT", "https://ok.example.test/");
        // No connection of this name was ever saved.
        connect.putExtra("connection_name", "Nowhere");
        mApp.startService(connect);
        // Lets the service handle the start intent before the started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        // the service shows its connection screen instead
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ACTION + "PRIMARY_ACTIVITY_SHOW_INTENT", next.getAction());
        assertFalse(mService.IsConnected());
    }

    @Test
    public void anAppOfAnotherSignerGetsOnlyThePublicCalls() throws Exception {
        bindAsOutsideApp();
        // Any uid other than the app's own will do; the package below is mapped to it with a
        // made-up signature.
        int otherUid = android.os.Process.myUid() + 1;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.uid = otherUid;
        other.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(mApp.getPackageManager()).installPackage(other);
        // Mapping the uid to the package lets a lookup of the calling uid find that package and
        // its signature.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(otherUid, "com.example.other");
        // Binder.getCallingUid now returns otherUid for the in-process calls that follow.
        ShadowBinder.setCallingUid(otherUid);
        assertNull(mService.GetPrivateApi());
        assertFalse(mService.SetFipsMode(true));
        assertFalse(mService.IsConnected());
        // The connection list is still handed out to this caller, while the private API and FIPS
        // switch are refused.
        assertNotNull(mService.GetConnectionList());

        ShadowBinder.setCallingUid(android.os.Process.myUid());
        // With the app's own uid restored, the private API comes back, so the refusal above
        // depends only on the caller.
        assertNotNull(mService.GetPrivateApi());

        // Nor may it set the tunneled apps by the app's own broadcast.
        Intent perApp = new Intent(ACTION + "PER_APP_APPS_ACTION")
                .putStringArrayListExtra(ACTION + "PER_APP_APPS_ALLOWED_KEY", new ArrayList<String>(Arrays.asList("com.example.mail")));
        // Sent from the other package's context and without any permission.
        mApp.createPackageContext("com.example.other", 0).sendBroadcast(perApp);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mService.GetPrivateApi().getTunneledApps());
        // The same intent sent from the app's own context under its internal permission is
        // applied.
        mApp.sendBroadcast(perApp, Globals.INTERNAL_VPN_STATE_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.example.mail"), mService.GetPrivateApi().getTunneledApps());
    }
}
