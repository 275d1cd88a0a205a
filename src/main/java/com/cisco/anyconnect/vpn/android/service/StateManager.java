/*
 * Tracks the VPN state the engine reports and the progress of the service's own requests, and
 * pushes every change both to the registered IInfoListener callbacks and to broadcast intents.
 * State enters through UpdateState and requests through OnConnectRequest, OnDisconnectRequest and
 * setInitializing; all of them end in setProgress, which drops repeats. The prompt notification is
 * rebuilt from the title, notify and enabled fields whenever any of them changes. All entry points
 * share the instance lock with the NCHS binding callbacks, and shutdown cancels the notification
 * and unbinds, so it comes last.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.support.v4.app.NotificationCompat;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * Keeps the service's VPN state and the progress of the request in hand, and tells the info
 * listeners (StateCB, ConnectInProgressCB) and the widgets (UPDATE_STATE, UPDATE_CONNECT_IN_PROGRESS
 * broadcasts) of each change. A prompt waiting for the user is shown as a notification that resumes
 * it (ACTION_RESUME_PROMPT to VpnService).
 */
class StateManager {
	private static final String ENTITY_NAME = "StateManager";

	/**
	 * Widgets listen for these actions; the state arrives under the extra "StateInfo" and the
	 * progress under "State".
	 */
	private static final String UPDATE_STATE_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_STATE";
	private static final String UPDATE_CONNECT_IN_PROGRESS_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS";
	private static final String ACTION_RESUME_PROMPT = "com.cisco.anyconnect.vpn.android.service.ACTION_RESUME_PROMPT";
	// the one id of VpnActivityGlobals' notification block not taken
	private static final int PROMPT_NOTIFICATION_ID = 3335;

	private final Context mContext;
	private final RemoteCallbackList<IInfoListener> mInfoListeners;

	/**
	 * mLastState and mLastProgress hold the values in force just before the latest UpdateState;
	 * all of them start disconnected and idle.
	 */
	private VPNState mState = VPNState.DISCONNECTED;
	private VPNState mLastState = VPNState.DISCONNECTED;
	private String mStateString = "";
	private ConnectProgressState mProgress = ConnectProgressState.NoAction;
	private ConnectProgressState mLastProgress = ConnectProgressState.NoAction;

	private boolean mNotificationsEnabled = true;
	/**
	 * Null means no prompt is waiting.
	 */
	private String mPromptTitle;
	private boolean mPromptNotify;
	/**
	 * Null until the binding completes, and again after NCHS disconnects or shutdown runs; it is
	 * read and written only under this object's lock.
	 */
	private INetworkComponentHostService mNchs;

	private final ServiceConnection mNchsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (StateManager.this) {
				mNchs = INetworkComponentHostService.Stub.asInterface(service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (StateManager.this) {
				mNchs = null;
			}
		}
	};

