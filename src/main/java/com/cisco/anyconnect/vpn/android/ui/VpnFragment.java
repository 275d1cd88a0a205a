/*
 * Drives the VPN screen as a support-library Fragment: it binds to the VPN service through a
 * ServiceConnectionManager and registers prompt, connection, info and certificate listeners once
 * bound. It then mirrors the service's state in three list rows: toggle, connection and details.
 * Service callbacks arrive on binder threads and hand their work to the UI thread, where they
 * update the shared fields mState, mConnList, mActiveConn and mConnectProgressState;
 * updateToggleVisualState and updateActiveConnectionState redraw from these fields. Prompts that
 * arrive while the screen is hidden are held in mPendingPromptOp and run in onResume. A progress
 * spinner covers initialization, connecting, disconnecting and SCEP enrollment, and it is closed
 * by callbacks or a timeout. Exiting either shuts down at once or disconnects first and finishes
 * when the DISCONNECTED state arrives.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.ui.util.ACListLayout;
import com.cisco.anyconnect.ui.util.ACListLayout.ACDoubleListItem;
import com.cisco.anyconnect.ui.util.ACListLayout.ACListItem;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.service.OperatingModeParcel;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * The hosting activity is cast to ACActivity in StateCB, and its application is cast to
 * GlobalAppHelpers in onDestroy, so this fragment only works inside hosts of those types.
 */
public class VpnFragment extends Fragment
{
	/** Identifier for debug logging. */
	private static final String ENTITY_NAME = "VpnFragment";
	
	/** the spinner show message. */
	private static final int SHOW_SPINNER_MSG = 1;
	
	/** Timeout used to remove spinners when no refresh callback occurs. */
	private final long SPINNER_MAX_INTERVAL = 180000;
	
	/** Identifier for requesting the component installation intent return. */
	private static final int COMPONENT_INSTALL_ID               = 10;	
	/** Identifier for requesting the cert warning intent return. */
	private static final int CERT_WARNING_ID = 12;	
	
	/** Manages the binding of the service to the user interface. */
	private ServiceConnectionManager mServiceConnMgr;
	
	/** True if the vpn process has signaled that it is ready to be used. */
	private boolean mServiceReady = false;
	
	/** The connection the user has selected in the GUI. */
	private String mActiveConn;
	
	/** a list of all the connections defined in the vpn profile. */
	private IVpnConnectionList mConnList;
	
	/** A reference to the current parent activity for later use. */
	private Activity mParentActivity;
	
	/** Reference to a progress dialog activity. */
	private ProgressDialog mProgressDlg;
	
	/**
	 * Created by showFipsWarningDialog during activation when the "Fips" preference is set, and
	 * dismissed and nulled by tryDismissFipsWarning once finishInitialize has registered all
	 * listeners.
	 */
	private Dialog mFipsWarningDlg;
	/** text associated with progress dialog UI. */
	private String mProgressDlgMsg;
	
	/** True if the activity is expected to shutdown. */
	private boolean mExitInProgress = false;
	
	/** Indicates the activity should exit when a disconnect completes. */
	private boolean mShutdownAfterDisconnect = false;
	
	/** The current state of the vpn process. */
	private StateInfo mState;
	
	/** True if the activity is in the foreground. */
	private boolean mIsForeground;
	
	/** Indicates if scep enroll is in progress. */
	private boolean mIsScepEnrollInProgress;
	
	/** Identifies whether connection is in progress upon entry into this activity. */
	private ConnectProgressState mConnectProgressState = ConnectProgressState.Initializing;
	
	/** The name of the pending connection to be attempted when a connection
	 * attempt comes in before the service has been initialized. */
	private String mPendingConnection;	
	
	/** The prompt operation to execute once the UI is resumed from a paused or stopped state. */
	private Runnable mPendingPromptOp;
	
	/** A notice received on launch, displayed once the service is ready. */
	private NoticeInfo mErrorToDisplay;
	
	private LayoutInflater mInflater;
	
	/**
	 * Wraps the ll_vpncomponent container. drawContentView clears and refills it and replaces the
	 * three row fields below each time.
	 */
	private ACListLayout mVpnListAdapter;
	/**
	 * The toggle row: its subtext shows the VPN state, and its toggle and click listener are set
	 * by updateToggleVisualState.
	 */
	private ACDoubleListItem mVpnItem;
	/**
	 * The connection row, whose subtext is the active connection name or the "no connection" text,
	 * set by populateActiveConnection.
	 */
	private ACDoubleListItem mVpnConnectionItem;
	/**
	 * The details row; tapping it opens the detailed statistics screen.
	 */
	private ACListItem mVpnDetailsItem;
	
	/**
	 * Starts true. After each StateCB and ConnectInProgressCB it is true when the state is
	 * DISCONNECTED or the active connection is not MDM controlled. CanExit returns it.
	 */
	private boolean mCanExit = true;
	
	// Refreshes the paused state text after a network change.
	private Runnable mNetworkChangeHandler = new Runnable() {
		@Override
		public void run() {
			if (mState != null && VPNState.OPENPAUSED == mState.getState()) {
				updatePausedStateText();
			}
		}
	}; 
	
	/** Handler for the spinner message and delayed UI tasks. */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (SHOW_SPINNER_MSG == msg.what) {
        		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "abnormally long component setup time exceeded, showing popup");
        		
