/*
 * Checks the settings screen as the app's intent opens it. Each row starts with a known value, one
 * click changes it where the code keeps it, and a fresh screen shows the new value. The places
 * checked are the UserPreferences shared preferences, a VPN service preference, the service's
 * operating mode, its private settings, and a marker file in the app's files directory. The second
 * test sends boot-completed broadcasts with and without that marker and checks whether the host
 * service gets started.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.EditScreens.choose;
import static com.cisco.anyconnect.vpn.android.ui.EditScreens.row;
import static com.cisco.anyconnect.vpn.android.ui.EditScreens.start;
import static com.cisco.anyconnect.vpn.android.ui.EditScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.OperatingModeParcel;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectCheckboxPreference;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.Preference;

import java.io.File;

/**
 * The settings screen as the main menu starts it: each row changes its setting where the code
 * keeps it and shows it again on the next visit; boot launch starts NCHS at the next boot.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Boot launch is on exactly when this file exists; the boot test creates it directly instead
     * of going through the screen.
     */
    private final File mBootMarker = new File(mApp.getFilesDir(), "launchatboot");
    /**
     * Set from the connection callback when the main looper runs, which is why the test pumps the
     * looper through waitFor until it is non-null.
     */
    private IVpnService mService;

    /**
     * The intent and the id of the view that holds the rows go to EditScreens.start, which rows
     * are later looked up in.
     */
    private SettingsActivity settings() throws Exception {
        return start(new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT"),
                R.id.settings_editor_ll_list_container);
    }

    private static boolean checked(SettingsActivity settings, String key) {
        // The cast fails with an exception if the key names a row that is not a checkbox
        // preference.
        return ((AnyConnectCheckboxPreference) row(settings, key)).getValue();
    }

    /**
     * Walks the service's preference list for the automatic VPN policy entry and returns its value
     * as a string. It returns null when the entry is missing, which fails the comparison with
     * "true" later.
     */
    private String automaticVpnPolicy() throws Exception {
        for (Preference pref : mService.GetPreferences().prefs) {
            if (Preference.PreferenceId.AutomaticVPNPolicy == pref.id) {
                return pref.promptEntry.value;
            }
        }
        return null;
    }

    @Test
    public void eachSettingChangesWhereItIsKeptAndReadsBack() throws Exception {
        SettingsActivity settings = settings();
        new ServiceConnectionManager(new ServiceConnectionCB(mApp) {
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
                mService = vpnService;
            }

            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean forced, String msg) {
            }
        }).Activate();
        waitFor(() -> mService != null);
        // Both hide rows must be present but invisible in this setup, so they are checked by
        // visibility, not by absence.
        assertEquals(View.GONE, row(settings, "HideVpn").getVisibility());
        assertEquals(View.GONE, row(settings, "HideMdm").getVisibility());
        assertEquals("Disabled", row(settings, "RemoteControl").GetSummary());
        assertTrue(checked(settings, "BlockUntrustedServers"));
        assertFalse(checked(settings, "Fips"));
        assertFalse(checked(settings, "AutomaticVpn"));
        assertFalse(checked(settings, "BootLaunch"));
        assertFalse(mBootMarker.exists());
        assertTrue(checked(settings, "HideIcon"));

        // Index 2 of the remote-control choices is the one the assertions below expect to be
        // stored as Prompt.
        choose(settings, "RemoteControl", 2);
        // Each click flips one checkbox once, so every expected value afterwards is the opposite
        // of the initial value asserted above.
        for (String key : new String[] {"BlockUntrustedServers", "Fips", "AutomaticVpn", "BootLaunch", "HideIcon"}) {
            row(settings, key).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to FIPS mode completes inside the service asynchronously, so the test waits
        // until the service reports that mode.
        waitFor(() -> mService.IsOperatingMode(new OperatingModeParcel(OperatingMode.FIPS)));

        SharedPreferences local = mApp.getSharedPreferences("UserPreferences", 0);
        assertEquals("Prompt", local.getString("RemoteControl", null));
        // Each default given to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the assertion.
        assertFalse(local.getBoolean("BlockUntrustedServers", true));
        assertTrue(local.getBoolean("Fips", false));
        assertEquals("true", automaticVpnPolicy());
        assertTrue(mBootMarker.exists());
        // HideIcon is kept in the service's private settings as the string "false", not in the
        // shared preferences.
        assertEquals("false", mService.GetPrivateApi().GetSetting("HideIcon", null));

        // Finishing and starting a new screen proves the values are read back from storage, not
        // just held in the old views.
        settings.finish();
        settings = settings();
        assertEquals("Prompt", row(settings, "RemoteControl").GetSummary());
        assertFalse(checked(settings, "BlockUntrustedServers"));
        assertTrue(checked(settings, "Fips"));
        assertTrue(checked(settings, "AutomaticVpn"));
        assertTrue(checked(settings, "BootLaunch"));
        assertFalse(checked(settings, "HideIcon"));

        row(settings, "BootLaunch").performClick();
        // Turning boot launch off deletes the marker immediately; no looper idle is needed first.
        assertFalse(mBootMarker.exists());
    }

    @Test
    public void bootStartsNchsOnlyWhenBootLaunchIsOn() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without the marker the boot receiver starts no service.
        assertNull(shadowOf(mApp).getNextStartedService());

        // the marker NCHS left when boot launch was turned on
        assertTrue(mBootMarker.createNewFile());
        // With the marker present, the same broadcast must start the host service.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(NetworkComponentHostService.class.getName(), started.getComponent().getClassName());
    }
}
