/*
 * Gathers the string literals that the VPN service and the UI components must share: Intent
 * actions, the keys of extras and bundle entries, close-page URIs, paths of native component
 * archives and a package name, along with a few integer notification IDs. A sender sets one of
 * these actions on an Intent and puts its payload under the matching key, and the receiver filters
 * on the same action and reads the payload by the same key. Both sides work only if they use
 * identical text, so one class holds every value. Nearly all members are static final, so they are
 * shared by every caller and need no instance.
 */
package com.cisco.anyconnect.vpn.android.service;

/**
 * These constants specify string values used to:
 *
 * <br>
 * <br>
 * - Send intents between the VPN service and the UI Activities
 */
public class VpnActivityGlobals
{
    // Intent actions used to show activities and pass results
    public static final String ABOUT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.ABOUT_SHOW_INTENT";
    /**
     * Holds exactly the same string as AUTHENTICATION_RESULT_USER_PROMPTS further down. Code that
     * uses either constant, as an action or as an extra key, refers to the same text, and editing
     * one of the two values without the other would separate them.
     */
    public static final String AUTHENTICATION_RESULT_INTENT = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS";
    /**
     * Actions and extras match only when the strings are equal, case included. A static final
     * String set to a literal is a compile-time constant, so the Java compiler copies its value
     * into each class that reads it, and a new value reaches those classes only after they are
     * recompiled.
     */
    public static final String AUTHENTICATION_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT";
    public static final String BANNER_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT";
    public static final String BANNER_RESULT_BANNER_ACCEPTED_INTENT = "com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED";
    public static final String CERTIFICATE_EDITOR_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_EDITOR_SHOW_INTENT";
    public static final String CERTIFICATE_MANAGEMENT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_MANAGEMENT_SHOW_INTENT";
    public static final String CERTIFICATE_SUMMARY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT";
    public static final String CERTIFICATE_URI_IMPORT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_URI_IMPORT_SHOW_INTENT";
    public static final String CHECKBOXPREFERENCE_RESULT_TYPE_KEY = "com.cisco.anyconnect.vpn.android.CHECKBOXPREFERENCE_RESULT_TYPE_KEY";
    public static final String COMPONENT_INSTALLER_INSTALL_NATIVE_ONLY = "com.cisco.anyconnect.vpn.android.COMPONENT_INSTALLER_INSTALL_NATIVE_ONLY";
    /**
     * The four CONNECTION_ACTIVITY_ keys carry the full package prefix. None of them can equal one
     * of the short keys declared below, such as "uri" or "CertHash", so all of them can go into
     * one bundle without replacing each other.
     */
    public static final String CONNECTION_ACTIVITY_CONNECT_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CONNECT_KEY";
    public static final String CONNECTION_ACTIVITY_CREDENTIALS_PREFILL_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CREDENTIALS_PREFILL_KEY";
    public static final String CONNECTION_ACTIVITY_ONERROR_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONERROR_KEY";
    public static final String CONNECTION_ACTIVITY_ONSUCCESS_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONSUCCESS_KEY";
    public static final String CONNECTION_EDITOR_ADVANCED_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_ADVANCED_SHOW_INTENT";
    public static final String CONNECTION_EDITOR_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT";
    public static final String CONNECTION_SELECTOR_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_SELECTOR_SHOW_INTENT";
    public static final String CONNECTION_SUMMARY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_SUMMARY_SHOW_INTENT";
    public static final String DIAGNOSTICS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.DIAGNOSTICS_SHOW_INTENT";
    public static final String DETAILED_STATS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.DETAILED_STATS_SHOW_INTENT";
    public static final String FILE_PICKER_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.FILE_PICKER_SHOW_INTENT";
    public static final String IMPORT_CERTIFICATE_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.IMPORT_CERTIFICATE_SHOW_INTENT";
    public static final String LISTPREFERENCE_RESULT_TYPE_KEY = "com.cisco.anyconnect.vpn.android.LISTPREFERENCE_RESULT_TYPE_KEY";
    public static final String LOGGING_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOGGING_SHOW_INTENT";
    public static final String LOGGING_PROBLEM_STEPS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOGGING_PROBLEM_STEPS_SHOW_INTENT";
    public static final String CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME = "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME";
    public static final String PRIMARY_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_INTENT";
    public static final String PRIMARY_ACTIVITY_SHOW_MMS_IMPACT_WARNING = "com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_MMS_IMPACT_WARNING";
    public static final String PRIMARY_ACTIVITY_EXIT_APPLICATION = "com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_EXIT_APPLICATION";
    public static final String PRIMARY_ACTIVITY_ACTION_CONNECT_INTENT = "com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_ACTION_CONNECT_INTENT";
    public static final String PROFILE_MANAGEMENT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.PROFILE_MANAGEMENT_SHOW_INTENT";
    /**
     * "uri" is also the value of CERTIFICATE_URI_IMPORT_RESULT_URI. If both are put into one
     * bundle, the second put replaces the first, because a bundle holds one value per key.
     */
    public static final String PROFILE_URI_IMPORT_RESULT_URI = "uri";
    public static final String PROFILE_URI_IMPORT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.PROFILE_URI_IMPORT_SHOW_INTENT";
    public static final String SETTINGS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT";
    public static final String STATS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.STATS_SHOW_INTENT";
    public static final String LOCALIZATION_MANAGEMENT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SHOW_INTENT";
    public static final String LOCALIZATION_MANAGEMENT_SERVER_IMPORT = "com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SERVER_IMPORT";
    public static final String LOCALIZATION_SERVER_IMPORT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOCALIZATION_SERVER_IMPORT_SHOW_INTENT";
    /**
     * Short, unprefixed result keys. The langcode and address keys differ from each other, so one
     * result bundle can carry both values side by side.
     */
    public static final String LOCALIZATION_SERVER_IMPORT_RESULT_LANGCODE = "langcode";
    public static final String LOCALIZATION_SERVER_IMPORT_RESULT_ADDRESS = "address";
    public static final String VPN_AGENT_DETACHED_INTENT = "com.cisco.anyconnect.vpn.android.VPN_AGENT_DETACHED_INTENT";
    public static final String VPN_SERVICE_START_INTENT = "com.cisco.anyconnect.vpn.android.VPN_SERVICE_START_INTENT";
    public static final String VPN_SERVICE_SHUTDOWN_INTENT = "com.cisco.anyconnect.vpn.android.VPN_SERVICE_SHUTDOWN_INTENT";
    public static final String VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS = "com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS";
    // Intent extra keys
    public static final String CERTIFICATE_SUMMARY_SHOW_KEY_CONFIRM_REASONS = "CONFIRM_REASONS";
    /**
     * A short key, unlike the prefixed actions above. Its value must be the same text on the side
     * that puts the object and on the side that reads it back.
     */
    public static final String CERTIFICATE_SUMMARY_SHOW_KEY_VPN_CERTIFICATE = "VpnCertificate";
    public static final String CERTIFICATE_SUMMARY_RESULT_IMPORT = "import_cert";
    public static final String CERTIFICATE_URI_IMPORT_RESULT_URI = "uri";
    public static final String CERTIFICATE_EDITOR_SHOW_CERT_HASH_KEY = "CertHash";
    public static final String CERTIFICATE_EDITOR_CERTIFICATE_AUTHENTICATION_MODE = "CertAuthMode";
    public static final String CERTIFICATE_EDITOR_RESULT_KEY_SELECTED_CERTIFICATE = "SelectedCertificate";
    public static final String CERTIFICATE_SUMMARY_SHOW_KEY_ALLOW_IMPORT = "allow_import";
    public static final String VPNCONNECTION_KEY = "VpnConnection";
    public static final String AUTHENTICATION_SHOW_KEY_USER_PROMPTS = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS";
    public static final String AUTHENTICATION_RESULT_USER_PROMPTS = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS";
    /**
     * Uses a different prefix from the keys next to it. Readers of this extra must use this exact
     * text, so bringing the prefix into line with the others would break the match with any code
     * that relies on the current value.
     */
    public static final String AUTHENTICATION_SHOW_KEY_USER_AGREEMENT = "com.cisco.anyconnect.ui.AUTHENTICATION_SHOW_KEY_USER_AGREEMENT";
    public static final String USER_PROMPT_DISPLAY_PROPERTY_VISIBLE = "visible";
    public static final String USER_PROMPT_DISPLAY_PROPERTY_EDITABLE = "editable";
    /**
     * BANNER_SHOW_KEY_PARENT_INFO has the same value, "ParentInfo". The two constants name one
     * bundle entry, and writing both into the same bundle leaves only the last value written.
     */
    public static final String AUTHENTICATION_SHOW_KEY_PARENT_INFO = "ParentInfo";
    public static final String BANNER_SHOW_KEY_PARENT_INFO = "ParentInfo";
    public static final String IMPORT_CERTIFICATE_RESULT_KEY_CERT_HASH = "cert_hash";
    public static final String IKE_AUTHENTICATION_TYPE_KEY = "com.cisco.anyconnect.vpn.android.IKE_AUTHENTICATION_TYPE_KEY";
    public static final String BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT = "com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT";
    // Public Constants
    /**
     * Uris that close the activity
     */
    static public final String URI_CLOSE = "anyconnect://close";
    /**
     * Uses the same scheme as URI_CLOSE but without the "//" after the colon. Checking a URI
     * against both strings covers either spelling of the close link.
     */
    static public final String URI_CLOSE2 = "anyconnect:close";
    /**
     * Intent action for the broadcast intent indicating stats update
     */
    static public final String UPDATE_STATS_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_STATS";
    /**
     * Bundle key for the VpnStats object as stored within the Intent bundle
     */
    static public final String UPDATE_STATS_KEY_STATS = "VpnStats";
    /**
     * Intent action for the broadcast intent indicating a change of state on the VPN service thread
     */
    static public final String UPDATE_STATE_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_STATE";
    /**
     * Bundle key for the StateInfo object as stored within the Intent bundle
     */
    static public final String UPDATE_STATE_KEY_STATEINFO = "StateInfo";
    /**
     * Follows the pattern of the UPDATE_STATS and UPDATE_STATE pairs above: a broadcast action
     * string plus a short key for the bundle entry that carries its payload. The same pairing
     * holds for the connect and disconnect progress constants that follow.
     */
    static public final String UPDATE_ACTIVE_CONNECTION_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_ACTIVE_CONNECTION";
    static public final String UPDATE_ACTIVE_CONNECTION_KEY_CONNECTION = "ActiveConnection";
    static public final String UPDATE_CONNECT_IN_PROGRESS_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS";
    static public final String UPDATE_CONNECT_IN_PROGRESS_KEY_STATE = "State";
    static public final String UPDATE_DISCONNECT_IN_PROGRESS_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_DISCONNECT_IN_PROGRESS";
    /**
     * The key text is literally "Boolean". Like every other key here, it is matched by exact
     * value, not by the type of the payload.
     */
    static public final String UPDATE_DISCONNECT_IN_PROGRESS_KEY_BOOLEAN = "Boolean";
    /**
     * Intent action for the broadcast intent indicating an update to the notice list
     */
    static public final String UPDATE_NOTICE_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_NOTICE";
    /**
     * Bundle key for the NoticeInfo objects as stored within the Intent bundle
     */
    static public final String UPDATE_NOTICE_KEY_NOTICEINFO = "NoticeInfo";
    static public final String UPDATE_CONNECTION_LIST_KEY_CONNECTION = "ConnList";
    static public String EXTRA_ACTIVITY_TITLE = "activity_title";
    static public final String UPDATE_WIDGET_CONFIG_CHANGED = "com.cisco.anyconnect.vpn.android.UPDATE_WIDGET_CONFIG_CHANGED";
    // Keys for the service impact popup
    static public final String KEY_SERVICE_IMPACT_TITLE = "service_impact_title";
    /**
     * The title and message keys are plain unprefixed strings that differ from each other, so both
     * fit in one bundle for the popup that SERVICE_IMPACT_POPUP_ACTIVITY_SHOW_INTENT shows.
     */
    static public final String KEY_SERVICE_IMPACT_MESSAGE = "service_impact_message";
    static public final String SERVICE_IMPACT_POPUP_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.SERVICE_IMPACT_POPUP_ACTIVITY_SHOW_INTENT";
    // Special strings for UI SM error link handling.
    static public final String DEVICE_INFO_NOT_AVAILABLE = "DeviceInfoUnavailable";
    /**
     * These values are plain identifiers, not prefixed actions. Code that compares an error link
     * against them must use the exact, case-sensitive text.
     */
    static public final String DEVICE_NOT_SUPPORTED = "UnsupportedDevice";
    static public final String OPERATION_TIMED_OUT = "OperationTimedOut";
    static public final String CREDENTIAL_DISPLAY_PROPERTIES = "CredentialDisplayPropterties";
    // Paths of the native component archives
    static public final String NATIVE_COMPONENT_ZIP_PATH = "NativeComponentArchives/vpnagentd/anyconnect_native_component.zip";
    /**
     * Each archive path has a matching .sign path in the same directory that differs only in the
     * file extension, and the _pie pair uses the same layout. Renaming a file in a pair means
     * updating both of its constants.
     */
    static public final String NATIVE_COMPONENT_SIGN_PATH = "NativeComponentArchives/vpnagentd/anyconnect_native_component.sign";
    static public final String NATIVE_COMPONENT_PIE_ZIP_PATH = "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie.zip";
    static public final String NATIVE_COMPONENT_PIE_SIGN_PATH = "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie.sign";
    public static final String VPN_AGENT_VERSION = "vpnagentver";
    /**
     * Equals the directory name "vpnagentd" inside the archive paths above. Changing this value
     * does not change those paths, which spell the name out on their own.
     */
    public static final String VPN_AGENT_SERVICE_NAME = "vpnagentd";

