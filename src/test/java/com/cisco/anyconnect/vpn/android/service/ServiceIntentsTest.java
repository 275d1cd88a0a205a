package com.cisco.anyconnect.vpn.android.service;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import com.cisco.anyconnect.vpn.jni.PromptEntry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Another app drives the VPN service: it binds IVpnService by its action, waits for the service to be
 * ready, then starts it with ACTION_CONNECT / ACTION_DISCONNECT and their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceIntentsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private IVpnService mService;
    private boolean mReady;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IVpnService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private void bindAsOutsideApp() throws Exception {
        // the user accepted the licence agreement earlier
        mApp.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("eula", true).commit();
        Intent intent = new Intent(IVpnService.class.getName());
        ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        assertTrue(mApp.bindService(intent, mConnection, Context.BIND_AUTO_CREATE));
        waitFor(() -> mService != null);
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

    private Intent serviceIntent(String action, String onSuccess, String onError) {
        Intent intent = new Intent(action).setClassName(mApp, VpnService.class.getName());
        intent.putStringArrayListExtra("connection_success_uri", new ArrayList<String>(Arrays.asList(onSuccess)));
        intent.putStringArrayListExtra("connection_failure_uri", new ArrayList<String>(Arrays.asList(onError)));
        intent.putExtra("com.cisco.anyconnect.vpn.android.EXTRA_IS_WIDGET", false);
        return intent;
    }

    private String waitForViewedUri() throws Exception {
        final Intent[] seen = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (null != next && Intent.ACTION_VIEW.equals(next.getAction())) {
                seen[0] = next;
            }
            return null != seen[0];
        });
        return seen[0].getDataString();
    }

    @Test
    public void connectWithPrefilledCredentialsThenDisconnectOpenTheirSuccessUris() throws Exception {
        bindAsOutsideApp();
        IVpnConnectionList list = mService.GetConnectionList();
        VpnConnection conn = list.CreateNew();
        conn.SetName("Office");
        conn.SetHost("vpn.example.test");
        assertEquals(0, list.Save(conn));

        HashMap<String, String> creds = new HashMap<String, String>();
        creds.put(PromptEntry.PROMPT_ENTRY_NAME_USERNAME, "alice");
        creds.put(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD, "wonderland");
        Intent connect = serviceIntent("com.cisco.anyconnect.vpn.android.ACTION_CONNECT", "https://ok.example.test/up", "https://err.example.test/");
        connect.putExtra("connection_name", "Office");
        connect.putExtra("connection_prefill", new JniHashMapParcel(creds));
        mApp.startService(connect);

        assertEquals("https://ok.example.test/up", waitForViewedUri());
        assertTrue(mService.IsConnected());
        assertEquals("Office", list.GetActive());

        mApp.startService(serviceIntent("com.cisco.anyconnect.vpn.android.ACTION_DISCONNECT", "https://ok.example.test/down", "https://err.example.test/"));
        assertEquals("https://ok.example.test/down", waitForViewedUri());
        assertFalse(mService.IsConnected());
    }

    @Test
    public void connectToAnUnknownConnectionOpensNothing() throws Exception {
        bindAsOutsideApp();
        Intent connect = serviceIntent("com.cisco.anyconnect.vpn.android.ACTION_CONNECT", "https://ok.example.test/", "https://err.example.test/");
        connect.putExtra("connection_name", "Nowhere");
        mApp.startService(connect);
        shadowOf(Looper.getMainLooper()).idle();
        // the service shows its connection screen instead
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(next);
        assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        assertFalse(mService.IsConnected());
    }

    @Test
    public void anAppOfAnotherSignerGetsOnlyThePublicCalls() throws Exception {
        bindAsOutsideApp();
        int otherUid = android.os.Process.myUid() + 1;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.uid = otherUid;
        other.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(mApp.getPackageManager()).installPackage(other);
        shadowOf(mApp.getPackageManager()).setPackagesForUid(otherUid, "com.example.other");
        ShadowBinder.setCallingUid(otherUid);
        assertNull(mService.GetPrivateApi());
        assertFalse(mService.SetFipsMode(true));
        assertFalse(mService.IsConnected());
        assertNotNull(mService.GetConnectionList());

        ShadowBinder.setCallingUid(android.os.Process.myUid());
        assertNotNull(mService.GetPrivateApi());
    }
}
