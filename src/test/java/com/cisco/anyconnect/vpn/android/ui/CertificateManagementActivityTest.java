/*
 * Drives the certificate management screen through Robolectric. Each import goes through the same
 * chain: the menu opens the import screen, the import screen opens a file picker over external
 * storage, and a password dialog follows. The tests then view details of the imported certificate,
 * delete it, clear all certificates, recreate the import screen mid-import, and enter a wrong
 * password. The helpers write password-protected PKCS12 files into external storage, read back
 * every text the list area shows, and move between screens with ToolsScreens, which starts the
 * next activity and hands its result back to the starter. Each test mounts storage and writes its
 * files before it opens the screen, so the picker lists them.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.cisco.android.nchs.support.TestCertificates;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateManagementActivityTest {

    /**
     * Makes a fresh key and a certificate for the common name, then writes both as a PKCS12 under
     * the given file name in the external storage root. It returns the SHA-1 of the certificate's
     * encoded form.
     */
    private static byte[] writePkcs12(String name, String cn, String password) throws Exception {
        KeyPair key = TestCertificates.newKey();
        X509Certificate cert = TestCertificates.issue(cn, key, null, null);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name))) {
            out.write(TestCertificates.pkcs12(key, new X509Certificate[] {cert}, password));
        }
        // The hash covers only the certificate, not the PKCS12 bytes, so it can be compared with
        // VpnCertificate.GetHash in the details intent.
        return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
    }

    private static List<String> rows(CertificateManagementActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.cert_management_lv_content);
        // populateItems makes Robolectric build the list's row views, which the text collection
        // needs in order to see them.
        shadowOf(list).populateItems();
        // Texts are read from the list's parent, so the no-certificates message outside the rows
        // is part of the result.
        return ToolsScreens.texts((android.view.View) list.getParent());
    }

    /** Import through the menu: the import screen, the file picker, the file's password. */
    /** The certificate screen, opened with the VPN service running, once its client tab shows no certificate. */
    private static CertificateManagementActivity emptyClientTab() throws Exception {
        ToolsScreens.vpnService();
        CertificateManagementActivity screen = ToolsScreens.start(
                new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_MANAGEMENT_SHOW_INTENT"));
        // Polls until the only text is the empty message, so the later imports start from a known,
        // fully loaded empty list.
        ToolsScreens.waitFor(() -> rows(screen).equals(Arrays.asList("There are no certificates of this type.")));
        return screen;
    }

    /** Picks the file of the given row in the file picker that the importer opens, and hands it back. */
    private static FilePickerActivity pickFile(ImportCertificateActivity importer, int fileRow) throws Exception {
        FilePickerActivity picker = ToolsScreens.startNext(importer, 1);
        ListView files = (ListView) picker.findViewById(android.R.id.list);
        shadowOf(files).populateItems();
        // Row 0 of the picker is the parent folder, so row 1 is the first file.
        shadowOf(files).performItemClick(fileRow);
        // Once the picker's result reaches the importer, the latest alert dialog is the password
        // prompt, which callers read next.
        ToolsScreens.returnResult(importer, picker);
        return picker;
    }

    private static void importFile(CertificateManagementActivity screen, int fileRow, String password) throws Exception {
        // Menu item 0 is Import; item 1 is Clear all, used later in the clear-all step.
        shadowOf(screen).clickMenuItem(0);
        ImportCertificateActivity importer = ToolsScreens.startNext(screen, 1);
        FilePickerActivity picker = pickFile(importer, fileRow);
        assertEquals("Select the PKCS12 certificate file to import.",
                ((android.widget.TextView) picker.findViewById(R.id.file_picker_tv_instruction_text)).getText().toString());

        // The password dialog's custom view is the EditText that receives the password.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the import finish before the importer's result is carried back to the
        // management screen.
        ToolsScreens.idle();
        ToolsScreens.returnResult(screen, importer);
    }

    /**
     * Presses OK on the alert dialog that was shown last, so it must directly follow the action
     * that asked for confirmation.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.idle();
    }

    /** Import a PKCS12 into the client tab, view its details, delete it, clear all. */
    @Test
    public void importViewDeleteAndClearClientCertificates() throws Exception {
        // A mounted state lets the files be written to external storage and lets the picker list
        // them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only Alice's hash is kept, for the details check. Bob's file is used only by the
        // clear-all step.
        byte[] aliceHash = writePkcs12("alice.p12", "Alice", "secret");
        writePkcs12("bob.p12", "Bob", "pw");

        CertificateManagementActivity screen = emptyClientTab();

        // rows: parent folder, alice.p12, bob.p12
        importFile(screen, 1, "secret");
        ToolsScreens.waitFor(() -> rows(screen).contains("Alice"));
        // A client row holds the common name, the issuer, the type and an expiry line, which
        // withoutDates drops so that no date enters the comparison.
        assertEquals(Arrays.asList("Alice", "Issuer: Alice", "Client certificate"), withoutDates(rows(screen)));

        // Server, then Client again: the client list shows again, and Import with it
        selectTab(screen, 1);
        ToolsScreens.waitFor(() -> rows(screen).equals(Arrays.asList("There are no certificates of this type.")));
        selectTab(screen, 0);
        ToolsScreens.waitFor(() -> rows(screen).contains("Alice"));
        // A menu rebuilt after switching back checks that Import is enabled again on the client
        // tab.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(0).isEnabled());

        // long press: details shows the certificate's summary screen
        ListView list = (ListView) screen.findViewById(R.id.cert_management_lv_content);
        // The long press opens the context menu as an alert dialog, in which item 0 shows details
        // and item 1 deletes.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT", details.getAction());
        // The certificate travels as a parcelable under "VpnCertificate", and its hash must equal
        // the SHA-1 that writePkcs12 returned.
        assertArrayEquals(aliceHash, ((VpnCertificate) details.getParcelableExtra("VpnCertificate")).GetHash());

        // delete: confirmed, the list is empty again
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Delete the certificate Alice?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        ToolsScreens.waitFor(() -> !rows(screen).contains("Alice"));

        // clear all
        importFile(screen, 1, "secret");
        importFile(screen, 2, "pw");
        ToolsScreens.waitFor(() -> rows(screen).contains("Bob"));
        shadowOf(screen).clickMenuItem(1);
        confirm();
        ToolsScreens.waitFor(() -> rows(screen).equals(Arrays.asList("There are no certificates of this type.")));
    }

    /** The details screen shows the subject's e-mail address, which the name carries in its encoded form, as it is. */
    @Test
    public void detailsShowTheSubjectsEmailAddress() throws Exception {
        String email = "alice.smith@engineering.example.com";
        // The subject is built with an e-mail attribute after the common name. The summary lists
        // each subject field as a label followed by its value.
        X509Certificate cert = TestCertificates.issue("Alice,E=" + email, TestCertificates.newKey(), null, null);
        // The summary screen gets the certificate directly as DER bytes inside a VpnCertificate,
        // so no service or import is needed.
        CertificateSummaryActivity details = ToolsScreens.start(
                new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT")
                        .putExtra("VpnCertificate", new VpnCertificate(cert.getEncoded())));
        List<String> subject = ToolsScreens.texts(details.findViewById(R.id.subject_name_list));
        // The value text directly follows its label in the collected texts.
        assertEquals(email, subject.get(subject.indexOf("E-mail address") + 1));
    }

    private static void selectTab(CertificateManagementActivity screen, int position) {
        // The tab is changed through the support action bar, and idling then lets the list load
        // for the new tab.
        screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(position));
        ToolsScreens.idle();
    }

    private static List<String> withoutDates(List<String> rows) {
        // Removes in place and returns the same list, so the argument must be mutable.
        rows.removeIf(s -> s.startsWith("Expires:"));
        return rows;
    }

    /** The import screen recreated while it asks the password (a turn) keeps the picked file. */
    @Test
    public void importGoesOnWhenTheScreenIsRecreatedAtThePassword() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writePkcs12("dave.p12", "Dave", "pw");
        CertificateManagementActivity screen = emptyClientTab();

        shadowOf(screen).clickMenuItem(0);
        ActivityController<ImportCertificateActivity> importer = Robolectric.buildActivity(
                ImportCertificateActivity.class, new Intent(shadowOf(screen).getNextStartedActivityForResult().intent)).setup();
        pickFile(importer.get(), 1);
        // The dialog from before recreation is kept so the test can prove that a new dialog is
        // shown afterwards.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        // recreate() destroys and rebuilds the importer the way a configuration change does.
        importer.recreate();
        ToolsScreens.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != before && dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText("pw");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.idle();
        // The result is taken from importer.get(), which is now the recreated instance.
        ToolsScreens.returnResult(screen, importer.get());
        ToolsScreens.waitFor(() -> rows(screen).contains("Dave"));
    }

    /** A wrong password asks again with the service's reason; cancelling imports nothing. */
    @Test
    public void wrongPasswordAsksAgainAndCancelImportsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writePkcs12("carol.p12", "Carol", "right");
        CertificateManagementActivity screen = emptyClientTab();

        shadowOf(screen).clickMenuItem(0);
        ImportCertificateActivity importer = ToolsScreens.startNext(screen, 1);
        pickFile(importer, 1);
        // The first password dialog is kept so that the retry can be told apart from it.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(first).getView()).setText("wrong");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.idle();

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // After the wrong password, a different dialog must be showing while the importer stays
        // open.
        assertTrue(again != first && again.isShowing() && !importer.isFinishing());
        assertEquals(screen.getString(R.string.cert_import_failed), shadowOf(again).getMessage());
        // The negative button cancels the import, which leaves the importer with RESULT_CANCELED.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ToolsScreens.idle();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
        ToolsScreens.returnResult(screen, importer);
        // Checked at once without waiting, because a cancelled import adds nothing to the list.
        assertEquals(Arrays.asList("There are no certificates of this type."), rows(screen));
    }
}
