package com.cisco.android.nchs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.agent.AgentClient;

/**
 * The host service as the app reaches it: bound by its class, its binder used for the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkComponentHostServiceTest {
    private final NchsTestHost mHost = new NchsTestHost();
    private ActivityController<ComponentStatusActivity> mStatusScreen;

    @Before
    public void setUp() throws Exception {
        mHost.bind();
    }

    @After
    public void tearDown() {
        // The screen's binding too keeps the service, and so the component's process, running.
        if (mStatusScreen != null) {
            mStatusScreen.destroy();
        }
        mHost.unbind();
    }

    private String getProperty(String pkg, String key, NCHSReturnCode expected) throws Exception {
        StringBuilderParcel value = new StringBuilderParcel();
        assertEquals(expected, mHost.nchs.GetNetworkComponentProperty(pkg, key, value).getCode());
        return value.getStringBuilder().toString();
    }

    @Test
    public void componentPropertiesOutliveTheService() throws Exception {
        String pkg = mHost.install();

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED,
                mHost.nchs.SetNetworkComponentProperty(pkg, "vpnagentver", "4.0.1").getCode());
        assertEquals("4.0.1", getProperty(pkg, "vpnagentver", NCHSReturnCode.RESULT_OPERATION_COMPLETED));
        // The installer's user id is set by the host service and is read-only.
        mHost.nchs.SetNetworkComponentProperty(pkg, "ANDROID_PARENT_APP_USER_ID", "0");
        assertEquals(String.valueOf(Process.myUid()),
                getProperty(pkg, "ANDROID_PARENT_APP_USER_ID", NCHSReturnCode.RESULT_OPERATION_COMPLETED));

        // A new instance of the service reads the properties back from the component's data.
        mHost.unbind();
        mHost.bind();
        assertEquals("4.0.1", getProperty(pkg, "vpnagentver", NCHSReturnCode.RESULT_OPERATION_COMPLETED));
        assertEquals("", getProperty(pkg, "absent", NCHSReturnCode.RESULT_OPERATION_FAILED));
        assertEquals("", getProperty("com.example.other", "vpnagentver", NCHSReturnCode.RESULT_PERMISSION_DENIED));
    }

    @Test
    public void servicesAreLookedUpInTheNamedPackageOnly() throws Exception {
        String pkg = mHost.install();
        // Another package of the same user, which has no component installed, names the agent.
        String other = "com.example.other";
        shadowOf(mHost.context.getPackageManager()).setPackagesForUid(Process.myUid(), pkg, other);
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, mHost.nchs.IsNativeServiceRunning(other, "vpnagentd").getCode());
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, mHost.nchs.StopNativeService(other, "vpnagentd").getCode());
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, mHost.nchs.IsNativeServiceRunning(pkg, "vpnagentd").getCode());
    }

    @Test
    public void installWithoutArchivePathFails() throws Exception {
        assertEquals(NCHSReturnCode.RESULT_OPERATION_ERROR, mHost.nchs.InstallNetworkComponent(mHost.context.getPackageName(),
                null, mHost.copyAsset(".sign"), Process.myUid()).getCode());
    }

    @Test
    public void theComponentGoesWithItsAppOnly() throws Exception {
        String pkg = mHost.install();
        // The app is updated: its component stays.
        mHost.context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, mHost.nchs.IsNetworkComponentInstalled(pkg).getCode());

        // Another app's "operation completed" names a service of this app to start: it is not started.
        Intent receiver = new Intent(mHost.context, NetworkComponentHostService.class).putExtra("KEY_RECEIVER_TYPE", "KEY_RECEIVER_TYPE_SERVICE");
        NchsTestHost.otherApp(mHost.context).sendBroadcast(new Intent("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT")
                .putExtra("KEY_RECEIVER", receiver));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mHost.context).getNextStartedService());

        // The app is removed: its component goes.
        mHost.context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, mHost.nchs.IsNetworkComponentInstalled(pkg).getCode());
    }

    private static String rowText(ListView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void statusScreenAndNotificationFollowTheComponentsState() throws Exception {
        String pkg = mHost.install();
        // The user has the icon shown (the app keeps that setting in the component's properties):
        // the notification tells of the component just installed.
        mHost.nchs.SetNetworkComponentProperty(pkg, "HideIcon", "false");
        assertEquals("VPN agent: running", shadowOf(shadowOf(mHost.context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0)).getContentText().toString());
        mStatusScreen = Robolectric.buildActivity(ComponentStatusActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = mStatusScreen.get().getListView();
        assertEquals(1, list.getChildCount());
        assertEquals("VPN agent: ", rowText(list, R.id.component_name));
        assertEquals("running", rowText(list, R.id.component_state_description));

        // The agent reports its state on the host's socket: the screen and the notification follow.
        AgentClient agent = NchsTestHost.agent(NchsTestHost.connect("com.cisco.android.nchs"));
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, NchsTestHost.code(NchsTestHost.reply(agent,
                0x0B, pkg, "Connected", (byte) NCHSState.ACTIVE.ordinal())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Connected", rowText(mStatusScreen.get().getListView(), R.id.component_state_description));
        Notification notification = shadowOf(mHost.context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("VPN agent: Connected", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.notify_active, notification.icon);
    }
}
