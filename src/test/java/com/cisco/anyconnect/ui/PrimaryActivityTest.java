/*
 * Launches the main activity under Robolectric with the VPN service and NCHS host behind it and
 * drives it as a user would. connections binds the VPN service through ServiceConnectionManager,
 * keeps its interface in mVpn and saves the named connections; start then writes the licence
 * preference and launches the launcher activity. The other helpers read back the shown texts,
 * started intents and dialogs, and open the connection selector. Because the service answers on
 * other threads, each wait goes through waitFor, which polls while idling the main looper.
 */
package com.cisco.anyconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.android.nchs.NchsTestHost;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.ui.ConnectionSelectorActivity;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main screen as the launcher starts it, with the VPN service, NCHS and the stand-in engine
 * behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimaryActivityTest {

    /**
     * Common prefix of the app's intent actions and extra keys, e.g. ACTION + "ACTION_CONNECT".
     */
    static final String ACTION = "com.cisco.anyconnect.vpn.android.";

    final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Written from the service callback and read by waitFor's polling, so volatile makes the write
     * visible; null until connections has bound.
     */
    public volatile IVpnService mVpn;
    /**
     * The message passed to OnServiceWillDisconnect; the exit tests check it to see the service
     * being shut down.
     */
    volatile String mShutdownMsg;
    /**
     * Kept so a test can drive the activity's later lifecycle, as the process-exit test does with
     * pause, stop and destroy.
     */
    ActivityController<PrimaryActivity> mMain;

    /**
     * Tests write the eula and HideVpn keys here before start so the launched activity finds them.
     */
    SharedPreferences prefs() {
        return mApp.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
    }

    /** The user's saved connections (name, host, ...), the first one active. */
    public void connections(String... nameHost) throws Exception {
        // Activate must return true, and mVpn is filled later by the callback, so the wait below
        // has to come before any list call.
        assertTrue(new ServiceConnectionManager(new ServiceConnectionCB(mApp) {
            @Override public void OnServiceConnected(IVpnService vpnService) { mVpn = vpnService; }
            @Override public void OnServiceWillDisconnect(IVpnService vpn, boolean forced, String msg) { mShutdownMsg = msg; }
        }).Activate());
        waitFor(() -> mVpn != null);
        IVpnConnectionList list = mVpn.GetConnectionList();
        // Arguments are read in name, host pairs, so an odd count indexes past the end; ("Office",
        // "vpn.example.test", "Lab", "banner.example.test") saves two connections, each Save
        // returning 0, and makes Office active.
        for (int i = 0; i < nameHost.length; i += 2) {
            VpnConnection conn = list.CreateNew();
            conn.SetName(nameHost[i]);
            conn.SetHost(nameHost[i + 1]);
            assertEquals(0, list.Save(conn));
        }
        // With no arguments nothing is saved and no connection is set active, which the
        // no-connection test needs.
        if (nameHost.length > 0) {
            assertTrue(list.SetActive(nameHost[0]));
        }
    }

    /** The launcher starts the app; the screen is up once the initializing spinner has gone. */
    public PrimaryActivity start(boolean eulaAccepted) throws Exception {
        // commit writes synchronously, so the flag is in place before the launch.
        prefs().edit().putBoolean("eula", eulaAccepted).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        // Resolving the launcher intent finds the manifest's launcher activity and makes the
        // intent explicit, as the launcher would send it.
        launch.setClassName(mApp, mApp.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        mMain = Robolectric.buildActivity(PrimaryActivity.class, launch).setup();
        PrimaryActivity activity = mMain.get();
        // The screen counts as ready only once no ProgressDialog is showing.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) return false;
            }
            return true;
        });
        return activity;
    }

    /**
     * Polls for up to 30 seconds, idling the main looper each round so posted work and callbacks
     * run, and sleeping 20 ms so background threads can move on.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checking once more after the loop turns a timeout into an assertion failure instead of a
        // silent return.
        assertTrue(done.call());
    }

    /** The texts shown in the view's tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Only shown TextViews with non-empty text count, buttons included as TextView subclasses;
        // the walk is pre-order, so the list follows the tree's order, which the expected lists
        // rely on.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children of a hidden group are still visited but add nothing, since isShown checks every
        // ancestor.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public static List<String> rows(PrimaryActivity activity) {
        // For an idle screen this gives VPN, Disconnected, Connection, Office, Details….
        return texts(activity.findViewById(R.id.ll_vpncomponent));
    }

    public static CompoundButton toggle(PrimaryActivity activity) {
        return (CompoundButton) activity.findViewById(R.id.cb_vpntoggle);
    }

    static Intent started(PrimaryActivity activity, String action) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each round drains the whole queue of started activities and keeps the last with the
            // wanted action; the others are consumed and later reads will not see them.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Toggles on and answers the credentials prompt the way its screen submits it. */
    void connect(PrimaryActivity activity, String user, String password) throws Exception {
        // The click must lead to the authentication intent, whose extra carries the prompt parcel
        // filled in below.
        toggle(activity).performClick();
        final ConnectPromptInfoParcel prompt = started(activity, ACTION + "AUTHENTICATION_SHOW_INTENT")
                .getParcelableExtra(ACTION + "AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
        // Only the username and password entries are filled; any other entry keeps its value.
        for (PromptEntry entry : prompt.entries) {
            if (PromptEntry.PROMPT_ENTRY_NAME_USERNAME.equals(entry.name)) entry.value = user;
            if (PromptEntry.PROMPT_ENTRY_NAME_PASSWORD.equals(entry.name)) entry.value = password;
        }
        // Hands the filled parcel to the service through NchsTestHost.offMain; callers wait for
        // the connected state themselves.
        NchsTestHost.offMain(() -> { mVpn.UserSubmit(prompt); return null; });
    }

    /** The app's start sets the native environment; the service attaches through it and the screen is ready. */
    @Test
    public void launcherStartsTheMainScreenReadyWithTheActiveConnection() throws Exception {
        connections("Office", "vpn.example.test");
        PrimaryActivity activity = start(true);
        assertEquals(Arrays.asList("VPN", "Disconnected", "Connection", "Office", "Details…"), rows(activity));
        // The idle screen has an enabled, unchecked toggle with Office as the active connection.
        assertTrue(toggle(activity).isEnabled());
        assertFalse(toggle(activity).isChecked());
    }

    @Test
    public void firstStartAsksForTheLicenceAgreementDeclineLeavesAcceptStoresAndConnects() throws Exception {
        connections("Office", "vpn.example.test");
        PrimaryActivity declined = start(false);
        // start(false) stored eula as false, so the agreement dialog fragment must be present.
        AlertDialog eula = eulaDialog(declined);
        assertTrue(texts(eula.getWindow().getDecorView()).toString().contains("End User License Agreement"));
        // Declining finishes the activity and leaves the stored flag false.
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());
        assertFalse(prefs().getBoolean("eula", false));

        // a connect asked of the service (a widget) waits for the agreement on the main screen
        mApp.startService(new Intent(ACTION + "ACTION_CONNECT").setClassName(mApp, VpnService.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The service, asked to connect before the agreement is accepted, starts the main screen
        // with PRIMARY_ACTIVITY_SHOW_INTENT instead.
        Intent shown = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ACTION + "PRIMARY_ACTIVITY_SHOW_INTENT", shown.getAction());
        // Resolving the intent against the manifest gives it the component that buildActivity
        // needs.
        shown.setComponent(shown.resolveActivity(mApp.getPackageManager()));
        PrimaryActivity accepted = Robolectric.buildActivity(PrimaryActivity.class, shown).setup().get();
        // Accepting stores the flag, removes the dialog fragment and lets the pending connect go
        // on to the authentication screen.
        eulaDialog(accepted).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("eula", false));
        assertFalse(accepted.isFinishing());
        assertEquals(null, accepted.getSupportFragmentManager().findFragmentByTag("user_agreement_dialog"));
        assertNotNull(started(accepted, ACTION + "AUTHENTICATION_SHOW_INTENT"));
    }

    static AlertDialog eulaDialog(PrimaryActivity activity) {
        // Fails the test when the agreement fragment is absent; its dialog is an AlertDialog with
        // positive and negative buttons.
        DialogFragment eula = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("user_agreement_dialog");
        assertNotNull(eula);
        return (AlertDialog) eula.getDialog();
    }

    @Test
    public void toggleConnectsToTheHeadEndAndDisconnects() throws Exception {
        connections("Office", "vpn.example.test");
        PrimaryActivity activity = start(true);
        connect(activity, "alice", "wonderland");
        // The rows change to Connected asynchronously, so this waits rather than asserting at
        // once.
        waitFor(() -> rows(activity).contains("Connected"));
        assertTrue(toggle(activity).isChecked());

        // A second click on the checked toggle disconnects; afterwards the toggle is unchecked but
        // still enabled.
        toggle(activity).performClick();
        waitFor(() -> rows(activity).contains("Disconnected"));
        assertFalse(toggle(activity).isChecked());
        assertTrue(toggle(activity).isEnabled());
    }

    @Test
    public void toggleWithoutAnActiveConnectionTellsTheUser() throws Exception {
        connections();
        PrimaryActivity activity = start(true);
        // With no connection saved, the connection row shows No connection.
        assertEquals(Arrays.asList("VPN", "Disconnected", "Connection", "No connection", "Details…"), rows(activity));
        // With nothing active the click starts a popup activity whose text is the
        // no_active_connection string, and the toggle stays unchecked.
        toggle(activity).performClick();
        Intent popup = started(activity, ACTION + "ACTION_SHOW_POPUP");
        assertEquals(mApp.getString(R.string.no_active_connection), popup.getStringExtra(ACTION + "POPUP_TEXT_KEY"));
        assertFalse(toggle(activity).isChecked());
    }

    @Test
    public void menuOpensTheToolsAndExitShutsTheServiceDown() throws Exception {
        connections("Office", "vpn.example.test");
        PrimaryActivity activity = start(true);
        // Menu positions 0 to 3 are diagnostics, settings (started for a result), about and exit.
        shadowOf(activity).clickMenuItem(0);
        assertEquals(ACTION + "DIAGNOSTICS_SHOW_INTENT", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(1);
        assertEquals(ACTION + "SETTINGS_SHOW_INTENT", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity).clickMenuItem(2);
        assertEquals(ACTION + "ABOUT_SHOW_INTENT", shadowOf(activity).getNextStartedActivity().getAction());

        // Exit finishes the activity and the service is shut down with the user-exit message.
        shadowOf(activity).clickMenuItem(3);
        assertTrue(activity.isFinishing());
        waitFor(() -> mShutdownMsg != null);
        assertEquals(mApp.getString(R.string.notify_user_exit_request), mShutdownMsg);
    }

    /** Exit ends the app's process once every part has let go, the Knox vendor service that the framework bound among them. */
    @Test
    public void exitEndsTheAppAfterTheKnoxFrameworkUnbinds() throws Exception {
        // A real child process whose pid ShadowProcess reports as the app's own; the test passes
        // only if that process ends within waitFor's 30 seconds, well before its 60-second sleep
        // runs out.
        java.lang.Process app = new ProcessBuilder("sleep", "60").start(); // the app's process, as the device runs it
        ShadowProcess.setPid((int) app.pid());
        connections("Office", "vpn.example.test");
        PrimaryActivity activity = start(true);
        final IKnoxVpnService[] knox = new IKnoxVpnService[1];
        ServiceConnection framework = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { knox[0] = IKnoxVpnService.Stub.asInterface(service); }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        // Binds by the package's BIND_SERVICE action, limited to this package, as the framework
        // would bind the vendor VPN service.
        assertTrue(mApp.bindService(new Intent(mApp.getPackageName() + ".BIND_SERVICE").setPackage(mApp.getPackageName()),
                framework, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        // The call runs through NchsTestHost.offMain and must return an empty connection list
        // before the binding is released.
        assertTrue(NchsTestHost.offMain(() -> knox[0].getAllConnections()).isEmpty());
        mApp.unbindService(framework);

        shadowOf(activity).clickMenuItem(3);
        // After exit the activity is taken through pause, stop and destroy, then the test waits
        // for the process to end.
        mMain.pause().stop().destroy();
        waitFor(() -> !app.isAlive());
    }

    @Test
    public void exitWhileConnectedAsksThenDisconnectsAndExits() throws Exception {
        connections("Office", "vpn.example.test");
        PrimaryActivity activity = start(true);
        connect(activity, "alice", "wonderland");
        waitFor(() -> rows(activity).contains("Connected"));

        shadowOf(activity).clickMenuItem(3);
        // While connected, exit shows a confirmation naming the connection instead of finishing at
        // once.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("You are connected to Office. Disconnect and exit?"));
        assertFalse(activity.isFinishing());
        // Confirming disconnects and exits; finishing comes asynchronously, so the test waits for
        // it.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(mApp.getString(R.string.notify_user_exit_request), mShutdownMsg);
    }

    @Test
    public void hideVpnSettingHidesTheVpnRows() throws Exception {
        connections("Office", "vpn.example.test");
        prefs().edit().putBoolean("HideVpn", true).commit();
        PrimaryActivity activity = start(true);
        // With HideVpn set the VPN fragment is hidden, so none of its texts are shown and rows is
        // empty.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vpn_main_fragment).isHidden());
        assertEquals(Arrays.asList(), rows(activity));
    }
    /**
     * Opens the selector by clicking the VPN group's third child and builds it from the intent the
     * main screen started.
     */
    ConnectionSelectorActivity openSelector(PrimaryActivity main) throws Exception {
        ((ViewGroup) main.findViewById(R.id.ll_vpncomponent)).getChildAt(2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ACTION + "CONNECTION_SELECTOR_SHOW_INTENT", intent.getAction());
        ConnectionSelectorActivity selector = Robolectric.buildActivity(ConnectionSelectorActivity.class, intent).setup().get();
        // Waits for more than one list row, since the list fills asynchronously.
        waitFor(() -> list(selector).getCount() > 1);
        return selector;
    }

    static ListView list(ConnectionSelectorActivity selector) {
        return (ListView) selector.findViewById(android.R.id.list);
    }

    /**
     * getChildAt(position) takes the child index as the adapter position, which holds while the
     * list is unscrolled; the idles before and after let the list lay out and the click's handlers
     * run.
     */
    static void click(ConnectionSelectorActivity selector, int position, boolean longPress) {
        ListView list = list(selector);
        shadowOf(Looper.getMainLooper()).idle();
        if (longPress) {
            list.getChildAt(position).performLongClick();
        } else {
            list.performItemClick(list.getChildAt(position), position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectorMakesTheChosenConnectionActiveAndAddOpensTheEditor() throws Exception {
        connections("Office", "vpn.example.test", "Lab", "banner.example.test");
        PrimaryActivity main = start(true);
        ConnectionSelectorActivity selector = openSelector(main);
        // Lab is listed before Office although Office was saved first, with the add entry last;
        // the checkmark is on Office, the active connection.
        assertEquals(Arrays.asList("Lab", "Office", "Add VPN connection…"), texts(list(selector)));
        assertEquals(View.VISIBLE, list(selector).getChildAt(1).findViewById(R.id.iv_list_checkmark).getVisibility());

        // Choosing Lab finishes the selector and makes Lab active in the service and on the main
        // screen.
        click(selector, 0, false);
        assertTrue(selector.isFinishing());
        waitFor(() -> rows(main).contains("Lab"));
        assertEquals("Lab", mVpn.GetConnectionList().GetActive());

        ConnectionSelectorActivity again = openSelector(main);
        // Position 2 is the add entry, which opens the connection editor for a result.
        click(again, 2, false);
        assertEquals(ACTION + "CONNECTION_EDITOR_SHOW_INTENT", shadowOf(again).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void selectorDeletesAConnectionAfterAsking() throws Exception {
        connections("Office", "vpn.example.test", "Lab", "banner.example.test");
        ConnectionSelectorActivity selector = openSelector(start(true));
        // A long press on Lab opens an edit/delete menu; position 1 deletes after a confirmation
        // naming the connection.
        click(selector, 0, true);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Edit connection", "Delete connection"), texts(menu.getListView()));
        menu.getListView().performItemClick(menu.getListView().getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Delete the connection Lab?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the service and the still-open selector drop Lab.
        assertEquals(Arrays.asList("Office"), mVpn.GetConnectionList().GetAllNames());
        assertEquals(Arrays.asList("Office", "Add VPN connection…"), texts(list(selector)));
    }
    @Test
    public void localeChangeRedrawsTheMainScreenKeepingItsState() throws Exception {
        connections("Office", "vpn.example.test");
        PrimaryActivity activity = start(true);
        connect(activity, "alice", "wonderland");
        waitFor(() -> rows(activity).contains("Connected"));
        // Kept so the test can tell whether the rows were rebuilt.
        View toggleRow = ((ViewGroup) activity.findViewById(R.id.ll_vpncomponent)).getChildAt(0);

        // the user changes the device language; the app is told, as Android tells it
        RuntimeEnvironment.setQualifiers("fr-rFR");
        // After setQualifiers the configuration carries the new locale, which is delivered to the
        // application and the activity directly, followed by a window focus change.
        Configuration french = mApp.getResources().getConfiguration();
        mApp.onConfigurationChanged(french);
        activity.onConfigurationChanged(french);
        mMain.windowFocusChanged(true);

        // A different view object at the toggle row shows the screen was rebuilt, while the
        // connected state and the checked toggle remain.
        assertNotSame(toggleRow, ((ViewGroup) activity.findViewById(R.id.ll_vpncomponent)).getChildAt(0));
        assertEquals(Arrays.asList("VPN", "Connected", "Connection", "Office", "Details…"), rows(activity));
        assertTrue(toggle(activity).isChecked());
    }
}
