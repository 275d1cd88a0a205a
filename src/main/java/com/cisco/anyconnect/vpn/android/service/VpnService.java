/*
 * Hosts the VPN API for the app: on creation it runs a dependency check, then attaches to the
 * native API (installing native components and default localization first when needed) and exposes
 * a public binder interface, a privileged private interface, a connection list and a logger.
 * Native callbacks for state, statistics, notices, prompts and certificates arrive through the
 * IVpnApiCB methods. They are passed on to RemoteCallbackLists, sticky broadcasts and the active
 * prompt handler. Connect requests go through connect and connectToActive, and pending-connect,
 * pending-active and URI follow-up fields carry a request across later StateCB reports. Callbacks
 * and binder methods synchronize on the service instance, and work from helper callbacks is posted
 * onto mHandler and then takes the same lock. A non-null mShutDownMsg marks a shutdown in progress
 * and blocks start commands and new listener registrations.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.process.ACAndroidEnv;
import com.cisco.anyconnect.vpn.android.service.helpers.IInstallNativeComponentsCB;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.helpers.ConstrainedLinkedList;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.ui.helpers.NetworkChangeReceiver;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;
import com.cisco.anyconnect.vpn.jni.ACLogEntry;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IACLogger;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.JniHashMap;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.cisco.anyconnect.vpn.jni.VPNStats;
import com.cisco.anyconnect.vpn.jni.WMHint;
import com.cisco.anyconnect.vpn.jni.WMHintReason;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Implements the native API callbacks plus the prompt-handler, installer, importer,
 * connection-list and setting-manager callbacks, so each helper reports back into this one object
 * and its shared fields. The native callback methods are declared synchronized, so they serialize
 * with binder calls that lock the same instance.
 */
