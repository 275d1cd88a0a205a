/*
 * Checks under Robolectric that the Diagnostics screen, opened by its show action, is titled
 * "Diagnostics" and lists four tools, each as a name followed by a description. It also checks
 * that clicking each list position starts, for a result, the activity whose action matches that
 * tool.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    /** The main menu's Diagnostics lists the four tools; each opens its screen. */
    @Test
    public void listsTheToolsAndOpensEach() throws Exception {
        DiagnosticsActivity diagnostics = ToolsScreens.start(new Intent("com.cisco.anyconnect.vpn.android.DIAGNOSTICS_SHOW_INTENT"));
        assertEquals("Diagnostics", diagnostics.getTitle().toString());
        ListView list = (ListView) diagnostics.findViewById(android.R.id.list);
        // Makes the shadow list create its item views, so their texts can be read and their
        // positions clicked.
        shadowOf(list).populateItems();
        // Eight strings for four rows: each row gives its name and then its description, in list
        // order.
        assertEquals(Arrays.asList("Certificate Management", "View, import and delete certificates",
                "Profile Management", "View, import and delete the VPN profile",
                "Localization Management", "View, import and restore the languages of the app",
                "Logging", "View and send the logs"), ToolsScreens.texts(list));

        String[] actions = {"CERTIFICATE_MANAGEMENT_SHOW_INTENT", "PROFILE_MANAGEMENT_SHOW_INTENT",
                "LOCALIZATION_MANAGEMENT_SHOW_INTENT", "LOGGING_SHOW_INTENT"};
        // Index i is both the clicked list position and the index into actions, so the array must
        // follow the row order.
        for (int i = 0; i < actions.length; i++) {
            shadowOf(list).performItemClick(i);
            // Taking the queued intent removes it, so each pass sees only the activity started by
            // its own click.
            Intent started = shadowOf(diagnostics).getNextStartedActivityForResult().intent;
            assertEquals("com.cisco.anyconnect.vpn.android." + actions[i], started.getAction());
        }
    }
}
