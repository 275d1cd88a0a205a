package com.cisco.android.nchs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
    public void statusScreenListsTheRunningComponent() throws Exception {
        mHost.install();
        mStatusScreen = Robolectric.buildActivity(ComponentStatusActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = mStatusScreen.get().getListView();
        assertEquals(1, list.getChildCount());
        assertEquals("VPN agent: ", ((TextView) list.getChildAt(0).findViewById(R.id.component_name)).getText().toString());
        assertEquals("running",
                ((TextView) list.getChildAt(0).findViewById(R.id.component_state_description)).getText().toString());
    }
}
