package com.cisco.android.nchs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.io.FileUtils;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The host service as the app reaches it: bound by its class, its binder used for the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkComponentHostServiceTest {
    private static final String ARCHIVE = "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie";

    private Context mContext;
    private INetworkComponentHostService mNchs;
    private ActivityController<ComponentStatusActivity> mStatusScreen;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mNchs = INetworkComponentHostService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mNchs = null;
        }
    };

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // What the app's native component installer puts in place before it installs the component.
        File busybox = new File(Globals.GetBusyboxPath(mContext));
        FileUtils.CopyFileFromAssets(mContext, Globals.getNativeAssetsBinPath() + "/busybox", busybox.getPath());
        FileUtils.SetExecutable(busybox.getPath(), false);
        bind();
    }

    @After
    public void tearDown() {
        // The screen's binding too keeps the service, and so the component's process, running.
        if (mStatusScreen != null) {
            mStatusScreen.destroy();
        }
        unbind();
    }

    private void bind() {
        mContext.bindService(new Intent(mContext, NetworkComponentHostService.class), mConnection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void unbind() {
        if (mNchs != null) {
            mContext.unbindService(mConnection);
            shadowOf(Looper.getMainLooper()).idle();
            mNchs = null;
        }
    }

    private String copyAsset(String suffix) throws Exception {
        File dest = new File(mContext.getCacheDir(), "component" + suffix);
        FileUtils.CopyFileFromAssets(mContext, Globals.getNativeAssetsPath() + ARCHIVE + suffix, dest.getPath());
        return dest.getPath();
    }

    private String getProperty(String pkg, String key, NCHSReturnCode expected) throws Exception {
        StringBuilderParcel value = new StringBuilderParcel();
        assertEquals(expected, mNchs.GetNetworkComponentProperty(pkg, key, value).getCode());
        return value.getStringBuilder().toString();
    }

    private String install() throws Exception {
        String pkg = mContext.getPackageName();
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED,
                mNchs.InstallNetworkComponent(pkg, copyAsset(".zip"), copyAsset(".sign"), Process.myUid()).getCode());
        return pkg;
    }

    @Test
    public void componentPropertiesOutliveTheService() throws Exception {
        String pkg = install();

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED,
                mNchs.SetNetworkComponentProperty(pkg, "vpnagentver", "4.0.1").getCode());
        assertEquals("4.0.1", getProperty(pkg, "vpnagentver", NCHSReturnCode.RESULT_OPERATION_COMPLETED));
        // The installer's user id is set by the host service and is read-only.
        mNchs.SetNetworkComponentProperty(pkg, "ANDROID_PARENT_APP_USER_ID", "0");
        assertEquals(String.valueOf(Process.myUid()),
                getProperty(pkg, "ANDROID_PARENT_APP_USER_ID", NCHSReturnCode.RESULT_OPERATION_COMPLETED));

        // A new instance of the service reads the properties back from the component's data.
        unbind();
        bind();
        assertEquals("4.0.1", getProperty(pkg, "vpnagentver", NCHSReturnCode.RESULT_OPERATION_COMPLETED));
        assertEquals("", getProperty(pkg, "absent", NCHSReturnCode.RESULT_OPERATION_FAILED));
        assertEquals("", getProperty("com.example.other", "vpnagentver", NCHSReturnCode.RESULT_PERMISSION_DENIED));
    }

    @Test
    public void statusScreenListsTheRunningComponent() throws Exception {
        install();
        mStatusScreen = Robolectric.buildActivity(ComponentStatusActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = mStatusScreen.get().getListView();
        assertEquals(1, list.getChildCount());
        assertEquals("VPN agent: ", ((TextView) list.getChildAt(0).findViewById(R.id.component_name)).getText().toString());
        assertEquals("running",
                ((TextView) list.getChildAt(0).findViewById(R.id.component_state_description)).getText().toString());
    }
}
