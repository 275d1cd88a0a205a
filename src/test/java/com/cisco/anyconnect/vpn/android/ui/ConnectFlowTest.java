/*
 * Walks the connect flow from the main screen. A connection named Office is configured for a
 * chosen host, its toggle is pressed, and each screen the app starts next is resolved through the
 * manifest, built with Robolectric and driven through its dialogs. The host picks the path:
 * vpn.example.test asks for credentials and accepts alice/wonderland; banner.example.test adds a
 * login banner; untrusted.example.test raises a certificate warning; nowhere.example.test fails
 * with a popup. Service callbacks arrive asynchronously, so waitFor advances the main looper until
 * a condition holds. The connected and disconnected checks require the main screen's text, its
 * toggle and the service's own state to agree.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.anyconnect.ui.PrimaryActivity;
import com.cisco.anyconnect.ui.PrimaryActivityTest;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The connect flow's screens as the main screen (the launcher's PrimaryActivity, whose VpnFragment
 * is the app's prompt handler) starts them, against the engine stand-in's head-ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Reused for its setup helpers and its mVpn service handle; connect must run before mMain is
     * used.
     */
    private final PrimaryActivityTest mPrimary = new PrimaryActivityTest();
    private PrimaryActivity mMain;

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Each of at most 150 rounds advances the main looper clock by 100 ms and sleeps 10 ms of
        // real time. That allows up to 15 s of looper time and roughly 1.5 s of wall time, and the
        // real sleep lets work on other threads progress.
        for (int i = 0; i < 150 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The condition is checked once more, so a timeout fails as a false assertion.
        assertTrue(done.call());
    }

    /** The app started from the launcher with the active connection Office at the host; its toggle connects. */
    private void connect(String host) throws Exception {
        mPrimary.connections("Office", host);
        mMain = mPrimary.start(true);
        // Pressing the toggle starts connecting. Every later screen is started by the app in
        // answer to the service.
        PrimaryActivityTest.toggle(mMain).performClick();
    }

    /** The screen the app starts next, built with the intent it was started with. */
    private <T extends Activity> T nextScreen(Class<T> type) throws Exception {
        // Peeking leaves the intent queued until it exists. getNextStartedActivity then takes it
        // off the queue, so successive calls return screens in start order.
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        // the manifest takes the intent to that screen
        assertEquals(type.getName(), mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs work posted during setup, such as showing the dialog fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog credentials(CredentialActivity screen) {
        // The credential dialog lives in a DialogFragment tagged "credential_dialog". A null
        // result means the fragment is not there yet, which lets callers poll.
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("credential_dialog");
        return null == f ? null : (AlertDialog) f.getDialog();
    }

    private static void submit(AlertDialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.et_PromptEntry_Input)).setText(user);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The main screen shows Connected, its toggle on. */
    private boolean connected() throws Exception {
        // All three must hold, so the check fails while the service is connected but the screen
        // has not yet updated.
        return PrimaryActivityTest.rows(mMain).contains("Connected") && PrimaryActivityTest.toggle(mMain).isChecked()
                && mPrimary.mVpn.IsConnected();
    }

    /** The main screen is back to Disconnected, its toggle off. */
    private boolean disconnected() throws Exception {
        return PrimaryActivityTest.rows(mMain).contains("Disconnected") && !PrimaryActivityTest.toggle(mMain).isChecked()
                && !mPrimary.mVpn.IsConnected();
    }

    @Test
    public void rightPasswordConnects() throws Exception {
        connect("vpn.example.test");
        CredentialActivity screen = nextScreen(CredentialActivity.class);
        AlertDialog dialog = credentials(screen);
        assertEquals("Please enter your username and password.", text(dialog.findViewById(R.id.tv_header)));
        // show password unmasks the password field
        EditText password = (EditText) dialog.findViewById(R.id.et_password);
        // Checking "show password" switches the field from a masked input type to visible-password
        // text.
        dialog.findViewById(R.id.cb_show_password).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

        submit(dialog, "alice", "wonderland");
        waitFor(this::connected);
        // A successful login finishes the credential screen.
        assertTrue(screen.isFinishing());
    }

    /** A list in the prompt with nothing to choose from gets no row; the credentials still go. */
    @Test
    public void promptWithAnEmptyListStillSubmits() throws Exception {
        connect("vpn.example.test");
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        // The prompt is read from the queued intent before nextScreen builds the screen from that
        // intent, so the added entry reaches the screen.
        ConnectPromptInfoParcel prompt = shadowOf(mApp).peekNextStartedActivity()
                .getParcelableExtra("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
        PromptEntry realm = new PromptEntry();
        realm.name = "realm";
        realm.label = "Realm:";
        realm.type = PromptEntry.PromptType.Prompt_Combo;
        realm.isVisible = true;
        // A combo entry with zero values.
        realm.comboValues = new String[0];
        // copyOf grows the array by one slot, which stays null until the realm entry fills it.
        prompt.entries = Arrays.copyOf(prompt.entries, prompt.entries.length + 1);
        prompt.entries[prompt.entries.length - 1] = realm;

        submit(credentials(nextScreen(CredentialActivity.class)), "alice", "wonderland");
        waitFor(this::connected);
    }

    @Test
    public void wrongPasswordPromptsAgainWithTheError() throws Exception {
        connect("vpn.example.test");
        CredentialActivity first = nextScreen(CredentialActivity.class);
        // The wrong password makes the app start a second credential screen and finish the first.
        submit(credentials(first), "alice", "rabbit");
        CredentialActivity again = nextScreen(CredentialActivity.class);
        assertTrue(first.isFinishing());
        AlertDialog dialog = credentials(again);
        assertEquals("Login failed.", text(dialog.findViewById(R.id.tv_header)));
        // The user name typed before is filled in again.
        assertEquals("alice", text(dialog.findViewById(R.id.et_PromptEntry_Input)));
        assertFalse(connected());

        submit(dialog, "alice", "wonderland");
        waitFor(this::connected);
    }

    @Test
    public void otherGroupPromptsAgainForItWithWhatWasTyped() throws Exception {
        connect("vpn.example.test");
        CredentialActivity screen = nextScreen(CredentialActivity.class);
        AlertDialog first = credentials(screen);
        ((EditText) first.findViewById(R.id.et_PromptEntry_Input)).setText("alice");
        Spinner groups = (Spinner) first.findViewById(R.id.sp_PromptEntry_Combo);
        assertEquals("Staff", groups.getSelectedItem());
        // Choosing the second group, Contractors, makes the service prompt again without any
        // submit.
        groups.setSelection(1);
        // the service prompts again, for the other group, in the same screen, with the user name kept
        waitFor(() -> null != credentials(screen) && first != credentials(screen));
        assertFalse(screen.isFinishing());
        AlertDialog dialog = credentials(screen);
        assertEquals("Contractors", ((Spinner) dialog.findViewById(R.id.sp_PromptEntry_Combo)).getSelectedItem());
        assertEquals("alice", text(dialog.findViewById(R.id.et_PromptEntry_Input)));
        submit(dialog, "alice", "wonderland");
        waitFor(this::connected);
    }

    @Test
    public void cancelledCredentialsStopTheConnect() throws Exception {
        connect("vpn.example.test");
        CredentialActivity screen = nextScreen(CredentialActivity.class);
        // The main screen must not read Disconnected yet, so the later wait shows that the cancel
        // caused it.
        assertFalse(disconnected());
        credentials(screen).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(this::disconnected);
        assertTrue(screen.isFinishing());
        assertFalse(mPrimary.mVpn.IsConnected());
    }

    /** Logs in at the banner head-end; its login banner follows. */
    private AlertDialog banner() throws Exception {
        connect("banner.example.test");
        submit(credentials(nextScreen(CredentialActivity.class)), "bob", "builder");
        nextScreen(BannerActivity.class);
        // The banner dialog appears only after BannerActivity is built, so the test waits for it
        // before reading it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The server sent a message", text(dialog.findViewById(R.id.banner_title_bar)));
        assertEquals("Authorized use only. Activity may be monitored.", text(dialog.findViewById(R.id.banner_content)));
        return dialog;
    }

    @Test
    public void acceptedBannerConnects() throws Exception {
        banner().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(this::connected);
    }

    @Test
    public void declinedBannerStopsTheConnect() throws Exception {
        banner().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(this::disconnected);
    }

    @Test
    public void untrustedServerIsBlockedByTheWarning() throws Exception {
        connect("untrusted.example.test");
        CertWarningActivity warning = nextScreen(CertWarningActivity.class);
        // Polls until the warning's layout holds the button before its body is read.
        waitFor(() -> warning.findViewById(R.id.cert_warning_btn_keep_me_safe) != null);
        // The body names the connection configured by connect.
        assertTrue(text(warning.findViewById(R.id.cert_warning_tv_body_text_top)).contains("Office"));

        // the risks link shows its help text in a popup
        warning.findViewById(R.id.cert_warning_tv_body_risks_explained).performClick();
        PopupActivity help = nextScreen(PopupActivity.class);
        assertTrue(text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).startsWith("Untrusted server certificates"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the help dialog finishes the popup screen.
        assertTrue(help.isFinishing());

        warning.findViewById(R.id.cert_warning_btn_keep_me_safe).performClick();
        assertTrue(warning.isFinishing());
        waitFor(this::disconnected);
        // Blocking the server added nothing to the certificates that EnumerateCertificates(2)
        // returns.
        assertTrue(mPrimary.mVpn.EnumerateCertificates(2).isEmpty());
    }

    @Test
    public void untrustedServerIsImportedFromItsDetailsWhenNotBlocked() throws Exception {
        // With this preference off, the same host leads to a banner screen with a confirm dialog
        // instead of the warning.
        Globals.SetUserPreference(mApp, "BlockUntrustedServers", false);
        connect("untrusted.example.test");
        BannerActivity banner = nextScreen(BannerActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Certificate is from an untrusted source.", text(dialog.findViewById(R.id.cert_confirm_reason_tv_text)));
        // The neutral button opens the certificate's details.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The request code is peeked before nextScreen takes the intent off the queue, because the
        // summary's result is handed back to the banner by hand.
        int details = shadowOf(banner).peekNextStartedActivityForResult().requestCode;
        CertificateSummaryActivity summary = nextScreen(CertificateSummaryActivity.class);
        ViewGroup subject = (ViewGroup) summary.findViewById(R.id.subject_name_list);
        assertEquals("untrusted.example.test", text(subject.getChildAt(0).findViewById(R.id.cert_field_text)));
        summary.findViewById(R.id.buttonbar_view_btn_import).performClick();
        assertTrue(summary.isFinishing());
        // Delivering the import result to the banner lets the connect go on to the credential
        // prompt.
        banner.onActivityResult(details, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());

        submit(credentials(nextScreen(CredentialActivity.class)), "carol", "singer");
        waitFor(this::connected);
        // The imported server certificate is now the single entry for EnumerateCertificates(2).
        assertEquals(1, mPrimary.mVpn.EnumerateCertificates(2).size());
    }

    @Test
    public void errorNoticeShowsItsPopups() throws Exception {
        connect("nowhere.example.test");
        PopupActivity popup = nextScreen(PopupActivity.class);
        assertEquals("The VPN connection failed: nowhere.example.test could not be reached.",
                text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()));
        // a second notice waits until the first is closed
        popup.onNewIntent(new Intent().putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", "Second"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the first notice closes, the popup stays open to show the second; closing the last
        // notice finishes it.
        assertFalse(popup.isFinishing());
        assertEquals("Second", text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void statisticsShowTheConnection() throws Exception {
        connect("vpn.example.test");
        submit(credentials(nextScreen(CredentialActivity.class)), "alice", "wonderland");
        waitFor(this::connected);
        // the main screen's Details… row
        ((ViewGroup) mMain.findViewById(R.id.ll_vpncomponent)).getChildAt(4).performClick();
        StatsDetailsActivity stats = nextScreen(StatsDetailsActivity.class);
        // Statistics fill in asynchronously, so the test waits for the Server row before reading
        // other rows.
        waitFor(() -> "vpn.example.test".equals(stat(stats, R.id.detailed_stats_ll_address_info_list, "Server")));
        assertEquals("TLS", stat(stats, R.id.detailed_stats_ll_transport_info_list, "Protocol"));
        assertEquals("0", stat(stats, R.id.detailed_stats_ll_bytes_info_list, "Sent"));
        ViewGroup routes = (ViewGroup) stats.findViewById(R.id.detailed_stats_ll_secure_routes_info_list);
        assertEquals("0.0.0.0 / 0.0.0.0", text(routes.getChildAt(0)));
        assertEquals(View.GONE, stats.findViewById(R.id.detailed_stats_ll_non_secure_routes_info_list).getVisibility());
        // the time connected goes on while the screen is shown
        String time = stat(stats, R.id.detailed_stats_ll_connection_info_list, "Time connected");
        waitFor(() -> !time.equals(stat(stats, R.id.detailed_stats_ll_connection_info_list, "Time connected")));
    }

    @Test
    public void longPressOnARouteCopiesIt() throws Exception {
        connect("vpn.example.test");
        submit(credentials(nextScreen(CredentialActivity.class)), "alice", "wonderland");
        waitFor(this::connected);
        ((ViewGroup) mMain.findViewById(R.id.ll_vpncomponent)).getChildAt(4).performClick();
        StatsDetailsActivity stats = nextScreen(StatsDetailsActivity.class);
        ViewGroup routes = (ViewGroup) stats.findViewById(R.id.detailed_stats_ll_secure_routes_info_list);
        waitFor(() -> routes.getChildCount() > 0);

        // The long click opens a menu dialog. Its copy item puts the route's text on the clipboard
        // and leaves the screen open.
        routes.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Copy
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.0.0.0 / 0.0.0.0", clipboard.getText().toString());
        assertFalse(stats.isFinishing());
    }

    /**
     * Scans the list's rows for the label and returns the matching value text. It returns null
     * when no row matches, so an equals check inside waitFor keeps waiting instead of failing.
     */
    private static String stat(Activity screen, int list, String label) {
        ViewGroup rows = (ViewGroup) screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (label.equals(text(rows.getChildAt(i).findViewById(R.id.stat_list_label_text)))) {
                return text(rows.getChildAt(i).findViewById(R.id.stat_list_value_text));
            }
        }
        return null;
    }

    @Test
    public void summaryWithoutCertificateIsATerminalError() throws Exception {
        // Built with allow_import but with no VpnCertificate extra, so there is nothing to show.
        CertificateSummaryActivity summary = Robolectric.buildActivity(CertificateSummaryActivity.class,
                new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT").putExtra("allow_import", true)).setup().get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There is no certificate to show.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(summary.isFinishing());
        // The error closes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(summary).getResultCode());
    }

    private static String text(View view) {
        // Casting fails for a view that is not a TextView, and a null view throws, so callers pass
        // only views they know exist.
        return ((TextView) view).getText().toString();
    }
}
