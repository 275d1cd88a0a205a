/*
 * Holds app-wide constants (intent actions, extra and preference keys, state names, formats) and
 * static helpers used across the UI. The helpers show popups and terminal error dialogs, build
 * paths inside the app's private storage, read and write boolean SharedPreferences, and check the
 * API level and ABI. The only shared mutable state is mTerminalErrorDialogs, which maps an
 * activity's component to the terminal error dialog it is currently showing. Every read and write
 * of that map runs on the main thread.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Globals {
    /**
     * Taken from the JVM's "line.separator" property, which is "\n" on Android.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String XMLNS = "http://\u200bschemas.\u200bcisco.com/\u200banyconnect/\u200bandroid";
    public static final int MAX_HOST_LEN = 64;
    public static final String KNOX_UNMANAGED_PROFILE_NAME = "ac";

    private static final String ENTITY_NAME = "Globals";

    /**
     * These two actions are fully qualified, while the ACTION_ constants that follow are bare
     * names.
     */
    public static final String ACTION_CONNECT = "com.cisco.anyconnect.vpn.android.ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = "com.cisco.anyconnect.vpn.android.ACTION_DISCONNECT";
    public static final String ACTION_CANCEL = "ACTION_CANCEL";
    public static final String ACTION_CHANGE_TG = "ACTION_CHANGE_TG";
    public static final String ACTION_UPDATE_TG = "ACTION_UPDATE_TG";
    public  static final String ACTION_USERSUBMIT = "ACTION_USERSUBMIT";

    public static final String ACTIVITYKEY_CONNECTION = "ACTIVITY_KEY_CONNECTION";

    public static final int GET_CREDENTIALS = 0;

    public static final String KEY_TG = "KEY_TG";
    public static final String KEY_STATS_OBJECT = "KEY_STATS_OBJECT";
    public static final int RESULT_FINISH_ACTIVITY = 37;
    public static final String KEY_DEST_ACTIVITY = "KEY_DEST_ACTIVITY";
    public static final String ID_STATS_TAB_HOME_CLASS = "StatsActivity";
    public static final String ID_DETAILED_STATS_CLASS = "StatsDetailsActivity";
    public static final String ID_LOGGING_CLASS = "LoggingActivity";
    public static final String KEY_IS_IN_TAB = "KEY_IS_IN_TAB";

    // Ice Cream Sandwich is 4.0 and is SDK api level 14
    public static final int ICE_CREAM_SANDWICH_VERSION_BUILD_CODE = 14;

    //Honeycomb is 3.0, 3.1, and 3.2 and are SDK api level 11, 12, and 13
    public static final int HONEYCOMB_VERSION_BUILD_CODE = 11;
    /**
     * IsHoneycomb compares the running API level against these two constants and the level-11 one
     * above.
     */
    public static final int HONEYCOMB_MR1_VERSION_BUILD_CODE = 12;
    public static final int HONEYCOMB_MR2_VERSION_BUILD_CODE = 13;

    /**
     * Fully qualified action strings like this one are matched against intent filters, so a change
     * must be mirrored wherever the action is declared or sent.
     */
    public static final String CERT_WARNING_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERT_WARNING_ACTIVITY_SHOW_INTENT";
    public static final String LOGGING_KEY_MESSAGE = "LoggingKeyMessage";

    /**
     * This is the SharedPreferences file used by SetUserPreference, GetUserPreference and the
     * service-impact helpers. GetAndroidPreferences hardcodes the same name plus ".xml", so
     * renaming it means changing both.
     */
    public static final String USER_PREFERENCES_FILENAME = "UserPreferences";

    /**
     * SetUserHasOptedOutOfServiceImpactWarning and HasUserOptedOutOfServiceImpactWarning read and
     * write only this key.
     */
    public static final String USER_PREFERENCES_KEY_MMS_SERVICE_IMPACT_ACK = "mms_service_impact_ack";
    public static final String USER_PREFERENCES_KEY_HIPRI_SERVICE_IMPACT_ACK = "hipri_service_impact_ack";
    public static final String USER_PREFERENCES_KEY_NAT_464_SERVICE_IMPACT_ACK = "nat_464_impact_ack";
    public static final String USER_PREFERENCES_FORCE_STOP_SETTINGS_ACK = "force_stop_settings_ack";

    public static final String USER_PREFERENCES_KEY_EULA = "eula";
    public static final String EULA_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.EULA_SHOW_INTENT";
    public static final String EULA_ACTION = "com.cisco.anyconnect.vpn.android.EULA_ACTION";
    public static final String EULA_ACCEPT_EXTRA = "eula_accept";

    /**
     * These keys name boolean entries that can be read and written through GetUserPreference and
     * SetUserPreference.
     */
    public static final String USER_PREFERENCES_KEY_HIDE_VPN = "HideVpn";
    public static final String USER_PREFERENCES_KEY_HIDE_MDM = "HideMdm";
    public static final String USER_PREFERENCES_KEY_REMOTE_CONTROL = "RemoteControl";
    public static final String USER_PREFERENCES_AUTOMATIC_VPN = "AutomaticVpn";
    public static final String USER_PREFERENCES_BLOCK_UNTRUSTED_SERVERS = "BlockUntrustedServers";
    public static final String USER_PREFERENCES_FIPS = "Fips";
    public static final String USER_PREFERENCES_BLOCK_LOCATION = "BlockLocation";

    /**
     * Keyed by ComponentName, so two instances of the same activity class share one slot, and a
     * newer dialog replaces the older one. Entries are removed when the user answers or cancels
     * the dialog.
     */
    private static final HashMap<ComponentName, Dialog> mTerminalErrorDialogs = new HashMap<ComponentName, Dialog>();

    public static final String ACTION_WIDGET_NEW_INSTANCE = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE";
    public static final String ACTION_WIDGET_CHANGE_ACTIVE_KEY_ACTIVECONN = "ACTION_WIDGET_CHANGE_ACTIVE_KEY_ACTIVECONN";
    public static final String ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT";
    public static final String ACTION_WIDGET_SHOW_CONNECTIONS = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_SHOW_CONNECTIONS";
    public static final String ACTION_WIDGET_INITIALIZE_ANYCONNECT = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_INITIALIZE_ANYCONNECT";

    public static final String PER_APP_APPS_ACTION = "com.cisco.anyconnect.vpn.android.PER_APP_APPS_ACTION";
    public static final String PER_APP_APPS_ALLOWED_KEY = "com.cisco.anyconnect.vpn.android.PER_APP_APPS_ALLOWED_KEY";
    public static final String PER_APP_APPS_BLOCKED_KEY = "com.cisco.anyconnect.vpn.android.PER_APP_APPS_BLOCKED_KEY";

    public static final String HELP_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT";
    public static final String HELP_KEY_TEXT = "help_text";

    /**
     * SimpleDateFormat pattern: year-month-day, 24-hour time to seconds, then a numeric zone
     * offset such as +0000.
     */
    public static final String NOTICE_INFO_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    public static final String STATE_CONNECTED = "STATE_CONNECTED";
    public static final String STATE_DISCONNECTED = "STATE_DISCONNECTED";
    public static final String STATE_CONNECTING = "STATE_CONNECTING";
    public static final String STATE_DISCONNECTING = "STATE_DISCONNECTING";

    /**
     * Preference values stored as the strings "true" and "false" rather than as booleans.
     */
    public static final String AC_PREFERENCE_VALUE_TRUE = "true";
    public static final String AC_PREFERENCE_VALUE_FALSE = "false";

    /**
     * Extra keys for the popup-with-hide activity: the preference key, title, message, and the
     * intent to run on acknowledgement.
     */
    public static final String POPUP_WITH_HIDE_KEY_PREFERENCE_KEY = "preference_key";
    public static final String POPUP_WITH_HIDE_KEY_TITLE = "title";
    public static final String POPUP_WITH_HIDE_KEY_MESSAGE = "message";
    public static final String POPUP_WITH_HIDE_KEY_ON_ACK_INTENT = "on_ack";
    public static final String POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT";

    public static final String CONNECTION_EDITOR_KEY_DESCRIPTION = "name";
    public static final String CONNECTION_EDITOR_KEY_HOST = "host";
    public static final String CONNECTION_EDITOR_KEY_ADVANCED = "advanced_connection";
    public static final String CONNECTION_EDITOR_KEY_CERT_SUMMARY = "cert_summary";

    public static final String VPN_CONNECTION_KEY_NAME = "name";
    public static final String VPN_CONNECTION_KEY_HOST = "host";
    public static final String VPN_CONNECTION_KEY_TYPE = "type";
    public static final String VPN_CONNECTION_KEY_IKE_IDENTITY = "ike_identity";
    public static final String VPN_CONNECTION_KEY_CERT_NAME = "cert_name";
    public static final String VPN_CONNECTION_KEY_CERT_HASH = "cert_hash";
    public static final String VPN_CONNECTION_KEY_CERTAUTHMODE = "cert_auth_mode";
    public static final String VPN_CONNECTION_KEY_IPSEC_ACTIVE = "ipsec_active";
    public static final String VPN_CONNECTION_KEY_IPSEC_AUTH_MODE = "ipsec_auth_mode";

    public static final String INTERNAL_VPN_STATE_PERMISSION = "com.cisco.anyconnect.vpn.android.permission.INTERNAL_VPN_STATE";
    public static final String FILE_PROVIDER_AUTHORITY = "com.cisco.anyconnect.vpn.android.io.fileprovider";
    public static final String EXTRA_IS_WIDGET = "com.cisco.anyconnect.vpn.android.EXTRA_IS_WIDGET";
    public static final String EXTRA_CONNECTION_NAME = "connection_name";
    public static final String EXTRA_CONNECTION_FAILURE_URI = "connection_failure_uri";
    public static final String EXTRA_CONNECTION_SUCCESS_URI = "connection_success_uri";
    public static final String EXTRA_CONNECTION_PREFILL = "connection_prefill";

    public static final String ICON_LOCK_KEY = "AnyConnect";

    /**
     * Sends an implicit intent for the ACTION_SHOW_POPUP action carrying the message under the
     * POPUP_TEXT_KEY extra. The receiving activity presents it.
     */
    public static void PopupInfo(Context c, String title, String message) {
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
        i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", message);
        c.startActivity(i);
    }

    /**
     * Uses the localized app name as the title.
     */
    public static void PopupError(Context c, String message) {
        PopupInfo(c, UITranslator.getString(R.string.app_name), message);
    }

    /**
     * Supplies localized OK and logging button labels. The null intent makes the overload build
     * the logging-screen intent itself.
     */
    public static void OnTerminalError(Activity activity, String message) {
        OnTerminalError(activity, message, UITranslator.getString(R.string.ok), UITranslator.getString(R.string.logging_button_text), null);
    }

    /**
     * Logs the message, then builds and shows an alert on the activity's UI thread. Every outcome
     * (positive button, neutral button or cancel) removes the map entry and finishes the activity,
     * so the caller must treat the activity as ending. A null neutral label or intent gives a
     * logging button that opens the logging screen with the message. A null positive label becomes
     * the localized OK.
     */
    public static void OnTerminalError(final Activity activity, final String message, final String positiveButtonText, final String neutralButtonText, final Intent neutralButtonLaunchIntent) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Terminal error: " + message);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                String buttonText;
                Intent launchIntent;
                if (null == neutralButtonText || null == neutralButtonLaunchIntent) {
                    buttonText = UITranslator.getString(R.string.logging_button_text);
                    launchIntent = new Intent("com.cisco.anyconnect.vpn.android.LOGGING_SHOW_INTENT");
                    launchIntent.putExtra(LOGGING_KEY_MESSAGE, message);
                } else {
                    buttonText = neutralButtonText;
                    launchIntent = neutralButtonLaunchIntent;
                }

                String positiveText;
                if (null == positiveButtonText)
                    positiveText = UITranslator.getString(R.string.ok);
                else
                    positiveText = positiveButtonText;

                // Only one terminal dialog stays open per component; any exception from dismissing
                // the earlier one is logged and ignored.
                Dialog existingDialog = mTerminalErrorDialogs.get(activity.getComponentName());
                if (null != existingDialog) {
                    try {
                        existingDialog.dismiss();
                    } catch (Exception e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Exception on Dialog Disimiss");
                    }
                }
                AlertDialog.Builder newDialog = new AlertDialog.Builder(activity);
                newDialog.setTitle(UITranslator.getString(R.string.app_name));
                newDialog.setMessage(message);
                newDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mTerminalErrorDialogs.remove(activity.getComponentName());
                        activity.finish();
                    }
                });
                // Copied into a final local so the anonymous listener below can capture it.
                final Intent intent = launchIntent;
                // The target activity is started before this one finishes, so the new screen opens
                // from a live activity.
                newDialog.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.startActivity(intent);
                        mTerminalErrorDialogs.remove(activity.getComponentName());
                        activity.finish();
                    }
                });
                newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mTerminalErrorDialogs.remove(activity.getComponentName());
                        activity.finish();
                    }
                });
                try {
                    // The dialog is stored only after show() succeeds. If show() throws, the
                    // exception is logged and nothing is recorded, so no stale entry remains.
                    Dialog dlg = newDialog.show();
                    mTerminalErrorDialogs.put(activity.getComponentName(), dlg);
                } catch (Exception e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception upon showing error dialog.");
                }
            }
        });
    }

    /**
     * Context.getDir returns a private directory for the name "bin" and creates it if it does not
     * exist yet.
     */
    public static File GetBinDir(Context c) {
        return c.getDir("bin", Context.MODE_PRIVATE);
    }

    /**
     * Joins the executable path and the command with a single space, e.g. "<bin dir>/busybox ls".
     */
    public static String GetBusyBoxCmd(Context c, String cmd) {
        return GetBusyboxPath(c) + " " + cmd;
    }

    public static String GetBusyboxPath(Context c) {
        return GetBinDir(c).getAbsolutePath() + File.separator + "busybox";
    }

    /**
     * Only builds the path <files dir>/profiles/profile.xml; it neither checks nor creates the
     * file.
     */
    public static File GetProfile(Context context) {
        return new File(context.getFilesDir().getAbsoluteFile() + File.separator + "profiles" + File.separator + "profile.xml");
    }

    /**
     * A hidden file in a subdirectory of the files directory; GetGlobalPreferences uses the same
     * directory with a different name.
     */
    public static File GetUserPreferences(Context context) {
        return new File(context.getFilesDir().getAbsoluteFile() + File.separator + "cisco" + File.separator + ".anyconnect");
    }

    public static File GetGlobalPreferences(Context context) {
        return new File(context.getFilesDir().getAbsoluteFile() + File.separator + "cisco" + File.separator + ".anyconnect_global");
    }

    /**
     * The parent of the files directory is the app's data directory. Its
     * shared_prefs/UserPreferences.xml is the XML backing the USER_PREFERENCES_FILENAME
     * preferences.
     */
    public static File GetAndroidPreferences(Context context) {
        return new File(context.getFilesDir().getParentFile() + File.separator + "shared_prefs" + File.separator + "UserPreferences.xml");
    }

    public static File GetTempDir(Context context) {
        return context.getDir("temp", Context.MODE_PRIVATE);
    }

    /**
     * Returns the native library directory with a trailing "/", or null if the package lookup
     * throws NameNotFoundException.
     */
    public static String GetSNAKDir(Context context) {
        String libDir = null;
        try {
            libDir = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0).nativeLibraryDir +
                    "/";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return libDir;
    }

    /**
     * True only for API levels 11, 12 and 13.
     */
    public static boolean IsHoneycomb() {
        int buildVer = Build.VERSION.SDK_INT;
        return HONEYCOMB_VERSION_BUILD_CODE == buildVer
                || HONEYCOMB_MR1_VERSION_BUILD_CODE == buildVer
                || HONEYCOMB_MR2_VERSION_BUILD_CODE == buildVer;
    }

    /**
     * Shared static formatters using the default locale and time zone; the details format adds
     * 24-hour time and a zone name.
     */
    public static SimpleDateFormat CERT_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    public static SimpleDateFormat CERT_DATE_FORMAT_DETAILS = new SimpleDateFormat("MM/dd/yyyy HH:mm z");

    /**
     * The subdirectory name that GetLogsDir creates under the files directory.
     */
    public static String LOGS_DIR = "logs";

    /**
     * commit() writes synchronously and returns false on failure; a failure is only logged, and
     * the caller is not told.
     */
    public static void SetUserPreference(Context c, String key, boolean value) {
        SharedPreferences sharedPrefs = c.getSharedPreferences(USER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        boolean stat = editor.commit();
        if (!stat)
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to save preference: key=" + key + " value=" + value);
    }

    /**
     * Returns false for any key that has never been stored.
     */
    public static boolean GetUserPreference(Context c, String key) {
        SharedPreferences sharedPrefs = c.getSharedPreferences(USER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(key, false);
    }

    /**
     * Writes only the MMS acknowledgement key; the HIPRI and NAT64 acknowledgement keys are not
     * touched here.
     */
    public static void SetUserHasOptedOutOfServiceImpactWarning(Context c, boolean optOut) {
        SharedPreferences sharedPrefs = c.getSharedPreferences(USER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(USER_PREFERENCES_KEY_MMS_SERVICE_IMPACT_ACK, optOut);
        boolean stat = editor.commit();
        if (!stat)
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to commit user acceptance of service impact warning");
    }

    public static boolean HasUserOptedOutOfServiceImpactWarning(Context c) {
        SharedPreferences sharedPrefs = c.getSharedPreferences(USER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(USER_PREFERENCES_KEY_MMS_SERVICE_IMPACT_ACK, false);
    }

    /**
     * Returns "x86/" on x86 devices and "armeabi/" otherwise, based on the ABI check in
     * Prerequisites.
     */
    public static final String getNativeAssetsPath() {
        return Prerequisites.isX86ABI() ? "x86" + File.separator : "armeabi" + File.separator;
    }

    /**
     * Appends "bin" to the ABI folder, e.g. "armeabi/bin".
     */
    public static final String getNativeAssetsBinPath() {
        return getNativeAssetsPath() + "bin";
    }

    /**
     * mkdir creates only the last path level, which is enough because getFilesDir supplies the
     * parent. Its result is not checked, so the returned directory may not exist.
     */
    public static File GetLogsDir(Context context) {
        File logsDir = new File(context.getFilesDir(), LOGS_DIR);
        if (!logsDir.exists()) {
            logsDir.mkdir();
        }
        return logsDir;
    }
}