				// The dialog is touched only on the UI thread, so the spinner is shown through
				// runOnUiThread.
				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgressDialog(UITranslator.getString(R.string.checking_for_permissions));
					}
				});				
			}
		}
		
	};	
	
	/**
	 * The two certificate result callbacks are ignored. The SCEP callbacks hold the spinner for
	 * the length of an enrollment through mIsScepEnrollInProgress.
	 */
	private ICertificateListener mCertificateListener = new ICertificateListener.Stub() {

		@Override
		public void ClientCertificateCB(IVpnCertificateList certList) throws RemoteException {
			// Ignore

		}

		@Override
		public void ImportPKCS12CompleteCB(byte[] certHash, String error) throws RemoteException {
			// Ignore

		}

		/** {@inheritDoc} */
		@Override
		public void SCEPEnrollStartCB() throws RemoteException 
		{
			// The enrollment message is shown before the flag is set, because showProgressDialog
			// does nothing while the flag is true. Once the flag is set, other showProgressDialog
			// and tryDismissProgressDlg calls are ignored, so this message stays up until
			// SCEPEnrollExitCB.
			mParentActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
		            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "SCEPEnrollStartCB");
		            showProgressDialog(UITranslator.getString(R.string.performing_certificate_enrollment));
		            mIsScepEnrollInProgress = true;
				}

			});
		}

		/** {@inheritDoc} */
		@Override
		public void SCEPEnrollExitCB() throws RemoteException 
		{
			mParentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() 
				{
		            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "SCEPEnrollExitCB");
					// The flag must be cleared first, otherwise tryDismissProgressDlg would skip
					// the dismissal and the enrollment spinner would remain.
					mIsScepEnrollInProgress = false;
					tryDismissProgressDlg();					
				}
				
			});		
		}
	};
	
	/**
	 * Receives a new connection list from the service, replaces mConnList, and redraws the
	 * connection row and the toggle on the UI thread.
	 */
	private IConnectionListener mConnectionListener = new IConnectionListener.Stub() {

		@Override
		public void ConnectionUpdateCB(final IVpnConnectionList connList) throws RemoteException {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ConnectionUpdateCB");
			
			mParentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The list is stored before GetActive, so Connect looks names up in the
						// new list even if GetActive throws; in that case only the row text is
						// left stale.
						mConnList = connList;
						populateActiveConnection(mConnList.GetActive());
						updateToggleVisualState();
					} catch (RemoteException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unable to get active connection", e);
					}
				}
			});
		}	
	};
	
	
	/**
	 * Takes notices, VPN state changes and connect progress from the service; every UI update is
	 * posted to the UI thread.
	 */
	private IInfoListener mInfoListener = new IInfoListener.Stub() {
		/** {@inheritDoc} */
		@Override
		public void NoticeCB(NoticeInfo noticeInfo) throws RemoteException 
		{
            // Called on the binder thread; displayErrorNotice starts its popup from here and posts
            // only its dialog cleanup to the UI thread.
            displayErrorNotice(noticeInfo);			
		}

		@Override
		public void StateCB(final StateInfo stateInfo) throws RemoteException {
			mParentActivity.runOnUiThread(new Runnable() {
				public void run() {
					AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "StateCB");
					// mState is replaced before any redraw, because updateActiveConnectionState,
					// updateToggleVisualState and isInteractiveState all read it.
					mState = stateInfo;
					updateActiveConnectionState();

					// A disconnect drops any deferred prompt from the ended attempt. If an exit
					// was requested through disconnectAndExitApplication, the app exits now, and
					// the return skips the redraw.
					if (VPNState.DISCONNECTED == mState.getState()) {
						mPendingPromptOp = null;
						if (mShutdownAfterDisconnect) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "disconnect complete - exiting at user request");
							exitApplication();
							return;
						}
					}

					updateToggleVisualState();
					// isMdmControlConn makes remote calls. The && short-circuit avoids them only
					// when the state is not DISCONNECTED is false, that is, when the app is
					// disconnected and exit is always allowed.
					mCanExit = (VPNState.DISCONNECTED == mState.getState()) || (!isMdmControlConn());
					
					// Only the stable CONNECTED and DISCONNECTED states let the host activity
					// apply its pending changes.
					if ((VPNState.CONNECTED == mState.getState()) || (VPNState.DISCONNECTED == mState.getState())) {
						((ACActivity)mParentActivity).mChangeListener.ApplyChanges();
					}
				}
			});			
		}

		@Override
		public void ConnectInProgressCB(final ConnectProgressState state) throws RemoteException 
		{
			mParentActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() 
				{
		            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ConnectInProgressCB");
		            // The progress state is stored before redrawing. While it is Connecting,
		            // updateToggleVisualState forces the toggle disabled and checked, and a
		            // DISCONNECTED state is labelled as connecting.
		            mConnectProgressState = state;
		            updateToggleVisualState();
                    mCanExit = (VPNState.DISCONNECTED == mState.getState()) || (!isMdmControlConn());
		            updateActiveConnectionState();
		            
		    		// Each in-progress state shows the spinner with its own text. An existing
		    		// dialog only has its message changed. NoAction tries to dismiss it, and any
		    		// other value leaves the dialog as it is.
		    		switch(state)
		    		{        		
		            	case Initializing:
		            		showProgressDialog(UITranslator.getString(R.string.connection_progress_initializing));
		                    break;
		            	case Connecting:
		            		showProgressDialog(UITranslator.getString(R.string.connection_progress_connecting));
		            		break;
		            	case Disconnecting:
		            		showProgressDialog(UITranslator.getString(R.string.connection_progress_disconnecting));
		            		break;
		            	case NoAction:
		            		tryDismissProgressDlg();
		            		break;
		        		default:
		        			break;
		    		}
				}
			});	
		}		
	};	
	
	/**
	 * Each prompt is wrapped in a Runnable and passed to handlePrompt, which runs it now if the
	 * screen is visible or keeps it for onResume.
	 */
	private IPromptHandler mPromptHandler = new IPromptHandler.Stub() {

		@Override
		public void BannerCB(final String banner) throws RemoteException {
			Runnable promptOp = new Runnable()
			{
				@Override
				public void run() 
				{
		            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "BannerCB");
					startBannerActivity(banner, null, null, false);
					// Removes the pending timeout; the spinner itself stays until a progress
					// callback dismisses it.
					cancelProgressDlgTimer();
				}	
			};
			
			handlePrompt(promptOp);			
		}

		@Override
		public void UserPromptCB(final ConnectPromptInfoParcel connectPrompt) throws RemoteException 
		{
			Runnable promptOp = new Runnable()
			{
				@Override
				public void run()
				{
		            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "UserPromptCB Runnable");
		            
					// The authentication screen receives the whole prompt parcel under the
					// USER_PROMPTS key.
					Intent intent = new Intent("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT");
					Bundle bundle = new Bundle();
					
					bundle.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS", 
									connectPrompt);
					
					intent.putExtras(bundle);
					
					startActivity(intent);
					cancelProgressDlgTimer();
				}
			};
			
			handlePrompt(promptOp);
		}

		@Override
		public void CertBannerCB(final String banner, final byte[] certDer, final String[] confirmReasons, final boolean importAllowed)
				throws RemoteException 
		{
			Runnable promptOp = new Runnable()
			{
				@Override
				public void run() 
				{					
					// If BlockUntrustedServers is set to true, then warn and block untrusted servers
					if (blockUntrustedServers()) {
						startCertWarningActivity();
                    } else {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "CertBannerCB");
						// The certificate is rebuilt from its DER bytes so that the banner screen
						// can show it and offer an import when importAllowed is set.
						startBannerActivity(banner, new VpnCertificate(certDer), confirmReasons, importAllowed);
					}
					cancelProgressDlgTimer();
				}
			};
			
			handlePrompt(promptOp);
		}		
		

		@Override
		public Intent GetStartIntent() throws RemoteException 
		{
			// NEW_TASK allows starting this intent outside an activity context, and CLEAR_TOP
			// brings an existing instance of the target activity forward instead of stacking a new
			// one.
			Intent intent = new Intent("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_INTENT");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);		
			return intent;
		}
	};
	
	private View.OnClickListener vpnItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A null mState means no state has arrived yet, and it is treated as disconnected, so
			// a tap connects.
			if (mState == null || VPNState.DISCONNECTED == mState.getState()) {
				Connect();
			} else {
				Disconnect();
			}
		}
	};
	
	/**
	 * Installed by updateToggleVisualState when the active connection is MDM controlled; tapping
	 * the row then shows a popup instead of connecting.
	 */
	private View.OnClickListener vpnItemDisabledClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Globals.PopupError(mParentActivity, UITranslator.getString(R.string.mdm_controlled_connection));
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");
        super.onCreate(savedInstanceState);
		mParentActivity = getActivity();
		
		mConnectProgressState = ConnectProgressState.Initializing;
		// Configure the service connection manager for use.
		mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(mParentActivity) {
			
			// The service connection is made in onCreate, not onResume. finishInitialize completes
			// the setup here once the service is bound.
			@Override
			public void OnServiceConnected(IVpnService vpnService)
			{
				AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");
				finishInitialize();
			}

			@Override
			public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg) 
			{
				try 
				{
					// Each failed unregister is only logged. A RemoteException skips the
					// unregisters that remain.
					boolean stat = vpnService.UnregisterConnectionListener(mConnectionListener);
					if (!stat)
					{
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterConnectionListener failed");
					}
					
					stat = vpnService.UnregisterInfoListener(mInfoListener);
					if (!stat)
					{
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterInfoListener failed");
					}
					
					stat = vpnService.UnregisterCertificateListener(mCertificateListener);
					if (!stat)
					{
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterCertificateListener failed");
					}					
				} catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
				}				
				
				
				// A forced shutdown with a message ends in a terminal error popup, while one with
				// a null or empty message just finishes the activity. A shutdown that is not
				// forced keeps the screen open.
				if (isForcedShutdown) {
					if (shutdownMsg != null && shutdownMsg.length() > 0) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg);
						Globals.OnTerminalError(mParentActivity, shutdownMsg);
					} else {
						mParentActivity.finish();
					}
				}
			}

			@Override
			public void OnServiceDisconnected()
			{
				AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceDisconnected");
				// With the flag false, handlePendingConnection stores requests until
				// finishInitialize runs again.
				mServiceReady = false;
			}
		});
		
		
		Intent intent = mParentActivity.getIntent();
		// A connection name given at launch is kept until finishInitialize, which connects to it
		// once the service is ready and the EULA has been accepted.
		mPendingConnection = intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CONNECT_KEY");
		// set state to NoAction to start since connection is not in progress on entry here;
		// will be updated from callbacks from server as needed.
		mConnectProgressState = ConnectProgressState.NoAction;

		// The MMS impact popup (or the cancelling of its notification) is handled at launch as
		// well as in onNewIntent.
		if ("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_MMS_IMPACT_WARNING".equals(intent.getAction())) {
			showMMSImpactPopup();
		}

		// connect to the service here, rather than onResume().
		activateServiceConnection();
		// A notice passed at launch is shown by finishInitialize once the listeners are
		// registered, and then cleared so it is shown only once.
		mErrorToDisplay = (NoticeInfo)intent.getParcelableExtra("NoticeInfo");
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment

		LinearLayout mainView = (LinearLayout)inflater.inflate(R.layout.vpn_fragment, null);
					
		// The row fields exist only after drawContentView has filled this container, which happens
		// within onCreateView.
		LinearLayout llVpn = (LinearLayout)mainView.findViewById(R.id.ll_vpncomponent);
		mVpnListAdapter = new ACListLayout(inflater, llVpn);
		
		drawContentView();
		
        return mainView;
    }
	
	/** Builds the list items and attaches their listeners. */
	public void drawContentView(){
		mVpnListAdapter.clearList();
		
		mVpnItem = (ACDoubleListItem)mVpnListAdapter.putItem(new ACDoubleListItem(
			UITranslator.getString(R.string.connection_toggle_title),
			UITranslator.getString(R.string.status_disconnected), true));
		
		mVpnConnectionItem = (ACDoubleListItem)mVpnListAdapter.putItem(
				UITranslator.getString(R.string.connection), UITranslator.getString(R.string.no_connection));
		
		mVpnDetailsItem = mVpnListAdapter.putItem(UITranslator.getString(R.string.details_dotdotdot));
		
		// Define click listeners for each item in the table:
		
		// vpn connection list menu item:
		OnClickListener vpnConnectionClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent vpnIntent = new Intent(mParentActivity, ConnectionSelectorActivity.class);
				vpnIntent.setAction("com.cisco.anyconnect.vpn.android.CONNECTION_SELECTOR_SHOW_INTENT");			
				startActivity(vpnIntent);
			}
		};
		
		// vpn details list menu item:
		OnClickListener vpnDetailsClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent("com.cisco.anyconnect.vpn.android.DETAILED_STATS_SHOW_INTENT");
				startActivity(i);
			}
		};
		
		// vpn toggle button:
		OnCheckedChangeListener compoundButtonListener = new OnCheckedChangeListener(){
			// The toggle switch and a tap on the row both lead to Connect or Disconnect.
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
					Connect();
				} else {
					Disconnect();
		
				}
			}		
		};
		
		// This click listener can later be swapped for vpnItemDisabledClickListener by
		// updateToggleVisualState.
		mVpnItem.setOnClickListener(vpnItemClickListener);
		mVpnItem.setOnCheckedChangeListener(compoundButtonListener);
		mVpnConnectionItem.setOnClickListener(vpnConnectionClickListener);
		mVpnDetailsItem.setOnClickListener(vpnDetailsClickListener);
	}
	
	/**
	 * The final step in the initialization sequence of the vpn gui connection with the vpn process.
	 */
	private void finishInitialize() {
		AppLog.dt("finishInitialize");
		// Reads the connection list, then registers four callbacks in a fixed order. Any failure
		// unregisters the earlier ones and ends with a terminal error. Only full success marks the
		// service ready, dismisses the dialogs, shows a queued notice, handles a pending
		// connection and starts listening for connectivity changes.
		IVpnService vpnService = mServiceConnMgr.GetService();
		if (vpnService == null)
		{
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null VpnService.");
			return;
		}
		
		try {
			// A failure to read the list is only logged; registration goes on, and the connection
			// row keeps its previous text.
			mConnList = vpnService.GetConnectionList();
			populateActiveConnection(mConnList.GetActive());
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException in GetConnectionList", e);
		}
		
		try {
			boolean stat;
			AppLog.dt("registering for handlers and listeners");
			stat = vpnService.RegisterPromptHandler(mPromptHandler);
			if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
				Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.failed_to_register));
				return;
			}
			
			stat = vpnService.RegisterConnectionListener(mConnectionListener);
			if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterConnectionListener failed");
				// Later failures undo the registrations already made, so the service keeps no
				// listeners from a half-finished setup.
				stat = vpnService.UnregisterPromptHandler(mPromptHandler);
				Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.failed_to_register));
				return;
			}
			
			stat = vpnService.RegisterInfoListener(mInfoListener);
			if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterInfoListener failed");
				vpnService.UnregisterPromptHandler(mPromptHandler);
				vpnService.UnregisterConnectionListener(mConnectionListener);
				Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.failed_to_register));
				return;
			}
			
			stat = vpnService.RegisterCertificateListener(mCertificateListener);
			if (!stat) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterCertificateListener failed");
				vpnService.UnregisterPromptHandler(mPromptHandler);
				vpnService.UnregisterConnectionListener(mConnectionListener);
				vpnService.UnregisterInfoListener(mInfoListener);
				Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.failed_to_register));
				return;
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exception occurred while registering callbacks");
			Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.failed_to_register));
			return;
		}
		
		
		// Set only after all four registrations succeed; handlePendingConnection checks it before
		// connecting.
		mServiceReady = true;

        // Keep the spinner while still initializing.
        if (ConnectProgressState.Initializing != mConnectProgressState)
        {
            // onCreate leaves the progress state at NoAction, so the spinner from
            // activateServiceConnection is closed here unless ConnectInProgressCB has meanwhile
            // reported Initializing.
            tryDismissProgressDlg();
        }
        
        tryDismissFipsWarning();

		if (mErrorToDisplay != null) {
			displayErrorNotice(mErrorToDisplay);
			mErrorToDisplay = null;
		}
		
		// This must run after mServiceReady is set, or the pending connection would stay queued.
		handlePendingConnection();

		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered only on this success path, which is why onDestroy tolerates
		// IllegalArgumentException when unregistering it.
		mParentActivity.registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	private void populateActiveConnection(String activeConn)
	{
		// mActiveConn is what Connect() dials and what the state and exit texts name; null shows
		// the "no connection" text.
		mActiveConn = activeConn;
		if (activeConn == null) {
			mVpnConnectionItem.setSubText(UITranslator.getString(R.string.no_connection));
		} else {
			mVpnConnectionItem.setSubText(activeConn);
		}
	}
	
    @Override
    public void onDestroy()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
        
        // The dialog is closed and its reference dropped before the activity goes away.
        if (mProgressDlg != null && mProgressDlg.isShowing())
        {
        	mProgressDlg.dismiss();
        }
        mProgressDlg = null;
        
        // Releases the service binding made by activateServiceConnection.
        mServiceConnMgr.Deactivate();
        
        try {
        	mParentActivity.unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unable to unregister broadcast receiver, Receiver may not have been previously registered.");
        }
        
        // Allow the base class to carry out its cleanup.
        super.onDestroy();
        
        // Clean up and exit this activity by shutting down the process.
        if (mExitInProgress)
        {
        	((GlobalAppHelpers)mParentActivity.getApplication()).Terminate();
        }
    }

    
	@Override
	public void onPause() {
		// Marking the screen hidden makes handlePrompt store prompts in mPendingPromptOp instead
		// of running them.
		super.onPause();
		
        mServiceConnMgr.OnVisibilityChange(false);
		AppLog.dt("onPause");
		mIsForeground = false;
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        AppLog.dt("onResume");
        // A stored prompt is run once here, its spinner timeout is cancelled, and the slot is
        // cleared.
        mIsForeground = true;
        mServiceConnMgr.OnVisibilityChange(true);
		
        if (null != mPendingPromptOp)
		{
			mPendingPromptOp.run();
			cancelProgressDlgTimer();
			mPendingPromptOp = null;
		}

        mServiceConnMgr.OnVisibilityChange(true);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Spawned Activity finished. RequestCode: " +
                requestCode + " resultCode: " + resultCode);
		
		// For a failed install, the first set extra among UnsupportedDevice, DeviceInfoUnavailable
		// and OperationTimedOut picks the error text; null data or none of them gives the generic
		// failure text.
		switch (requestCode) {
		case COMPONENT_INSTALL_ID:
			if (Activity.RESULT_OK == resultCode) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Component installation successful.");
				activateServiceConnection();
			} else {
				if (data != null && data.getBooleanExtra("UnsupportedDevice", false)) {
					Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.device_not_supported));
				}
				else if (data != null && data.getBooleanExtra("DeviceInfoUnavailable", false)) {
					Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.device_info_not_available));
				}
				else if (data != null && data.getBooleanExtra("OperationTimedOut", false)) {
					Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.install_timed_out));
				}
				else {
					Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.failed_to_install));
				}
			}
			break;

		case CERT_WARNING_ID:
			// Result code RESULT_FINISH_ACTIVITY from either request exits the app regardless of connection state.
			if (resultCode == Globals.RESULT_FINISH_ACTIVITY) {
				exitEvenIfConnected();
			}
			break;
		
		case VpnActivityGlobals.SETTINGS_ID:
			if (resultCode == Globals.RESULT_FINISH_ACTIVITY) {
				exitEvenIfConnected();
			}
			break;
		}
	}

	/**
	 * cert is null for plain banners. CONFIRM_REASONS is added only when non-empty, so the
	 * receiver sees either a missing extra or at least one reason.
	 */
	private void startBannerActivity(String banner, VpnCertificate cert, String[] confirmReasons, boolean importAllowed)
	{
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT");
		i.putExtra("KEY_BANNER_STRING", banner);
		i.putExtra("KEY_BANNER_CERTIFICATE", cert);
		if (confirmReasons != null && confirmReasons.length != 0) {
			i.putExtra("CONFIRM_REASONS", confirmReasons);
		}
		i.putExtra("IMPORT_ALLOWED", importAllowed);
		startActivity(i);
	}
	
	/**
	 * Removes the pending spinner timeout without closing the spinner.
	 */
	private void cancelProgressDlgTimer()
	{
		mHandler.removeCallbacks(mDismissProgressDlgTask);
	}

	/**
	 * Visibility is checked on the UI thread, where onResume also reads and clears
	 * mPendingPromptOp. There is a single slot, so a second hidden prompt replaces the first.
	 */
	private void handlePrompt(final Runnable promptOp) {
		mParentActivity.runOnUiThread(new Runnable(){
			public void run() {
				if (!mServiceConnMgr.IsVisible())
				{
					mPendingPromptOp = promptOp;
				}
				else
				{
					promptOp.run();
				}
			}
		});
	}
	
	private boolean blockUntrustedServers() {
		// Mode 0 is Context.MODE_PRIVATE; a missing key yields true, meaning untrusted servers are
		// blocked.
		SharedPreferences settings = this.mParentActivity.getSharedPreferences("UserPreferences", 0);
		return settings.getBoolean("BlockUntrustedServers", true);
	}

	private void startCertWarningActivity()
	{
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERT_WARNING_ACTIVITY_SHOW_INTENT");		
		// The result comes back to onActivityResult under CERT_WARNING_ID.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, CERT_WARNING_ID);
	}
	
	private void showProgressDialog(String msg) {
		// don't show these dialogs if scep is running
		if (!mIsScepEnrollInProgress) {
			mProgressDlgMsg = msg;
			createProgressDialog();
			mProgressDlg.setMessage(mProgressDlgMsg);
			if (!mProgressDlg.isShowing()) {
				mProgressDlg.show();
				startProgressDlgTimer();
			} 
		}
	}
	
	private void showFipsWarningDialog() {
        // A new dialog is made on each call, and the field keeps only the latest one.
        mFipsWarningDlg = new Dialog(mParentActivity);
	        
	    mFipsWarningDlg.setContentView(R.layout.fips_warning);
        mFipsWarningDlg.setTitle(UITranslator.getString(R.string.fips_initializing_title));
        TextView tv = (TextView)mFipsWarningDlg.findViewById(R.id.fips_tv_warning);
        tv.setText(UITranslator.getString(R.string.fips_initializing_warning));
	
	    
	    mFipsWarningDlg.show();;
	    
        return;
		
	}

	
	private void tryDismissProgressDlg() {
		// Dismiss this spinner only if scep is not running, so that the
		// scep spinner is not replaced by the ordinary dialogs.
		if ( (!mIsScepEnrollInProgress) && (mProgressDlg != null) ) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Dismiss spinner! ");
            mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}
	
	private void tryDismissFipsWarning() {
	    if (mFipsWarningDlg != null) {
	         mFipsWarningDlg.dismiss();
             mFipsWarningDlg = null;
	     }

	}	
	private void activateServiceConnection() {
		
	    // The spinner and the optional FIPS warning stay up until finishInitialize dismisses them;
	    // an Activate failure ends in a terminal error instead.
	    showProgressDialog(UITranslator.getString(R.string.connection_progress_initializing));
	    // Show the FIPS warning while initializing if FIPS mode is enabled.
	    
	    SharedPreferences settings = mParentActivity.getSharedPreferences("UserPreferences", 0);
	    
	    if (settings.getBoolean("Fips", false)){
	            showFipsWarningDialog();	        
	    }


		boolean stat = mServiceConnMgr.Activate();
		if (!stat) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
			Globals.OnTerminalError(mParentActivity, UITranslator.getString(R.string.failed_to_connect_to_service));
		}
	}
	
	/** Displays an error notice dialog if any is warranted.
	 * @param noticeInfo The notice to test for and maybe display. 
	 */
	private void displayErrorNotice(NoticeInfo noticeInfo) {
		// Notices of any type other than error are ignored. Marking the screen hidden before
		// opening the popup makes prompts that arrive meanwhile wait for onResume.
		if (MessageType.MsgType_Error == noticeInfo.getMessageType()) {
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
			i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", noticeInfo.getNotice());
			mServiceConnMgr.OnVisibilityChange(false);
			startActivity(i);
			mParentActivity.runOnUiThread(new Runnable(){
				public void run() {
					// An error ends any SCEP enrollment, so the flag is cleared and the enrollment
					// spinner is closed on the UI thread.
					if (mIsScepEnrollInProgress) {
						mIsScepEnrollInProgress = false;
						mProgressDlg.dismiss();
						mProgressDlg = null;
					}
				}
			});
		}
	}
	
	private void handlePendingConnection() {
		SharedPreferences settings = this.mParentActivity.getSharedPreferences("UserPreferences", 0);
		// Without the "eula" preference nothing connects, and mPendingConnection is left as it
		// was. A request made before the service is ready also stays queued.
		boolean eula = settings.getBoolean("eula", false);
		if (!eula)
		{
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unable to process pending connection: EULA has not been accepted");
		}
		else if (mPendingConnection != null && mServiceReady)
		{
			Connect(mPendingConnection);
			mPendingConnection = null;
		}
	}
	
	/**
	 * Exit the application irrespective of connection state.
	 */
	public void exitEvenIfConnected()
	{
		// CONNECTED, RECONNECTING, PAUSING and OPENPAUSED disconnect first, and StateCB completes
		// the exit on DISCONNECTED; every other state exits at once.
		if (!isInteractiveState()) 
		{
			exitApplication();
		}
		else 
		{
			disconnectAndExitApplication();
		}
	}
	
	/**
	 * Instantiates and configures the progress dialog.
	 */
	private void createProgressDialog()
	{
		// The dialog is built only when none exists. It cannot be cancelled by the user, and the
		// key listener also consumes the search and menu keys.
		if (mProgressDlg == null)
		{
			mProgressDlg = new ProgressDialog(mParentActivity);
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setCancelable(false);
			mProgressDlg.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

	                // Suppress search button and menu button.
					if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_MENU == keyCode)
					{
						return true;
					}
					
					return false;
				}
			});
		}
	}
	
	/**
	 * Take care of scheduling the progess dialog timeout.
	 */
	private void startProgressDlgTimer()
	{
		// Removing first means that repeated starts leave one timeout, measured from the latest
		// call.
		mHandler.removeCallbacks(mDismissProgressDlgTask);
		mHandler.postDelayed(mDismissProgressDlgTask, SPINNER_MAX_INTERVAL);
	}
	
	/**
	 * Dismisses a not-dismissed progress dialog in cases where it should be.
	 */
	private Runnable mDismissProgressDlgTask = new Runnable() {
		
		@Override
		public void run() {
			// This still goes through the SCEP check, so an enrollment spinner survives the
			// timeout.
			tryDismissProgressDlg();
		}
	};
	
	// Receives network connectivity changes and schedules a refresh of the
	// paused state text.
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A burst of broadcasts collapses into one refresh: three changes within a second
				// give a single run 3000 ms after the last one.
				mHandler.removeCallbacks(mNetworkChangeHandler);
				mHandler.postDelayed(mNetworkChangeHandler, 3000);
			}
		}
	};
	
    /**
     * Show the information popup explaining potential MMS impact to the user.
     */
    private void showMMSImpactPopup()
    {
    	NotificationManager notificationManager = (NotificationManager)mParentActivity.getSystemService(Activity.NOTIFICATION_SERVICE);

    	// Users who opted out only have the impact notification cancelled; the others get a popup
    	// that stores their acknowledgement under "mms_service_impact_ack".
    	if (Globals.HasUserOptedOutOfServiceImpactWarning(mParentActivity)) {
    		notificationManager.cancel(VpnActivityGlobals.MMS_IMPACT_NOTIFICATION_ID);
    	}
    	else {

    		Intent i = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
    		i.putExtra("title", UITranslator.getString(R.string.service_impact_warning_title));
    		i.putExtra("message", UITranslator.getString(R.string.service_impact_notification_text));
    		i.putExtra("preference_key", "mms_service_impact_ack");
    		startActivity(i);
    	}
    }
	
	/**
	 * Connects to the active connection defined in the profile.  If no
	 *  connection is defined, then clicking the toggle throws an error popup.
	 */
	private void Connect() {
		// With no active connection, the toggle that the user just switched on is reset to enabled
		// and unchecked, and an error popup explains why.
		if (mActiveConn != null) {
			Connect(mActiveConn);
		} else {
			mVpnItem.setToggleState(true, false);

			Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
			i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", UITranslator.getString(R.string.no_active_connection));
			i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", true);
			mParentActivity.startActivity(i);
		}
	}
	
	/**
	 * Carries out a connection to the specified connection in the connection list.
	 * 
	 * @param connName The connection to be reached.
	 */
	private void Connect(String connName)
	{
		IVpnService vpnService;
		// Without a bound service there is only a toast. Otherwise the spinner shows first, and
		// each failure path closes it and shows a popup. Success marks the toggle disabled and
		// checked until the service reports progress.
		vpnService = mServiceConnMgr.GetService();
		if (vpnService == null)
		{
			Toast.makeText(mParentActivity, UITranslator.getString(R.string.attempting_to_connect), Toast.LENGTH_SHORT).show();
		}
		else
		{
			VpnServiceResult stat;
			try {
		        showProgressDialog(UITranslator.getString(R.string.connection_progress_connecting));
		        // The name is looked up in mConnList, the list last delivered by GetConnectionList
		        // or ConnectionUpdateCB.
		        VpnConnection conn = mConnList.GetConnection(connName);
		        if (conn == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get VpnConnection for "
                            + connName);
                    Globals.PopupError(mParentActivity, UITranslator.getString(R.string.invalid_connection));
					tryDismissProgressDlg();
					return;
				}
				stat = vpnService.GetPrivateApi().Connect(conn, 2);
				if (stat != VpnServiceResult.SUCCESS)
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "vpn connection attempt failed");
					String errMsg = vpnService.GetErrorString(stat);
					// When the service has no text for the result, the message becomes the
					// failed_to_connect text followed by the connection name.
					if (errMsg == null) {
						errMsg = UITranslator.getString(R.string.failed_to_connect) + connName;
					}
					Globals.PopupError(mParentActivity, errMsg);
					tryDismissProgressDlg();
					return;
				}
			} catch (RemoteException e) {
				Globals.PopupError(mParentActivity, UITranslator.getString(R.string.failed_to_connect) + connName);
				tryDismissProgressDlg();
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "VpnService::Connect() failed");
				return;
			}
			
			// Update the toggle right away.
			updateInitialToggleVisualState(ConnectProgressState.Connecting);
		}
	}
	
	/**
	 * Instructs the vpn process to disconnect the current vpn connection.
	 */
	private void Disconnect()
	{
		IVpnService vpnService;
		VpnServiceResult stat;
		// A missing service shows the attempting_to_connect popup. A RemoteException is only
		// logged, and the spinner and toggle are left as they were.
		vpnService = mServiceConnMgr.GetService();
		if (vpnService == null)
		{
			Globals.PopupError(mParentActivity, UITranslator.getString(R.string.attempting_to_connect));
		}
		else
		{
			try {
				stat = vpnService.GetPrivateApi().Disconnect(2);
				if (stat != VpnServiceResult.SUCCESS)
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "disconnect failed");
					tryDismissProgressDlg();
					Globals.PopupError(mParentActivity, vpnService.GetErrorString(stat));
					return;
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "error: failed to disconnect", e);
				return;
			}
			
			// Update the toggle right away.
			updateInitialToggleVisualState(ConnectProgressState.Disconnecting);
		}
	}
	
	/**
	 * update text of paused state.
	 */
	private void updatePausedStateText() {
		// Both connectivity and a trusted network give the trusted-network pause text; any other
		// case gives the no-network text. The active connection name is appended directly.
		if (hasNetworkConnectivity() && isOnTrustedNetwork()) {
			String stateLabel = UITranslator.getString(R.string.connection_state_paused_tnd) + mActiveConn;
			mVpnItem.setSubText(stateLabel);
		}
		else {
			String stateLabel = UITranslator.getString(R.string.connection_state_paused_no_net) + mActiveConn;
			mVpnItem.setSubText(stateLabel);
		}
	}
	
	/**
	 * Tells whether or not the current connection is in a state where user
	 * interaction is expected.
	 * 
	 * @return true if current connection state is not stable.
	 */
	public boolean isInteractiveState() {
		// A null state counts as not interactive. CONNECTING and DISCONNECTING are also excluded,
		// so an exit in those states skips the disconnect.
		return (null != mState && (VPNState.CONNECTED == mState.getState() ||
				VPNState.RECONNECTING  == mState.getState() ||
				VPNState.PAUSING == mState.getState() ||
				VPNState.OPENPAUSED == mState.getState()));
	}
	
	/**
	 * Disconnects and then exits the activity.
	 */
	private void disconnectAndExitApplication() {
		// The flag is set before Disconnect so that the DISCONNECTED state from StateCB finds it
		// and exits.
		mShutdownAfterDisconnect = true;
		Disconnect();
	}
	
	/**
	 * Shutdown the vpn process, notify the user why, then exit the activity.
	 */
	public void exitApplication() {
		// Stops the service through both the manager and NchsUtils, then exitActivity sets
		// mExitInProgress so that onDestroy terminates the process.
		mServiceConnMgr.Shutdown(UITranslator.getString(R.string.notify_user_exit_request));
        NchsUtils.ShutdownService(mParentActivity, UITranslator.getString(R.string.notify_user_exit_request));
		exitActivity(UITranslator.getString(R.string.notify_exited_application));
	}	

	/**
	 * Based on connect progress state update visual state.
	 * @param state
	 */
	private void updateInitialToggleVisualState(ConnectProgressState state) {
		// The toggle is always disabled here and checked only for Connecting, until a state
		// callback redraws it.
		boolean checked = false;
		if (ConnectProgressState.Connecting == state) {
			checked = true;
		}
		
		mVpnItem.setToggleState(false, checked);
	}
	/**
	 * Exits the activity.
	 */
	private void exitActivity(String msg)
	{
		// Later calls return early, so the toast and finish happen once.
		if (mExitInProgress) return;
		mExitInProgress = true;
		if (msg != null)
		{
			Toast.makeText(mParentActivity, msg, Toast.LENGTH_LONG).show();
		}
		mParentActivity.finish();
	}
	
	/**
	 * Prompts the user to disconnect and exit.
	 */
	public void exitIfConfirmed() {
		// prepare exit confirmation dialog
		String promptMsg = String.format(UITranslator.getString(R.string.prompt_exit_body_connected), mActiveConn);
		// The body text's format placeholder is filled with mActiveConn.
		AlertDialog.Builder alert = new AlertDialog.Builder(mParentActivity);
		alert.setTitle(UITranslator.getString(R.string.prompt_exit_title));
		alert.setMessage(promptMsg);
		alert.setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "user choose to disconnect and exit application");
				// Yes disconnects and lets StateCB finish the exit; No only closes the dialog.
				disconnectAndExitApplication();
				dialog.cancel();
			}		
		});
		
		alert.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	private boolean isMdmControlConn() {
		// False when there is no service, no active connection, or the lookup fails.
		VpnConnection conn = getActiveConn();
		return ( (null == conn) ? (false) : (conn.IsMDMControlled()) );
	}
	
	private VpnConnection getActiveConn() {
		// Queries the service directly rather than mConnList, making two remote GetConnectionList
		// calls; a RemoteException is logged and gives null.
		VpnConnection rc = null;
        IVpnService vpnService = null;
        String activeConn = null;
        
        try {
            vpnService = mServiceConnMgr.GetService();
            if (vpnService != null) {
                activeConn = vpnService.GetConnectionList().GetActive();            
    			if (activeConn != null) {
    				rc = vpnService.GetConnectionList().GetConnection(activeConn);		        
    			}
            }
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getActiveConn failed", e);
        }
		
		return rc;
	}
	
	/**
	 * Updates the visual state of the VPN toggle button.
	 */
	private void updateToggleVisualState() {
		// Traced per state: CONNECTING gives disabled and checked, CONNECTED gives enabled and
		// checked, DISCONNECTING gives disabled and unchecked, and DISCONNECTED gives enabled and
		// unchecked. A Connecting progress state overrides all of these to disabled and checked.
		boolean enabled = true;
		boolean checked = false;
		if (mState == null) {
			enabled = true;
			checked = false;
		}
		else {
			enabled = (VPNState.CONNECTING != mState.getState() && VPNState.DISCONNECTING != mState.getState() );
			checked = (VPNState.DISCONNECTED != mState.getState() && VPNState.DISCONNECTING != mState.getState() );
		}

		if (ConnectProgressState.Connecting == mConnectProgressState) {
			enabled = false;
			checked = true;
		}

		boolean clickable = enabled;
		
		// An MDM-controlled connection disables the toggle but keeps the row clickable, so a tap
		// shows the MDM popup.
		if (isMdmControlConn())
		{
			enabled = false;
			clickable = true;
			mVpnItem.setOnClickListener(vpnItemDisabledClickListener); 
		} 
		else {
			mVpnItem.setOnClickListener(vpnItemClickListener);
		}
		
		mVpnItem.setToggleState(enabled, checked, clickable);
	}
	
	  /**
     * Returns true if the environment has network connectivity.
     * 
     * @return True if in an environment with network connectivity.
     */
    private boolean hasNetworkConnectivity()
    {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager)mParentActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            // Any connected network in ConnectivityManager.getAllNetworkInfo is enough to report
            // connectivity.
            for (NetworkInfo netInfo : cm.getAllNetworkInfo())
            {
                if (netInfo.isConnected())
                {
                    connected = true;
                    break;
                }
            }
        }
        
        return connected;
    }
 
    /** Determines if the service is operating on a trusted network.
     * @return true if on a trusted network
     */
    private boolean isOnTrustedNetwork()
    {
        boolean trusted = false;
        IVpnService vpnService = null;
        
        try {
            
            // A missing service or a RemoteException counts as not trusted.
            vpnService = mServiceConnMgr.GetService();
            if (vpnService != null)
            {
                trusted = vpnService.IsOperatingMode(new OperatingModeParcel(OperatingMode.OnTrustedNetwork));            
            }
            
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
        }
        
        return trusted;
    }
	
	public void onNewIntent(Intent intent) {
		// Error notices are shown at once. A connect action stores the name and marks progress as
		// Connecting, then connects now or waits for finishInitialize.
		NoticeInfo noticeInfo = (NoticeInfo)intent.getParcelableExtra("NoticeInfo");
		if ( (null != noticeInfo) ) {
			displayErrorNotice(noticeInfo);
		}
		
		if ("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_ACTION_CONNECT_INTENT".equals(intent.getAction()))
		{
			mPendingConnection = intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CONNECT_KEY");								
			mConnectProgressState = ConnectProgressState.Connecting;
			handlePendingConnection();
		} else if ("com.cisco.anyconnect.vpn.android.PRIMARY_ACTIVITY_SHOW_MMS_IMPACT_WARNING".equals(intent.getAction()))
		{
    		showMMSImpactPopup();
		}
		else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Unexpected intent action: "
                    + intent.getAction());
		}
	}
	
	/**
	 * Based on current state information updates visual state.
	 */
	private void updateActiveConnectionState() {

		// Both a selected connection and a known state are needed; otherwise the row reads
		// disconnected. A DISCONNECTED state during a Connecting attempt reads as connecting.
		if ( (mActiveConn != null) && (mState != null) ) {
			switch(mState.getState()) {
			case CONNECTING:
				mVpnItem.setSubText(UITranslator.getString(R.string.connection_state_connecting));
				break;
			case CONNECTED:
				mVpnItem.setSubText(UITranslator.getString(R.string.connection_state_connected));				
				break;
			case DISCONNECTING:
				mVpnItem.setSubText(UITranslator.getString(R.string.connection_state_disconnecting));
				break;
			case DISCONNECTED:
	    		if (ConnectProgressState.Connecting == mConnectProgressState) {
					mVpnItem.setSubText(UITranslator.getString(R.string.connection_state_connecting));
				} else {
					mVpnItem.setSubText(UITranslator.getString(R.string.status_disconnected));
				}
				break;
			case PAUSING:
				mVpnItem.setSubText(UITranslator.getString(R.string.connection_state_pausing));
				break;
			case OPENPAUSED:
				updatePausedStateText();
				break;
			case RECONNECTING:
				mVpnItem.setSubText(UITranslator.getString(R.string.connection_state_reconnecting));
				break;
			default:
				break;
			}
		} else {
			mVpnItem.setSubText(UITranslator.getString(R.string.status_disconnected));
		}
	}

	/**
	 * Rebuilds the rows so that their labels use the current translations.
	 */
	public void OnTranslationTableChanged() {
		drawContentView();
		// The rebuilt rows start from the default texts: show the connection and state again.
		populateActiveConnection(mActiveConn);
		updateActiveConnectionState();
		updateToggleVisualState();
	}
	
	/**
	 * Returns the value last computed by StateCB or ConnectInProgressCB, or true if neither has
	 * run.
	 */
	public boolean CanExit() {
		return mCanExit;
	}
}
