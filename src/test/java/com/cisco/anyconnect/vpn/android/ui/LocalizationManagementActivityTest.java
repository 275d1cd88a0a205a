/*
 * Drives the localization screen under Robolectric as a user would. It types a server address and
 * language code into the import screen and submits it. It then follows the management screen as it
 * finishes and starts a new instance of itself, and reads the locale list again. A main screen is
 * kept open alongside, so the tests can see whether its row texts switch to the imported
 * translation and back after a restore. Failures are detected by the popup activity the screen
 * starts, whose text travels in an intent extra.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cisco.anyconnect.ui.PrimaryActivity;
import com.cisco.anyconnect.ui.PrimaryActivityTest;
import com.cisco.anyconnect.vpn.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalizationManagementActivityTest {

    /**
     * Show action of the localization screen, used both to open it and to reopen it for a fresh
     * locale list.
     */
    private static final Intent SHOW = new Intent("com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SHOW_INTENT");

    private static List<String> locales(LocalizationManagementActivity screen) {
        List<String> rows = ToolsScreens.texts(screen.findViewById(R.id.localization_management_locales_list));
        // Drops the empty texts the rows produce, so the expected lists hold only labels such as
        // "Default", "en-us" and "Active".
        rows.removeIf(String::isEmpty);
        return rows;
    }

    private static void clickTool(LocalizationManagementActivity screen, int row) {
        ListView tools = (ListView) screen.findViewById(android.R.id.list);
        // Item views must exist before a position can be clicked.
        shadowOf(tools).populateItems();
        // Row 0 opens the server import, and row 1 asks to restore the default localization.
        shadowOf(tools).performItemClick(row);
        ToolsScreens.idle();
    }

    private static void enter(ViewGroup prefs, int row, String text) {
        prefs.getChildAt(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // The positive button stores the typed text in the row; idling afterwards lets its
        // listeners run before the next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.idle();
    }

    /** Imports a package from a head-end through the import screen, as the user fills it in. */
    private static void importFromServer(LocalizationManagementActivity screen, String address, String langCode) throws Exception {
        clickTool(screen, 0);
        LocalizationServerImportActivity importScreen = ToolsScreens.startNext(screen, 1);
        // The preference rows sit in the first child of the container; row 0 takes the server
        // address and row 1 the language code.
        ViewGroup prefs = (ViewGroup) ((ViewGroup) importScreen.findViewById(R.id.base_uri_import_ll_list_container)).getChildAt(0);
        enter(prefs, 0, address);
        enter(prefs, 1, langCode);
        // Each row shows its title and then its value, so this proves that both typed values were
        // kept.
        assertEquals(Arrays.asList("Server address", address, "Language code", langCode), ToolsScreens.texts(prefs));
        importScreen.findViewById(R.id.buttonbar_view_btn_positive).performClick();
        ToolsScreens.returnResult(screen, importScreen);
    }

    /** The screen as its redraw (after a translation table change) starts it again. */
    private static LocalizationManagementActivity redrawn(LocalizationManagementActivity screen) throws Exception {
        // A changed translation table makes the screen finish itself and start a new instance of
        // the same class.
        assertTrue(screen.isFinishing());
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocalizationManagementActivity.class.getName(), again.getComponent().getClassName());
        // Robolectric does not launch the queued intent by itself, so the new instance is built
        // from it here.
        LocalizationManagementActivity next = Robolectric.buildActivity(LocalizationManagementActivity.class, again).setup().get();
        // The locale list fills in asynchronously and is empty until then.
        ToolsScreens.waitFor(() -> !locales(next).isEmpty());
        return next;
    }

    /**
     * On a French device: a package imported from a head-end that serves it becomes active and the
     * main screen's texts come from its table; one the head-end does not serve is refused; restoring
     * the default brings the English texts back.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void importedPackageTranslatesTheScreensUntilTheDefaultIsRestored() throws Exception {
        PrimaryActivityTest main = new PrimaryActivityTest();
        main.connections("Office", "vpn.example.test");
        PrimaryActivity home = main.start(true);
        // Texts of the main screen's rows before any import.
        List<String> english = Arrays.asList("VPN", "Disconnected", "Connection", "Office", "Details…");
        assertEquals(english, PrimaryActivityTest.rows(home));
        LocalizationManagementActivity screen = ToolsScreens.start(SHOW);
        ToolsScreens.waitFor(() -> !locales(screen).isEmpty());
        // "Active" follows the package in use; at first only the built-in en-us package exists.
        assertEquals(Arrays.asList("Default", "en-us", "Active"), locales(screen));

        // The head-end in this test serves fr-fr, so this import succeeds.
        importFromServer(screen, "vpn.example.test", "fr-fr");
        // The import runs off the main thread, and the toast is the sign that it has finished.
        ToolsScreens.waitFor(() -> "The localization data was imported.".equals(ShadowToast.getTextOfLatestToast()));
        LocalizationManagementActivity french = redrawn(screen);
        assertEquals(Arrays.asList("Default", "en-us", "fr-fr", "Active"), locales(french));
        // Regaining focus makes the main screen read its texts again, so the new table can show.
        home.onWindowFocusChanged(true);
        // Row texts now come from the French table, while the connection name "Office" stays as
        // entered.
        assertEquals(Arrays.asList("VPN", "Déconnecté", "Connexion", "Office", "Détails…"), PrimaryActivityTest.rows(home));

        // de-de is not served, so this import must fail.
        importFromServer(french, "vpn.example.test", "de-de");
        ToolsScreens.waitFor(() -> shadowOf(french).peekNextStartedActivity() != null);
        // The failure appears as a started popup activity that carries its message in an extra.
        assertEquals("The localization data could not be imported.", shadowOf(french).getNextStartedActivity()
                .getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY"));
        // Unlike a success, a failure does not finish the screen for a redraw.
        assertFalse(french.isFinishing());

        clickTool(french, 1);
        assertEquals("Restore the localization the app came with?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Confirming the restore dialog starts the restore; the toast below marks its end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.waitFor(() -> "The default localization was restored.".equals(ShadowToast.getTextOfLatestToast()));
        // After the restore and the redraw, only the built-in package is listed and active again.
        assertEquals(Arrays.asList("Default", "en-us", "Active"), locales(redrawn(french)));
        home.onWindowFocusChanged(true);
        // The main screen's texts are English again, as before the import.
        assertEquals(english, PrimaryActivityTest.rows(home));
    }

    /** The import screen without both values imports nothing; a server that cannot be reached fails. */
    @Test
    public void serverImportNeedsBothValuesAndReportsAnUnreachableServer() throws Exception {
        LocalizationManagementActivity screen = ToolsScreens.start(SHOW);
        ToolsScreens.waitFor(() -> !locales(screen).isEmpty());

        clickTool(screen, 0);
        LocalizationServerImportActivity importScreen = ToolsScreens.startNext(screen, 1);
        ViewGroup prefs = (ViewGroup) ((ViewGroup) importScreen.findViewById(R.id.base_uri_import_ll_list_container)).getChildAt(0);
        // Only the address is typed this time, and the language code is left empty.
        enter(prefs, 0, "nowhere.example.test");
        importScreen.onBackPressed();
        // Going back with a value missing gives a cancelled result, so no import is asked for.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(importScreen).getResultCode());

        clickTool(screen, 0);
        importScreen = ToolsScreens.startNext(screen, 1);
        prefs = (ViewGroup) ((ViewGroup) importScreen.findViewById(R.id.base_uri_import_ll_list_container)).getChildAt(0);
        // This attempt types only the language code before going back.
        enter(prefs, 1, "de-de");
        importScreen.onBackPressed();
        ToolsScreens.returnResult(screen, importScreen);
        // Unlike the cancelled first attempt, this outcome still leads to the import-failure
        // popup.
        ToolsScreens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("The localization data could not be imported.", shadowOf(screen).getNextStartedActivity()
                .getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY"));
        // A fresh screen still lists only the default package, so the failed import added nothing.
        assertEquals(Arrays.asList("Default", "en-us", "Active"), locales(ToolsScreens.start(SHOW)));
    }
}