	StateManager(Context context, RemoteCallbackList<IInfoListener> infoListeners) {
		mContext = context;
		mInfoListeners = infoListeners;
		// NCHS shows the VPN notification; it is kept up while a certificate enrollment runs
		Intent nchsIntent = new Intent(mContext, NetworkComponentHostService.class);
		// Binding with flags 0 does not create the service, so it is started first and the binding
		// then attaches to the running instance.
		mContext.startService(nchsIntent);
		// If binding fails, mNchs stays null and the notification calls pass null on.
		if (!mContext.bindService(nchsIntent, mNchsConnection, 0)) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to bind to NCHS.");
		}
	}

	synchronized VPNState GetState() {
		return mState;
	}

	synchronized VPNState GetLastState() {
		return mLastState;
	}

	synchronized ConnectProgressState GetConnectProgressState() {
		return mProgress;
	}

	/** The progress that was under way when the last state arrived. */
	synchronized ConnectProgressState GetLastConnectProgressState() {
		return mLastProgress;
	}

	/**
	 * A request in progress ends when the state it leads to (or its failure) arrives: CONNECTED or
	 * DISCONNECTED. A connect that fails goes on as Disconnecting from its DISCONNECTING state.
	 * Initializing ends only through setInitializing.
	 */
	synchronized void UpdateState(VPNState state, String stateString) {
		// Order matters here: the previous values are saved before anything changes, and listeners
		// get the new state before the progress moves. For example, with Connecting under way,
		// DISCONNECTING makes listeners see StateCB(DISCONNECTING) and then progress becomes
		// Disconnecting. A later DISCONNECTED sets NoAction and leaves Disconnecting as the last
		// progress.
		mLastState = mState;
		mState = state;
		mStateString = stateString;
		mLastProgress = mProgress;
		broadcastState();
		if (VPNState.DISCONNECTING == state && ConnectProgressState.Connecting == mProgress) {
			setProgress(ConnectProgressState.Disconnecting);
		}
		if ((VPNState.CONNECTED == state || VPNState.DISCONNECTED == state)
				&& (ConnectProgressState.Connecting == mProgress || ConnectProgressState.Disconnecting == mProgress)) {
			setProgress(ConnectProgressState.NoAction);
		}
	}

	/**
	 * true sets Initializing even over a request in progress. false clears only Initializing, so a
	 * connect started in the meantime keeps its Connecting.
	 */
	synchronized void setInitializing(boolean isInitializing) {
		if (isInitializing) {
			setProgress(ConnectProgressState.Initializing);
		}
		else if (ConnectProgressState.Initializing == mProgress) {
			setProgress(ConnectProgressState.NoAction);
		}
	}

	synchronized void OnConnectRequest() {
		setProgress(ConnectProgressState.Connecting);
	}

	synchronized void OnDisconnectRequest() {
		setProgress(ConnectProgressState.Disconnecting);
	}

	/** A prompt waits for the user; unless told not to, a notification leads back to it. */
	synchronized void SetVpnPrompt(String title, boolean notify) {
		mPromptTitle = title;
		mPromptNotify = notify;
		updatePromptNotification();
	}

	/**
	 * The accepted flag is only logged; either answer removes the notification.
	 */
	synchronized void ClearConnectingPrompt(boolean accepted) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "prompt answered, accepted=" + accepted);
		mPromptTitle = null;
		updatePromptNotification();
	}

	/** A new prompt handler takes the waiting prompt over, so the notification goes. */
	synchronized void OnPromptHandlerChange() {
		// The title is kept, so a later SetVpnPrompt with notify set to true can show the
		// notification again.
		mPromptNotify = false;
		updatePromptNotification();
	}

	synchronized void EnableStateNotifications(boolean isEnable) {
		// Turning notifications off cancels a shown prompt notification; turning them back on
		// shows it again if a prompt still waits with notify set.
		mNotificationsEnabled = isEnable;
		updatePromptNotification();
	}

	synchronized void UnicastWidgets() {
		sendStateBroadcast();
		sendProgressBroadcast();
	}

	synchronized void UnicastClient(IInfoListener cb) {
		// A single try covers both calls, so if StateCB throws, the progress callback is skipped
		// and the failure is only logged.
		try {
			cb.StateCB(new StateInfo(mState, mStateString));
			cb.ConnectInProgressCB(mProgress);
		}
		catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on unicast to client", e);
		}
	}

	synchronized void OnScepStart() {
		adjustVpnNotification(true);
	}

	synchronized void OnScepFinish() {
		adjustVpnNotification(false);
	}

	synchronized void shutdown() {
		mPromptTitle = null;
		updatePromptNotification();
		mContext.unbindService(mNchsConnection);
		mNchs = null;
	}

	private void adjustVpnNotification(boolean isScepInProgress) {
		// Prerequisites are checked anew on each call, and mNchs may be null here if NCHS is not
		// bound.
		NchsUtils.AdjustVpnNotificationDisplay(mContext, mNchs, Prerequisites.CheckPrerequisites(mContext), isScepInProgress);
	}

	private void setProgress(ConnectProgressState progress) {
		// A repeat of the current progress sends nothing, so repeated requests fire no duplicate
		// callbacks or broadcasts.
		if (progress == mProgress) {
			return;
		}
		mProgress = progress;
		try {
			// Each listener has its own try, so one failing client does not stop the rest, and
			// finishBroadcast closes each opened broadcast. The outer catch logs failures such as
			// beginBroadcast being called while another broadcast is open. Callbacks run while
			// this object's lock is held.
			final int count = mInfoListeners.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mInfoListeners.getBroadcastItem(loop).ConnectInProgressCB(progress);
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on ConnectInProgressCB", e);
				}
			}
			mInfoListeners.finishBroadcast();
		}
		catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception broadcasting ConnectInProgressCB", e);
		}
		sendProgressBroadcast();
	}

	private void broadcastState() {
		try {
			final int count = mInfoListeners.beginBroadcast();
			for (int loop = 0; loop < count; loop++) {
				try {
					mInfoListeners.getBroadcastItem(loop).StateCB(new StateInfo(mState, mStateString));
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception on StateCB", e);
				}
			}
			mInfoListeners.finishBroadcast();
		}
		catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception broadcasting StateCB", e);
		}
		sendStateBroadcast();
	}

	private void sendStateBroadcast() {
		Intent i = new Intent(UPDATE_STATE_INTENT);
		i.putExtra("StateInfo", new StateInfo(mState, mStateString));
		mContext.sendBroadcast(i);
	}

	private void sendProgressBroadcast() {
		Intent i = new Intent(UPDATE_CONNECT_IN_PROGRESS_INTENT);
		// ConnectProgressState is both Parcelable and, as an enum, Serializable, so the cast picks
		// the Parcelable overload of putExtra.
		i.putExtra("State", (Parcelable) mProgress);
		mContext.sendBroadcast(i);
	}

	private void updatePromptNotification() {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification shows only while a prompt title is set, notify is on and notifications
		// are enabled; any other combination cancels it.
		if (null == mPromptTitle || !mPromptNotify || !mNotificationsEnabled) {
			nm.cancel(PROMPT_NOTIFICATION_ID);
			return;
		}
		Intent resume = new Intent(ACTION_RESUME_PROMPT);
		resume.setClass(mContext, VpnService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and tapping it starts
		// VpnService with ACTION_RESUME_PROMPT. Because the notification id stays the same, notify
		// replaces a shown notification instead of adding another.
		PendingIntent pi = PendingIntent.getService(mContext, 0, resume, PendingIntent.FLAG_UPDATE_CURRENT);
		nm.notify(PROMPT_NOTIFICATION_ID, new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_notify)
				.setContentTitle(UITranslator.getString(R.string.app_name))
				.setContentText(mPromptTitle)
				.setContentIntent(pi)
				.build());
	}
}
