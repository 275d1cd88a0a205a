/*
 * Drives a MediumWidget through Robolectric's ShadowAppWidgetManager against the service returned
 * by EntryTestHost, with no real launcher. Each test first stores an active connection named
 * "Office" with saveActive, then creates the widget and polls its text views with waitFor until
 * the service's update has reached them. The first test clicks the widget, answers the username
 * and password prompts that the service opens, and expects both the widget and the service to
 * report a connection. The second test rebuilds the widget's view and checks that the label and
 * connection name survive.
 */
package com.cisco.anyconnect.vpn.android.widgets;

import static com.cisco.anyconnect.vpn.android.EntryTestHost.ACTION;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.nextStarted;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.saveActive;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.service;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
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
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

/** The home-screen widgets, fed by the VPN service's broadcasts; their clicks go to the service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * findViewById returns null for an id absent from the inflated layout, so a wrong id fails
     * here with a NullPointerException rather than a false comparison.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void clickConnectsTheActiveConnectionAndTheWidgetShowsConnected() throws Exception {
        final IVpnService vpn = service();
        saveActive(vpn, "Office", "vpn.example.test");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget returns the widget id, and getViewFor gives the view inflated from the
        // RemoteViews last applied to it.
        final View widget = widgets.getViewFor(widgets.createWidget(MediumWidget.class, R.layout.widget_medium));
        // The text arrives asynchronously, so a direct read right after creation could still show
        // the view as it was before the update.
        waitFor(() -> "Office".equals(text(widget, R.id.widget_tv_active_conn))
                && "Disconnected".equals(text(widget, R.id.widget_tv_state)));

        widget.findViewById(R.id.widget_layout).performClick();
        // the service brings up the app for the credentials the head-end asks for
        Robolectric.buildActivity(PrimaryActivity.class, nextStarted(ACTION + "PRIMARY_ACTIVITY_SHOW_INTENT")).setup();
        final ConnectPromptInfoParcel prompt = nextStarted(ACTION + "AUTHENTICATION_SHOW_INTENT")
                .getParcelableExtra(ACTION + "AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
        // Only the entries named username and password are filled in; any other prompt entry is
        // submitted with the value it came with.
        for (PromptEntry entry : prompt.entries) {
            if (PromptEntry.PROMPT_ENTRY_NAME_USERNAME.equals(entry.name)) entry.value = "alice";
            if (PromptEntry.PROMPT_ENTRY_NAME_PASSWORD.equals(entry.name)) entry.value = "wonderland";
        }
        // The lambda returns null only because offMain expects a value-returning block.
        NchsTestHost.offMain(() -> { vpn.UserSubmit(prompt); return null; });

        // Only the prefix is checked, since the state text carries more after "Connected - ".
        waitFor(() -> text(widget, R.id.widget_tv_state).startsWith("Connected - "));
        assertTrue(vpn.IsConnected());
    }

    @Test
    public void theHomeScreenRebuildingTheWidgetKeepsItsLabelAndActiveConnection() throws Exception {
        saveActive(service(), "Office", "vpn.example.test");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The id is kept because rebuilding and fetching the view again both need it.
        int id = widgets.createWidget(MediumWidget.class, R.layout.widget_medium);
        final View widget = widgets.getViewFor(id);
        waitFor(() -> "Office".equals(text(widget, R.id.widget_tv_active_conn)));
        // The label is read from the first inflation rather than written as a literal, so the test
        // does not depend on the string resource's wording.
        String label = text(widget, R.id.widget_tv_anyconnect_label);

        // a launcher restart inflates the widget again from the views kept for it
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // getViewFor is called again because the rebuild replaces the view, and the earlier
        // reference would still show the old text.
        assertEquals(label, text(widgets.getViewFor(id), R.id.widget_tv_anyconnect_label));
        assertEquals("Office", text(widgets.getViewFor(id), R.id.widget_tv_active_conn));
    }
}