public class VpnService extends Service implements IVpnApiCB, PromptHandlerManager.IPromptHandlerManagerCB, 
	IInstallNativeComponentsCB, IACImporter.IACImporterCB, VpnConnectionListImpl.IVpnConnectionListCB, VpnSettingManager.IVpnSettingManagerCB
{		
	/**
	 * Client types passed to connect and disconnect; only CLIENT_TYPE_EXTERNAL is refused when the
	 * requested or active connection is MDM controlled, while calls made inside this service use
	 * CLIENT_TYPE_INTERNAL.
	 */
	public static final int CLIENT_TYPE_MDM		= 1;
	public static final int CLIENT_TYPE_INTERNAL	= 2;
	public static final int CLIENT_TYPE_EXTERNAL	= 3;
	
	// log tag used to identify our messages
	private static final String ENTITY_NAME							= "VpnService";
	/**
	 * Name of the localization archive both among the app assets and in the private files
	 * directory; restoreDefaultL10n copies it there before asking the importer to load it, and the
	 * copy is deleted when the request or the later import result fails.
	 */
	private static final String L10N_FILE_NAME						= "l10n.zip";
	/**
	 * Suffix appended to a setting key to store whether that setting is user-controllable; for a
	 * key such as Fips the flag lives under FipsPREFERENCE_ENABLED_KEY as the string true or
	 * false, and a missing entry reads as true.
	 */
	private static final String PREFERENCE_ENABLED_KEY 				= "PREFERENCE_ENABLED_KEY";
	/**
	 * Profile name used to read, delete and check the current profile through the API.
	 */
	private static final String PROFILE_FILE_NAME 					= "profile.xml";
	/**
	 * Capacity handed to the ConstrainedLinkedList that caches recent notices for GetAppMessages.
	 */
	public static final int NOTICE_CACHE_SIZE			= 50;
	
	/**
	 * Grace period after a manual shutdown request: MESSAGE_TERMINATE is posted with this delay
	 * and onDestroy removes it, so the handler only sees it when the service is still alive 5000
	 * ms later.
	 */
	private static final long TERMINATE_EXPIRATION_MS				= 5000;
	/**
	 * Suppression window for doToast: a message shown at 0 ms is dropped if asked for again at
	 * 2000 ms, but shown again at 3001 ms because the gap must exceed 3000.
	 */
	private static final long BLOCK_DISPLAY_SAME_TOAST_MILLISECONDS	= 3000;
	
	// Private service messages
	private static final int MESSAGE_TERMINATE						= 216;
	/**
	 * What-codes for mHandler; MSG_DEFERRED_CONNECT re-runs connectToActive after a system-VPN
	 * retry delay, and onDestroy removes pending messages of both codes.
	 */
	private static final int MSG_DEFERRED_CONNECT					= 215;		

	// retry timing used while the system still reports another VPN as connected
	private final static int CONNECTED_STATUS_INTERVAL_MILLIS		= 500;
	/**
	 * With a 500 ms interval and two retries, a connect made while the system still reports a VPN
	 * is tried again after about 500 ms and again after another 500 ms; the third positive check
	 * gives up with CONNECT_FAILED.
	 */
	private final static int MAX_CONNECTED_STATUS_RETRIES			= 2;
	
	/**
	 * Number of deferred connect retries already scheduled; connectToActive resets it to 0 when
	 * the connect goes ahead or when it gives up.
	 */
	private int mConnectedPropertyRetryCount = 0;
					
	/**
	 * Start action that reopens the prompt UI for a prompt held in mCurrentPrompt; with no held
	 * prompt, handleResumePrompt disconnects instead.
	 */
	private final static String ACTION_RESUME_PROMPT 				= "com.cisco.anyconnect.vpn.android.service.ACTION_RESUME_PROMPT";	

	// if an MMS notification needed to be sent, it will expire after this interval
	private static final int MMS_LIFETIME_MS = 3000;
			
	// these are the max number of toasts we will cache within the session (to prevent duplicate toasts)
	private static final int TOAST_CACHE_SIZE = 10;

	/**
	 * Interface version reported to clients by GetVpnServiceVersion.
	 */
	private static final int VPN_SERVICE_AIDL_VERSION = 3;
	
	/**
	 * Started when the dependency check returns NATIVE_INSTALL_NEEDED; its outcome comes back
	 * through InstallEndCB, and onDestroy cancels an install that is still running.
	 */
	private NativeComponentInstaller mNativeInstaller;	
	/**
	 * Set when connectToActive defers a connect until the EULA is accepted; the EULA_ACTION
	 * broadcast reads it, connects on acceptance, and clears it either way.
	 */
	private boolean mConnectOnEulaAccept;	
	
	// associate errors codes with string IDs
	private final Map<VpnServiceResult, Integer> ERROR_STRING_MAP = new HashMap<VpnServiceResult, Integer>() {
		{put(VpnServiceResult.CONNECT_FAILED, R.string.failed_to_connect);
		 // Only these two results have user text; getErrorString returns null for every other
		 // result.
		 put(VpnServiceResult.MDM_CONTROLLED_CONNECTION, R.string.mdm_controlled_connection);
		}};

	// clears the active connection once the VPN has disconnected
	private boolean mClearActiveOnDisconnect = false;
	
	/**
	 * Per-app package lists taken from the PER_APP_APPS_ACTION broadcast and served to privileged
	 * clients; StateCB drops both to null once the state is DISCONNECTED, and either may be null
	 * when the broadcast lacked its extra.
	 */
	private List<String> mTunneledApps;
	
	private List<String> mBlockedApps;
		
	// contains error messages and the time when they were last displayed. this is used to prevent duplicate
	// toast messages from being displayed 
	private static final HashMap<CharSequence, Long> mLastToastTimes = new LinkedHashMap<CharSequence, Long> () {
		// Evicts the entry inserted first once the map grows past TOAST_CACHE_SIZE, so at most 10
		// messages are remembered; putting an existing key again refreshes its time but not its
		// place in insertion order. The map is static, so it outlives a single service instance.
		@Override
		protected boolean removeEldestEntry(Map.Entry<CharSequence, Long> eldest) {
			return size() > TOAST_CACHE_SIZE;
    }};
    
    /**
     * Shows the shutdown message only while a shutdown is in progress, that is while mShutDownMsg
     * is non-null.
     */
    private void toastShutdownMsg() {
    	if (null != mShutDownMsg) {
    		doToast(mShutDownMsg);
    	}
    } // toastShutdownMsg
    
    /**
     * Shows a short toast unless the same text was shown within
     * BLOCK_DISPLAY_SAME_TOAST_MILLISECONDS, and records the time of each toast actually shown, so
     * a burst of identical requests produces one toast.
     */
    private void doToast(CharSequence msg) {
    	final Long lastToastTime = mLastToastTimes.get(msg);
    	
    	if (null == lastToastTime || System.currentTimeMillis() - lastToastTime > BLOCK_DISPLAY_SAME_TOAST_MILLISECONDS) {
    		Toast.makeText(VpnService.this, msg, Toast.LENGTH_SHORT).show();
    		mLastToastTimes.put(msg, System.currentTimeMillis());
    	}    	
    }
    
    /**
     * Remote listener lists created in onCreate; RemoteCallbackList drops callbacks whose process
     * has died, and each beginBroadcast must be paired with finishBroadcast before the list can be
     * broadcast again.
     */
    private RemoteCallbackList<IConnectionListener> mConnectionListenerList;
    private RemoteCallbackList<IStatsListener> mStatsListenerList;
    private RemoteCallbackList<IInfoListener> mInfoListenerList;
    private RemoteCallbackList<ILogUpdateListener> mLogListenerList;
    private RemoteCallbackList<ICertificateListener>mCertListenerList;
    private RemoteCallbackList<ISettingListener> mSettingListenerList;
    private RemoteCallbackList<IServiceStateListener>mServiceStateListenerList;
    private RemoteCallbackList<IImportListener> mImportListener;
    
	/**
	 * Logger fetched from the API on a successful attach; null until then, which is what
	 * isLoggerAvailable checks before GetAllMessages uses it.
	 */
	private IACLogger mACLogger;
    /**
     * False until the first StateCB after an attach; AgentDetachedCB resets it. connect only calls
     * connectToActive directly once it is true, otherwise it caches the connection name, and the
     * first StateCB then starts that pending connect.
     */
    private boolean mFirstStateCBReceived;
    /**
     * True after the API attach succeeds; cleared by AgentDetachedCB and by a forced API
     * re-creation. Resume-prompt and ordinary start actions are only processed while it is true.
     */
    private boolean mIsAttached;

    // cache of recent application notice messages
    private ConstrainedLinkedList<NoticeInfo> mRecentNotices;
    
    /**
     * Non-null exactly while a shutdown is in progress; set by initiateShutdown when the service
     * is being stopped and reset by MESSAGE_TERMINATE. While set, start commands and new listener
     * registrations are refused.
     */
    private String mShutDownMsg;
    
    /**
     * Only controls logging of the first start action.
     */
    private boolean mIsFirstStartCommand = true;
    /**
     * Set by MESSAGE_TERMINATE so that the next attach destroys the existing ApiService and builds
     * a new one; attach clears it again.
     */
    private boolean mForceCreateApi = false;
    
    private Queue<Intent> mPendingActivityLaunches = new LinkedList<Intent>();
    
    /**
     * Set when a disconnect intent arrives while CONNECTING; StateCB performs the disconnect when
     * CONNECTED is reported.
     */
    private boolean mPendingDisconnect = false;
       
    // connection to make active once the VPN is disconnected
    private VpnConnection mPendingSetActiveOnDisconnect;
    
    /**
     * Prefill credentials for the next API connect; connect stores them and connectToActive takes
     * and clears them. Guarded by mPendingCredentialsLock rather than the service lock.
     */
    private JniHashMap mPendingCredentials;   

    private VpnCertificateListImpl mCertList;
    /**
     * Most recent statistics, kept for GetLastStats and for the split-tunnel check in
     * MMSInterfaceUp.
     */
    private VPNStatsParcel mLastStats;
    
    /**
     * Owns the VPN state and connect-progress state and notifies info listeners and widgets; its
     * getters drive the connect, disconnect and URI decisions in this class.
     */
    private StateManager mStateMgr;
    
    private DependencyManager mDependencyMgr;
    /**
     * Recreated by MESSAGE_TERMINATE; reports setting changes back through onSettingChanged.
     */
    private VpnSettingManager mSettingMgr;
    
    /**
     * Name of a connection to start once the VPN is disconnected, or once the first state arrives
     * after attach; StateCB consumes and clears it, and a transition into CONNECTED also clears
     * it.
     */
    private String mPendingConnectName;
    
    /**
     * When true, prompts and error notices open the default activity instead of relying only on a
     * registered prompt handler; cleared on the transition into CONNECTED.
     */
    private boolean mIsWidgetInitiatedConnect;
        
	private Object mPendingCredentialsLock = new Object();

	/**
	 * Null until attach succeeds and again after destroyApiService; every method that calls
	 * getApi() depends on it being set.
	 */
	private ApiService mApiService;

	/**
	 * Binder view of the connection list; its Load call in onCreate replaces mConnections with the
	 * saved list.
	 */
	private final VpnConnectionListHandler mConnList = new VpnConnectionListHandler();
	private final VpnLoggerImpl mVpnLogger = new VpnLoggerImpl();
	/**
	 * Default empty list, replaced by VpnConnectionListHandler.Load when a saved list can be read.
	 */
	private VpnConnectionListImpl mConnections = new VpnConnectionListImpl(this);
   	
   	/**
   	 * The deferred dependency result arrives outside the service lock, so it is posted to mHandler
   	 * and handled under the lock, like the other callers of handleDependencyCheckResult.
   	 */
   	private DependencyManager.IDependencyManagerCB mDependencyMgrCB = new DependencyManager.IDependencyManagerCB() {
		@Override
		public void deferredResultCB (final DependencyManager.DependencyResult result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (VpnService.this) {
						handleDependencyCheckResult(result);						
					}
				}
			});
		}
   	};
   	
   	// handles internal service messages
   	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// MESSAGE_TERMINATE is handled under the service lock; MSG_DEFERRED_CONNECT calls
			// connectToActive directly with the widget flag saved when the retry was scheduled.
			switch (m.what) {
			// Reaching this case means the service was still alive TERMINATE_EXPIRATION_MS after a
			// manual shutdown, since onDestroy removes the message. The service then revives
			// itself: it points the user at force stopping, rechecks dependencies with a rebuilt
			// API, recreates the setting manager, and clears the shutdown flag.
			case MESSAGE_TERMINATE:
				synchronized (VpnService.this) {
					// we weren't able to shut down gracefully
					AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "AnyConnect failed to exit.");
					showExitFromSettingsMsg();
					// Must be set before the dependency check, because attach reads it to tear
					// down and rebuild the ApiService.
					mForceCreateApi = true;
					// re-create API and settings manager & re-check dependencies
					handleDependencyCheckResult(mDependencyMgr.CheckDependencies(false));
					mSettingMgr.Destroy();
					mSettingMgr = new VpnSettingManager(VpnService.this, VpnService.this);
					// Cleared last, so start commands and listener registrations are accepted
					// again after the revival.
					mShutDownMsg = null;
				}
				break;
			case MSG_DEFERRED_CONNECT:
				connectToActive(mIsWidgetInitiatedConnect);
				break;
			default:
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"Unexpected message type received in VpnServer handler!");
				break;
			}
		}
    };
    
	/**
	 * Registered in onCreate with a permission, so only holders of
	 * Globals.INTERNAL_VPN_STATE_PERMISSION can deliver; handles the per-app list update, the EULA
	 * answer and, in the else branch, configuration changes.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getStringArrayListExtra returns null for a missing extra, so either list can become
			// null here.
			if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ACTION")) {
				mTunneledApps = intent.getStringArrayListExtra("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ALLOWED_KEY");
				mBlockedApps = intent.getStringArrayListExtra("com.cisco.anyconnect.vpn.android.PER_APP_APPS_BLOCKED_KEY");					
			}
			else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.EULA_ACTION")) {
				// The EULA answer only matters while a connect is waiting on it; the flag is
				// cleared whether or not the user accepted, so a refusal drops the deferred
				// connect.
				if (mConnectOnEulaAccept) {
					boolean accept = intent.getBooleanExtra("eula_accept", false);
					if (accept) {
						// true marks the connect as widget initiated, so later prompts and error
						// notices open the default activity.
						connectToActive(true);
					}
					mConnectOnEulaAccept = false;
				}
			}
			else {
				// Only ACTION_CONFIGURATION_CHANGED reaches this branch; widgets are asked to
				// refresh after a 1.5 second delay posted on mHandler.
				Runnable updateWidget = new Runnable() {
					@Override public void run() {
						synchronized (VpnService.this) {
							Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_WIDGET_CONFIG_CHANGED");
							sendBroadcast(i);
						}
					}
				};
				// let the widgets refresh after a configuration change
				mHandler.postDelayed(updateWidget, 1500L);
			}
		}
	};

	/**
	 * Order matters: the listener lists, state, dependency and setting managers and the receiver
	 * must exist before the dependency check, because handleDependencyCheckResult may attach,
	 * start the installer, broadcast readiness or shut down immediately.
	 */
	@Override
	public synchronized void onCreate() {
		super.onCreate();		
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "VpnService is being created.");

		((GlobalAppHelpers)getApplication()).acquireResources(this);
		
		// set up our listeners
		mConnList.Load();
		mCertList = new VpnCertificateListImpl();
        
		mConnectionListenerList = new RemoteCallbackList<IConnectionListener>();
		mStatsListenerList = new RemoteCallbackList<IStatsListener>();
		mInfoListenerList = new RemoteCallbackList<IInfoListener>();
		mLogListenerList = new RemoteCallbackList<ILogUpdateListener>();
		mCertListenerList = new RemoteCallbackList<ICertificateListener>();
		mServiceStateListenerList = new RemoteCallbackList<IServiceStateListener>();
		mSettingListenerList = new RemoteCallbackList<ISettingListener>();
		mImportListener = new RemoteCallbackList<IImportListener>();
		mRecentNotices = new ConstrainedLinkedList<NoticeInfo>(NOTICE_CACHE_SIZE);
				
		// set up helper objects
		mNativeInstaller = new NativeComponentInstaller(this, this);	
		// The state manager notifies the same info listener list that RegisterInfoListener fills.
		mStateMgr = new StateManager(this, mInfoListenerList);
		mDependencyMgr = new DependencyManager(this, mDependencyMgrCB);
		mSettingMgr = new VpnSettingManager(this, this);
		
		mFirstStateCBReceived = false;
		
		// register for broadcast events
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
		intentFilter.addAction("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ACTION");
		intentFilter.addAction("com.cisco.anyconnect.vpn.android.EULA_ACTION");
		this.registerReceiver(mReceiver, intentFilter, Globals.INTERNAL_VPN_STATE_PERMISSION, null);
		
		// Announces the start before the dependency check, so receivers hear it even when the
		// check then shuts the service down.
		sendBroadcast(new Intent("com.cisco.anyconnect.vpn.android.VPN_SERVICE_START_INTENT"));		
		// dispatch dependency check here
		
		DependencyManager.DependencyResult result = mDependencyMgr.CheckDependencies(false);
		// A DEFERRED result only marks the service as initializing; the final result arrives later
		// through mDependencyMgrCB.
		handleDependencyCheckResult(result);
	}	
	
	/**
	 * Turns a dependency check result into attach, native install, waiting or shutdown. Called
	 * from onCreate, the deferred callback, MESSAGE_TERMINATE and AgentDetachedCB, each under the
	 * service lock. NATIVE_INSTALL_NEEDED and DEFERRED leave the state manager initializing and
	 * every other case clears it; apart from those two and a SATISFACTORY result with a successful
	 * attach, each case ends in initiateShutdown with a translated message.
	 */
	private void handleDependencyCheckResult(DependencyManager.DependencyResult result) {
		switch (result) {
		case SATISFACTORY:
			// ensure we have attached to the API					
			boolean stat = attach();
			// Initializing is cleared before the attach outcome is acted on, so listeners see the
			// service leave the initializing state on both success and failure.
			mStateMgr.setInitializing(false);
			if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down because attach failed.");
				initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_generic), false);
			}
			else {
				// The non-fatal warning is shown first, then service-state listeners receive
				// ServiceReadyCB.
				handleNonfatalIncompatibility();
				broadcastServiceReady();
			}
			break;
		case FATAL_INCOMPATIBILITY: 
			mStateMgr.setInitializing(false);
			Prerequisites.Incompatibility incompat = mDependencyMgr.getIncompatibility();
			// A fatal result with no recorded incompatibility is reported as UNKNOWN so getMessage
			// still has a message to show.
			if (null == incompat) {
				incompat = Prerequisites.Incompatibility.UNKNOWN;
			}
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down due to fatal incompatibility: " + getString(incompat.getMessage()));
			initiateShutdown(UITranslator.getString(incompat.getMessage()), false);
			break;
		case DEVICE_NOT_SUPPORTED:
			mStateMgr.setInitializing(false);
			
			// The package name decides the message: a rooted build on an unsupported device gets
			// the not-rooted text instead of the generic unsupported text.
			if ("com.cisco.anyconnect.vpn.android.rooted".equals(getPackageName())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check detected un-rooted device with rooted package");
				initiateShutdown(UITranslator.getString(R.string.device_not_rooted), false);
			}
			else {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check detected unsupported device");
				initiateShutdown(UITranslator.getString(R.string.device_not_supported), false);
			}
			break;
		case NATIVE_INSTALL_NEEDED: 
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "installing native components");
			// Readiness is not broadcast here; after the install, InstallEndCB attaches and
			// restores localization, and ImportL10nArchiveCB ends initialization and broadcasts
			// readiness.
			handleNonfatalIncompatibility();
			mStateMgr.setInitializing(true);
			mNativeInstaller.InstallNativeComponents();									
			break;
		case DEFERRED: 
			// callback will be invoked later
			mStateMgr.setInitializing(true);
			break;
		case TIMED_OUT: 
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check timed out.");
			mStateMgr.setInitializing(false);
			initiateShutdown(UITranslator.getString(R.string.dependency_check_timed_out), false);
			break;
		default:
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down because dependency check failed.");
			mStateMgr.setInitializing(false);
			initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_generic), false);
			break;
		}
	} // handleDependencyCheckResult
	
	// warns the user about a non-fatal incompatibility unless the warning has already been acknowledged
	private void handleNonfatalIncompatibility() {
		// getIncompatibility returns null when nothing was detected, in which case no warning is
		// shown.
		Prerequisites.Incompatibility incompat = mDependencyMgr.getIncompatibility();
		
		if (null != incompat) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "detected incompatibility: " +  getString(incompat.getMessage()));
			
			if (incompat.isFatal()) {
				// should not reach here -- no fatal incompatibilities are handled here
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected fatal incompatibility found");
			}
			else {
				// The same key is handed to the popup as preference_key; while that preference
				// reads false, the warning is shown again on each check.
				if (Globals.GetUserPreference(this, incompat.getPrefKey())) {
					// warning already displayed, don't do anything	
				}
				else {
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "warning user of non-fatal incompatibility");
					Intent i = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
				    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("title", getString(R.string.app_name));
					i.putExtra("message", UITranslator.getString(incompat.getMessage()));
					i.putExtra("preference_key", incompat.getPrefKey());
					startActivity(i);
				}
			}
		}

	} // handleNonfatalIncompatibility

	/**
	 * Result of the asynchronous localization import requested by restoreDefaultL10n. After a
	 * native install it is this callback, not the dependency manager, that ends the initializing
	 * state and broadcasts readiness. A failed import deletes the copied archive; either way
	 * import listeners receive RestoreDefaultL10nDataCB with the result.
	 */
	@Override
	public synchronized void ImportL10nArchiveCB(boolean result) {
		if (ConnectProgressState.Initializing == mStateMgr.GetConnectProgressState()) {
			// do this if we haven't already -- we don't get DependencyManager notification when
			// native components are being installed
			mStateMgr.setInitializing(false);
			broadcastServiceReady();
		}
		
		if (!result) {
			// failed, remove the file
			File l10nPackage = new File(getFilesDir(), L10N_FILE_NAME);
			l10nPackage.delete();
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Import L10n Archive Failed.");
		}
		else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Successfully imported localization data.");
		}
		
		try {
			// beginBroadcast returns the number of live listeners, and finishBroadcast must follow
			// before the list can be broadcast again.
			final int count = mImportListener.beginBroadcast();					
			for (int loop = 0; loop < count; loop++) {
				mImportListener.getBroadcastItem(loop).RestoreDefaultL10nDataCB(result);
			}
			mImportListener.finishBroadcast();
		}
		catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown when broadcasting ImportL10nArchiveCB", e);
		}
	} // ImportL10nArchiveCB

	/**
	 * Result of importServerL10nData; failure is only logged here and the result is passed to
	 * import listeners as ImportServerL10nDataCB.
	 */
	@Override
	public synchronized void ImportSGL10nDataCB(boolean result) {
		if (!result) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Import server l10n data failed.");
		}

		try {
			final int count = mImportListener.beginBroadcast();					
			for (int loop = 0; loop < count; loop++) {
				mImportListener.getBroadcastItem(loop).ImportServerL10nDataCB(result);
			}
			mImportListener.finishBroadcast();
		}
		catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown while broadcasting ImportSGL10nDataCB", e);
		}
	} // ImportSGL10nDataCB
	
	/**
	 * Copies the bundled archive into the private files directory and asks the importer to load
	 * it. SUCCESS only means the request was accepted; the import result arrives later in
	 * ImportL10nArchiveCB. Returns OPERATION_IN_PROGRESS when the importer is busy and
	 * OPERATION_FAILED when the copy throws or the request is refused. isInstall only changes the
	 * log text, and mApiService must already exist.
	 */
	private VpnServiceResult restoreDefaultL10n(boolean isInstall) {
		VpnServiceResult result;
		try {
			if (isInstall) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Installing default L10n package");
			}
			else {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Restoring default L10n package");
			}
			
			if (!mApiService.getACImporter().CanImport()) {
				result = VpnServiceResult.OPERATION_IN_PROGRESS;
			}
			else {
				final File localFile = new File(getFilesDir(), L10N_FILE_NAME);
				FileUtils.CopyFileFromAssets(this, L10N_FILE_NAME, localFile.toString());
				// The importer reads the copy by its absolute path, so the copy has to complete
				// before this request.
				boolean stat = mApiService.getACImporter().RequestImportL10nArchive(localFile.getAbsolutePath());
				if (!stat) {
					// import failed, remove the data from our private files store
					localFile.delete();
				}
				result = stat? VpnServiceResult.SUCCESS : VpnServiceResult.OPERATION_FAILED;
			}
		}
		catch (IOException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException", e);
			result = VpnServiceResult.OPERATION_FAILED;
		}			
		
		return result;
	}
	
	/**
	 * Asks the importer to fetch localization data for langCode from serverAddr; the outcome
	 * arrives in ImportSGL10nDataCB. A busy importer gives OPERATION_IN_PROGRESS and a refused
	 * request OPERATION_FAILED.
	 */
	private VpnServiceResult importServerL10nData(final String serverAddr, final String langCode) {
		VpnServiceResult result;
		if (!mApiService.getACImporter().CanImport()) {
			result = VpnServiceResult.OPERATION_IN_PROGRESS;
		}
		else {
			boolean stat = mApiService.getACImporter().RequestImportSGL10nData(serverAddr, langCode); 
			result = stat? VpnServiceResult.SUCCESS : VpnServiceResult.OPERATION_FAILED;
		}
		return result;
	}
	
	/**
	 * Tears down in order: destroy the API, invalidate the importer if present, shut the
	 * ApiService down, then drop the reference so the next attach builds a new one. Does nothing
	 * when no ApiService exists.
	 */
	private void destroyApiService() {
		if (null != mApiService) {
			// tear down the objects
			mApiService.getApi().Destroy();
			if (null != mApiService.getACImporter()) {
				mApiService.getACImporter().Invalidate();
			}
			mApiService.shutdown();
			mApiService = null;
		}	
	}

	/**
	 * Pending handler messages are removed first so neither the terminate fallback nor a deferred
	 * connect runs against a destroyed service; then the installer, API, managers and logger are
	 * torn down before the shutdown broadcast and receiver removal.
	 */
	@Override
	public synchronized void onDestroy() {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "VpnService is shutting down.");
		// tear down this object
		mHandler.removeMessages(MESSAGE_TERMINATE);
		mHandler.removeMessages(MSG_DEFERRED_CONNECT);
		if (null != mNativeInstaller) {
			mNativeInstaller.cancelInstall();
		}
		
		destroyApiService();
		mStateMgr.shutdown();
		mDependencyMgr.Destroy();
		mSettingMgr.Destroy();
        if (null != mACLogger) {
        	mACLogger.Invalidate();
        }
					
		sendBroadcast(new Intent("com.cisco.anyconnect.vpn.android.VPN_SERVICE_SHUTDOWN_INTENT"));
		unregisterReceiver(mReceiver);
		
	    ((GlobalAppHelpers)getApplication()).releaseResources(this);
		super.onDestroy();
	}
		
	/**
	 * Checks run in a fixed order: a missing intent or action is only logged, a shutdown in
	 * progress only re-shows its message, the MMS actions come before the attach check because
	 * MMSInterfaceUp defers on its own without an API, and an unattached service only records a
	 * pending connect. START_NOT_STICKY keeps the system from restarting the service with a null
	 * intent after killing it.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) 	
	{
		if (null == intent || null == intent.getAction()) {
			// a start without an intent or action is treated as an error
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid params to onStartCommand");
		} 
		else {
			if (mIsFirstStartCommand) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "VpnService has been started: action=" + intent.getAction());
				mIsFirstStartCommand = false;
			}
			
			// callers can ask for state notifications to be suppressed
			if (intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", false)) {
				// Notifications are only turned off here; the binder method
				// EnableStateNotifications can turn them on again.
				mStateMgr.EnableStateNotifications(false);
			}
			
			if (isShuttingDown()) {
				// if we are currently shutting down, don't process messages or attempt to start up
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "not handling start command because VpnService is shutting down");
				toastShutdownMsg();
			}
			else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP")  
					|| intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.HIPRI_INTERFACE_UP")) {
				MMSInterfaceUp();
			}
			else if (!mIsAttached) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "not yet attached");
				doToast(UITranslator.getString(R.string.connection_progress_initializing));
				if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_CONNECT")) {
					VpnConnection conn = getConnectionFromIntent(intent);
					// An unknown connection name clears the pending name, so an earlier pending
					// connect is forgotten as well.
					mPendingConnectName = (conn == null) ? null : conn.GetName();
					
					mIsWidgetInitiatedConnect = intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.EXTRA_IS_WIDGET", false);			
				}
			}
			else if ( intent.getAction().equals(ACTION_RESUME_PROMPT)) {
				// we need to dispatch and resume the prompt
				handleResumePrompt();
			}
			else {
				handleStartCommand(intent);
			}
		}
		return START_NOT_STICKY;
	} // onStartCommand
		
	/**
	 * Uses the connection_name extra when present, otherwise the active connection's name. Returns
	 * null when the name is unknown or the lookup throws; GetConnection also returns null for a
	 * null name, which is what happens when no connection is active and no extra was given.
	 */
	private VpnConnection getConnectionFromIntent(Intent intent) {
		try {
			VpnConnection connection;
			String connName = intent.hasExtra("connection_name") 
								? intent.getStringExtra("connection_name")
								: mConnList.GetActive(); 
			connection = mConnList.GetConnection(connName);
			if (connection == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No connection with name: " + connName);
			}		
			return connection;
		}
		catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getConnectionFromIntent failed.", e);
			return null;
		}
	}
		
	/**
	 * Handles start actions once the service is attached and not shutting down; actions not listed
	 * here are ignored.
	 */
	private void handleStartCommand(Intent intent) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleStartCommand");					

		if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_SHOW_CONNECTIONS")) {
			// Opens the registered prompt handler's UI, or the default activity when there is
			// none.
			startActivity( getPromptHandlerIntent() );
		}
		else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_CONNECT")) {
			AppLog.dt("handling connect intent");
			VpnConnection pendingConnection = getConnectionFromIntent(intent);
			if (null == pendingConnection) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no active conn selected");
				doToast(UITranslator.getString(R.string.no_vpn_connection_selected));
				startActivity( getPromptHandlerIntent() );
			}
			else {
				// The URI follow-up lists are recorded before connecting, so a failed connect
				// below can run the failure actions at once and a later StateCB can run the
				// success or failure actions.
				mCurrentlyProcessingUri = UriType.CONNECT;
				mOnSuccessUriList = intent.getStringArrayListExtra("connection_success_uri");
				mOnFailureUriList = intent.getStringArrayListExtra("connection_failure_uri");
				
 				// Optional; a null prefill clears any previously stored credentials, because
 				// connect stores whatever it is given.
 				JniHashMapParcel prefillParcel = (JniHashMapParcel) intent.getParcelableExtra("connection_prefill");
				
				AppLog.dt("connecting: mOnSuccessUri=" + mOnSuccessUriList + " mOnFailureUri=" + mOnFailureUriList + " prefillParcel=" + prefillParcel);
			    
				// The widget flag defaults to true here when the extra is missing, unlike the
				// false default used before attach.
				VpnServiceResult result = connect(pendingConnection, 
										intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.EXTRA_IS_WIDGET", true),
										prefillParcel, CLIENT_TYPE_INTERNAL);
				if (result != VpnServiceResult.SUCCESS) {
					doToast(getErrorString(result));					
					processUriParams(mOnFailureUriList);
				}
			}
		}
		else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_DISCONNECT")) {
			mCurrentlyProcessingUri = UriType.DISCONNECT;
			mOnSuccessUriList = intent.getStringArrayListExtra("connection_success_uri");
			mOnFailureUriList = intent.getStringArrayListExtra("connection_failure_uri");
			// A disconnect during CONNECTING is deferred; StateCB disconnects once CONNECTED
			// arrives.
			if (VPNState.CONNECTING == mStateMgr.GetState()) {
				mPendingDisconnect = true;
			}
			else {
				// Start intents disconnect as an external client, so an MDM-controlled connection
				// refuses and the failure actions run.
				VpnServiceResult result = disconnect(CLIENT_TYPE_EXTERNAL);
				if (result != VpnServiceResult.SUCCESS) {
					doToast(getErrorString(result));
					processUriParams(mOnFailureUriList);
				}
			}
		} 
		else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE")) {
			// A newly added widget receives the sticky active-connection broadcast and the current
			// state.
			broadcastActiveConnection();
			mStateMgr.UnicastWidgets();						
		}
	} // handleStartCommand
	
	// the URI-initiated operation currently in progress, with its follow-up actions
	private UriType mCurrentlyProcessingUri = null;
	private List<String> mOnSuccessUriList;
	private List<String> mOnFailureUriList;
	/**
	 * Kind of URI operation in progress; only CONNECT lets StateCB and prompt cancellations run
	 * the follow-up lists.
	 */
	private static enum UriType {CONNECT, DISCONNECT};
	
	/**
	 * Launches each follow-up URI with ACTION_VIEW, skipping the close URI in both its forms. If a
	 * URI operation was in progress it then notifies service-state listeners with an empty message
	 * without stopping the service, because killService is false, and clears the lists and mode so
	 * a second call launches nothing. A null list still finishes the operation.
	 */
	private void processUriParams(List<String> actions) {
		AppLog.dt("processUriParams");
    	if ( null != actions) {
		    for (String action : actions) {
		    	// don't process the anyconnect close URI
		    	if (action.equalsIgnoreCase("anyconnect://close") || action.equalsIgnoreCase("anyconnect:close")) {
		    		continue;
		    	}
		    	
		    	AppLog.dt("launching intent: action=" + action);
		    	// A URI that no activity can handle makes startActivity throw; it is logged and
		    	// the remaining URIs still run.
		    	try {
		    		startActivity(getLaunchUriIntent(action));
		    	}
		    	catch (Exception e) {
		    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception when trying to launch URI " + action, e);
		    	}
			}
    	} 
    	if (null != mCurrentlyProcessingUri) {
    		initiateShutdown("", false, false);
    	}
		mOnSuccessUriList = null;
		mOnFailureUriList = null;
		mCurrentlyProcessingUri = null;
	}	
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
	 * FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition.
	 */
	private Intent getLaunchUriIntent(String action) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.setData( Uri.parse(action) );
		return i;
	}

	private long mLastUnservicedMMS = -1; // time of an MMS event received before the API was available
	/**
	 * Reacts to the MMS or high-priority interface coming up. Without an API the event time is
	 * stored so attach can replay it within MMS_LIFETIME_MS. Nothing is shown when disconnected,
	 * when isSplitInclude reports a split tunnel, or when the user opted out; otherwise a
	 * notification opens the MMS impact warning.
	 */
	private void MMSInterfaceUp() {
		if (null == mApiService) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Deferring MMS event handling because API is not available.");
			mLastUnservicedMMS = System.currentTimeMillis();
		}
		else if (!mApiService.getApi().IsConnected()) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "not connected- MMS notification not sent.");
		} else if (isSplitInclude()) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "split-tunnel - MMS notification not sent.");
		}
		else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "MMS interface came up");
			
			if (!Globals.HasUserOptedOutOfServiceImpactWarning(this)) {
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_MMS_IMPACT_WARNING");
				PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				notificationManager.notify(VpnActivityGlobals.MMS_IMPACT_NOTIFICATION_ID, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.mms_notify)
				.setContentTitle(UITranslator.getString(R.string.nchs_app_name))
				.setContentText(UITranslator.getString(R.string.mms_notification_text))
				.setContentIntent(pi)
				.build());		
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "MMS notification sent.");
			}
		}
	}
		
	/**
	 * True when either the given connection or the active connection is MDM controlled. disconnect
	 * and SetKnoxReconnectNotification pass null, so only the active connection counts for them,
	 * and a null active connection counts as not controlled.
	 */
	private boolean isMdmControlled(VpnConnection pendingConn) {
		boolean result = true;
		if (pendingConn == null || !pendingConn.IsMDMControlled()) {
			VpnConnection activeConn = getActiveConnection();
			if (activeConn == null || !activeConn.IsMDMControlled()) {
				result = false;
			}
		}
		return result;
	}
		    
	/**
	 * Every binding gets the public interface; the private one is only reachable through
	 * GetPrivateApi for privileged callers. The notification extra turns state notifications off
	 * the same way the start intent does.
	 */
	@Override
	public synchronized IBinder onBind(Intent intent) {
		if (intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", false)) {
			mStateMgr.EnableStateNotifications(false);
		}
		
		return mVpnServiceImpl;
	}
	
	/**
	 * A service that is shutting down stops itself when a client unbinds; returning false means
	 * onRebind is not called for later binds.
	 */
	@Override
	public synchronized boolean onUnbind(Intent intent) {
		if (isShuttingDown()) {
			this.stopSelf();
		}
		return false;
	}

	// runnable that dispatches the pending prompt
	private Runnable mCurrentPrompt;
	/**
	 * Type of the held prompt, used by disconnect to send the matching refusal; null whenever
	 * mCurrentPrompt is null.
	 */
	private VpnPromptType mCurrentPromptType;
	
	/**
	 * Selects which negative response disconnect sends for a prompt that is still held.
	 */
	private static enum VpnPromptType {
		Banner,
		CertBanner,
		UserPrompt
	}
	
	/**
	 * Wraps the banner in a runnable that hands it to the active prompt handler and declines the
	 * banner when there is no handler or the remote call fails. handleVpnPrompt either runs it now
	 * or holds it until a prompt handler becomes active.
	 */
	@Override
	public synchronized void BannerCB(final String banner) {		
		final Runnable bannerOp = new Runnable() {
			@Override
			public void run() {
	    		IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
				if (promptHandler == null) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No PromptHandler to handle CertBannerCB");
					mApiService.getApi().SetBannerResponse(false);
				}
				else {
					try {
						promptHandler.BannerCB(banner);
					}
					catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on BannerCB");
						mApiService.getApi().SetBannerResponse(false);
					}
				}
			}
		};
		
		handleVpnPrompt(bannerOp, VpnPromptType.Banner, "BannerCB", UITranslator.getString(R.string.prompt_banner_title));	
	}
	
	/**
	 * Same pattern as BannerCB; a missing handler or a failed remote call answers with not
	 * accepted and no import.
	 */
	@Override
	public synchronized void CertBannerCB(final String certBannerSummary,
			final byte[] certDer, final String[] confirmReasons,
			final boolean importAllowed) {
		final Runnable bannerOp = new Runnable() {
			@Override
			public void run() {
	    		IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
				if (promptHandler == null) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No PromptHandler to handle CertBannerCB");
					mApiService.getApi().SetCertBannerResponse(false, false);
				}
				else {
					try {
						promptHandler.CertBannerCB(certBannerSummary, certDer, confirmReasons, importAllowed);
					}
					catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on CertBannerCB");
						mApiService.getApi().SetCertBannerResponse(false, false);
					}
				}
			}
		
		};
		
		handleVpnPrompt(bannerOp, VpnPromptType.CertBanner, "CertBannerCB", UITranslator.getString(R.string.prompt_certbanner_title));
		
	}	

	/**
	 * Any other caller passes only when PackageManager.checkSignatures reports SIGNATURE_MATCH
	 * between this app's uid and the caller's uid; a mismatch or an unknown uid denies.
	 */
	private boolean isCallerPriviledged(int callingUid) {
		//Always give system(1000) and ourself permission
		boolean result = true;
		if (android.os.Process.myUid() != callingUid && android.os.Process.SYSTEM_UID != callingUid) {
			PackageManager pm = getPackageManager();
			int checkResult = pm.checkSignatures(android.os.Process.myUid(), callingUid);
			if (checkResult != PackageManager.SIGNATURE_MATCH) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * For credential prompts the log also names the group, taken from the first combo entry's
	 * value.
	 */
	private void logPrompt(ConnectPromptInfo prompt) {
		String log = "Received prompt type: " + prompt.type;
		if (ConnectPromptInfo.ConnectPromptType.CREDENTIALS == prompt.type) {
			if (null != prompt.entries) {
				for (final PromptEntry entry : prompt.entries) {
					if (PromptEntry.PromptType.Prompt_Combo == entry.type) {
						log += " group: " + entry.value;
						break;
					}
				}
			}
		}
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, log);
	}
	
	/**
	 * An empty prompt that only carries an authentication error has nothing to answer, so it is
	 * cancelled at once and its message is reported as an error notice; every other prompt goes to
	 * handleCredentialprompt.
	 */
	@Override
	public synchronized void UserPromptCB(ConnectPromptInfo connectPrompt) {
        logPrompt(connectPrompt);

		if (connectPrompt.isEmpty && connectPrompt.hasAuthenticationError) {
			// cancel automatically
			connectPrompt.isCancelled = true;
			userSubmit(connectPrompt);
			NoticeCB(connectPrompt.message, MessageType.MsgType_Error);
		}
		else {
			// normal credential prompt
			handleCredentialprompt(connectPrompt);
		}
	}

	/**
	 * A web-launch host while disconnected and idle means the API is connecting without a request
	 * from this service, so the state manager is moved into the connect-request state to match.
	 */
	@Override
	public synchronized void DeliverWebLaunchHostCB(String activeHost) {
		if (VPNState.DISCONNECTED == mStateMgr.GetState() && ConnectProgressState.NoAction == mStateMgr.GetConnectProgressState()) {
			// handle special case where automatic connect has been detected
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Automatic connect detected, transitioning state...");				
			mStateMgr.OnConnectRequest();
		}
	}

	/**
	 * Only QUIT is acted on, by shutting the service down with a translated message.
	 */
	@Override
	public synchronized void WMHintCB(WMHint hint, WMHintReason reason) {
		if (hint == WMHint.QUIT) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "VpnService is shutting down due to unexpected WMHintCB: " + hint + " reason:" + reason);
			initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_wmhint_quit), false);
		} else {
			// ignore all other message types
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "WMHintCB " + hint.name() + " received but not handled");
		}
	}

	/**
	 * The API's exit notice text becomes the shutdown message shown to listeners or in a toast.
	 */
	@Override
	public synchronized void ExitNoticeCB(String notice, int returnCode) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "exitNoticeCB " + notice + " ret code: " + returnCode);
		initiateShutdown(notice, false);
		
	}

	/**
	 * Every notice enters the recent-notice cache first. An error during a widget-initiated
	 * connect opens the default activity with the notice instead of reaching listeners. Otherwise
	 * info listeners, log listeners and a sticky broadcast all receive it, and each listener call
	 * is caught on its own so one failing listener does not stop the rest.
	 */
	@Override
	public synchronized void NoticeCB(String notice, MessageType type) {
		final NoticeInfo newNotice = new NoticeInfo(notice, type); 
		mRecentNotices.add(newNotice);
		
		if (mIsWidgetInitiatedConnect && MessageType.MsgType_Error == type) {
			// if the last thing the user tried was a widget operation, launch GUI to display errors
			Intent i = getDefaultPromptHandlerIntent();
			i.putExtra("NoticeInfo", (Parcelable) new NoticeInfo(notice, type));
			startActivity(i);			
		}
		else { 			
			try {
				final int count = mInfoListenerList.beginBroadcast();					
				for (int loop = 0; loop < count; loop++) {
					try {
						mInfoListenerList.getBroadcastItem(loop).NoticeCB(new NoticeInfo(notice, type));
					} catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver NoticeCB");	
					} catch (Exception e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver NoticeCB");
					}
				} // for loop
				mInfoListenerList.finishBroadcast();		
			}
			catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast NoticeCB", e);
			}

			try {
				final int count = mLogListenerList.beginBroadcast();
				for (int loop = 0; loop < count; loop++) {
					try {
						mLogListenerList.getBroadcastItem(loop).AppMessageCB(newNotice);
					} catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver LogUpdateCB");	
					} catch (Exception e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver LogUpdateCB");
					}
				}
				mLogListenerList.finishBroadcast();
			}
			catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast AppMessageCB", e);			
			}
			
			// A sticky broadcast lets a receiver registered later still read the last notice.
			Intent i = new Intent("NoticeInfo");
			i.putExtra("NoticeInfo", (Parcelable) new NoticeInfo(notice, type));
			sendStickyBroadcast(i);
		}
	} // NoticeCB
	
	@Override
	public synchronized void ServiceReadyCB() {
		// no op
	}

	/**
	 * Central state handler. A DISCONNECTING report while already DISCONNECTED is ignored;
	 * otherwise it updates the state manager, applies deferred active-connection changes, starts a
	 * pending connect, runs a deferred disconnect, refreshes hosts after a connect attempt,
	 * finishes a URI connect and toggles the network receiver. Switching example: connect while
	 * CONNECTED stores the name and disconnects; the later DISCONNECTED report finds the name,
	 * clears it and calls connect, which now connects directly.
	 */
	@Override
	public synchronized void StateCB(VPNState state, String stateString) {
		AppLog.dt("state=" + state);
		// The first report after attach is treated like a disconnect for pending-connect purposes,
		// so a connect requested before attach starts now.
		boolean isFirstStateCBafterAttach = true;
		if (mFirstStateCBReceived) {
			isFirstStateCBafterAttach = false;
		} 
		mFirstStateCBReceived = true;
		
		// ignore a DISCONNECTING state received while already disconnected
		if (VPNState.DISCONNECTED == mStateMgr.GetState() && VPNState.DISCONNECTING == state) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Ignoring rogue DISCONNECTING state when we're already DISCONNECTED");
		}
		else {
			mStateMgr.UpdateState(state, stateString);
			// An active connection deleted while not disconnected is cleared only now, as arranged
			// by OnActiveConnectionRemoved.
			if (VPNState.DISCONNECTED == state && mClearActiveOnDisconnect) {
				actuallyClearActiveConnection();
			}
			
			// The connection chosen by updateHostsFromProfile becomes active once disconnected,
			// and is dropped whether or not SetActive succeeds.
			if (VPNState.DISCONNECTED == state && null != mPendingSetActiveOnDisconnect) {
				// make the pending connection active now that we are disconnected
				if (!mConnections.SetActive(mPendingSetActiveOnDisconnect.GetName(), state, true)) {
					AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "SetActive failed:" + mPendingSetActiveOnDisconnect.GetName());
				}
				mPendingSetActiveOnDisconnect = null;				
			}
			
			// start any connection that was waiting for the disconnect
			if (VPNState.DISCONNECTED == state || isFirstStateCBafterAttach) {				
				if (null != mPendingConnectName) {
					// The name is cleared before connecting, so connect can set it again if it has
					// to wait for another disconnect.
					String pendingConnName = mPendingConnectName;
					mPendingConnectName = null;
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "has Connection pending to be active");
					
					try {
						VpnConnection pendingConn = mConnList.GetConnection(pendingConnName);
						if (null == pendingConn) {
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null pending connection");
							// Returning early skips the rest of this callback for this report,
							// including URI processing and the network receiver toggle.
							resetVpnState();
							return;
						}
						else {
							VpnServiceResult result = connect(pendingConn, mIsWidgetInitiatedConnect);
							if (VpnServiceResult.SUCCESS != result) {
								AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not connect: " + result);
								doToast(UITranslator.getString(R.string.failed_to_connect) + pendingConn.GetName());	
								resetVpnState();
								return;
							}
						}
					} catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected remoteException when getting connection: " + pendingConnName);
						resetVpnState();
					}				
				} 
				else if (VPNState.DISCONNECTED == state) {
					// A plain disconnect with nothing pending clears the held prompt and the
					// pending active connection.
					resetVpnState();
				}
			}
			else if (VPNState.CONNECTED == state) {
				// Pending connect and widget flag are cleared only on the transition into
				// CONNECTED, not on repeated CONNECTED reports.
				if (VPNState.CONNECTED != mStateMgr.GetLastState()) {
					mPendingConnectName = null;
					mIsWidgetInitiatedConnect = false;
				}
				
				if (mPendingDisconnect) {
					mPendingDisconnect = false;
					disconnect();
				}
			}
			
			// once a connect attempt has finished, refresh the connections from the profile
			if (VPNState.CONNECTING == mStateMgr.GetLastState() && 
				(VPNState.CONNECTED == state || 
                VPNState.DISCONNECTED == state)) {
				// Runs before the URI processing below, so modifyStartupPreferenceIfNeeded still
				// sees mOnSuccessUriList during a URI connect.
				boolean hasExistingConnectionsChanged = updateHostsFromProfile();
				AppLog.dt("hasExistingConnectionsChanged=" + hasExistingConnectionsChanged);
				if (hasExistingConnectionsChanged) {
					// if the connection list has changed, so should startup preferenced
					modifyStartupPreferenceIfNeeded();
				}
			}

			
			// once a URI-initiated connect completes, run its success or failure actions (if there is no pending conn name)
            if ( ((VPNState.CONNECTED == mStateMgr.GetState() && ConnectProgressState.Connecting == mStateMgr.GetLastConnectProgressState()) || 
            	  (VPNState.DISCONNECTED == mStateMgr.GetState() && ConnectProgressState.Disconnecting == mStateMgr.GetLastConnectProgressState())) &&
            	(UriType.CONNECT == mCurrentlyProcessingUri) ){
            	// While another connect is pending, the URI follow-up is kept for the connect that
            	// completes later.
            	if (null == mPendingConnectName) {
            		List<String> actions = VPNState.CONNECTED == mStateMgr.GetState()? mOnSuccessUriList :  mOnFailureUriList;
            		AppLog.dt("processing uri params: state=" + state + " action=" + actions);
            		processUriParams(actions);
            	}
            	else {
            		AppLog.dt("deferring process URI parameters for connection change");
            	}
            }
						
			// The NetworkChangeReceiver component is enabled only while a connection is up or in
			// progress; the last argument 1 is PackageManager.DONT_KILL_APP.
			if (VPNState.DISCONNECTING == mStateMgr.GetState() || VPNState.DISCONNECTED == mStateMgr.GetState()) {
				getPackageManager().setComponentEnabledSetting(new ComponentName(this, NetworkChangeReceiver.class), 
						  PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);				
			}
			else {
				getPackageManager().setComponentEnabledSetting(new ComponentName(this, NetworkChangeReceiver.class), 
						  PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
			}
			
			// Per-app lists belong to a connection, so they are dropped once disconnected.
			if (VPNState.DISCONNECTED == mStateMgr.GetState()) {
				mTunneledApps = null;
				mBlockedApps = null;
			}
		}
	} // StateCB

	/**
	 * Acts only during a URI connect, detected by mOnSuccessUriList being set. Outside
	 * TrustedNetworkDetection mode an already-enabled BootLaunch is left alone; in that mode, or
	 * when it was off, BootLaunch is set to true and a popup tells the user, with a button that
	 * opens settings.
	 */
	private void modifyStartupPreferenceIfNeeded() {
		if (null != mOnSuccessUriList) {
			if (!mApiService.getApi().IsOperatingMode(OperatingMode.TrustedNetworkDetection)) {
				boolean launchAtStartup = Boolean.valueOf(mSettingMgr.getSetting(VpnSetting.BootLaunch.getKey(), "false"));
				if (launchAtStartup ) {
					// already set in this configuration
					return;
				}
			}
			
			boolean stat = mSettingMgr.setSetting(VpnSetting.BootLaunch.getKey(), "true");
			if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to set BootLaunch setting");
			}
			else {
				// start popup dialog
				Intent popupIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", UITranslator.getString(R.string.startup_preferenced_modified_warning));
				popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
				popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY", UITranslator.getString(R.string.settings));
				popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY", new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT"));				
				startActivity(popupIntent);
				
				AppLog.dt("started popup to warn preferences modified");
			}
		}		
	}

	/**
	 * Keeps the latest statistics, carrying the previous protocolInfo forward when the new report
	 * lacks it, then forwards the report. Each listener and the sticky UPDATE_STATS broadcast get
	 * a new parcel built from the raw stats; only mLastStats holds the carried protocolInfo.
	 */
	@Override
	public void StatsCB(VPNStats stats) {
		synchronized (VpnService.this) {
			VPNStatsParcel origStats = mLastStats;
			mLastStats = new VPNStatsParcel(stats);
			if (origStats != null && !mLastStats.hasProtocolInfo()) {
				//Keep previous protocolInfo. If received, always update protocolInfo.
				mLastStats.protocolInfo = origStats.protocolInfo;
			}
			try {		
				final int count = mStatsListenerList.beginBroadcast();
				for (int loop = 0; loop < count; loop++) {
					try {
						VPNStatsParcel stat = new VPNStatsParcel(stats);
						mStatsListenerList.getBroadcastItem(loop).StatsCB(stat);
					}
					catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver StatsCB");
					} catch (Exception e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver StatsCB");
					}
				} // for
				
				mStatsListenerList.finishBroadcast();		
			}
			catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast StatsCB", e);
			}
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_STATS");
			i.putExtra("VpnStats", new VPNStatsParcel(stats));
			sendStickyBroadcast(i);
		}
	} // StatsCB

	@Override
	public synchronized void EventAvailable() {
	}

	/**
	 * The certificate list is replaced, not merged, and a null list leaves it empty; listeners
	 * then receive the certificate list binder itself.
	 */
	@Override
	public synchronized void ClientCertificateCB(byte[][] certList) {
		mCertList.ClearCerts();
		if (null != certList) {
			for (int i = 0; i < certList.length; i++) {
				mCertList.AddCertificate(certList[i]);
			}
		}				
		
		try {
			final int count = mCertListenerList.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mCertListenerList.getBroadcastItem(loop).ClientCertificateCB(mCertList);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ClientCertificateCB");
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on ClientCertificateCB");
				}
			}
			mCertListenerList.finishBroadcast();
		}
		catch(Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ClientCertificateCB", e);
		}		
	} // ClientCertificateCB

	/**
	 * Detaching resets the attach flags so the next StateCB counts as the first after attach, then
	 * announces the detach and reruns the dependency check, which attaches again when the result
	 * is SATISFACTORY.
	 */
	@Override
	public synchronized void AgentDetachedCB() {
		mIsAttached = false;
		mFirstStateCBReceived = false;
		
		mApiService.getApi().Detach();
		
		// broadcast that we are getting detached so if there is anybody that must handle this
		// state, they can
		sendBroadcast(new Intent("com.cisco.anyconnect.vpn.android.VPN_AGENT_DETACHED_INTENT"));
		
		handleDependencyCheckResult(mDependencyMgr.CheckDependencies(true));
	}
    
	/**
	 * Binder view of the client certificates from ClientCertificateCB; GetClientCerts reads under
	 * the service lock, while AddCertificate and ClearCerts are called from that already locked
	 * callback.
	 */
	private class VpnCertificateListImpl extends IVpnCertificateList.Stub {

		private ArrayList<VpnCertificate> mCertList;
		
		public VpnCertificateListImpl() {
			mCertList = new ArrayList<VpnCertificate>();
		}

		@Override
		public List<VpnCertificate> GetClientCerts() throws RemoteException {
			synchronized (VpnService.this) {					
				return mCertList;
			}
		}

		void AddCertificate(byte[] certDer) {
			mCertList.add(new VpnCertificate(certDer));			
		}
		
		void ClearCerts() {
			mCertList.clear();
		}
	} // VpnCertificateListImpl		
	
	/**
	 * A result is only accepted while the certificate importer reports an import in progress; the
	 * importer is marked done before listeners are told, so IsImportInProgress is already false
	 * when they run.
	 */
	@Override
	public synchronized void ImportPKCS12ResultCB(byte[] certHash, String error) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "ImportPKCS12ResultCB " + certHash + " " + error);
		
		if (!mCertImporter.IsImportInProgress()) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ignoring ImportPKCS12 result because no import was requested");
		}
		else {
			mCertImporter.OnImportCompleted();
			
			// notify all of the certificate listeners
			broadcastImportPkcs12Result(certHash, error);
		}
		
	} // ImportPKCS12ResultCB

	// remember the requested connection and disconnect so that it is started once disconnected
	private void switchActiveConnection(String connName) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "opSwitchActive");		
		mPendingConnectName = connName;
		
		// Only an up or paused connection is disconnected here; in other states the name waits for
		// the next DISCONNECTED report, or for the first report after attach, to start it.
		if (VPNState.CONNECTED == mStateMgr.GetState() || 
			VPNState.RECONNECTING == mStateMgr.GetState() ||
			VPNState.OPENPAUSED == mStateMgr.GetState() ||
			VPNState.PAUSING == mStateMgr.GetState()) {
			disconnect();		
		}
	}

	/**
	 * Tracks registered prompt handlers and calls onActivePromptHandlerChange when the active one
	 * changes.
	 */
	private final PromptHandlerManager mPromptHandlerMgr = new PromptHandlerManager(this);

	/**
	 * Posted to mHandler and run under the service lock; once a handler is active, a prompt held
	 * in mCurrentPrompt is delivered to it.
	 */
	@Override
	public void onActivePromptHandlerChange() {
		// dispatch the run operation onto the HANDLER (serializing updates)
		Runnable run = new Runnable() {
			@Override
			public void run() {
				synchronized (VpnService.this) {
					AppLog.dt("active prompt handler changed");
					mStateMgr.OnPromptHandlerChange();
					if (null != mPromptHandlerMgr.getActivePromptHandler()) {
						dispatchPendingPrompt();
					}
				}
			}
		};
		
		mHandler.post(run);
	}
		
    /**
     * CLEAR_TOP brings an existing instance of the primary activity to the front; NEW_TASK is
     * needed because a service starts it.
     */
    private Intent getDefaultPromptHandlerIntent() {
		Intent intent = new Intent("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_INTENT");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
    }
        
	/**
	 * GetAllMessages returns an empty list, never null, when the logger is not yet available or
	 * reading fails.
	 */
	private class VpnLoggerImpl extends IVpnLogger.Stub {
		public VpnLoggerImpl() {	}
		
		@Override
		public List<ACLogEntryParcel> GetAllMessages() throws RemoteException {
			synchronized (VpnService.this) {
				final List<ACLogEntryParcel> msgList = new ArrayList<ACLogEntryParcel>();
				try {
					if (!isLoggerAvailable()) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Logger is not available.");
					}
					else {
						final List<ACLogEntry> rawMsgList = mACLogger.GetAllMessages();
						for (final ACLogEntry rawMsg : rawMsgList) {
							msgList.add(new ACLogEntryParcel(rawMsg));
						}
					}
				}
				catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception: ", e);
				}			
				return msgList;
			}
		}
	} // VpnLoggerImpl

	// load the hosts of the current profile into the connection list
	private boolean updateHostsFromProfile() {
		// Rebuilds the profile-imported connections from the API's host list and returns whether
		// ImportProfileConnections reports a change. The last host marked activateOnImport becomes
		// the connection to activate on disconnect: for hosts A, B and C with B and C marked, C
		// wins. With none marked and a profile-imported active connection, the first host takes
		// that role; an empty profile leaves it unchanged.
		final HostEntry[] hosts = mApiService.getApi().GetHosts();
		final List<VpnConnection> importedConnections = new ArrayList<VpnConnection>();
		boolean setPendingActive = false;
		for (final HostEntry host : hosts) {
			// A manual certificate mode without a certificate hash is switched to automatic before
			// the host is stored.
			if (host.certHash.equals("") && CertAuthMode.Manual == host.certificateAuthMode) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid configuration: cert auth mode set to manual without a cert selected. reverting to automatic");
				host.certificateAuthMode = CertAuthMode.Automatic;
			}
			
			// hosts marked for activation become active once disconnected
			final VpnConnection newConn = new VpnConnection(host);
			if (host.activateOnImport) {
				mPendingSetActiveOnDisconnect = newConn;
				setPendingActive = true;
			}
			importedConnections.add(newConn);
		}
		
		// if the active connection came from the profile, make the first host entry active
		if (!setPendingActive) {
			if (null != mConnections.getActiveConnection() && ConnectionType.Profile_Imported == mConnections.getActiveConnection().GetType()) {
				if (hosts.length > 0) {
					mPendingSetActiveOnDisconnect = new VpnConnection(hosts[0]);
				}
				else {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "profile is empty");
				}
			}
		}
		
		return mConnections.ImportProfileConnections(importedConnections, this);
   }

	
	/**
	 * Clears the active connection and the deferred-clear flag together so StateCB does not clear
	 * it again.
	 */
	private void actuallyClearActiveConnection() {
		mConnections.ClearActiveConnection();
		mClearActiveOnDisconnect = false;
	}
	
	/**
	 * Each listener's failure is caught separately, so one dead or throwing listener does not stop
	 * delivery to the rest; the outer catch covers beginBroadcast and finishBroadcast.
	 */
	private void broadcastImportPkcs12Result(byte[] certHash, String error) {
		try {
			final int count = mCertListenerList.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mCertListenerList.getBroadcastItem(loop).ImportPKCS12CompleteCB(certHash, error);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ImportPKCS12CompleteCB");
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on ImportPKCS12CompleteCB", e);
				}
			}
			mCertListenerList.finishBroadcast();
		}
		catch(Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ImportPKCS12CompleteCB", e);
		}
	}

	/**
	 * Same pattern, telling service-state listeners that the API is attached and usable.
	 */
	private void broadcastServiceReady() {
		try {
			final int count = mServiceStateListenerList.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mServiceStateListenerList.getBroadcastItem(loop).ServiceReadyCB();
				} catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ServiceReadyCB");
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on ServiceReadyCB");
				}
			}
			mServiceStateListenerList.finishBroadcast();
		}
		catch(Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ServiceReadyCB", e);
		}
	} 
	
	
	/**
	 * Setting changes go to setting listeners, which only privileged callers can register.
	 */
	private void broadcastSettingChange(String key, String value) {
		try {
			final int count = mSettingListenerList.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mSettingListenerList.getBroadcastItem(loop).SettingChangedCB(key, value);
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on SettingChangedCB");
				}
			}
			mSettingListenerList.finishBroadcast();
		}
		catch(Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ServiceReadyCB", e);
		}
	} 

	/**
	 * Same pattern for a change in whether a setting is user-controllable.
	 */
	private void broadcastSettingUserControllableChange(String key, boolean isUserControllable) {
		try {
			final int count = mSettingListenerList.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mSettingListenerList.getBroadcastItem(loop).SettingUserControllableChangedCB(key, isUserControllable);
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on SettingChangedCB");
				}
			}
			mSettingListenerList.finishBroadcast();
		}
		catch(Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ServiceReadyCB", e);
		}
	}
	
	/**
	 * Tracks whether a certificate import is running; connect and requestImportPKCS12 refuse while
	 * it is.
	 */
	private final CertImporter mCertImporter = new CertImporter();
	

	/**
	 * The broadcast is posted to mHandler and runs under the service lock, serializing it with
	 * other listener broadcasts.
	 */
	@Override
	public void onSettingChanged(final String key, final String value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (VpnService.this) {
					VpnService.this.broadcastSettingChange(key, value);					
				}
			}
		});
	
	}
	
	/**
	 * Always returns null.
	 */
	private String getLastErrorString() {
		return null;
	}
	
    /**
     * Widget-initiated connects open the default activity; otherwise the active prompt handler's
     * start intent is used, falling back to the default when there is no handler, it returns null,
     * or the remote call fails.
     */
    private Intent getPromptHandlerIntent() {
    	Intent retval;
    	try {
			if (mIsWidgetInitiatedConnect) {
				retval = getDefaultPromptHandlerIntent();
			}
			else {
	    		IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
	    		if (null == promptHandler) {
	    			retval = getDefaultPromptHandlerIntent();
	    		}
	    		else {
	    			retval = promptHandler.GetStartIntent();
	    			if (null == retval) { 
	    				retval = getDefaultPromptHandlerIntent();
	    			}
	    		}
			}
    	}
    	catch (RemoteException e ) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
				"Unexpected RemoteException in getPromptHandlerIntent. Reverting to default prompt handler", e);
    		retval = getDefaultPromptHandlerIntent();
    	}
    	
    	return retval;
    } // getPromptHandlerIntent	
		
	/**
	 * Maps a result to translated text through ERROR_STRING_MAP, or null for results without an
	 * entry.
	 */
	private String getErrorString(VpnServiceResult result) {
		String errorString;
		synchronized (VpnService.this) {					
			Integer resId = ERROR_STRING_MAP.get(result);
			if (resId == null) {
				errorString = null; // we don't have a good error string for this condition
			}
			else {
				errorString = UITranslator.getString(resId);
			}
		}		
		return errorString;
	}

	/**
	 * Gates an import on no import running and CertImporter.CanImport for the current state and
	 * progress. The asynchronous form only starts the import, its result arriving in
	 * ImportPKCS12ResultCB. The synchronous form imports with the password at once: an empty hash
	 * means failure, otherwise the hash is stored under certHash in the SUCCESS result's extras
	 * for the caller.
	 */
	private VpnServiceResult requestImportPKCS12(byte[] pkcs12Blob, boolean syncCall, String password) {
		VpnServiceResult result = VpnServiceResult.SUCCESS;
		if (mCertImporter.IsImportInProgress()) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: import already in progress");
			result = VpnServiceResult.CERT_IMPORT_IN_PROGRESS;
		}
		else if (!mCertImporter.CanImport(mStateMgr.GetState(), mStateMgr.GetConnectProgressState())) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: not in disconnected state");
			result = VpnServiceResult.CERT_IMPORT_INVALID_STATE;
		}
		else if (!syncCall) {
			// asynchronous import, the result arrives in ImportPKCS12ResultCB
			if (!mCertImporter.StartImportPKCS12(mApiService.getApi(), pkcs12Blob)) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: operation failed");
				result = VpnServiceResult.OPERATION_FAILED;
			}
		}
		else {
			byte[] hash = mCertImporter.ImportPKCS12WithPassword(mApiService.getApi(), pkcs12Blob, password);
			if (hash.length == 0) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "requestImportPKCS12 failed: operation failed");
				result = VpnServiceResult.OPERATION_FAILED;
			}
			else {
				result.getExtras().putByteArray("certHash", hash);
			}
		}
		return result;
	}

	/**
	 * Holds the credential prompt as a runnable; if no prompt handler is active when it runs, or
	 * the remote call fails, the connect is abandoned by disconnecting.
	 */
	private void handleCredentialprompt(final ConnectPromptInfo connectPrompt) {
		final Runnable userPromptOp = new Runnable() {
			@Override
			public void run() {
				try {
					IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
					if (promptHandler == null) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No active prompt handler to handle UserPromptCB");
						disconnect();
					}
					else {
						promptHandler.UserPromptCB(new ConnectPromptInfoParcel(connectPrompt));
					}
				}
				catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UserPromptCB");
					disconnect();
				}
			}
		};
		
		// The prompt's own message doubles as its title when present.
		String promptTitle = null != connectPrompt.message ? connectPrompt.message : UITranslator.getString(R.string.prompt_userprompt_title);
		handleVpnPrompt(userPromptOp, VpnPromptType.UserPrompt, "UserPromptCB", promptTitle);
	}

	/**
	 * Registers or unregisters one listener and reports success. A null listener always fails, and
	 * new registrations are refused while shutting down, though unregistering still works then.
	 * RemoteCallbackList.register fails when the listener's process has died, and unregister fails
	 * when the listener was not registered.
	 */
	private <T extends IInterface> boolean registerListener(RemoteCallbackList<T> callbackList, T listener, String description, boolean isUnregister)  {
		boolean result = false;
		if (listener == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null IInterface");
		}
		else if (!isUnregister && isShuttingDown()) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "cannot register because VpnService is shutting down");			
		}
		else {
			boolean stat = isUnregister ? callbackList.unregister(listener) : callbackList.register(listener);
			if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "callback for " + description + " could not be " + (isUnregister ? "unregistered" : "registered"));				
			}
			else {
				result = true;
			}
		}
		
		return result;
	}
	
	private void enableStateNotifications(boolean isEnable) {
		mStateMgr.EnableStateNotifications(isEnable);
	}
	
	/**
	 * Creates the ApiService if needed and attaches to the native API, returning true when
	 * attached. A forced re-creation tears the old ApiService down first. A construction failure
	 * shuts the service down itself and returns false; an environment failure or a refused attach
	 * also returns false, leaving the shutdown to the caller. A call while already attached
	 * returns true at once.
	 */
	private boolean attach() 
	{
		boolean result = false;
		
		// explicitly destroy the API instance and recreate it when forced
		if (mForceCreateApi) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Forcing API to be re-created.");
			destroyApiService();
			mIsAttached = false;
			mForceCreateApi = false;
		}
				
		// create api instance
		if (null == mApiService) {
			try {				
				mApiService = new ApiService(mHandler, this, this);
			}
			catch (ApiService.InitializationException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ApiService Initialization failed.", e);
				initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_generic), false);
				return result;
			}
		}		
		
		if (mIsAttached) {
			result = true;
		}
		else {
			// set the native component data directory, and attempt to attach to the API
			try {
				// The native component data directory must be set before Attach is called.
				ACAndroidEnv.SetVpnApiEnv(mDependencyMgr.GetNativeComponentDataDir());
			}
			catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to initialize environment.", e);
				return result; //Fatal
			}
			
			// attach to VPN API
			boolean attached = mApiService.getApi().Attach();
			if (!attached) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "attach failed");
			}
			else {
			    // The logger is only fetched after a successful attach.
			    mACLogger = mApiService.getApi().GetACLogger();

				mIsAttached = true;
				// An MMS event that arrived before the API existed is replayed if it is at most
				// MMS_LIFETIME_MS old: seen 2000 ms before attach it is handled, seen 4000 ms
				// before it is dropped. The timestamp is reset either way.
				if (-1 != mLastUnservicedMMS && System.currentTimeMillis() - mLastUnservicedMMS <= MMS_LIFETIME_MS) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Handling unserviced MMS event..");
					MMSInterfaceUp();
				}
				
				
				mLastUnservicedMMS = -1;
				result = true;
			}
		}
				
		return result;
	} // attach
		
	private boolean isLoggerAvailable() {
		return null != mACLogger; 
	}	
		
	// gets the connection which is currently active
	private VpnConnection getActiveConnection() {
		VpnConnection connection = null;
		
		// No active name gives null without a lookup; a RemoteException also gives null.
		try {
			final String name = mConnList.GetActive();
			if (null != name) {
				connection = mConnList.GetConnection(name);
			}
		}
		catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException in GetActive");
		}

		return connection;
	}
	
	/**
	 * Connects the active connection after several gates. No active connection gives
	 * CONNECT_FAILED and a FIPS mismatch CONNECT_FIPS_MISMATCH. If the EULA has not been accepted
	 * the connect waits for the EULA_ACTION broadcast and SUCCESS is returned. If the system still
	 * reports a VPN the attempt is retried later, also returning SUCCESS, until the retries run
	 * out. Otherwise the API connect decides the result.
	 */
	private VpnServiceResult connectToActive(boolean isWidgetInitiated) {
		VpnServiceResult result;
		try {					
			String activeName = mConnList.GetActive();
			VpnConnection activeConn = mConnList.GetConnection(activeName);
			if (activeConn == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null active connection");
				result = VpnServiceResult.CONNECT_FAILED;
			} 
			else {
				// check for FIPS mode
				if (!checkFipsMode(activeConn)) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "FIPS mode mismatch");
					result = VpnServiceResult.CONNECT_FIPS_MISMATCH;
				} else {
					SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

					if (!prefs.getBoolean("eula", false)) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "EULA Not yet accepted. Deferring connection");
						mConnectOnEulaAccept = true;
						startActivity(getDefaultPromptHandlerIntent());
						result = VpnServiceResult.SUCCESS;
					} else {
						JniHashMap p;
						
						// The prefill is taken and cleared before the system VPN check, so this
						// call consumes it even when the connect is deferred.
						synchronized (mPendingCredentialsLock) {
							p = mPendingCredentials;
							mPendingCredentials = null;
						}
						if (checkSystemVpnConnected()) {								
							// another VPN is still reported as connected, retry shortly
							if (mConnectedPropertyRetryCount < MAX_CONNECTED_STATUS_RETRIES) {
								mConnectedPropertyRetryCount++;
								mIsWidgetInitiatedConnect = isWidgetInitiated;
								// The widget flag is saved for the MSG_DEFERRED_CONNECT case,
								// which reads it back.
								mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_DEFERRED_CONNECT), CONNECTED_STATUS_INTERVAL_MILLIS);
								result = VpnServiceResult.SUCCESS;
							} else {
								mConnectedPropertyRetryCount = 0;
								doToast(UITranslator.getString(R.string.connect_failed_other_vpn_connected));
								// After the last retry the counter is reset and the attempt is
								// abandoned with a toast and a disconnect.
								disconnect();
								result = VpnServiceResult.CONNECT_FAILED;
							}
						}
						else {
							// Any still-scheduled retry is dropped so the connect is not issued
							// twice.
							mHandler.removeMessages(MSG_DEFERRED_CONNECT);
							mConnectedPropertyRetryCount = 0;
							boolean stat = mApiService.getApi().Connect(activeConn.GetHostEntry(), p);
							if (stat){
								// The widget flag and the connect-request state are only recorded
								// when the API accepts the connect.
								mIsWidgetInitiatedConnect = isWidgetInitiated;
								mStateMgr.OnConnectRequest();
							}
								
							result = stat ? VpnServiceResult.SUCCESS : VpnServiceResult.CONNECT_FAILED;
						}
					}
				}
			}
		}
		catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get active connection", e);
			result = VpnServiceResult.CONNECT_FAILED;			
		}
		
		return result;
	}
	
	/**
	 * Connections with IsKnox true or FipsMode.Default always pass. Otherwise the requested mode
	 * must match the Fips setting: Enable with Fips set to false is a mismatch, and a mode other
	 * than Enable with Fips set to true is also a mismatch.
	 */
	private boolean checkFipsMode(VpnConnection activeConn) {
		boolean result = true;
		if (!activeConn.IsKnox() && VpnConnection.FipsMode.Default != activeConn.GetFipsMode()) {
			boolean fipsRequested = VpnConnection.FipsMode.Enable == activeConn.GetFipsMode();
			result = isFipsEnabled() == fipsRequested;
		}
		return result;
	}

	private boolean isFipsEnabled() {
		return mSettingMgr.getSetting("Fips", "false").equals("true");
	}

	/**
	 * A system VPN counts as connected when the vpn.status system property equals ok.
	 */
	private boolean checkSystemVpnConnected() {
		String mConnectedStatus = SystemPropertyUtil.get("vpn.status");
		return mConnectedStatus.equals("ok");
	}

	/**
	 * Internal connect without prefill; prefill stored earlier stays in place for connectToActive.
	 */
	private VpnServiceResult connect(VpnConnection conn, boolean isWidgetInitiated) {
		return connect(conn, isWidgetInitiated, CLIENT_TYPE_INTERNAL);
	}
	
	/**
	 * Stores the prefill, possibly null and so clearing an earlier one, before the main connect
	 * runs its checks.
	 */
	private VpnServiceResult connect(VpnConnection conn, boolean isWidgetInitiated, JniHashMap prefill, int clientType) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "connect() with prefill");
		synchronized (mPendingCredentialsLock) {
			mPendingCredentials = prefill;
		}
		return connect(conn, isWidgetInitiated, clientType);
	}

	/**
	 * External clients may not connect when the requested or active connection is MDM controlled;
	 * then a null connection fails and a running certificate import blocks. When DISCONNECTED and
	 * a first state report has arrived, the requested connection is made active if needed and
	 * connected at once. In any other state it is cached as mPendingConnectName and an up
	 * connection is disconnected, so StateCB starts it later; SUCCESS then only means the request
	 * was accepted.
	 */
	private VpnServiceResult connect(VpnConnection conn, boolean isWidgetInitiated, int clientType) {
		VpnServiceResult result;
		if (isMdmControlled(conn)&& clientType == CLIENT_TYPE_EXTERNAL) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Connect failed: no permission to control MDM connection");
			result = VpnServiceResult.MDM_CONTROLLED_CONNECTION;
		}
		else if (null == conn) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected NULL conn in Connect()");
			result = VpnServiceResult.CONNECT_FAILED;
		}
		else if (mCertImporter.IsImportInProgress()) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot initiate connection because certificate import is in progress");
			result = VpnServiceResult.CERT_IMPORT_IN_PROGRESS;
		}
		else {
			VpnConnection activeConn = getActiveConnection();
			if ((VPNState.DISCONNECTED == mStateMgr.GetState()) && mFirstStateCBReceived) {				
				
				// A different connection is made active before connecting; failure to switch
				// aborts with CONNECT_FAILED.
				if (null == activeConn || !activeConn.GetName().equals(conn.GetName())) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Making requested connection active");
					boolean stat = false;
					try {
						stat = mConnList.SetActive(conn.GetName());
					} catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException on SetActive");
					}
					if (!stat) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to set active connection");
						return VpnServiceResult.CONNECT_FAILED;
					} 
				}
				
				result = connectToActive(isWidgetInitiated);											
			}
			else {
				// A URI connect to the connection that is already up needs no reconnect: only its
				// success actions run.
				if (mApiService.getApi().IsConnected() && UriType.CONNECT == mCurrentlyProcessingUri) {
					VpnConnection activeConnection = mConnections.getActiveConnection();
					if (activeConnection.equalsIgnoreIDInequality(conn)) {
						// already connected to the requested connection: just run the success actions
						List<String> actions = mOnSuccessUriList;
						AppLog.dt("processing uri params: action=" + actions);
						processUriParams(actions);
						return VpnServiceResult.SUCCESS;
					}
				}

				// just cache the connection, when we've disconnected, the state change will bring up this connection
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Caching pending active connection: " + conn.GetName());
				mPendingConnectName = conn.GetName();
				mIsWidgetInitiatedConnect = isWidgetInitiated;
				
				// Only an up or paused connection is disconnected; while connecting or
				// disconnecting, the cached name waits for the next DISCONNECTED report.
				if (VPNState.CONNECTED == mStateMgr.GetState() || VPNState.RECONNECTING == mStateMgr.GetState() || VPNState.OPENPAUSED == mStateMgr.GetState() ||
					VPNState.PAUSING == mStateMgr.GetState()) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Disconnecting current connection");
					result = disconnect();												
					if (VpnServiceResult.SUCCESS != result) {
						return result;
					}
				}
				
				result = VpnServiceResult.SUCCESS;
			}
		}
		return result;
	}

	private boolean isSplitInclude() {
		if (mLastStats != null && mLastStats.secureRoutes != null) {
			for (RouteInfo route : mLastStats.secureRoutes) {
				if (route.network.equals("0.0.0.0") && route.subnet.equals("0.0.0.0")) {
					// a default route means everything is tunneled
					return false;
				}				
			}
			return true;
		}
		return false;
	}
    
	@Override
	public synchronized void InstallStartCB(String message) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "InstallStartCB: " + message);
	}

	/**
	 * On SUCCESS the data directory is reset, the API attached and the default localization
	 * requested; initialization then ends in ImportL10nArchiveCB, and only a failed attach or
	 * request shuts down here. Every other code maps to a message and reaches the common shutdown
	 * after the switch; ERROR_ACCESS_DATA uses an empty message and shows a popup suggesting
	 * clearing app data.
	 */
	@Override
	public synchronized void InstallEndCB(NativeComponentInstaller.ReturnCode success) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "InstallEndCB: " + success.name());
		String usrMsg = null;		
		switch (success) {
		case SUCCESS:
			// re-set the component data directory
			mDependencyMgr.setNativeComponentDataDir();
						
			boolean stat = attach();
			if (!stat) 
			{
				mStateMgr.setInitializing(false);
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down because attach failed.");
		    	usrMsg = UITranslator.getString(R.string.vpn_service_shutdown_generic);
		    	initiateShutdown(usrMsg, false);
			} 
			else {
				VpnServiceResult result = restoreDefaultL10n(true); 
				if (VpnServiceResult.SUCCESS != result) {
					mStateMgr.setInitializing(false);
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to request default localization install: " + result);
					usrMsg = UITranslator.getString(R.string.vpn_service_shutdown_generic);
					
			    	initiateShutdown(usrMsg, false);
				}
			}
			// Returning here keeps the success path away from the shutdown after the switch.
			return;
		case DEVICE_NOT_SUPPORTED:
			usrMsg = UITranslator.getString(R.string.device_not_supported);				
			break;
		case DEVICE_INFO_NOT_AVAILABLE: 
			usrMsg = UITranslator.getString(R.string.device_info_not_available);				
			break;
		case ERROR_TIMED_OUT: 
			usrMsg = UITranslator.getString(R.string.dependency_check_timed_out);
			break;
		case ERROR_ACCESS_DATA: 
			usrMsg = ""; // no message
			showClearAppDataMsg();
			break;
		default:
			usrMsg = UITranslator.getString(R.string.vpn_service_shutdown_generic);
			break;
		}
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "shutting down due to install error code: " + success.name());
		mStateMgr.setInitializing(false);
		initiateShutdown(usrMsg, false);
	} // InstallEndCB
	
	/**
	 * The popup's button opens this app's details screen in settings.
	 */
	private void showClearAppDataMsg() {
		Intent popupIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", UITranslator.getString(R.string.suggest_clear_app_data));
		popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
		popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY", UITranslator.getString(R.string.settings));					
		popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY", getSettingsIntent(false));
		startActivity(popupIntent);		
	} 
	
	/**
	 * After the user has acknowledged the force-stop advice once, the app details screen opens
	 * directly; until then a hideable popup explains it and carries that screen's intent for its
	 * acknowledgement.
	 */
	private void showExitFromSettingsMsg() {
		if (Globals.GetUserPreference(this, "force_stop_settings_ack")) {
			startActivity(getSettingsIntent(true));
		}
		else {
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
		    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("title", getString(R.string.app_name));
			i.putExtra("message", UITranslator.getString(R.string.suggest_stop_app));
			i.putExtra("preference_key", "force_stop_settings_ack");
			i.putExtra("on_ack", getSettingsIntent(false));
			startActivity(i);
		}
	}
	
	/**
	 * Builds an intent for this app's details screen; if no activity resolves it, an explicit
	 * intent for the settings app's InstalledAppDetails with a pkg extra is used instead, which
	 * always carries NEW_TASK.
	 */
	private Intent getSettingsIntent(boolean newTask) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (getPackageManager().resolveActivity(intent, 0) != null) {
			//OK
		}
		else { // fallback when the application details screen cannot be resolved
			intent = new Intent();
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.setAction("android.intent.action.VIEW");
			intent.putExtra("pkg", getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}	
	
	@Override
	public synchronized void OnActiveConnectionRemoved() {
		// defer clearing the active connection until the VPN is disconnected
		if (VPNState.DISCONNECTED != mStateMgr.GetState()) {
			mClearActiveOnDisconnect = true;
		}
		else {
			actuallyClearActiveConnection();
		}
	}

	/**
	 * Connection listeners receive the connection list binder, the active connection is
	 * rebroadcast, and the list is written to disk, so each change is persisted.
	 */
	@Override
	public synchronized void OnConnectionsChanged() {
		try {
			final int count = mConnectionListenerList.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mConnectionListenerList.getBroadcastItem(loop).ConnectionUpdateCB(mConnList);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver ConnectionUpdateCB");	
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver ConnectionUpdateCB");
				}
			} // for
			
			mConnectionListenerList.finishBroadcast();
		}
		catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ConnectionUpdateCB", e);
		}
		// explicitly broadcast the active connection
		broadcastActiveConnection();
		mConnList.Persist();		
	}

	/**
	 * A null name is only logged; otherwise switchActiveConnection records it and disconnects if
	 * needed.
	 */
	@Override
	public synchronized void SwitchActiveConnection(String connName) {
		if (connName == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null connection name");
		}
		else {
			switchActiveConnection(connName);
		}		
    }
		
	/**
	 * Sends a sticky UPDATE_ACTIVE_CONNECTION broadcast with all connection names and, when one is
	 * active and found, the active connection. A RemoteException still sends the broadcast,
	 * possibly without those extras.
	 */
	private void broadcastActiveConnection() {
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_ACTIVE_CONNECTION");
		try {
			final String activeKey = mConnList.GetActive();
			final List<String> connlist = mConnList.GetAllNames();
			if (activeKey != null) {
				VpnConnection activeConn = mConnList.GetConnection(activeKey);
				if (activeConn != null) {
					i.putExtra("ActiveConnection", (Parcelable) activeConn);
				}
			}
			i.putExtra("ConnList", connlist.toArray( new String[connlist.size()] ));
		}
		catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected RemoteException in getting active connection");
		}
		
		sendStickyBroadcast(i);		
	}

	/**
	 * Reached only through GetPrivateApi, which returns it to privileged callers. Connect and
	 * Disconnect use the client type the caller passes; the setting methods also check privilege
	 * on each call, before taking the service lock.
	 */
	private final IPrivateVpnService.Stub mPrivateVpnServiceImpl = new IPrivateVpnService.Stub() {
		@Override
		public VpnServiceResult Connect(VpnConnection conn, int clientType) throws RemoteException {
			synchronized (VpnService.this) {					
				return connect(conn, false, clientType);
			}
		}

		@Override
		public VpnServiceResult Disconnect(int clientType) throws RemoteException {
			synchronized (VpnService.this) {				
				return disconnect(clientType);
			}
		}

		@Override
		public String GetSetting(String key, String defaultValue) {
			String value = defaultValue;
			if (!isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "GetSetting failed: caller is not privileged.");
			}
			else {
				synchronized (VpnService.this) {					
					value = mSettingMgr.getSetting(key, value);
				}
			}
			return value;
		}
		
		@Override
		public boolean IsSettingUserControllable(String key) {
			boolean isUserControllable = false;
			if (!isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IsSettingEnabled failed: caller is not privileged.");
			}
			else {
				synchronized (VpnService.this) {					
					// Boolean.valueOf treats anything but true, ignoring case, as false, so a
					// stored value such as yes reads as not controllable.
					String isEnabled = mSettingMgr.getSetting(key + PREFERENCE_ENABLED_KEY, "true");
					isUserControllable = Boolean.valueOf(isEnabled);
				}
			}
			return isUserControllable;
		}

		@Override
		public boolean SetSetting(String key, String value) {
			boolean result = false;
			if (!isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetSetting failed: caller is not privileged.");
			}
			else {
				synchronized (VpnService.this) {					
					result = mSettingMgr.setSetting(key, value);
				}
			}
			return result;
		}

		@Override
		public boolean SetSettingUserControllable(String key, boolean isUserControllable) {
			boolean result = false;
			if (!isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetSettingUserControllable failed: caller is not privileged.");
			} 
			else {
				synchronized (VpnService.this) {
					// Listeners are told before the value is stored, whatever setSetting then
					// returns.
					VpnService.this.broadcastSettingUserControllableChange(key, isUserControllable);
					result = mSettingMgr.setSetting(key + PREFERENCE_ENABLED_KEY, ((Boolean)isUserControllable).toString());					
				}
			}
			return result;
		}

		@Override
		public boolean SetDefaultSetting(String key) {
			boolean result = false;
			if (!isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetSetting failed: caller is not privileged.");
			}
			else {
				synchronized (VpnService.this) {
					result = mSettingMgr.setDefaultSetting(key);
				}
			}
			return result;
		}
		
		// Returns the lists last received from the per-app broadcast; null before one arrives or
		// after a disconnect.
		@Override
		public List<String> getTunneledApps() {
			return mTunneledApps;
		}

		@Override
		public List<String> getBlockedApps(){
			return mBlockedApps;
		}
		@Override
		public boolean RegisterSettingListener(ISettingListener cb)  {
			boolean result = false;
			if (!isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterSettingListener failed: caller is not privileged.");
			}
			else {
				synchronized (VpnService.this) {					
					result = registerListener(mSettingListenerList, cb, "setting", false);
				}
			}
			return result;
		}

		@Override
		public boolean UnregisterSettingListener(ISettingListener cb) {
			synchronized (VpnService.this) {					
				return registerListener(mSettingListenerList, cb, "setting", true);
			}
		}
		
		// True only when DISCONNECTED with no connect or disconnect in progress.
		@Override
		public boolean isDisconnected() {
			synchronized(VpnService.this) {
				return VPNState.DISCONNECTED == mStateMgr.GetState() && ConnectProgressState.NoAction == mStateMgr.GetConnectProgressState();
			}
		}
	};
	
	/**
	 * Public interface returned from onBind; its methods run under the service lock, and those
	 * that call getApi() need mApiService, which exists only after attach.
	 */
	private final IVpnService.Stub mVpnServiceImpl = new IVpnService.Stub() {
		@Override
		public boolean RegisterServiceStateListener(IServiceStateListener cb) {
			synchronized (VpnService.this) {					
				boolean registerResult = registerListener(mServiceStateListenerList, cb, "shutdown", false); 
				
				if (!registerResult && isShuttingDown()) {
					// fire this shutdown
					try {
						cb.ServiceShutdownCB(mShutDownMsg);
					}
					catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceShutdownCB failed.", e);				
					}
				}
				
				if (registerResult && mIsAttached) {
					try {
						cb.ServiceReadyCB();									
					}
					catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException when trying to call ServiceReadyCB", e);
					}
				
				}
				return registerResult;
			}
		}

		@Override
		public boolean UnregisterServiceStateListener(IServiceStateListener cb) {			
			synchronized (VpnService.this) {
				return registerListener(mServiceStateListenerList, cb, "shutdown", true);
			}
		}

		@Override
		public boolean RegisterStatsListener(IStatsListener cb) {			
			synchronized (VpnService.this) {
				return registerListener(mStatsListenerList, cb, "statistics", false);
			}
		}

		@Override
		public boolean UnregisterStatsListener(IStatsListener cb) {
			synchronized (VpnService.this) {
				return registerListener(mStatsListenerList, cb, "statistics", true);
			}
		}

		@Override
		public boolean RegisterLogListener(ILogUpdateListener cb) {
			synchronized (VpnService.this) {
				return registerListener(mLogListenerList, cb, "logging", false);
			}
		}

		@Override
		public boolean UnregisterLogListener(ILogUpdateListener cb) {
			synchronized (VpnService.this) {
				return registerListener(mLogListenerList, cb, "logging", true);
			}
		}

		@Override
		public boolean RegisterConnectionListener(IConnectionListener cb) {
			synchronized (VpnService.this) {
				return registerListener(mConnectionListenerList, cb, "connection", false);
			}
		}

		@Override
		public boolean UnregisterConnectionListener(IConnectionListener cb) {
			synchronized (VpnService.this) {
				return registerListener(mConnectionListenerList, cb, "connection", true);
			}
		}

		@Override
		public boolean RegisterCertificateListener(ICertificateListener cb) throws RemoteException {
			synchronized (VpnService.this) {
				return registerListener(mCertListenerList, cb, "certificates", false);
			}
		}

		@Override
		public boolean UnregisterCertificateListener(ICertificateListener cb) throws RemoteException {
			synchronized (VpnService.this) {
				return registerListener(mCertListenerList, cb, "certificates", true);
			}
		}

		@Override
		public boolean RegisterImportListener(IImportListener cb) throws RemoteException {
			synchronized (VpnService.this) {
				return registerListener(mImportListener, cb, "import", false);
			}
		}

		@Override
		public boolean UnregisterImportListener(IImportListener cb) throws RemoteException {
			synchronized (VpnService.this) {
				return registerListener(mImportListener, cb, "import", true);
			}
		}

		@Override
		public boolean RegisterInfoListener(IInfoListener cb) {
			synchronized (VpnService.this) {
				boolean registerResult = registerListener(mInfoListenerList, cb, "info", false);
				// The current state is sent to the listener even when registration failed.
				mStateMgr.UnicastClient(cb);
				return registerResult;
			}
		}
		
		@Override
		public boolean UnregisterInfoListener(IInfoListener cb) {
			synchronized (VpnService.this) {
				return registerListener(mInfoListenerList, cb, "info", true);
			}
		}
		
		// Prompt handlers go to the prompt handler manager rather than a callback list; a change
		// of active handler reaches onActivePromptHandlerChange.
		@Override
		public boolean RegisterPromptHandler(IPromptHandler cb) {
			synchronized (VpnService.this) {					
				boolean stat = false;
				if (null == cb) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected NULL IPromptHandler");
				}
				else {
					stat = mPromptHandlerMgr.registerPromptHandler(cb);	
					if (!stat) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "prompt handler registration failed");						
					}
				}
				
				return stat;
			}
		}
		
		@Override
		public boolean UnregisterPromptHandler(IPromptHandler cb) {
			synchronized (VpnService.this) {					
				boolean stat = false;
				if (null == cb) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected NULL IPromptHandler");
				}
				else {
					stat = mPromptHandlerMgr.unregisterPromptHandler(cb);
					if (!stat) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "prompt handler unregistration failed");						
					}
				}
				return stat;
			}			
		}

		// External connect; any result other than SUCCESS, including an MDM refusal, collapses to
		// false.
		@Override
		public boolean Connect(VpnConnection conn) throws RemoteException {
			synchronized (VpnService.this) {					
				return connect(conn, false, CLIENT_TYPE_EXTERNAL) == VpnServiceResult.SUCCESS;
			}
		}

		// The prefill parcel is stored as pending credentials even when the connect is then
		// refused.
		@Override
		public boolean ConnectWithPrefill(VpnConnection conn, JniHashMapParcel prefill) {
			synchronized (VpnService.this) {				
				return connect(conn, false, prefill, CLIENT_TYPE_EXTERNAL) == VpnServiceResult.SUCCESS;
			}
		}
		
		@Override
		public void Disconnect() throws RemoteException {
			synchronized (VpnService.this) {
				disconnect(CLIENT_TYPE_EXTERNAL);
			}
		}
		
		// getErrorString takes the service lock itself.
		@Override
		public String GetErrorString(VpnServiceResult result) throws RemoteException {
			return getErrorString(result);
		}
		
		public String GetDefaultHostname() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().GetDefaultHostname();
			}
		}
		
		public List<String> GetHostnames() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().GetHostnames();
			}
		}
		
		@Override
		public PreferenceInfoParcel GetPreferences() throws RemoteException {
			synchronized (VpnService.this) {
				return new PreferenceInfoParcel(mApiService.getApi().GetPreferences());
			}
		}
		
		@Override
		public boolean IsConnected() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().IsConnected();
			}
		}

		public boolean IsVpnServiceAvailable() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().IsVpnServiceAvailable();
			}
		}

		@Override
		public boolean SavePreferences(PreferenceInfoParcel prefs) throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().SavePreferences(prefs);
			}
		}

		// The held prompt is dropped, the reconnect notification shown or cleared and the state
		// manager's prompt cleared before the API gets the answer. A declined banner runs the
		// failure URI actions, which also ends any URI operation in progress.
		@Override
		public void SetBannerResponse(boolean bAccepted) throws RemoteException {
			synchronized (VpnService.this) {
				clearCurrentPrompt();
				SetKnoxReconnectNotification(bAccepted);	
				mStateMgr.ClearConnectingPrompt(bAccepted);
				mApiService.getApi().SetBannerResponse(bAccepted);
				if (!bAccepted) {
					processUriParams(mOnFailureUriList);
				}
			}
		}

		@Override
		public void SetCertBannerResponse(boolean bAccepted, boolean bImport) throws RemoteException {
			synchronized (VpnService.this) {
				// An unprivileged client may accept the certificate but not import it, so bImport
				// is forced to false.
				if (bImport && !isCallerPriviledged(Binder.getCallingUid())) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Not importing server certificate because client is not priviledged.");
					bImport = false;
				}		
				clearCurrentPrompt();
				SetKnoxReconnectNotification(bAccepted);
				mStateMgr.ClearConnectingPrompt(bAccepted);
				mApiService.getApi().SetCertBannerResponse(bAccepted, bImport);
				// Unlike SetBannerResponse, a declined certificate banner only runs the failure
				// actions during a URI connect.
				if (!bAccepted) {
					if (UriType.CONNECT == mCurrentlyProcessingUri) {
						// handle prompt cancellations in the connect operation on a special case basis
						processUriParams(mOnFailureUriList);
					}
				}
			}
		}

		@Override
		public void UserSubmit(ConnectPromptInfoParcel prompts) throws RemoteException {
			synchronized (VpnService.this) {		
				userSubmit(prompts);
			}
		}

		@Override
		public void SetNewTunnelGroup(String groupName) throws RemoteException {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Set new tunnel group: " + groupName);
			synchronized (VpnService.this) {						
				if (null == groupName) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null group name");				
				}
				else {
					mApiService.getApi().SetNewTunnelGroup(groupName);
				}
			}
		}

		// Returns the cache itself, or an empty list when the cache is missing.
		@SuppressWarnings("unchecked")
		@Override
		public List<NoticeInfo> GetAppMessages() throws RemoteException {
			synchronized (VpnService.this) {						
				@SuppressWarnings("rawtypes")
				List retList = mRecentNotices != null ? mRecentNotices : new LinkedList();
				return retList;
			}
		}

		@Override
		public void ClearAppMessages() throws RemoteException {
			synchronized (VpnService.this) {						
				if (null != mRecentNotices) {
					mRecentNotices.clear();
				}
			}
		}

		@Override
		public IVpnConnectionList GetConnectionList() throws RemoteException {
			synchronized (VpnService.this) {						
				return mConnList;
			}
		}
		
		@Override
		public IVpnLogger GetVpnLogger() throws RemoteException {
			synchronized (VpnService.this) {						
				return mVpnLogger;
			}			
		}

		@Override
		public boolean GetClientCertificates() {
			synchronized (VpnService.this) {						
				return mApiService.getApi().GetClientCertificates();
			}
		}

		@Override
		public void EnableStateNotifications(boolean isEnable) {
			synchronized (VpnService.this) {						
				VpnService.this.enableStateNotifications(isEnable);
			}
		}

		@Override
		public VPNStatsParcel GetLastStats() {
			synchronized (VpnService.this) {						
				return mLastStats;
			}
		}

		// Asynchronous import; the result comes back through ImportPKCS12ResultCB to certificate
		// listeners.
		@Override
		public VpnServiceResult RequestImportPKCS12(byte[] data) {
			synchronized (VpnService.this) {						
				return VpnService.this.requestImportPKCS12(data, false, null);
			}
		}
		
		// Null or empty data fails before any import state is checked.
		@Override
		public VpnServiceResult ImportPKCS12WithPassword(byte[] data, String password) {
			synchronized (VpnService.this) {						
				VpnServiceResult ret;
				if (null == data || data.length == 0) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null or empty data");
					ret = VpnServiceResult.OPERATION_FAILED;
				}
				else {
					ret = requestImportPKCS12(data, true, password);
				}
				return ret;
			}
		}

		// A manual shutdown also arms the MESSAGE_TERMINATE fallback.
		@Override
		public void ShutdownService(String message) {
			synchronized (VpnService.this) {						
				initiateShutdown(message, true);
			}			
		}

		// Returns true when there is no profile to delete; after a successful delete the hosts are
		// reloaded, without the startup-preference update that StateCB performs.
		@Override
		public boolean DeleteCurrentProfile() {
			synchronized (VpnService.this) {						
				boolean stat = true;
				String profileContents = mApiService.getApi().GetProfileContents(PROFILE_FILE_NAME);
				if (profileContents != null && profileContents.length() != 0) {
					stat = mApiService.getApi().DeleteProfileByName(PROFILE_FILE_NAME);
					if (stat) {
						updateHostsFromProfile();
					}
				}
				return stat;
			}
		}

		@Override
		public String GetCurrentProfileContents() {
			synchronized (VpnService.this) {						
				return mApiService.getApi().GetProfileContents(PROFILE_FILE_NAME);
			}
		}

		// Null inputs fail; a successful import reloads the hosts from the profile.
		@Override
		public boolean ImportProfile(String profileName, String profileContents) throws RemoteException {
			synchronized (VpnService.this) {						
				boolean stat;
				
				if (null == profileName || null == profileContents ) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null inputs");
					stat = false;
				}
				else {
					stat = mApiService.getApi().ImportProfile(profileName, profileContents);
					if (stat) {
						updateHostsFromProfile();
					}
				}
				return stat;
			}			
		}

		// Wraps each API certificate record in a parcelable ManagedCertificate for the caller.
		@Override
		public List<ManagedCertificate> EnumerateCertificates(int certType) throws RemoteException {
			synchronized (VpnService.this) {						
				final List<ManagedCertInfo> certInfoList = mApiService.getApi().EnumerateCertificates(certType);
				final List<ManagedCertificate> resultList = new LinkedList<ManagedCertificate>();
				for (final ManagedCertInfo cert : certInfoList) {
					final ManagedCertificate parcel = new ManagedCertificate(cert);
					resultList.add(parcel);
				}
				return resultList;
			}			
		}

		@Override
		public boolean DeleteCertificates(int certType, List<String> certList) throws RemoteException {
			synchronized (VpnService.this) {						
				boolean result;
				if (null == certList) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null certificate list");
					result = false;
				}
				else {
					result = mApiService.getApi().DeleteCertificates(certType, certList);
				}
				return result;
			}			
		}
		
		@Override
		public int GetVpnServiceVersion() {
			synchronized (VpnService.this) {						
				return VPN_SERVICE_AIDL_VERSION;
			}
		}
		
		@Override
		public String GetAnyConnectVersion() {
			synchronized (VpnService.this) {						
				return getString(R.string.cvc_build_ver);
			}
		}

		@Override
		public VpnServiceResult RestoreDefaultL10nData() throws RemoteException {
			synchronized (VpnService.this) {						
				return restoreDefaultL10n(false);
			}
		}

		@Override
		public VpnServiceResult ImportServerL10nData(String serverAddr, String langCode) {
			synchronized (VpnService.this) {						
				VpnServiceResult result;
				if (null == serverAddr || null == langCode) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null input.");
					result = VpnServiceResult.OPERATION_FAILED;
				}
				else {
					result = importServerL10nData(serverAddr, langCode);
				}
				
				return result;
			}
		}

		@Override
		public boolean IsOperatingMode(OperatingModeParcel modeParcel) {
			synchronized (VpnService.this) {
				return mApiService.getApi().IsOperatingMode(modeParcel.getOperatingMode());
			}
		}

		@Override
		public List<String> GetAvailableLocales() {
			synchronized (VpnService.this) {
				return mApiService.getApi().GetAvailableLocales();
			}
		}
		
		@Override
		public String GetActiveLocale() {
			synchronized (VpnService.this) {
				return mApiService.getApi().GetActiveLocale();
			}
		}
		
		@Override
		public boolean SetFipsMode(boolean fipsMode) {
			synchronized (VpnService.this) {
				boolean result;
				if (!isCallerPriviledged(Binder.getCallingUid())) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Not setting FIPS mode because caller is not priviledged.");
					result = false;
				}
				else {
					result = mApiService.getApi().SetFipsMode(fipsMode);
				}
				return result;
			}
		}

		// Unprivileged callers get null and so cannot reach the setting calls or the client-type
		// connect.
		@Override
		public IPrivateVpnService GetPrivateApi() {
			return !isCallerPriviledged(Binder.getCallingUid()) ? null : mPrivateVpnServiceImpl;
		}
	};
	
	/**
	 * Binder view over mConnections that also loads and saves the list as a serialized object in
	 * private storage.
	 */
	private class VpnConnectionListHandler extends IVpnConnectionList.Stub {
		private static final String CONNECTION_LIST_FILE_OBJ = "connection_list.dat";
	
		/**
		 * Reads the serialized connection list written by Persist and reattaches it to this
		 * service through OnDeserialize. A missing file or a read failure is logged and the
		 * default list kept; a null object read from the file is replaced by a new empty list in
		 * finally.
		 */
		void Load() {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Loading VPN connections");
			ObjectOutputStream oos = null;
			FileOutputStream fos = null;
			FileInputStream fis = null;
			try {
				fis = openFileInput(CONNECTION_LIST_FILE_OBJ);
				final ObjectInputStream ois = new ObjectInputStream(fis);
				mConnections = (VpnConnectionListImpl)ois.readObject();
				mConnections.OnDeserialize(VpnService.this);
				ois.close();
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Successfully loaded VPN connections");
			}
			catch (FileNotFoundException e){
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, CONNECTION_LIST_FILE_OBJ + " does not exist");
			}
			catch (ClassNotFoundException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to deserialize " + CONNECTION_LIST_FILE_OBJ + ". Existing connections will be overwritten", e);
			}
			catch (IOException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IO excepction on loading connection list", e);
			}
	    	finally { 
	    		try {
	    			if (null != oos) {
	    				oos.close();
	    			}
	    			if (null != fos) {
	    				fos.close();
	    			}
	    			if (null == mConnections) {
	    				mConnections = new VpnConnectionListImpl(VpnService.this);
	    			}
	    			if (null != fis) {
	    				fis.close();
	    			}
	    		}
	    		catch (IOException e){}
	    	}			
		}

		/**
		 * Overwrites connection_list.dat with the serialized mConnections; failures are only
		 * logged.
		 */
		void Persist() {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Persisting VPN connections");
			ObjectOutputStream oos = null;
			FileOutputStream fos = null;
			try {
				fos = openFileOutput(CONNECTION_LIST_FILE_OBJ, Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);			
				oos.writeObject(mConnections);
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Successfully persisted VPN connections");
			}
			catch (FileNotFoundException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, CONNECTION_LIST_FILE_OBJ + " does not exist");
			}
			catch (IOException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IO excepction on saving connection list", e);
			}
	    	finally { 
	    		try {
	    			if (null != oos) {
	    				oos.close();
	    			}
	    			if (null != fos) {
	    				fos.close();
	    			}
	    		}
	    		catch (IOException e){}
	    	}			
		}

		@Override
		public VpnConnection CreateNew() throws RemoteException {
			synchronized (VpnService.this) {
				return new VpnConnection();
			}			
		}

		/**
		 * IsKnox connections can only be deleted by privileged callers; a null connection fails.
		 */
		@Override
		public boolean Delete(VpnConnection conn) throws RemoteException {	
			boolean result = false;
			if (null != conn && conn.IsKnox() && !isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Client does not have privileges to delete Knox profile");
			} 
			else {
				synchronized (VpnService.this) {
					if (conn == null) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "cannot delete null connection");
					}
					else {
						result = mConnections.Delete(conn);					
					}
				}
			}
			return result;
		}

		@Override
		public List<String> GetAllNames() throws RemoteException {
			synchronized (VpnService.this) {
				return mConnections.GetAllConnectionNames();
			}
		}

		/**
		 * Returns a validation bitmask from mConnections.Save; an unprivileged change to an IsKnox
		 * connection returns the NoPermissions bit.
		 */
		@Override
		public int Save(VpnConnection conn) throws RemoteException {
			int result;
			if (conn.IsKnox() && !isCallerPriviledged(Binder.getCallingUid())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Client does not have privileges to modify Knox profile");
				result = VpnConnectionValidationError.NoPermissions.GetBitmask();
			}
			else {
				synchronized (VpnService.this) {
					result = mConnections.Save(conn);
				}
			}
			return result;
		}		

		/**
		 * Refused while the active connection is MDM controlled; otherwise the current state is
		 * passed to the list along with the name.
		 */
		@Override
		public boolean SetActive(String connName) throws RemoteException {
			boolean result = false;
			synchronized (VpnService.this) {
				if (null == connName) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, getString(R.string.no_connection));
				}
				else if (null == VpnService.this.getActiveConnection() || !VpnService.this.getActiveConnection().IsMDMControlled() ) {
					result = mConnections.SetActive(connName, mStateMgr.GetState(), false);
				}
				else {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, getString(R.string.mdm_controlled_connection));
				}
				return result;
			}
		}

		@Override
		public String GetActive() throws RemoteException {
			synchronized (VpnService.this) {
				return mConnections.GetActiveConnectionName();
			}
		}

		@Override
		public VpnConnection GetConnection(String connName)
				throws RemoteException {
			synchronized (VpnService.this) {
				VpnConnection connection;
				if (connName == null) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null connection name.");
					connection = null;
				}
				else {
					connection = mConnections.GetConnection(connName);
				}
				return connection;
			}
		}
	}	
	
	/**
	 * Drops the held prompt, the pending connect name and the pending active connection.
	 */
	private void resetVpnState() {
		clearCurrentPrompt();
		mPendingConnectName = null;
		mPendingSetActiveOnDisconnect = null;
	}
	
	private VpnServiceResult disconnect() {
		return disconnect(CLIENT_TYPE_INTERNAL);
	}

	/**
	 * External clients may not disconnect an MDM-controlled active connection. Otherwise the
	 * reconnect notification is cancelled, a held prompt is declined, the state manager and the
	 * API are told to disconnect, a URI disconnect runs its success actions, and the prompt is
	 * cleared. SUCCESS only means the request was made; the DISCONNECTED report arrives later in
	 * StateCB.
	 */
	private VpnServiceResult disconnect(int clientType) {
		VpnServiceResult result;
		// external clients may not disconnect an MDM controlled connection
		if (isMdmControlled(null) && clientType == CLIENT_TYPE_EXTERNAL) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Disconnect failed: no permission to control MDM connection");
			result = VpnServiceResult.MDM_CONTROLLED_CONNECTION;
		}
		else {
			final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(VpnActivityGlobals.KNOX_RECONNECT_NOTIFICATION_ID);
			
			AppLog.dt("disconnecting");
			// A prompt still held gets the negative answer matching its type before the disconnect
			// request.
			if (null != mCurrentPrompt) {
				switch (mCurrentPromptType) {
				case Banner:
					mApiService.getApi().SetBannerResponse(false);
					break;
				case CertBanner:
					mApiService.getApi().SetCertBannerResponse(false, false);
					break;
				case UserPrompt:
					ConnectPromptInfo cpi = new ConnectPromptInfo();
					cpi.isCancelled = true;
					mApiService.getApi().UserSubmit(cpi);
					break;
				default:
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid vpn prompt type=" + mCurrentPromptType);
					break; // ignore
				}
			}
			
			mStateMgr.OnDisconnectRequest();
	    	mApiService.getApi().Disconnect();
	    	
	    	if ( UriType.DISCONNECT == mCurrentlyProcessingUri ) {
	    		// run the success actions of a URI-initiated disconnect
	    		processUriParams(mOnSuccessUriList);
	    	}		
	    	
	    	// When the state is already DISCONNECTED, the pending connect and pending active
	    	// connection are reset at once.
	    	if (VPNState.DISCONNECTED == mStateMgr.GetState()) {
	    		resetVpnState();		
	    	}
	    	clearCurrentPrompt();
	    	
	    	result = VpnServiceResult.SUCCESS;
		}
		
		return result;
	}
	
	/**
	 * A cancelled prompt during a URI connect runs the failure actions first. The prompt is then
	 * logged and cleared and the reconnect notification updated; the state manager's prompt is
	 * cleared with true when the prompt was accepted or was a manual PKCS12 import. The API
	 * receives the answer last.
	 */
	private void userSubmit(ConnectPromptInfo prompts) {
		if (prompts.isCancelled) {
			if (UriType.CONNECT == mCurrentlyProcessingUri) {
				// handle prompt cancellations in the connect operation on a special case basis
				processUriParams(mOnFailureUriList);
			}
		}
		logUserSubmit(prompts);		
	    clearCurrentPrompt();
	    SetKnoxReconnectNotification(!prompts.isCancelled);	    
	    mStateMgr.ClearConnectingPrompt(!prompts.isCancelled || ConnectPromptInfo.ConnectPromptType.MANUAL_IMPORT_PKCS12 == prompts.type);
	    mApiService.getApi().UserSubmit(prompts);
	}
	
	/**
	 * Only acts when the active connection is MDM controlled. A declined prompt leaves an ongoing
	 * notification whose tap sends ACTION_CONNECT to this service, which handleStartCommand turns
	 * into a connect of the active connection; an accepted prompt cancels that notification.
	 */
	public void SetKnoxReconnectNotification(boolean bAccepted) {
		if (isMdmControlled(null)) {
			final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			final Intent notificationIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_CONNECT");
			// prompt was dismissed: show an ongoing notification that reconnects
			if (!bAccepted) {
				notificationIntent.setClass(this, VpnService.class);
				// FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and updates its
				// extras.
				final PendingIntent pi = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_notify)
					.setContentTitle(UITranslator.getString(R.string.knox_reconnection_notification_title))
					.setContentText(UITranslator.getString(R.string.knox_reconnection_notification_text))
					.setContentIntent(pi)
					.setOngoing(true);
				notificationManager.notify(VpnActivityGlobals.KNOX_RECONNECT_NOTIFICATION_ID, notificationBuilder.build());
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Knox reconnect.");	
			}
			else { // clear existing notification
				notificationManager.cancel(VpnActivityGlobals.KNOX_RECONNECT_NOTIFICATION_ID);
			}
		}
	}

	/**
	 * Logs the type and each group entry's value; prompts.entries must not be null here.
	 */
	private void logUserSubmit(ConnectPromptInfo prompts) {
		String log = "Submitting prompts: type=" + prompts.type;
		for (PromptEntry entry : prompts.entries) {
			if (entry.isEntryGroup) {
				log += " group='" + entry.value + "'";
			}
		}
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, log);		
	}
    
	/**
	 * Resume reopens the prompt UI for a held prompt; with nothing held, the connect is abandoned
	 * by disconnecting.
	 */
	private void handleResumePrompt() {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleResumePrompt");		
		
		if (null == mCurrentPrompt) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "handleResumePrompt without any prompts to resume!");
			disconnect();
		}
		else {
			startActivity(getPromptHandlerIntent());
		}
	}
	
	/**
	 * Records the prompt and its type first, so disconnect and dispatchPendingPrompt can find it,
	 * then shows it in the state manager, passing whether no certificate import is running. A
	 * widget-initiated connect launches the UI. The prompt runs now if a handler is active,
	 * otherwise onActivePromptHandlerChange runs it later; a prompt run now stays recorded until
	 * its answer clears it.
	 */
	private void handleVpnPrompt(Runnable op, VpnPromptType promptType, String opName, final String promptTitle) {
		setCurrentPrompt(op);
		mCurrentPromptType = promptType;
		
		mStateMgr.SetVpnPrompt(promptTitle, !mCertImporter.IsImportInProgress());
		
		if (mIsWidgetInitiatedConnect) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Launching GUI to handle prompt" + opName + " for widget-initiated connection");
			startActivity( getPromptHandlerIntent() );
		}
		
		IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();					
		if (promptHandler != null) {
			op.run();
		}
		else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Holding on to prompt " + opName + " since no prompt handlers are available");
		}
	}
		
	/**
	 * Announces certificate enrollment with a toast, moves the state manager into enrollment and
	 * tells certificate listeners.
	 */
	@Override
	public synchronized void SCEPEnrollStartCB() {
		Toast.makeText(this, UITranslator.getString(R.string.performing_certificate_enrollment), Toast.LENGTH_SHORT).show();
		mStateMgr.OnScepStart();
		
		int count = mCertListenerList.beginBroadcast();
		for (int loop = 0; loop < count; loop++) {
			try {
				mCertListenerList.getBroadcastItem(loop).SCEPEnrollStartCB();
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on SCEPEnrollStartCB");
			} catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on SCEPEnrollStartCB");
			}
		}
		mCertListenerList.finishBroadcast();
	}

	/**
	 * Ends the enrollment state in the state manager and tells certificate listeners.
	 */
	@Override
	public synchronized void SCEPEnrollExitCB() {
		mStateMgr.OnScepFinish();
		
		int count = mCertListenerList.beginBroadcast();
		for (int loop = 0; loop < count; loop++) {
			try {
				mCertListenerList.getBroadcastItem(loop).SCEPEnrollExitCB();
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on SCEPEnrollExitCB");
			} catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on SCEPEnrollExitCB");
			}
		}
		mCertListenerList.finishBroadcast();		
	}

	private void setCurrentPrompt(Runnable r) {
		mCurrentPrompt = r;
	}

	private void clearCurrentPrompt() {
		mCurrentPromptType = null;
		mCurrentPrompt = null;
	}

	/**
	 * Runs a held prompt and then clears it and its type, so it is delivered once.
	 */
	private void dispatchPendingPrompt() {
		if (null != mCurrentPrompt) {
			AppLog.dt("dispatching pending prompt");
			mCurrentPrompt.run();
			clearCurrentPrompt();
		}
	}
	
	private boolean isShuttingDown() {
		return null != mShutDownMsg;
	}	
	
	/**
	 * Shutdown that also stops the service.
	 */
	private void initiateShutdown(final String msg, boolean isManualShutdown) {
		initiateShutdown(msg, isManualShutdown, true);
	}
	
	/**
	 * A manual shutdown arms MESSAGE_TERMINATE once, only when none is pending and no shutdown
	 * message is set yet. killService records the message and calls stopSelf; without it only
	 * listeners are notified. Service-state listeners receive ServiceShutdownCB with msg in both
	 * cases.
	 */
	private void initiateShutdown(final String msg, boolean isManualShutdown, boolean killService)  {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Initiating Shutdown");
		
		// if this is an explicit exit, set the terminate timer
		if (isManualShutdown) {
			if (!mHandler.hasMessages(MESSAGE_TERMINATE) && null == mShutDownMsg) {
				mHandler.sendEmptyMessageDelayed(MESSAGE_TERMINATE, TERMINATE_EXPIRATION_MS);		
			}			
		}
		
		// signal that the service is no longer running
		if (killService) {
			mShutDownMsg = msg;
			stopSelf();
		}
		
		// figure out if anyone received the shutdown notification
		int count = 0;
		
		try {
			count = mServiceStateListenerList.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mServiceStateListenerList.getBroadcastItem(loop).ServiceShutdownCB(msg);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver ServiceShutdownCB");	
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver ServiceShutdownCB");
				}
			} // for
			mServiceStateListenerList.finishBroadcast();
		} 
		catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ServiceShutdownCB", e);
		}		
		
		// With no listener to show the message it is toasted instead, but only when mShutDownMsg
		// is set, so a call with killService false and no earlier shutdown shows nothing.
		if (count == 0) {
			// display the shutdown message immediately if there are no listeners
			toastShutdownMsg();		
		}
		
	} // initiateShutdown
}
