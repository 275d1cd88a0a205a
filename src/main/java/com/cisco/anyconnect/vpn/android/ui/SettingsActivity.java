/*
 * Settings screen that binds to the VPN service and builds its preference list once the service
 * connects. onCreate starts the binding. OnServiceConnected registers a setting listener, then
 * inflates the preferences in finishCreate, then syncs the AutomaticVpn checkbox. The service
 * reports changes back through the listener, and these are posted to the UI thread and handled in
 * onSettingChanged. From there, FIPS changes go to a background task, AutomaticVpn writes back
 * into the service's preference parcel, and HideVpn/HideMdm are kept exclusive. onDestroy
 * dismisses any FIPS dialog and releases the binding.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ISettingListener;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.OperatingModeParcel;
import com.cisco.anyconnect.vpn.android.service.PreferenceInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.ui.helpers.RemoteControlMode;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectCheckboxPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectListPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.preferences.NchsPersistenceManager;
import com.cisco.anyconnect.vpn.android.ui.preferences.VpnSettingPersistenceManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.Preference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends ACActivity
{
    /**
     * Read-only options menu with a single item. The id inside the anonymous initializer is a
     * compile-time constant, so it is already 0 here even though it is declared further down.
     */
    private static final List<ACOptionsMenuItem> OPTION_MENU_ITEMS = Collections
        .unmodifiableList(new ArrayList<ACOptionsMenuItem>()
        {
            {
                add(new ACOptionsMenuItem(OPTION_MENU_ADDITIONAL_INFORMATION_ID,
                    R.string.additional_information, R.drawable.diagnostics));
            }
        });

    private static final String ENTITY_NAME = "SettingsActivity";

    /**
     * Matched in the onOptionsItemSelected switch to launch the help screen.
     */
    private static final int OPTION_MENU_ADDITIONAL_INFORMATION_ID = 0;

    //All managed Preferences
    private final AnyConnectPreferenceManager mPreferenceMgr = new AnyConnectPreferenceManager();

    /**
     * Set in OnServiceConnected and cleared in OnServiceWillDisconnect, so code running after a
     * disconnect must check it for null, as onSettingChanged does.
     */
    private IVpnService mVpnService;
    /**
     * Keeps finishCreate from inflating the layout twice when the service connects again. It stays
     * false if inflation failed, so a later connection retries.
     */
    private boolean mInitialized;

    /**
     * Points at an element inside mPreferenceInfo.prefs. Editing its promptEntry and then saving
     * mPreferenceInfo is how the AutomaticVpn choice reaches the service.
     * getAutomaticVpnPreference sets both fields together or leaves both null.
     */
    private Preference mAutomaticVpnPref;
    private PreferenceInfoParcel mPreferenceInfo;

    /**
     * Non-null only while the FIPS warning is showing; tryDismissFipsWarning clears it.
     */
    private Dialog mFipsWarningDlg;

    /**
     * When true, onSettingChanged drops exactly one notification and resets the flag.
     */
    private boolean mIgnoreManualPrefChange = false;

    /**
     * The service calls these on a binder thread. Each handler touches views, so it is posted to
     * the UI thread with runOnUiThread instead of running directly.
     */
    private ISettingListener mSettingListener = new ISettingListener.Stub()
    {
        @Override
        public void SettingChangedCB(final String key, final String value) throws RemoteException
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onSettingChanged(key, value);
                }
            });
        }

        @Override
        public void SettingUserControllableChangedCB(final String key, final boolean isUserControllable)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onSettingControllableChanged(key, isUserControllable);
                }
            });
        }
    };

    /**
     * Callbacks for the binding started in onCreate and released in onDestroy.
     */
    private ServiceConnectionManager mVPNServiceConnection =
        new ServiceConnectionManager(new ServiceConnectionCB(
            this)
        {
            @Override
            public void OnServiceConnected(IVpnService vpnService)
            {
                try
                {
                    // Stored before finishCreate runs, because finishCreate builds its persistence
                    // manager and inflates preferences from mVpnService.
                    mVpnService = vpnService;

                    // If registration fails, the screen would never see service-side changes, so
                    // the activity closes instead of showing stale values.
                    boolean stat = mVpnService.GetPrivateApi().RegisterSettingListener(mSettingListener);
                    if (!stat)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Failed to register SettingListener");
                        finish();
                    }
                    else
                    {
                        // Order matters: finishCreate inflates the "AutomaticVpn" checkbox and its
                        // container, and showDisableAutomaticVpnPreference looks both of them up.
                        finishCreate();
                        showDisableAutomaticVpnPreference();

                        // Disable FIPS checkbox unless disconnected.
                        final boolean isDisconnected =
                            mVpnService.GetPrivateApi().isDisconnected();
                        // FIPS can only be toggled while disconnected; in any other state the
                        // checkbox is greyed out.
                        if (!isDisconnected)
                        {
                            findViewById(R.id.settings_fips_checkbox).setEnabled(false);
                        }
                    }
                }
                catch (RemoteException e)
                {
                    AppLog
                        .logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException invoking RegisterSettingListener.");
                    finish();
                }
            }

            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg)
            {

                try
                {
                    // Unregisters through the vpnService argument, not mVpnService. mVpnService is
                    // cleared afterwards whether or not this succeeds.
                    boolean stat =
                        vpnService.GetPrivateApi().UnregisterSettingListener(mSettingListener);

                    if (!stat)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "UnregisterSettingListener failed.");
                    }
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "RemoteException on UnregisterSettingListener.");
                }

                mVpnService = null;
            }
        });

    /**
     * Reloads the AutomaticVPNPolicy preference and either hides the row or mirrors its value. The
     * comparison is exact and case-sensitive: "true" checks the box, while "TRUE", "false" or a
     * null value leave it unchecked.
     */
    private void showDisableAutomaticVpnPreference()
    {
        final AnyConnectCheckboxPreference automaticVpnPref =
            (AnyConnectCheckboxPreference)mPreferenceMgr.findPreference("AutomaticVpn");

        getAutomaticVpnPreference();
        if (null == mAutomaticVpnPref)
        {
            // Preference not available, so hide it.
            findViewById(R.id.settings_editor_automatic_vpn_container).setVisibility(View.GONE);
        }
        else
        {
            // Checkbox is checked only if the AutomaticVPNPolicy setting is "true".
            automaticVpnPref.setValue("true".equals(mAutomaticVpnPref.promptEntry.value));
        }
    }

    /**
     * Shown only when FIPS is being enabled, before the background task starts. It is closed in
     * FipsUpdateTask.onPostExecute or in onDestroy.
     */
    private void showFipsWarningDialog()
    {
        mFipsWarningDlg = new Dialog(this);
        mFipsWarningDlg.setContentView(R.layout.fips_warning);
        mFipsWarningDlg.setTitle(UITranslator.getString(R.string.fips_initializing_title));
        TextView tv = (TextView)mFipsWarningDlg.findViewById(R.id.fips_tv_warning);
        tv.setText(UITranslator.getString(R.string.fips_initializing_warning));

        mFipsWarningDlg.show();
    }

    /**
     * Nulling the field after dismissing means repeated calls, from onPostExecute and onDestroy,
     * dismiss the dialog only once.
     */
    private void tryDismissFipsWarning()
    {
        if (null != mFipsWarningDlg)
        {
            mFipsWarningDlg.dismiss();
            mFipsWarningDlg = null;
        }
    }

    /**
     * Both fields are reset first, so no service, a null parcel, a missing policy or a
     * RemoteException all leave them null. The loop scans every preference without breaking, so if
     * several match, the last one wins. The service comes from the connection manager rather than
     * mVpnService.
     */
    private void getAutomaticVpnPreference()
    {
        mAutomaticVpnPref = null;
        mPreferenceInfo = null;

        try
        {
            IVpnService vpnService = mVPNServiceConnection.GetService();
            if (null != vpnService)
            {
                PreferenceInfoParcel prefInfo = vpnService.GetPreferences();
                if (null != prefInfo)
                {
                    for (Preference pref : prefInfo.prefs)
                    {
                        if (pref.id == Preference.PreferenceId.AutomaticVPNPolicy)
                        {
                            mPreferenceInfo = prefInfo;
                            mAutomaticVpnPref = pref;
                        }
                    }
                }
            }
        }
        catch (RemoteException e)
        {
            AppLog
                .logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getAutomaticVpnPreference", e);
        }
    }

    /**
     * Points the HideIcon and BootLaunch preferences at a persistence manager backed by the given
     * host service, then reloads their values. A null service passes a null manager to both.
     */
    private void updateRemoteService(INetworkComponentHostService service)
    {
        NchsPersistenceManager persistMgr = null;

        if (null != service)
        {
            persistMgr = new NchsPersistenceManager(getPackageName(), service);
        }

        AnyConnectPreference pref =
            mPreferenceMgr.findPreference("HideIcon");
        if (null != pref)
        {
            pref.SetAnyConnectPersistenceManager(persistMgr);
            pref.UpdateFromPersistenceManager();
        }

        pref = mPreferenceMgr.findPreference("BootLaunch");
        if (null != pref)
        {
            pref.SetAnyConnectPersistenceManager(persistMgr);
            pref.UpdateFromPersistenceManager();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Only binds here. The content view is set later in finishCreate, once the service is
     * connected. If binding fails, a terminal error is shown and the activity closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setOptionsMenu(OPTION_MENU_ITEMS);
        // Bind to Vpn service
        boolean stat = mVPNServiceConnection.Activate();
        if (!stat)
        {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            finish();
        }
    }

    /**
     * Handles a changed setting. If mIgnoreManualPrefChange is set, this one notification is
     * skipped and the flag is cleared.
     */
    private void onSettingChanged(String key, String newValue)
    {
        if (true == mIgnoreManualPrefChange)
        {
            mIgnoreManualPrefChange = false;
        }
        else
        {
            AnyConnectPreference changedpref = mPreferenceMgr.findPreference(key);

            if (null == changedpref)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Cannot find preference with key=" + key);
            }
            else
            {
                // Reloads the preference from its persistence manager first, so each branch below
                // reads the new value through getValue.
                changedpref.UpdateFromPersistenceManager();

                // FIPS branch: compares the service's current mode with the checkbox and starts
                // FipsUpdateTask only when they differ.
                if (key.equals("Fips"))
                {
                    final AnyConnectCheckboxPreference fipsPref =
                        (AnyConnectCheckboxPreference)mPreferenceMgr
                            .findPreference("Fips");
                    try
                    {
                        // A return inside the try exits onSettingChanged entirely; nothing below
                        // runs.
                        if ((null == fipsPref) || (null == mVpnService))
                        {
                            return;
                        }

                        // Quick test to short-circuit things.
                        boolean fipsServiceVal =
                            mVpnService.IsOperatingMode(new OperatingModeParcel(OperatingMode.FIPS));
                        // For example, if the service is already in FIPS mode and the box is
                        // checked, both values are true and nothing is done.
                        if (fipsServiceVal == fipsPref.getValue())
                        {

                            // Preference value == FIPS mode, ignore.
                            return;
                        }
                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Unexpected RemoteException", e);
                    }

                    if ((null != fipsPref) && (null != mVpnService))
                    {

                        FipsUpdateTask task = new FipsUpdateTask();
                        boolean fipsMode = fipsPref.getValue();

                        // Only enabling FIPS shows the warning; disabling starts the task with no
                        // dialog.
                        if (fipsMode)
                        {
                            showFipsWarningDialog();
                        }

                        // The Boolean is the single argument that doInBackground checks for.
                        task.execute(fipsMode);
                    }
                }
                else if (key.equals("AutomaticVpn"))
                {
                    // Fetch the VPN Service
                    IVpnService vpnService = mVPNServiceConnection.GetService();
                    // Uses the connection manager's service here, not mVpnService.
                    if (null == vpnService)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Unexpected null service");
                    }
                    else
                    {
                        AnyConnectCheckboxPreference pref =
                            (AnyConnectCheckboxPreference)mPreferenceMgr.findPreference("AutomaticVpn");

                        // mAutomaticVpnPref is null when the service has no AutomaticVPNPolicy
                        // preference; in that case nothing is saved.
                        if (null == mAutomaticVpnPref)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Unexpected null AutomaticVpn preference.");
                        }
                        else
                        {
                            // Converts the checkbox to the "true"/"false" text that
                            // showDisableAutomaticVpnPreference compares against. The whole parcel
                            // is then saved, not just this single entry.
                            mAutomaticVpnPref.promptEntry.value =
                                (pref.getValue() ? "true" : "false");
                            try
                            {
                                boolean stat = vpnService.SavePreferences(mPreferenceInfo);
                                if (!stat)
                                {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                        "SavePreferences failed");
                                }
                            }
                            catch (RemoteException e)
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "onSharedPreferenceChange", e);
                            }
                        }
                    }
                }
                else if (key.equals("HideVpn"))
                {
                    final AnyConnectCheckboxPreference hideVpnPref =
                        (AnyConnectCheckboxPreference)mPreferenceMgr.findPreference("HideVpn");

                    final AnyConnectCheckboxPreference hideMdmPref =
                        (AnyConnectCheckboxPreference)mPreferenceMgr.findPreference("HideMdm");

                    // If HideVpn became true then HideMdm will become false.
                    if (hideVpnPref.getValue() == true)
                    {
                        hideMdmPref.setValue(false);
                    }
                }
                else if (key.equals("HideMdm"))
                {
                    final AnyConnectCheckboxPreference hideVpnPref =
                        (AnyConnectCheckboxPreference)mPreferenceMgr.findPreference("HideVpn");

                    final AnyConnectCheckboxPreference hideMdmPref =
                        (AnyConnectCheckboxPreference)mPreferenceMgr.findPreference("HideMdm");

                    // If HideMdm became true then HideVpn will become false.
                    if (hideMdmPref.getValue() == true)
                    {
                        hideVpnPref.setValue(false);
                    }
                }
            }
        }
    }

    /**
     * Change controlability of a setting preference
     */
    public void onSettingControllableChanged(String key, boolean isUserControllable)
    {
        // Enables or disables the matching row, so settings the user cannot control appear greyed
        // out. Unknown keys are only logged.
        AnyConnectPreference pref = mPreferenceMgr.findPreference(key);

        if (null == pref)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "onSettingControllableChanged: Cannot find preference with key=" + key);
        }
        else
        {
            pref.setEnabled(isUserControllable);
        }
    }

    /**
     * Runs on each service connection but does its work only once. The local persistence manager
     * must be installed before inflation so the inflated preferences load their values from the
     * service.
     */
    private void finishCreate()
    {
        if (!mInitialized)
        {
            VpnSettingPersistenceManager persistMgr =
                new VpnSettingPersistenceManager(mVpnService);

            mPreferenceMgr.SetPersistenceManager(
                AnyConnectPreferenceManager.PersistenceType.LOCAL, persistMgr);

            setContentView(R.layout.settings);

            LinearLayout prefContainer = (LinearLayout)findViewById(R.id.settings_editor_ll_list_container);
            // Clears the container before adding the inflated view, so it never holds two copies.
            prefContainer.removeAllViews();

            View prefs =
                mPreferenceMgr.InflatePreferencesFromXml(this, R.xml.settings_editor_preferences,
                    mVpnService);

            if (null == prefs)
            {
                Globals.OnTerminalError(this,
                    getResources().getString(R.string.preferences_could_not_be_inflated));
            }
            else
            {
                prefContainer.addView(prefs);

                final AnyConnectListPreference remoteControlPref =
                    (AnyConnectListPreference)mPreferenceMgr
                        .findPreference("RemoteControl");

                // The three arrays are passed in the same order and are used as parallel lists of
                // labels, stored values and descriptions.
                remoteControlPref.setEntries(RemoteControlMode.getTranslatedStrings());
                remoteControlPref.setEntryValues(RemoteControlMode.getStringValues());
                remoteControlPref.setEntryDescriptions(RemoteControlMode.getDescriptiveStringValues());

                // Set a default value if one is not already saved.
                if (null == remoteControlPref.getValue())
                {
                    // When nothing is saved yet, the stored value defaults to the Disabled mode's
                    // string.
                    remoteControlPref.setValue(RemoteControlMode.Disabled.toString());
                }

                mInitialized = true;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Closes a FIPS warning that is still open before the window goes away, then releases the
        // service binding.
        tryDismissFipsWarning();
        // Release service
        mVPNServiceConnection.Deactivate();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the help item; other ids take super's result.
        boolean handled = true;

        // Nine translated strings are placed by position into an HTML help page, covering three
        // sections (external control, untrusted networks, FIPS); the three remote-control mode
        // descriptions go into a list.
        String helpString =
            String.format("<b>%1$s</b><br><br>%2$s<br><br><ul><li>%3$s</li>" +
                "<li>%4$s</li><li>%5$s</li></ul><br><br>" +
                "<b>%6$s</b><br><br>%7$s<br><br><b>%8$s</b><br><br>%9$s",
                UITranslator.getString(R.string.settings_help_external_control_header),
                UITranslator.getString(R.string.settings_help_external_control_top),
                UITranslator.getString(R.string.remote_control_disabled_descriptive_text),
                UITranslator.getString(R.string.remote_control_enabled_descriptive_text),
                UITranslator.getString(R.string.remote_control_prompt_descriptive_text),
                UITranslator.getString(R.string.settings_help_block_untrusted_header),
                UITranslator.getString(R.string.settings_help_block_untrusted_description),
                UITranslator.getString(R.string.settings_help_fips_header),
                UITranslator.getString(R.string.settings_help_fips_description));

        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT");
        intent.putExtra("help_text", helpString);

        // Only the additional-information item opens help; the help string is built on every call,
        // even for other items.
        switch (item.getItemId())
        {
            case OPTION_MENU_ADDITIONAL_INFORMATION_ID:
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Calls SetFipsMode off the UI thread, then reports failure with a popup.
     */
    private class FipsUpdateTask extends AsyncTask<Boolean, Void, Boolean>
    {
        /**
         * Taken from mVpnService when the task is created on the UI thread, so a later disconnect
         * that nulls mVpnService does not affect a call already in progress.
         */
        private final IVpnService mTaskService = mVpnService;
        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            Boolean success;

            try
            {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "doInBackground()");

                // execute in onSettingChanged passes one value; any other count is treated as a
                // failure.
                if (1 != params.length)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Invalid number of arguments.");
                    success = false;
                }
                else
                {
                    boolean fipsMode = params[0];
                    // A RemoteException or a false return both report failure.
                    success = mTaskService.SetFipsMode(fipsMode);
                }
            }
            catch (RemoteException re)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "SetFipsMode failed", re);
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The warning is closed on success as well as failure.
            tryDismissFipsWarning();

            // On failure, an error popup is launched. FLAG_ACTIVITY_NEW_TASK lets it start even if
            // this activity is no longer in front.
            if (!result)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Set FIPS mode failed");

                Intent popupIntent =
                    new Intent(
                        "com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
                popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popupIntent
                    .putExtra(
                        "com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY",
                        UITranslator.getString(R.string.fips_preference_error_message));
                popupIntent
                    .putExtra(
                        "com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY",
                        true);

                startActivity(popupIntent);
            }
        }
    }
}
