package com.cisco.anyconnect.vpn.android.apptunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.GenericVpnPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class KnoxInteractionServiceTest {

    private Context mContext;
    private IBinder mBinder;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private IBinder bind(String action) {
        mContext.bindService(new Intent(action).setPackage(mContext.getPackageName()), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { mBinder = service; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mBinder);
        return mBinder;
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return task.get();
    }

    private ComponentName admin() {
        return new ComponentName(mContext, KnoxDeviceAdminReceiver.class);
    }

    @Test
    public void refusedLicenceEndsTheAppTunnelRequest() throws Exception {
        shadowOf((DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin());
        final IKnoxInteractionService knox = IKnoxInteractionService.Stub.asInterface(
                bind("com.cisco.anyconnect.vpn.android.KNOX_INTERACTION_BIND_SERVICE"));
        knox.setEdm("edm-key-from-the-mdm");
        assertNull(offMain(new Callable<List<String>>() {
            @Override public List<String> call() throws Exception {
                return knox.setAppTunnelRule(Arrays.asList("com.corp.mail"));
            }
        }));
        assertNull(EnterpriseKnoxManager.getInstance().getGenericVpnPolicy(mContext.getPackageName()).getVpnProfile("ac"));
    }
}
