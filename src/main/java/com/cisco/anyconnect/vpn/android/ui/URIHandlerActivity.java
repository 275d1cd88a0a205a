/*
 * Turns an "anyconnect:" URI delivered by an intent into one VPN client action: connect,
 * disconnect, create a connection entry, import a certificate, profile or localization data, or
 * close. Work starts only after the NCHS service binds and the EULA has been accepted. Then the
 * RemoteControl preference is checked, and the URI is parsed into mAction, mParameters and the
 * onsuccess and onerror lists and validated before the VPN service connection is activated. When
 * that service connects, processURI either asks the user first or acts at once, handing off to
 * ConnectionUtils or an importer. Every outcome funnels through exitActivity, which acts only on
 * its first call, while the interface callbacks let helpers show spinners and dialogs and register
 * prompt handlers or certificate listeners through this activity.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.anyconnect.ui.PrimaryActivity;
import com.cisco.anyconnect.ui.UserAgreementFragment;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IImportListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ClientCertImporter;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ConnectionUtils;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.IImportOperationCB;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ImportTypes;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ProfileImporter;
import com.cisco.anyconnect.vpn.android.ui.helpers.RemoteControlMode;
import com.cisco.anyconnect.vpn.android.ui.preferences.LocalPersistenceManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.JniHashMap;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements IImportOperationCB so that ConnectionUtils, ClientCertImporter and ProfileImporter,
 * which all receive this activity, can report progress and register handlers through it. The user
 * agreement fragment reports its result through UserAgreementCallback.
 */
public class URIHandlerActivity extends ACActivity implements IImportOperationCB, com.cisco.anyconnect.ui.UserAgreementFragment.UserAgreementCallback
{
    private final static String ENTITY_NAME = "URIHandlerActivity";
    /**
     * Has the same value as the platform's Intent.FLAG_ACTIVITY_CLEAR_TASK, which only exists from
     * Honeycomb on, so every use is guarded by an SDK version check.
     */
    private final static int FLAG_ACTIVITY_CLEAR_TASK = 0x8000;
    /**
     * Key passed to NchsUtils.SetDisplayNotification in onDestroy to switch this activity's
     * notification off.
     */
    private final static String ICON_LOCK_KEY = "URIHandlerActivity";
    
    /**
     * Decoded query parameters keyed by the lowercased name, excluding onsuccess and onerror. A
     * repeated name keeps only its last value.
     */
    private HashMap<String, String> mParameters = new HashMap<String, String>();
    /**
     * Set by parseURI from the URI host. It drives validateParameters, getPromptMessage and
     * processAction.
     */
    private Actions mAction;
    
    /**
     * Every onsuccess value, in URI order and with duplicates kept, handed to ConnectionUtils for
     * connect and disconnect.
     */
    private final ArrayList<String> mOnSuccessList = new ArrayList<String>();
    private final ArrayList<String> mOnErrorList = new ArrayList<String>();
    /**
     * Read from preferences in startParseUri. processURI uses it to choose between asking the user
     * and acting directly.
     */
    private RemoteControlMode mRemoteControlMode;
    
    /**
     * Kept in fields so onDestroy can cancel an import still running when the activity goes away.
     */
    private ClientCertImporter mCertImporter;
    private ProfileImporter mProfileImporter;
    /**
     * Set only after the service accepts a server localization request. The import listener acts
     * only while it is true.
     */
    private boolean mIsLocalizationImportRequested;
    
    private INetworkComponentHostService mNCHS;
    private ServiceConnection mNCHSConnection;
    
    /**
     * The dialog currently showing, either the action prompt or an import alert, so onDestroy can
     * cancel it.
     */
    private AlertDialog mDialog;
    /**
     * Progress spinner for an import. It is created by ImportStartCB or requestImportLocalization
     * and dismissed when the import ends or in onDestroy.
     */
    private ProgressDialog mSpinner;
    /**
     * The prompt handler stays in mCurrentPromptHandler while the flag tracks whether the service
     * currently holds it. This lets onStop unregister it and onResume register it again.
     */
    private IPromptHandler mCurrentPromptHandler;
    private boolean mIsPromptHandlerRegistered;
    
    /**
     * Serializes Activate and Deactivate on the VPN service connection between startParseUri and
     * onDestroy.
     */
    private final Object mVPNServiceLock = new Object();
    private IVpnService mVpnService;
    /**
     * Set by the first exitActivity run so that later calls, for example a second failure report,
     * do nothing.
     */
    private boolean mExitInProgress = false;
    
    /**
     * Holds only the listeners the service accepted, so OnServiceWillDisconnect unregisters
     * exactly those.
     */
    private List<ICertificateListener> mCertificateListeners = new LinkedList<ICertificateListener>();
    /**
     * Prompt values supplied as prefill_ parameters on a connect URI. It stays null when none are
     * given or the map can't be built.
     */
    private JniHashMap mPrefill;
     
    /**
     * A query name is this prefix plus a PromptEntry name. Any key containing it anywhere has its
     * value masked as **** in the logs.
     */
    private static final String PREFILL_PREFIX = "prefill_";  
    private UserAgreementFragment mEulaFrag = null;
    
    /**
     * Receives import results from the VPN service. Only the server localization result is acted
     * on, and the other two callbacks are logged and ignored.
     */
    private IImportListener mImportListener = new IImportListener.Stub()
    {
        @Override
        public void RestoreDefaultL10nDataCB(boolean status) throws RemoteException
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ignoring unexpected ImportDefaultL10nDataCB");
        }
        
