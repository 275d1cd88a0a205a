/*
 * Tests the logs screen against the running VPN service. setUp binds to that service and keeps it
 * in mVpn. failToConnect then makes the service emit connection-failure notices. The tests check
 * that the messages tab shows and follows those notices and can clear them, and that the system
 * tab lists its sections. They also check that sending logs asks for a problem description and
 * reproduction steps, then offers a mail intent carrying a zip read back through the file
 * provider. The screen and the service work on other threads, so every check polls with waitFor,
 * which also runs the main looper.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The logs screen as the app opens it (Diagnostics and the terminal-error dialogs send
 * LOGGING_SHOW_INTENT), with the VPN service that its notices come from.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingActivityTest {

    /**
     * The application context, used for preferences, the package manager and reading the attached
     * zip.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set from the service connection callback and read in waitFor's polling loop, hence volatile.
     */
    private volatile IVpnService mVpn;

    /** The licence agreement is accepted and the VPN service is up, as after the app's start. */
    @Before
    public void setUp() throws Exception {
        // Marks the licence as accepted in stored preferences before the service is activated.
        mContext.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putBoolean("eula", true).commit();
        // Activate returns true once binding has started; the callback below stores the service
        // when it connects.
        assertTrue(new ServiceConnectionManager(new ServiceConnectionCB(mContext) {
            @Override public void OnServiceConnected(IVpnService vpnService) { mVpn = vpnService; }
        }).Activate());
        waitFor(() -> mVpn != null);
    }

    /** Runs the main looper while the screen's workers and the service's threads do their part. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 30 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Advances the main looper by 100 ms of virtual time, so posted callbacks and timers
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads time to make progress between checks.
            Thread.sleep(20);
        }
        // Checks the condition once more, so a timeout fails with an assertion and not silently.
        assertTrue(done.call());
    }

    /** A connection to a head-end that cannot be reached: the engine's notice says so. */
    private void failToConnect(String host) throws Exception {
        IVpnConnectionList list = mVpn.GetConnectionList();
        // The connection is named after its host, so it can be fetched again by that name below.
        VpnConnection conn = list.CreateNew();
        conn.SetName(host);
        conn.SetHost(host);
        list.Save(conn);
        // Connect only reports that the attempt began; the unreachable-host notice arrives later
        // and asynchronously.
        assertTrue(mVpn.Connect(list.GetConnection(host)));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Makes sure the manifest sends the intent to this class, so the screen opens as intent
        // dispatch would open it.
        assertEquals(cls.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity screen) {
        return ((TextView) screen.findViewById(R.id.logging_tv_message_log_view)).getText().toString();
    }

    private static ExpandableListAdapter sections(Activity screen) {
        return ((ExpandableListView) screen.findViewById(R.id.elv_content)).getExpandableListAdapter();
    }

    /** The screen's spinner, shown while it gathers logs, is gone: the user can touch it again. */
    private static void spinnerGone() throws Exception {
        // Relies on the screen having shown a dialog; while it still shows, menu and tab actions
        // would land behind it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void selectTab(LoggingActivity screen, int index) throws Exception {
        spinnerGone();
        ActionBar bar = screen.getSupportActionBar();
        bar.selectTab(bar.getTabAt(index));
    }

    @Test
    public void messagesTabListsTheNoticesFollowsThemAndIsCleared() throws Exception {
        failToConnect("gone.example.test");
        final LoggingActivity screen = start(LoggingActivity.class, new Intent(VpnActivityGlobals.LOGGING_SHOW_INTENT));
        // A notice from before the screen opened is shown.
        waitFor(() -> text(screen).contains("VPN: The VPN connection failed: gone.example.test could not be reached."));

        failToConnect("away.example.test");
        // A notice raised while the screen is open is added to the view.
        waitFor(() -> text(screen).contains("away.example.test could not be reached."));

        // back from the system tab, the list is read again from the service, each notice once
        selectTab(screen, 1);
        // Switching to the system tab replaces the message view with the section list.
        waitFor(() -> screen.findViewById(R.id.logging_tv_message_log_view) == null
                && screen.findViewById(R.id.elv_content) != null);
        selectTab(screen, 0);
        // Coming back rebuilds the message view from the service's list.
        waitFor(() -> screen.findViewById(R.id.logging_tv_message_log_view) != null
                && text(screen).contains(" VPN: The VPN connection failed: away.example.test"));
        String[] lines = text(screen).split("\n");
        // Exactly two lines, one per notice, so the rebuild did not repeat the earlier ones.
        assertEquals(2, lines.length);
        // The first line is the earlier notice, with a prefix ending in a space before "VPN:".
        assertTrue(lines[0], lines[0].endsWith(" VPN: The VPN connection failed: gone.example.test could not be reached."));
        // The source label must not be added twice.
        assertFalse(text(screen), text(screen).contains("VPN: VPN:"));

        spinnerGone();
        // Menu item 1 asks to clear the messages, and the dialog's positive button confirms it.
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(screen).isEmpty());
        // Clearing empties the service's list too, not only the screen.
        assertTrue(mVpn.GetAppMessages().isEmpty());
    }

    @Test
    public void systemInformationTabListsItsSections() throws Exception {
        final LoggingActivity screen = start(LoggingActivity.class, new Intent(VpnActivityGlobals.LOGGING_SHOW_INTENT));
        selectTab(screen, 1);
        // Sections load asynchronously; the count stays zero until they arrive.
        waitFor(() -> screen.findViewById(R.id.elv_content) != null && sections(screen).getGroupCount() > 0);
        Map<String, String> sections = new LinkedHashMap<String, String>();
        ExpandableListAdapter adapter = sections(screen);
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.elv_content);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Maps each group title to the text of its first child; LinkedHashMap keeps the
            // display order for the list comparison.
            sections.put(((TextView) adapter.getGroupView(i, true, null, list)).getText().toString(),
                    ((TextView) adapter.getChildView(i, 0, true, null, list)).getText().toString());
        }
        // Eleven sections, in this exact order.
        assertEquals(Arrays.asList("Memory", "Network interfaces", "Routes", "Permissions", "IP filters",
                "Running processes", "System properties", "Memory map", "All route tables", "IP rules",
                "Device identifiers"), new ArrayList<String>(sections.keySet()));
        assertTrue(sections.get("Memory").startsWith("MemTotal:"));
        assertTrue(sections.get("Permissions").startsWith("Privileges: HAVE_AVF_PRIVS\nChecked for root: false"));
        // Robolectric's SDK property shows the system properties come from the device and are not
        // fixed.
        assertTrue(sections.get("System properties").contains("[ro.build.version.sdk]: [35]"));
        assertTrue(sections.get("Device identifiers").contains(mContext.getPackageName()));
    }

    @Test
    public void logsAreSentByMailAsAZipAfterTheProblemIsDescribed() throws Exception {
        failToConnect("gone.example.test");
        final LoggingActivity screen = start(LoggingActivity.class, new Intent(VpnActivityGlobals.LOGGING_SHOW_INTENT));
        waitFor(() -> text(screen).contains("gone.example.test could not be reached."));

        spinnerGone();
        // Menu item 0 starts the send-logs flow, which first opens the input screen for a result.
        screen.onOptionsItemSelected(new RoboMenuItem(0));
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The input screen is built from the captured intent, because Robolectric does not launch
        // it.
        LoggingUserInputActivity input = Robolectric.buildActivity(LoggingUserInputActivity.class, ask).setup().get();
        ((TextView) input.findViewById(R.id.problem_desc)).setText("No connection");
        input.findViewById(R.id.buttonbar_view_btn_positive).performClick();
        // both texts are needed
        assertFalse(input.isFinishing());
        ((TextView) input.findViewById(R.id.reproduce_steps)).setText("Connect to gone.example.test");
        input.findViewById(R.id.buttonbar_view_btn_positive).performClick();
        // With both fields filled, the positive button finishes the input screen.
        assertTrue(input.isFinishing());
        // Hands the input screen's result back to the logs screen, as the system would on return.
        shadowOf(screen).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        // Item 1 of the dialog that follows picks sending by mail.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("app-feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The description typed above opens the mail body, followed by a blank line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("No connection\n\n"));

        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared through the app's file provider and not as a plain file path.
        assertEquals("com.cisco.anyconnect.vpn.android.io.fileprovider", zip.getAuthority());
        Map<String, String> files = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(mContext.getContentResolver().openInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // Each entry is read in full before moving on, since the stream moves forward
                // through the archive only once.
                in.transferTo(content);
                files.put(entry.getName(), content.toString("UTF-8"));
            }
        }
        assertTrue(files.get("messages.txt").contains("VPN: The VPN connection failed: gone.example.test"));
        // The filtered debug log holds log lines from the logs screen itself.
        assertTrue(files.get("debug_logs_filtered.txt").contains("I/AnyConnect: LoggingActivity:"));
        // Robolectric's model property proves these are the device's live properties.
        assertTrue(files.get("system_properties.txt").contains("[ro.product.model]: [robolectric]"));
    }
}
