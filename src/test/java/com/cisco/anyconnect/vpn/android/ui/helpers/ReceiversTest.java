/*
 * Tests two broadcast-driven warnings. The NAT64 action leads to a popup with a hide checkbox. A
 * connected MMS network while the VPN is connected leads to a notification whose intent ends in
 * the service-impact popup. In both cases, accepting with the box ticked stores an
 * acknowledgement, so the next trigger shows nothing. Robolectric records started activities and
 * services without running them, so the tests build each recorded activity themselves.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import static com.cisco.anyconnect.vpn.android.EntryTestHost.credentials;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.saveActive;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.service;
import static com.cisco.anyconnect.vpn.android.EntryTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.cisco.anyconnect.ui.PrimaryActivity;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.PopupWithHideActivity;

/** Broadcast receivers that warn the user: the NAT64 alert and the MMS interface watcher. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private IVpnService mVpn;

    private Intent broadcastAndGetStarted(Intent broadcast) {
        mApp.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the receiver started no activity, which is how the repeated NAT64
        // broadcast is checked.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void nat64AlertShowsItsPopupUntilTheUserHidesIt() {
        Intent popup = broadcastAndGetStarted(new Intent("com.cisco.anyconnect.vpn.android.CLAT46_ACTION"));
        // Resolving the recorded intent checks that it targets the popup activity before the test
        // builds that activity.
        assertEquals(PopupWithHideActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(popup, 0).activityInfo.name);
        Activity shown = Robolectric.buildActivity(PopupWithHideActivity.class, popup).setup().get();
        assertEquals(mApp.getString(R.string.nat_464_warning_title),
                ((TextView) shown.findViewById(R.id.popup_with_hide_title)).getText().toString());
        assertEquals(mApp.getString(R.string.nat_464_warning_text),
                ((TextView) shown.findViewById(R.id.popup_with_hide_message)).getText().toString());

        ((CheckBox) shown.findViewById(R.id.popup_with_hide_checkbox)).setChecked(true);
        shown.findViewById(R.id.btn_accept).performClick();
        assertTrue(shown.isFinishing());
        // Accepting with the box ticked stores the acknowledgement as a user preference.
        assertTrue(Globals.GetUserPreference(mApp, "nat_464_impact_ack"));

        // Once acknowledged, the same broadcast starts nothing.
        assertNull(broadcastAndGetStarted(new Intent("com.cisco.anyconnect.vpn.android.CLAT46_ACTION")));
    }

    private void connectFullTunnel() throws Exception {
        mVpn = service();
        VpnConnection conn = saveActive(mVpn, "Office", "vpn.example.test");
        mVpn.ConnectWithPrefill(conn, credentials("alice", "wonderland"));
        // The test waits for both the connected state and the first statistics.
        waitFor(() -> mVpn.IsConnected() && null != mVpn.GetLastStats());
    }

    private Notification mmsUp() {
        // The network info is marked connected and available so the connectivity receiver treats
        // the network as up.
        NetworkInfo mms = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 2, 0, true, NetworkInfo.State.CONNECTED);
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mms);
        // Drains the services recorded earlier, for example by connecting, so the null check below
        // sees only what this broadcast started.
        while (null != shadowOf(mApp).getNextStartedService()) { }
        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // this package has the VPN framework privileges: the receiver leaves MMS alone
        assertNull(shadowOf(mApp).getNextStartedService());
        // a device without VPN framework privileges: the receiver starts the service
        mApp.startService(new Intent("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP").setClass(mApp, VpnService.class));
        // Idling runs the service's handling of the start, which posts the impact notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(VpnActivityGlobals.MMS_IMPACT_NOTIFICATION_ID);
        // Cancelling clears the notification, so the second call returns null unless a new
        // notification is posted.
        nm.cancel(VpnActivityGlobals.MMS_IMPACT_NOTIFICATION_ID);
        return shown;
    }

    @Test
    public void mmsWarningOpensTheServiceImpactPopupUntilTheUserHidesIt() throws Exception {
        connectFullTunnel();
        Notification warning = mmsUp();
        Intent show = shadowOf(warning.contentIntent).getSavedIntent();
        // The notification's saved intent is aimed explicitly at the primary activity, which then
        // starts the popup that is read next.
        Robolectric.buildActivity(PrimaryActivity.class, show.setClassName(mApp, PrimaryActivity.class.getName())).setup();
        Intent popup = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PopupWithHideActivity.class.getName(), mApp.getPackageManager().resolveActivity(popup, 0).activityInfo.name);
        Activity shown = Robolectric.buildActivity(PopupWithHideActivity.class, popup).setup().get();
        assertEquals(mApp.getString(R.string.service_impact_warning_title),
                ((TextView) shown.findViewById(R.id.popup_with_hide_title)).getText().toString());
        ((CheckBox) shown.findViewById(R.id.popup_with_hide_checkbox)).setChecked(true);
        shown.findViewById(R.id.btn_accept).performClick();

        // After the warning is hidden, an MMS network coming up again posts no notification.
        assertNull(mmsUp());
    }
}