        @Override
        public void ImportServerL10nDataCB(final boolean status) throws RemoteException
        {
            // Binder callbacks arrive off the UI thread, so dismissing the spinner and exiting are
            // posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Ignores results for requests this activity didn't make. Clearing the flag
                    // first means a repeated callback can't dismiss or exit twice.
                    if (mIsLocalizationImportRequested)
                    {
                        mIsLocalizationImportRequested = false;
                        mSpinner.dismiss();
                        // On success exitActivity shows an informational popup, and on failure it
                        // shows a terminal error, each with the translated message.
                        exitActivity(status, status ? UITranslator.getString(R.string.tool_localization_server_import_success_msg) : 
                            UITranslator.getString(R.string.tool_localization_server_import_failure_msg));
                    }
                }
            });
        }
        
        public void DeleteL10nDataCB(boolean status) throws RemoteException
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ignoring unexpected DeleteL10nDataCB");
        }
    };
    
    /**
     * Wraps the VPN service binding. OnServiceConnected stores the service and starts processURI,
     * so URI handling runs only after Activate in startParseUri succeeds and the bind completes.
     */
    private ServiceConnectionManager mVPNServiceConnection = new ServiceConnectionManager(
        new ServiceConnectionCB(URIHandlerActivity.this)
        {
            @Override
            public void OnServiceConnected(IVpnService vpnService)
            {
               mVpnService =  vpnService;
               processURI();
            }

            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean forceShutdown, String message)
            {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceWillDisconnect");
                try
                {
                    for (ICertificateListener listener : mCertificateListeners)
                    {
                        if (false == vpnService.UnregisterCertificateListener(listener))
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterCertificateListener failed");
                        }
                    }
                    
                    vpnService.UnregisterImportListener(mImportListener);
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                            "RemoteException occurred while unregistering callbacks");
                }
            }

        }
    );
    
    /**
     * Processes the URI retrieved from the intent if service is available
     */
    private void processURI()
    {
        if(null == mVpnService)
           AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,"Unexpected: VPN service is null");
        else
        {
            // Prompt shows a confirmation dialog and waits, and Enabled performs the action at
            // once. Any other mode ends with a terminal error that offers a button to open the
            // settings screen.
            switch (this.mRemoteControlMode)
            {
                case Prompt:
                    // False only when getPromptMessage produced no text. In the named-connection
                    // case that method has already called exitActivity, so this second exit does
                    // nothing because of mExitInProgress.
                    if (!promptForAction())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Failed to perform the requested action: " + mAction.toString().toLowerCase());
                        exitActivity(false, "Failed to perform the requested action: " + mAction.toString().toLowerCase());    
                        return;
                    }
                    break;
                case Enabled:
                    processAction();
                    break;
                default:
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteControlMode: " + mRemoteControlMode.name() + " was not explictly handled. will not continue");
                    // The settings intent is handed to the terminal error as the action of its
                    // second button.
                    Intent intent = new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
                    else
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    exitActivity(false, UITranslator.getString(R.string.remote_control_is_disabled), 
                                        UITranslator.getString(R.string.keep_me_safe_button_label),
                                        UITranslator.getString(R.string.change_settings_button_label),
                                        intent);

                    return;
            }
            // Listen for localization import results
            try 
            {
                // Registered after the action was dispatched or prompted, so the result of a
                // server localization import can reach mImportListener. A refused registration
                // ends the activity.
                boolean stat = mVpnService.RegisterImportListener(mImportListener);
                if (!stat)
                    exitActivity(false, UITranslator.getString(R.string.failed_to_connect_to_service));
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
                exitActivity(false, UITranslator.getString(R.string.failed_to_connect_to_service));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");

        super.onCreate(savedInstanceState);
        // All further work waits for the NCHS connection callback set up here.
        completeCreate();
    }

    private void completeCreate()
    {
        mNCHSConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // A null interface leads to an unbind, and then the URI is never parsed on this
                // path.
                mNCHS = INetworkComponentHostService.Stub.asInterface(service);
                if (null == mNCHS)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get NCHS interface.");
                    unbindService(this);
                }
                else // Parse the URI if the EULA was accepted, otherwise ask for it first
                {   
                    // The "eula" flag in the private "UserPreferences" file defaults to false, so
                    // the agreement is shown until the user accepts it once.
                    SharedPreferences p = getSharedPreferences("UserPreferences",
                            Context.MODE_PRIVATE);
                    boolean isApproved = p.getBoolean("eula", false);
                    if (isApproved)
                    {
                        startParseUri();
                    }
                    else
                    {
                        promptEula();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "lost NCHS service");
                // Clearing mNCHS makes onDestroy skip the notification reset and the second
                // unbind.
                mNCHS = null;
                unbindService(this);
            }
        };
        
        // BIND_AUTO_CREATE starts the service if needed. A failed bind is only logged, and the
        // activity then waits with no callback to continue.
        boolean status = bindService(new Intent(this, NetworkComponentHostService.class), mNCHSConnection, Context.BIND_AUTO_CREATE);
        if (!status)
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "failed to bind to NCHS service");

    }
    
    /**
     * Checks the remote control setting and, if allowed, parses the URI from the intent
     * and connects to the VPN service
     */
    private void startParseUri()
    {
        // Entry point once the EULA is accepted, reached from the NCHS callback, from onNewIntent
        // or after agreement. It returns before the action runs, because the action starts later
        // from the VPN service connection callback.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "UserPreferences", Context.MODE_PRIVATE);
        LocalPersistenceManager local = new LocalPersistenceManager(sharedPrefs);
        // A missing RemoteControl value counts as Disabled.
        String remotePref = local.GetStringProperty("RemoteControl", RemoteControlMode.Disabled.name());
        try
        {
            // valueOf needs the exact constant name. An unknown stored value is reset to Disabled
            // and written back, so later launches read a valid value.
            this.mRemoteControlMode = RemoteControlMode.valueOf(remotePref);
        }
        catch (IllegalArgumentException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IllegalArgumentException", e);
            this.mRemoteControlMode = RemoteControlMode.Disabled;
            local.SetStringProperty("RemoteControl", RemoteControlMode.Disabled.name());
        }
        
        // Disabled stops before any parsing or service binding. The user sees the refusal with a
        // keep-safe button and a change-settings button that opens the settings screen.
        if (RemoteControlMode.Disabled == mRemoteControlMode)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteControl not enabled, telling user");
            Intent intent = new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
            else
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            exitActivity(false, UITranslator.getString(R.string.remote_control_is_disabled), 
                                UITranslator.getString(R.string.keep_me_safe_button_label),
                                UITranslator.getString(R.string.change_settings_button_label),
                                intent);
            
        }
        else
        { 
            String anyConnectURI = getIntent().getDataString();
            // The same instance can be reused through onNewIntent, so state from an earlier URI is
            // cleared before parsing the new one.
            this.mPrefill = null;
            mParameters.clear();
            mOnSuccessList.clear();
            mOnErrorList.clear();
            if (!parseURI(anyConnectURI))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, getString(R.string.anyconnect_uri_parse_failed));
                exitActivity(false, UITranslator.getString(R.string.anyconnect_uri_parse_failed));
            }
            else
            {
                synchronized(mVPNServiceLock)
                {
                    // Activate starts the VPN service binding, and processURI runs when it
                    // connects. If it fails, the activity exits with a connection error.
                    if (!mVPNServiceConnection.Activate())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, getString(R.string.failed_to_connect_to_service));
                        exitActivity(false, UITranslator.getString(R.string.failed_to_connect_to_service));
                    }
                }
            }
        }
    }

    /**
     * Parses the incoming URI data
     * 
     * @param link AnyConnect URI
     * @return true if the URI uses the "anyconnect" scheme and its action and parameters are valid, false otherwise
     */
    private boolean parseURI(String link)
    {
        boolean isValid = false;
        
        if (null == link)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid null AnyConnect URI.");
        }
        else
        {
            if (link.matches("anyconnect:[^/]+"))
            {
                link = link.replaceFirst(":", "://");
            }
            
            URI uri;
            try
            {
                uri = new URI(link);
            }
            catch (URISyntaxException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid URI syntax: " + link, e);
                return false;
            }
    
            String scheme = uri.getScheme();
            if (!scheme.equals("anyconnect"))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid scheme: " + scheme + ". Must be \"anyconnect\".");
            }
            else 
            {
                // The host part names the action. stringToEnum matches it case-insensitively and
                // accepts '-' for '_'.
                String action = uri.getHost();
                try
                {
                    this.mAction = Actions.stringToEnum(action);
                }
                catch (IllegalArgumentException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid action: " + action);
                    return false;
                }
                
                // A copy of the command for the log, with prefill values masked.
                StringBuilder logMsg = new StringBuilder();
                logMsg.append("anyconnect://" + action);
                
                // The raw query is split before decoding, so an encoded "&" or "=" inside a value
                // stays part of that value. For example "name=a%26b" gives name "a&b".
                String query = uri.getRawQuery();
                if (query != null)
                {
                    logMsg.append("?");
                    String[] parameters = query.split("&");
                    
                    String paramDelim = "";
                    for (String param : parameters)
                    {
                        // Trailing empty strings are dropped by split, so "host=" yields one
                        // element and "a=b=c" yields three. Both reject the whole URI, which means
                        // values can't be empty and a literal "=" must be sent as %3D.
                        String[] attrib = param.split("=");
                        
                        if (attrib.length != 2)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid parameter format. Must be in the form 'name=value': " + logMsg.toString());
                            return false;
                        }
                        
                        String key, value;
                        try
                        {
                            // The name is lowercased before decoding to match the lowercase
                            // VpnUriParameter names. URLDecoder also turns '+' into a space.
                            key = URLDecoder.decode(attrib[0].toLowerCase(), "UTF-8");
                            value = URLDecoder.decode(attrib[1], "UTF-8");
                            
                            // Prefilled credentials are masked in the logs
                            String logValue = "****";
                            if (!key.contains(PREFILL_PREFIX))
                            {
                                logValue = value;                                
                            }
                            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "key=" + key + " value=" + logValue);
                            logMsg.append(paramDelim + key + "=" + logValue);
                            paramDelim = "&";
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to decode parameter: " + param);
                            return false;
                        }
                        
                        // onsuccess and onerror may repeat and are kept in order. Every other name
                        // goes into mParameters, where a later value replaces an earlier one.
                        if (VpnUriParameter.ON_SUCCESS.toString().equals(key))
                        {
                            mOnSuccessList.add(value);
                        }
                        else if (VpnUriParameter.ON_ERROR.toString().equals(key))
                        {
                            mOnErrorList.add(value);
                        }
                        else
                        {
                            mParameters.put(key, value);
                        }
                    }
                }
                
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Received command: " + logMsg.toString());
                
                // Validation runs after the whole query is read, because its rules depend on
                // combinations of parameters.
                if (!validateParameters())
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid URI parameters: " + logMsg.toString());
                }
                else
                {
                    isValid = true;
                }
            }
        }
        
        return isValid;
    }
    
    /**
     * Ensures we have the minimum parameters required to form a valid request
     * 
     * @return true if parameters are valid, false otherwise
     */
    private boolean validateParameters()
    {
        // Returns true only when the parameters needed by mAction are present. For CONNECT it also
        // builds mPrefill as a side effect.
        boolean status = false;
        
        switch (mAction)
        {
            case CONNECT:
            {
                HashMap<String, String> creds = new HashMap<String, String>();
                String value;
                String key;
                // For each known prompt entry name, the prefixed parameter is looked up. Keys in
                // creds drop the prefix so they match the prompt entry names.
                for(String entry : PromptEntry.PROMPT_ENTRY_NAMES)
                {
                    key = PREFILL_PREFIX + entry;
                    value = mParameters.get(key);
                    if (null != value)
                    {
                        // A prefill that is blank after trimming rejects the whole URI rather than
                        // being skipped.
                        if (value.trim().equals(""))
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Prefill passed with empty contents: " + key);
                            return false;
                        }
                        
                        creds.put(entry, value);
                    }
                }
                
                // mPrefill is created only when at least one prefill was given. If JniHashMap
                // creation fails, the connect goes ahead without prefilled values instead of
                // failing.
                if (creds.size() > 0)
                {
                    try
                    {
                        this.mPrefill = new JniHashMap(creds);
                    }
                    catch (JniHashMap.JniHashMapCreateException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to create prefill map", e);
                        this.mPrefill = null;
                    }
                }
                
                // Every onsuccess and onerror URI must be well formed
                for (String onSuccess : mOnSuccessList)
                {
                    // parseURIpara only checks for "close" or a non-empty scheme before the first
                    // colon. A failure shows an error popup here, and the caller then exits the
                    // activity.
                    if (null != onSuccess && !parseURIpara(onSuccess.trim()))
                    {
                        Globals.PopupError(this, UITranslator.getString(R.string.anyconnect_uri_parse_failed));
                        return false;
                    }
                }
                for (String onError : mOnErrorList)
                {
                    if (null != onError && !parseURIpara(onError.trim()))
                    {
                        Globals.PopupError(this, UITranslator.getString(R.string.anyconnect_uri_parse_failed));
                        return false;
                    }
                }
                status = true;
                break;
            }
            case DISCONNECT:
                status = true;
                break;
            // Both name and host must be present. USECERT, CERT_COMMON_NAME, PROTOCOL and
            // AUTHENTICATION are optional and get defaults in processCreate.
            case CREATE:
                if (null == mParameters.get(VpnUriParameter.NAME.toString()) ||
                    null == mParameters.get(VpnUriParameter.HOST.toString()))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Missing parameters, must specify both name and host. Cannot process the 'create' action.");    
                }
                else
                {
                    status = true;
                }
                break;
            // The type must pass ImportTypes.isValid. A localization import needs a host, and its
            // lang is checked later in requestImportLocalization. The other types need a uri whose
            // scheme FileRetriever supports.
            case IMPORT:
            {
                String type = mParameters.get(VpnUriParameter.TYPE.toString());
                
                if (null == type)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null type passed");
                }
                else if (!ImportTypes.isValid(type))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid 'type' parameter: " + type);    
                }
                else if (type.equals(ImportTypes.localization.toString()))
                {
                    String host = mParameters.get(VpnUriParameter.HOST.toString());
                    if(null == host)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null host passed");
                    }
                    else
                    {
                        status = true;
                    }
                }
                else 
                {
                    String uri = mParameters.get(VpnUriParameter.URI.toString());    
                    if (null == uri)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null uri passed");
                    }
                    else
                    {
                        String scheme;
                        try
                        {
                            // indexOf returns -1 when "://" is absent, and substring(0, -1)
                            // throws. For example "cert.p12" is caught as an invalid uri.
                            scheme = uri.substring(0, uri.indexOf("://"));
                        }
                        catch (IndexOutOfBoundsException e)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid uri parameter: " + uri, e);
                            status = false;
                            // break leaves the switch with status false.
                            break;
                        }
                        if (!FileRetriever.SupportedURISchemes.isValid(scheme))
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unsupported scheme in uri parameter: ." + uri);    
                        }
                        else
                        {
                            status = true;    
                        }
                    }
                }
                break;
            }
            case CLOSE:
                status = true;
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "anyconnect://close url received");    
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid 'action' type.");
                break;
        }

        return status;
    }
    
    /**
     * Displays an action prompt based on the request
     * 
     * @return true if prompt was displayed, false otherwise
     */
    private boolean promptForAction()
    {
        // The dialog can't be dismissed by back or an outside touch, so the flow continues only
        // through Yes, which runs processAction, or No, which exits silently. Returning true means
        // only that the dialog was shown.
        boolean shown = false;
        
        String promptMsg = getPromptMessage();
        if (null == promptMsg)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get a prompt message to display.");
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(promptMsg)
                .setCancelable(false)
                .setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        mDialog = null;
                        processAction();
                    }
                })
                .setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        mDialog = null;
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "User declined to continue with the import.");
                        // A null message makes exitActivity set RESULT_CANCELED and finish without
                        // showing anything.
                        exitActivity(false, null);
                    }
                });
            
            AlertDialog alert = builder.create();
            // Stored so onDestroy can cancel it if the activity is destroyed while the question is
            // open.
            this.mDialog = alert;
            alert.show();
            
            shown = true;
        }
        
        return shown;
    }
    
    /**
     * Builds the confirmation text for mAction, ending with the "want to allow" question. Returns
     * null when no text applies.
     */
    private String getPromptMessage()
    {
        String text = null;
        String msg;
        
        switch (this.mAction)
        {
            case CONNECT:
                String name = mParameters.get(VpnUriParameter.NAME.toString());
                String host = mParameters.get(VpnUriParameter.HOST.toString());
                // Looks up an existing connection by name and host on the VPN service. For
                // example, with only host given and no match, the user is asked to create and
                // connect to that host.
                VpnConnection matchingConnection = ConnectionUtils.getConnection(name, host, mVpnService);
                if ((null == name) && (null == host))
                    msg = UITranslator.getString(R.string.connect_to_active_conn);
                else if (matchingConnection != null)
                    msg = String.format(UITranslator.getString(R.string.connect_to), matchingConnection.GetHost());
                else if (null != host)
                    msg = String.format(UITranslator.getString(R.string.create_and_connect), host);
                else
                {
                    // A name with no match and no host can't be created. The activity exits here,
                    // and the null return leads processURI to another exit call, which the exit
                    // guard ignores.
                    exitActivity(false, UITranslator.getString(R.string.create_conn_missing_host));
                    return text;
                }

                break;
            case DISCONNECT:
                msg = UITranslator.getString(R.string.disconnect_prompt);
                break;
            case CREATE:
                // Validation already guaranteed a host for CREATE.
                msg = String.format(UITranslator.getString(R.string.create_conn_prompt), mParameters.get(VpnUriParameter.HOST.toString()));
                break;
            case IMPORT:
            
                String typeStr = mParameters.get(VpnUriParameter.TYPE.toString());
                // The type already passed validation, so valueOf on the lowercased string is
                // expected to find a constant.
                ImportTypes type = ImportTypes.valueOf(typeStr.toLowerCase());
                
                switch(type)
                {
                    case pkcs12:
                        msg = UITranslator.getString(R.string.import_certificate_prompt);
                        break;
                    case profile:
                        msg = UITranslator.getString(R.string.import_profile_prompt);
                        break;
                    case localization:
                        msg = UITranslator.getString(R.string.import_localization_prompt);
                        break;
                    default:
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type:" + type.name());
                       return text;                
                }
                break;
            case CLOSE:
                msg = UITranslator.getString(R.string.close_anyconnect_prompt);
                break;  
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid 'action' type.");
                return text;
        }
        
        text = msg + " " + UITranslator.getString(R.string.want_to_allow);
       
        return text;
    }
    
    /**
     * Performs mAction, either directly in Enabled mode or after Yes in the prompt. CLOSE just
     * finishes. DISCONNECT always counts as started because its outcome isn't returned.
     */
    private void processAction()
    {
        boolean status = false;
        switch (mAction)
        {
            case CONNECT:
                status = processConnect();
                break;
            case DISCONNECT:
                processDisconnect();
                status = true;
                break;
          case CREATE:
                status = processCreate();
                break;
            case IMPORT:
                status = processImport();
                break;
            case CLOSE:
                status = true;
                finish();
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid 'action' type.");
                break;
        }
        
        // A false status shows a generic untranslated failure message that names the action in
        // lowercase.
        if (!status)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to perform the requested action: " + mAction.toString().toLowerCase());
            exitActivity(false, "Failed to perform the requested action: " + mAction.toString().toLowerCase());
        }
    }
    
    
    private boolean processConnect()
    {
        String name = mParameters.get(VpnUriParameter.NAME.toString());
        String host = mParameters.get(VpnUriParameter.HOST.toString());
        ConnectionUtils cutils = new ConnectionUtils(URIHandlerActivity.this, getBaseContext(), mVpnService);
        // ConnectionUtils gets the prefill map and both redirect lists and handles the connection
        // from here.
        return cutils.processConnect(name, host, mPrefill, mOnSuccessList, mOnErrorList);
    }
    
    private boolean parseURIpara(String uriPara)
    {
        boolean status = false;
        if (null != uriPara)
        {
            if (uriPara.equalsIgnoreCase("anyconnect://close") || uriPara.equalsIgnoreCase("anyconnect:close"))
            {
                status = true;
            }
            else if ((uriPara.contains("://")) || (uriPara.contains(":")))
            {
                int size_scheme = uriPara.substring(0, uriPara.indexOf(":")).length();
                if ( 1 <= size_scheme)
                    status = true;
            }
        }
 
        return status;
    }
    
    private void processDisconnect()
    {
        ConnectionUtils cutils = new ConnectionUtils(URIHandlerActivity.this, getBaseContext(), mVpnService);
        cutils.processDisconnect(mOnSuccessList, mOnErrorList);
    }
    
    /**
     * Reads the connection entry parameters, fills in defaults and checks the IPsec EAP rule
     * before asking ConnectionUtils to create the entry.
     */
    private boolean processCreate()
    {
        String name = mParameters.get(VpnUriParameter.NAME.toString());
        String host = mParameters.get(VpnUriParameter.HOST.toString());
        String usecert = mParameters.get(VpnUriParameter.USECERT.toString());
        String certCommonName = mParameters.get(VpnUriParameter.CERT_COMMON_NAME.toString());
        boolean status = false;
        String protocol = mParameters.get(VpnUriParameter.PROTOCOL.toString());
        
        // A missing protocol defaults to SSL, and a missing authentication defaults to the
        // AnyConnect EAP mode.
        if (null == protocol) 
            protocol = ConnectProtocolType.Ssl.toString();

        String authentication = mParameters.get(VpnUriParameter.AUTHENTICATION.toString());
        // "ike-identity" isn't a VpnUriParameter, so it is looked up by this literal name. Because
        // names were lowercased, "IKE-Identity" in the URI matches too.
        String ike_identity = mParameters.get("ike-identity");
        
        if (null == authentication)
            authentication = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT.toString();
        
        // Given IPSEC protocol, and any of the following values for authentication mode:
        //  USER_AUTH_IKE_EAP_GTC
        //  USER_AUTH_IKE_EAP_MD5
        //  USER_AUTH_IKE_EAP_MSCHAPv2 
        // Then it is expected that the ike-identity also exists
        if (protocol.equalsIgnoreCase(ConnectProtocolType.Ipsec.toString()) && 
        (
            authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_GTC.toString()) || 
            authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MD5.toString()) ||
            authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2.toString())
        ) &&
        TextUtils.isEmpty(ike_identity) 
       )
        {
            // TextUtils.isEmpty treats both null and "" as missing. For example protocol=ipsec
            // with authentication USER_AUTH_IKE_EAP_MD5 and no ike-identity returns false, which
            // produces the generic failure exit.
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "IPsec Authentication mode " +
                                   authentication + " is missing IKE identity");
        } else {
            ConnectionUtils cutils = new ConnectionUtils(URIHandlerActivity.this, getBaseContext(), mVpnService);
            status = cutils.processCreate(name, host, usecert, certCommonName, protocol, authentication, ike_identity);
        }
            
        return status;
    }
    
    /**
     * Returns true once the service accepts the request, not when the import finishes. The result
     * arrives later through mImportListener, which dismisses the spinner shown here and exits.
     */
    private boolean requestImportLocalization()
    {
        boolean status = false;
        String host = mParameters.get(VpnUriParameter.HOST.toString());
        String lang = mParameters.get(VpnUriParameter.LANG.toString());
        
        if (null == host || null == lang)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null host or lang");
        }
        else 
        {
            try 
            {
                VpnServiceResult result = mVpnService.ImportServerL10nData(host, lang);
                if (VpnServiceResult.SUCCESS != result) 
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Server localization failed due to error: " + result);
                    return status;
                }
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
                return status;
            }
            
            // The flag is set only after the service accepted the request, so a refused request
            // never arms the listener.
            this.mIsLocalizationImportRequested = true;
            this.mSpinner = ProgressDialog.show(this, null, UITranslator.getString(R.string.tool_localization_server_import_request_msg), true);
            status = true;
        }
        return status;
    }
    
    /**
     * Localization is requested from the server. For pkcs12 and profile, the uri scheme is parsed
     * and the file location resolved, and the matching importer is started.
     */
    private boolean processImport()
    {
        boolean status = false;
        String typeString = mParameters.get(VpnUriParameter.TYPE.toString());
        if (null == typeString)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null type parameter.");
        }
        else
        {
            ImportTypes type;
            try
            {
                type = ImportTypes.valueOf(typeString.toLowerCase());
            }
            catch (IllegalArgumentException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type: " + typeString);
                return status;
            }
            
            if (ImportTypes.localization == type)
            {
                status = this.requestImportLocalization();
            }
            else
            {
                String uri = mParameters.get(VpnUriParameter.URI.toString());
                // Validation already required a uri containing "://" for these types, so this
                // substring call has a scheme to extract.
                String schemeStr = uri.substring(0, uri.indexOf("://"));
                if (null == schemeStr)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null URI scheme.");
                }
                else
                {
                    FileRetriever.SupportedURISchemes scheme;
                    try
                    {
                        scheme = FileRetriever.SupportedURISchemes.valueOf(schemeStr.toLowerCase());    
                    }
                    catch (IllegalArgumentException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unsupported scheme: " + schemeStr);
                        return status;
                    }
                    
                    String location;
                    // FileRetriever turns the uri into a location for the chosen scheme, which
                    // both importers take.
                    location = FileRetriever.getFileLocationFromUri(uri, scheme);
                    
                    if (ImportTypes.pkcs12 == type)
                    {
                        mCertImporter = new ClientCertImporter(URIHandlerActivity.this, getBaseContext(), mVpnService);
                        // The importer reports back through ImportStartCB, ImportAlertCB and
                        // ImportEndCB on this activity.
                        status = mCertImporter.processImport(type, scheme, location);
                    }
                    else if (ImportTypes.profile == type)
                    {
                        mProfileImporter = new ProfileImporter(URIHandlerActivity.this, getBaseContext(), mVpnService);
                        status = mProfileImporter.processImport(location, scheme);
                    }
                    else
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown ImportType encountered: " + type.toString());
                    }
                }           
            }
        }
        return status;
    }

    @Override
    public void onStop()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop");
        super.onStop();
        
        // The prompt handler is unregistered while hidden but kept in mCurrentPromptHandler, so
        // onResume can register it again. If unregistering fails, the flag stays true.
        mVPNServiceConnection.OnVisibilityChange(false);
        if (null != mVpnService && null != mCurrentPromptHandler && mIsPromptHandlerRegistered)
        {
            try
            {
                boolean stat = mVpnService.UnregisterPromptHandler(mCurrentPromptHandler);
                if (false == stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler failed");
                    return;
                }
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UnregisterPromptHandler");
                return;
            }

            mIsPromptHandlerRegistered = false;
        }
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onNewIntent");
        
        // setIntent lets startParseUri read the new URI data. The same EULA check applies, but
        // unlike onCreate this path doesn't wait for the NCHS binding.
        setIntent(intent);
        SharedPreferences p = getSharedPreferences("UserPreferences",
                Context.MODE_PRIVATE);
        boolean isApproved = p.getBoolean("eula", false);
        if (isApproved)
        {
            startParseUri();
        }
        else
        {
            promptEula();
        }
        
    }
    
    @Override
    public void onResume()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume");
        super.onResume();
       
        // Re-registers a handler that onStop removed. A refused registration ends the activity
        // with an error.
        mVPNServiceConnection.OnVisibilityChange(true);
        
        if (null != mCurrentPromptHandler && null != mVpnService && false == mIsPromptHandlerRegistered)
        {
            try
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "registering prompt handler");
                boolean stat = mVpnService.RegisterPromptHandler(mCurrentPromptHandler);
                if (false == stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
                    exitActivity(false, UITranslator.getString(R.string.failed_to_register));
                    return;
                }
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on RegisterPromptHandler");
                exitActivity(false, UITranslator.getString(R.string.failed_to_register));
                return;
            }

            mIsPromptHandlerRegistered = true;
        }
    }

    @Override
    public void onDestroy()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");

        super.onDestroy();
        // Running importers are cancelled first so they stop reporting to a destroyed activity.
        if (null != mProfileImporter)
            mProfileImporter.Cancel();
        
        if (null != mCertImporter)
            mCertImporter.Cancel();
       
        if (null != mNCHS)
        {
            // The notification is switched off before unbinding, which needs the NCHS interface.
            NchsUtils.SetDisplayNotification(mNCHS, this, ICON_LOCK_KEY, false);
            unbindService(mNCHSConnection);
        }
        
        synchronized(mVPNServiceLock)
        {
            // Deactivate takes the same lock as Activate in startParseUri.
            mVPNServiceConnection.Deactivate();
        }
        
        if (null != mDialog)
        {
            mDialog.cancel();
            mDialog = null;
        }
        
        if (null != mSpinner)
        {
            // The spinner may still be showing if a localization or file import is pending.
            mSpinner.dismiss();
        }
    }

    /**
     * Shorthand for exiting with a message and no extra buttons.
     */
    private void exitActivity(boolean success, String msg)
    {
        exitActivity(success, msg, null, null, null);
    }
    
    /**
     * Posted to the UI thread so callers on binder threads can use it. Only the first call acts
     * because of mExitInProgress. A null msg cancels silently, success shows a popup and finishes,
     * and failure goes to Globals.OnTerminalError with the optional buttons and intent.
     */
    private void exitActivity(final boolean success, final String msg, final String buttonOneText, final String buttonTwoText, final Intent intent)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!mExitInProgress)
                {
                    mExitInProgress = true;
                    if (null != msg)
                    {
                        if (success)
                        {
                            // This local intent shadows the parameter, so the caller's intent is
                            // used only in the failure branch.
                            Intent intent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
                            else
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
                            intent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", msg);
                            intent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
                            // Starting an activity from a non-activity context needs
                            // FLAG_ACTIVITY_NEW_TASK, which every branch above sets.
                            getBaseContext().startActivity(intent);
                            finish();
                        }
                        else
                        {
                            Globals.OnTerminalError(URIHandlerActivity.this, msg, buttonOneText, buttonTwoText, intent);
                        }
                    }
                    else
                    {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void ImportStartCB(String message)
    {
        // Called by an importer when work begins. ImportEndCB dismisses this spinner.
        mSpinner = ProgressDialog.show(this, null, message, true);
    }

    @Override
    public void ImportEndCB(boolean success, String msg, Map<String, Object> dataMap)
    {
        if (null != mSpinner)
            mSpinner.dismiss();
        
        // The importer's success flag and message decide between the popup and the terminal error.
        exitActivity(success, msg);
    }
    
    @Override
    public boolean RegisterPromptHandler(IPromptHandler promptHandler) 
    {
        boolean registered = false;
        boolean stat = false;
        // Registers only while the activity is visible and no handler is registered. Otherwise it
        // returns false without saving the handler. A refused registration ends the activity, and
        // a success saves the handler for the onStop and onResume cycle.
        if (mVPNServiceConnection.IsVisible() && !mIsPromptHandlerRegistered)
        {
          try
          {
              stat = mVpnService.RegisterPromptHandler(promptHandler);
              if (false == stat)
              {
                  AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
                  exitActivity(false, UITranslator.getString(R.string.failed_to_register));
                  return stat;
              }
              mIsPromptHandlerRegistered = true;
              mCurrentPromptHandler = promptHandler;
          }
          catch (RemoteException e)
          {
              AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while registering promptHandler");
              
              return registered;
          }
        }
        
        registered = stat;
        return registered;
    }

    @Override
    public boolean UnregisterPromptHandler()
    {
        boolean unregistered = false;
        boolean stat = false;
        
        // Returns false when nothing is registered or the service refuses. If unregistering fails,
        // the handler stays recorded as registered.
        if (null != mCurrentPromptHandler && mIsPromptHandlerRegistered && null != mVpnService)
        {
            try
            {
                stat = mVpnService.UnregisterPromptHandler(mCurrentPromptHandler);
                if (false == stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler failed");
                    return unregistered;
                }
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UnregisterPromptHandler");
                return unregistered;
            }
            
            mIsPromptHandlerRegistered = false;
            mCurrentPromptHandler = null;
        }
        
        unregistered = stat;
        return unregistered;
        
    }

    @Override
    public boolean RegisterCertificateListener(ICertificateListener listener)
    {
        boolean added = false;
        
        try
        {
            // The listener is kept locally only after the service accepts it, so both sides agree
            // on what OnServiceWillDisconnect must remove.
            if (!mVpnService.RegisterCertificateListener(listener))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterCertificateListener failed");
            }
            else
            {
                mCertificateListeners.add(listener);
                added = true;
            }
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while registering callbacks");
        }
        
        return added;
    }

    @Override
    public boolean UnregisterCertificateListener(ICertificateListener listener)
    {
        boolean removed = false;
        
        try
        {
            if (!mVpnService.UnregisterCertificateListener(listener))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterCertificateListener failed");
            }
            else
            {
                // Removed from the local list only when the service confirms, so a failed call
                // leaves it listed for the disconnect cleanup.
                mCertificateListeners.remove(listener);
                removed = true;
            }
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
        }
        
        return removed;
    }

    @Override
    public void LaunchActivityOrService(Intent intent, boolean isService)
    {
        // Lets helper classes start a service or an activity through this activity's context.
        if (isService)
        {
            startService(intent);
        }
        else 
        {
            startActivity(intent);
        }
    }
    
    @Override
    public void ImportAlertCB(final String alertText, final DialogInterface.OnClickListener positiveResponseHandler, final DialogInterface.OnClickListener negativeResponseHandler)
    {
        // Posted to the UI thread because importers may call this from other threads. The dialog
        // can't be dismissed without choosing, and the caller's listeners decide what Yes and No
        // do.
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(URIHandlerActivity.this);
                builder.setMessage(alertText)
                       .setCancelable(false)
                       .setPositiveButton(UITranslator.getString(R.string.yes), positiveResponseHandler)
                       .setNegativeButton(UITranslator.getString(R.string.no), negativeResponseHandler);
                
                    AlertDialog alert = builder.create();
                    // Replaces any earlier dialog reference so onDestroy cancels the one now
                    // showing.
                    mDialog = alert;
                    mDialog.show();

            }
        });
    }

    @Override
    public void OnUserAgreementSubmit(ConnectPromptInfoParcel filledOutPromptInfo,
            boolean userAgrees)
    {
        // The fragment is dismissed and the field cleared either way, so promptEula can show it
        // again later.
        if (null != mEulaFrag)
        {
            mEulaFrag.dismiss();
            mEulaFrag = null;
        }
        
        if (userAgrees)
        {
            SharedPreferences p = getSharedPreferences("UserPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = p.edit();
            ed.putBoolean("eula", true);

            // commit writes the flag synchronously, so the EULA check in onNewIntent or the NCHS
            // callback sees it afterwards.
            ed.commit();
            // Continue processing the uri now that the EULA is accepted
            startParseUri();
        }
        else
        {
            // Declining finishes without parsing the URI or showing any message.
            finish();
        }
    }
    
    private void promptEula()
    {
        // The null check stops a second launch, for example from onNewIntent, from stacking
        // another agreement dialog while one is open.
        if (null == mEulaFrag)
        {
            mEulaFrag = com.cisco.anyconnect.ui.PrimaryActivity.getEulaFragment(this);
            mEulaFrag.setCallback(this);
            mEulaFrag.show(getSupportFragmentManager(), "user_agreement_dialog");
        }
    }
    
    /**
     * The actions a URI host may name. stringToEnum is the only mapping from text.
     */
    private enum Actions
    {
        CONNECT,
        DISCONNECT,
        CREATE,
        IMPORT,
        CLOSE;
        
        /**
         * Converts a case-insensitive string representation to an enum value
         *
         * @param action String representation of the enum 
         * @return Enum value representing the action
         * @throws IllegalArgumentException if action is not found
         */
        public static Actions stringToEnum(String action) throws IllegalArgumentException
        {
            if (null != action)
            {
                // Allow '-' to be used in place of '_' as a word separator
                action = action.replace('-', '_');
                // Example: "Connect" matches CONNECT, while "dis-connect" becomes "dis_connect"
                // and matches nothing. Null also reaches the throw.
                for (Actions a : values())
                {
                    if (action.equalsIgnoreCase(a.name()))
                        return a;
                }
            }
            
            throw new IllegalArgumentException("No action with name: " + action + " found.");
        }
    }

    /**
     * Query parameter names in lowercase. toString returns that name, which is why lookups use
     * mParameters.get(X.toString()).
     */
    private enum VpnUriParameter
    {
        TYPE("type"),
        URI("uri"),
        NAME("name"),
        HOST("host"),
        USECERT("usecert"),
        LANG("lang"),
        CERT_COMMON_NAME("certcommonname"),
        ON_SUCCESS("onsuccess"),
        ON_ERROR("onerror"),
        PROTOCOL("protocol"),
        AUTHENTICATION("authentication");

        private String mValue;

        private VpnUriParameter(String value)
        {
            mValue = value;
        }

        @Override
        public String toString()
        {
            return mValue;
        }

        /**
         * Exact, case-sensitive match against the parameter names. An unknown value throws
         * IllegalArgumentException.
         */
        public static VpnUriParameter fromValue(String v)
        {
            for (VpnUriParameter c : VpnUriParameter.values())
            {
                if (c.mValue.equals(v)) { return c; }
            }
            throw new IllegalArgumentException(v);
        }
    }  
}
