package com.cisco.anyconnect.vpn.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.cisco.android.nchs.NchsTestHost;
import com.cisco.anyconnect.ui.PrimaryActivity;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The home-screen widgets, fed by the VPN service's broadcasts; their clicks go to the service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static final String ACTION = "com.cisco.anyconnect.vpn.android.";
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static class Screen extends ServiceConnectionCB {
        IVpnService service;

        Screen(Context context) {
            super(context);
        }

        @Override
        public void OnServiceConnected(IVpnService vpnService) {
            service = vpnService;
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Intent nextStarted(String action) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (null != next && action.equals(next.getAction())) {
                found[0] = next;
            }
            return null != found[0];
        });
        return found[0];
    }

    @Test
    public void clickConnectsTheActiveConnectionAndTheWidgetShowsConnected() throws Exception {
        // the user accepted the licence agreement and made a connection in the app earlier
        mApp.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("eula", true).commit();
        final Screen app = new Screen(mApp);
        new ServiceConnectionManager(app).Activate();
        waitFor(() -> app.service != null);
        IVpnConnectionList list = app.service.GetConnectionList();
        VpnConnection conn = list.CreateNew();
        conn.SetName("Office");
        conn.SetHost("vpn.example.test");
        assertEquals(0, list.Save(conn));
        assertTrue(list.SetActive("Office"));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        final View widget = widgets.getViewFor(widgets.createWidget(MediumWidget.class, R.layout.widget_medium));
        waitFor(() -> "Office".equals(text(widget, R.id.widget_tv_active_conn))
                && "Disconnected".equals(text(widget, R.id.widget_tv_state)));

        widget.findViewById(R.id.widget_layout).performClick();
        // the service brings up the app for the credentials the head-end asks for
        Robolectric.buildActivity(PrimaryActivity.class, nextStarted(ACTION + "PRIMARY_ACTIVITY_SHOW_INTENT")).setup();
        final ConnectPromptInfoParcel prompt = nextStarted(ACTION + "AUTHENTICATION_SHOW_INTENT")
                .getParcelableExtra(ACTION + "AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
        for (PromptEntry entry : prompt.entries) {
            if (PromptEntry.PROMPT_ENTRY_NAME_USERNAME.equals(entry.name)) entry.value = "alice";
            if (PromptEntry.PROMPT_ENTRY_NAME_PASSWORD.equals(entry.name)) entry.value = "wonderland";
        }
        NchsTestHost.offMain(() -> { app.service.UserSubmit(prompt); return null; });

        waitFor(() -> text(widget, R.id.widget_tv_state).startsWith("Connected - "));
        assertTrue(app.service.IsConnected());
    }
}
