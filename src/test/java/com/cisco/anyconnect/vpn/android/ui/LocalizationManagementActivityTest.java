package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cisco.anyconnect.vpn.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalizationManagementActivityTest {

    private static final Intent SHOW = new Intent("com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SHOW_INTENT");

    private static List<String> locales(LocalizationManagementActivity screen) {
        List<String> rows = ToolsScreens.texts(screen.findViewById(R.id.localization_management_locales_list));
        rows.removeIf(String::isEmpty);
        return rows;
    }

    private static void clickTool(LocalizationManagementActivity screen, int row) {
        ListView tools = (ListView) screen.findViewById(android.R.id.list);
        shadowOf(tools).populateItems();
        shadowOf(tools).performItemClick(row);
        ToolsScreens.idle();
    }

    private static void enter(ViewGroup prefs, int row, String text) {
        prefs.getChildAt(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.idle();
    }

    /** J18: list the locales, import one from a server through the import screen, restore the default. */
    @Test
    public void listImportFromServerAndRestoreDefault() throws Exception {
        LocalizationManagementActivity screen = ToolsScreens.start(SHOW);
        ToolsScreens.waitFor(() -> !locales(screen).isEmpty());
        assertEquals(Arrays.asList("Default", "en-us", "Active"), locales(screen));

        clickTool(screen, 0);
        LocalizationServerImportActivity importScreen = ToolsScreens.startNext(screen, 1);
        ViewGroup prefs = (ViewGroup) ((ViewGroup) importScreen.findViewById(R.id.base_uri_import_ll_list_container)).getChildAt(0);
        enter(prefs, 0, "vpn.example.test");
        enter(prefs, 1, "fr-fr");
        assertEquals(Arrays.asList("Server address", "vpn.example.test", "Language code", "fr-fr"), ToolsScreens.texts(prefs));
        importScreen.findViewById(R.id.buttonbar_view_btn_positive).performClick();
        ToolsScreens.returnResult(screen, importScreen);
        ToolsScreens.waitFor(() -> "The localization data was imported.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Default", "en-us", "Active", "fr-fr"), locales(ToolsScreens.start(SHOW)));

        clickTool(screen, 1);
        assertEquals("Restore the localization the app came with?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ToolsScreens.idle();
        ToolsScreens.waitFor(() -> "The default localization was restored.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The import screen without both values imports nothing; a server that cannot be reached fails. */
    @Test
    public void serverImportNeedsBothValuesAndReportsAnUnreachableServer() throws Exception {
        LocalizationManagementActivity screen = ToolsScreens.start(SHOW);
        ToolsScreens.waitFor(() -> !locales(screen).isEmpty());

        clickTool(screen, 0);
        LocalizationServerImportActivity importScreen = ToolsScreens.startNext(screen, 1);
        ViewGroup prefs = (ViewGroup) ((ViewGroup) importScreen.findViewById(R.id.base_uri_import_ll_list_container)).getChildAt(0);
        enter(prefs, 0, "nowhere.example.test");
        importScreen.onBackPressed();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(importScreen).getResultCode());

        clickTool(screen, 0);
        importScreen = ToolsScreens.startNext(screen, 1);
        prefs = (ViewGroup) ((ViewGroup) importScreen.findViewById(R.id.base_uri_import_ll_list_container)).getChildAt(0);
        enter(prefs, 1, "de-de");
        importScreen.onBackPressed();
        ToolsScreens.returnResult(screen, importScreen);
        ToolsScreens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("The localization data could not be imported.", shadowOf(screen).getNextStartedActivity()
                .getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY"));
        assertEquals(Arrays.asList("Default", "en-us", "Active"), locales(ToolsScreens.start(SHOW)));
    }
}