    public static final String ACTION_APP_INSTALL_COMPLETE = "com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE";
    //Intent for checkbox preference popup
    public static final String ACTION_SHOW_POPUP = "com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP";
    // Intent on popup result for checkbox preference
    public static final String ACTION_CHECKBOXPREF_RESULT = "com.cisco.anyconnect.vpn.android.ACTION_CHECKBOXPREF_RESULT";
    //Intent on popup result for  listpreference
    public static final String ACTION_LISTPREF_RESULT = "com.cisco.anyconnect.vpn.android.ACTION_LISTPREF_RESULT";
    //popup text
    public static final String POPUP_TEXT_KEY = "com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY";
    //popup text - is error message flag
    public static final String POPUP_TEXT_IS_ERROR_KEY = "com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY";
    public static final String POPUP_NEUTRAL_BUTTON_LABEL_KEY = "com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY";
    public static final String POPUP_NEUTRAL_BUTTON_INTENT_KEY = "com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY";
    //negative button label
    public static final String POPUP_NEGATIVE_BUTTON_LABEL_KEY = "com.cisco.anyconnect.vpn.android.POPUP_NEGATIVE_BUTTON_LABEL_KEY";
    //positive button - set this flag to disabled the popup buttons
    public static final String POPUP_POSITIVE_BUTTON_DISABLED = "com.cisco.anyconnect.vpn.android.POPUP_POSITIVE_BUTTON_DISABLED";
    //set this flag and send the intent to allow the popup dialog to be cancelable
    public static final String POPUP_IS_CANCELABLE = "com.cisco.anyconnect.vpn.android.POPUP_IS_CANCELABLE";
    /**
     * These two actions include ".service" in their prefix, unlike the other actions in this
     * class. Any filter or comparison must use this longer text.
     */
    public static final String HIPRI_INTERFACE_UP = "com.cisco.anyconnect.vpn.android.service.HIPRI_INTERFACE_UP";
    public static final String MMS_INTERFACE_UP = "com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP";
    //Intent file picker
    public static final String FILE_PICKER_KEY_FILE = "PICKED_FILE";
    public static final String FILE_PICKER_KEY_INSTRUCTION_TEXT = "INSTRUCTION_TEXT";
    public static final String KEY_BANNER_CERTIFICATE = "KEY_BANNER_CERTIFICATE";
    public static final String KEY_BANNER_STRING = "KEY_BANNER_STRING";
    /**
     * Has the same value, "CONFIRM_REASONS", as CERTIFICATE_SUMMARY_SHOW_KEY_CONFIRM_REASONS, so
     * either constant reads and writes the same extra.
     */
    public static final String KEY_BANNER_CONFIRM_REASONS = "CONFIRM_REASONS";
    public static final String KEY_BANNER_IMPORT_ALLOWED = "IMPORT_ALLOWED";
    public static final String KEY_BANNER_GENERIC_USAGE = "GENERIC_USAGE";
    /**
     * Holds a package name, not an action. A lookup by this name finds the other app only if the
     * installed package name is exactly this string.
     */
    public static final String NCHS_PACKAGE_NAME = "com.cisco.android.nchs";
    /**
     * The int constants 3336, 3332, 3333 and 3334 are all distinct. Android's NotificationManager
     * replaces a posted notification that has the same ID and tag, so any new ID must not reuse
     * one of these values.
     */
    public static final int KNOX_RECONNECT_NOTIFICATION_ID = 3336;
    public static final int MMS_IMPACT_NOTIFICATION_ID = 3332;
    public static final int SETTINGS_ID = 3333;
    // Notification ID for NAT64 handling.
    public static final int NAT464_IMPACT_NOTIFICATION_ID = 3334;
}
