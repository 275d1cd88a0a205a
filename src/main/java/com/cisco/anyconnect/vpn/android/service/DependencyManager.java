/*
 * Decides whether the device and the native VPN agent are ready. It reports either a final result
 * at once, or DEFERRED followed later by a call to IDependencyManagerCB. CheckDependencies starts
 * and binds the network component host service, and once it is bound, checkDependencies asks it
 * about device support, the installed native component and its version, and the agent's run state.
 * Deferred results are delivered from onServiceConnected, the ready broadcast receiver or the
 * timeout message on mHandler, each under the object's lock, and each stops the receiver and
 * timer. Destroy must be called before the object is dropped, and CheckDependencies throws
 * afterward.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;

final class DependencyManager {
	private static final String ENTITY_NAME = "DependencyManager";

	interface IDependencyManagerCB {
		void deferredResultCB(DependencyResult result);
	}
	
	/**
	 * A 10 s window for a deferred check; if no result comes sooner, the callback receives
	 * TIMED_OUT.
	 */
	private final static int DEPENDENCY_CHECK_TIMEOUT_MILLISECONDS = 10 * 1000;
	private final static int TIMEOUT_MSG = 1;
	
	enum DependencyResult {
		SATISFACTORY,
		UNSATISFACTORY,
		DEFERRED,
		NATIVE_INSTALL_NEEDED,
		DEVICE_NOT_SUPPORTED, 
		FATAL_INCOMPATIBILITY,
		TIMED_OUT
	}
	
	private Prerequisites.Incompatibility mIncompat;
	private INetworkComponentHostService mNCHS;
	private IDependencyManagerCB mCallback;
	/**
	 * Holds only results stored by the checks. DEFERRED, TIMED_OUT and FATAL_INCOMPATIBILITY are
	 * never stored, so this stays null until a stored result arrives.
	 */
	private DependencyResult mLastResult;
	private Context mContext;
	private boolean mDestroyed;
	private String mNativeComponentDataDir;
	/**
	 * True from a successful bind until onServiceConnected runs the pending check. While it is
	 * set, CheckDependencies answers DEFERRED.
	 */
	private boolean mCheckWhenNchsBinds;
	
	DependencyManager(Context context, IDependencyManagerCB callback) {
		
		if (null == context ||
			null == callback) {
			throw new IllegalArgumentException("unexpected null inputs");
		}
		
		mCallback = callback;
		mContext = context;
		mLastResult = null;
	}
	
	public synchronized DependencyResult getLastResult() {
		return mLastResult;
	}

	/**
	 * Branches are tried in order: for example, a queued timeout outranks a reported agent crash.
	 * The incompatibility found is kept for getIncompatibility even when it is not fatal.
	 */
	synchronized DependencyResult CheckDependencies(boolean didAgentCrash) {
		final DependencyResult result;
		if (mDestroyed) {
			throw new IllegalAccessError("CheckDependencies called after this object has been destroyed");
		} else if ((mIncompat = Prerequisites.CheckIncompatibility(mContext)) != null && mIncompat.isFatal()) {
			result = DependencyResult.FATAL_INCOMPATIBILITY;
		} else if (mCheckWhenNchsBinds || mHandler.hasMessages(TIMEOUT_MSG)) {
			// If the timer message is still in the queue the work
			// hasn't been completed yet so just return DEFERRED
			result = DependencyResult.DEFERRED;
		} else if (didAgentCrash) {
			// listen for the native service to report that it started
			startListeningForServiceStarted();
			// After an agent crash, the answer waits on the ready broadcast or the timeout, even
			// when the host service is already bound.
			result = DependencyResult.DEFERRED;
		} else if (mNCHS == null && !mCheckWhenNchsBinds) {
			final Intent intent = new Intent(mContext, NetworkComponentHostService.class);
			// Started explicitly because the bind below passes no BIND_AUTO_CREATE flag.
			mContext.startService(intent);
			mCheckWhenNchsBinds = mContext.bindService(intent, mNCHSConnection,  0);
			// A failed bind is a final result, so it is stored and no timer starts.
			if (!mCheckWhenNchsBinds) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not bind to NCHS, will not be able to update state");
				mLastResult = DependencyResult.UNSATISFACTORY;
				result = mLastResult;
			} else {
				// Opens the 10 s window in which onServiceConnected must deliver the result.
				startTimer();
				result = DependencyResult.DEFERRED;
			}				
		} else {
			result = checkDependencies();
		}
		
		return result;
	}
	
	void Destroy() {
		
		if (!mDestroyed) {
			// Set first so that any later call, including the one from finalize, does nothing.
			mDestroyed = true;
			stopListeningForServiceStarted();
			try {
				// unbindService throws when no bind took place; that exception is caught and
				// logged.
				mContext.unbindService(mNCHSConnection);
			} catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown when unbinding mNCHSConnection");
			}
		}
	}
	
	protected void finalize() throws Throwable {
		
		try {
			if (!mDestroyed) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Destroy() should be invoked before gc.");
				Destroy();
			}
		} finally {
			super.finalize();
		}
	}
	
	private final ServiceConnection mNCHSConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			
			synchronized (DependencyManager.this) {
				mNCHS = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			
			synchronized (DependencyManager.this) {
				// Replaces any earlier binder. A reconnect with no pending check only refreshes
				// mNCHS.
				mNCHS = INetworkComponentHostService.Stub.asInterface(service);
				if (mCheckWhenNchsBinds) {
					mCheckWhenNchsBinds = false;
					final DependencyResult result = checkDependencies();
					// DEFERRED here means checkDependencies started listening for the ready
					// broadcast, which later delivers the answer. Otherwise the answer goes out
					// now, and the receiver and timer are cleared.
					if (DependencyResult.DEFERRED != result) {
						mCallback.deferredResultCB(result);
						stopListeningForServiceStarted();
					}
				}
			}
		}
	};
	
	private void startTimer() {

		// Clearing first keeps a single TIMEOUT_MSG queued, so a restart moves the deadline a full
		// 10 s out.
		stopTimer();
		mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, DEPENDENCY_CHECK_TIMEOUT_MILLISECONDS);
	}

	private void stopTimer() {

		mHandler.removeMessages(TIMEOUT_MSG);
	}
	
	private void startListeningForServiceStarted() {

		final IntentFilter filter = new IntentFilter();
		filter.addAction("NCHS_COMPONENT_SERVICE_READY_INTENT");
		// Every wait for the broadcast also restarts the timeout, so the wait is always bounded.
		mContext.registerReceiver(mReceiver, filter);
		startTimer();
	}
	
	private void stopListeningForServiceStarted() {
		
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. That is expected, because this runs on every exit path, registered or
			// not.
			mContext.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) { }
		stopTimer();
	}
	
	// DEFERRED results are returned but not stored as the last result
	private synchronized DependencyResult checkDependencies() {
		DependencyResult checkResult;
	
		try {
			// The checks run in order: unsupported device, then a missing native component, then
			// an outdated component, then the agent's run state. Only a started agent gives
			// SATISFACTORY.
			final boolean stat = NchsUtils.isDeviceSupported(mNCHS);
			if (!stat) {
				mLastResult = DependencyResult.DEVICE_NOT_SUPPORTED;
				checkResult = mLastResult;
			} else if (!NchsUtils.isNativeComponentInstalled(mNCHS, mContext.getPackageName())) {
			    // Both a missing and an outdated native component lead to NATIVE_INSTALL_NEEDED.
			    mLastResult = DependencyResult.NATIVE_INSTALL_NEEDED;
				checkResult = mLastResult;
			} else if (NativeComponentInstaller.UpdateNeeded(mNCHS, mContext.getPackageName(), NativeComponentInstaller.getAvailableBuildVersion(mContext))) {
				mLastResult = DependencyResult.NATIVE_INSTALL_NEEDED;
				checkResult = mLastResult;
			} else {
				final NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
				NCHSReturnCodeParcel result = mNCHS.GetNativeServiceState(mContext.getPackageName(), "vpnagentd", state);
				if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode()) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "GetNativeServiceState returned " + result);
					mLastResult = DependencyResult.UNSATISFACTORY;
					checkResult = mLastResult;
				} else {
					switch (state.getState()) {
					case STOPPED:
						// A stopped agent is asked to start, and the result then waits on the
						// ready broadcast, which can come before StartNativeService returns.
						startListeningForServiceStarted();
						result = mNCHS.StartNativeService(mContext.getPackageName(), "vpnagentd");
						if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode()) {
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "StartNativeService returned " + result);
							stopListeningForServiceStarted();
							mLastResult = DependencyResult.UNSATISFACTORY;
							checkResult = mLastResult;
						} else {
							checkResult = DependencyResult.DEFERRED;
						}
						break;
					case STARTED:
						// Read before SATISFACTORY is stored, so GetNativeComponentDataDir has a
						// value by the time callers see it, provided the property read succeeded.
						setNativeComponentDataDir();
						mLastResult = DependencyResult.SATISFACTORY;
						checkResult = mLastResult;
						break;
					// Any other state counts as starting, so the answer waits on the ready
					// broadcast or the timeout.
					default:
						startListeningForServiceStarted();
						checkResult = DependencyResult.DEFERRED;
						break;
					}
				}
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected remote expection in checkDependencies", e);
			mLastResult = DependencyResult.UNSATISFACTORY;
			checkResult = mLastResult;
		}

		return checkResult;
	}
	
    public synchronized void setNativeComponentDataDir() {
		
    	try {
    		final StringBuilderParcel val = new StringBuilderParcel();
    		NCHSReturnCodeParcel ret = mNCHS.GetNetworkComponentProperty(mContext.getPackageName(), "NATIVE_COMPONENT_DATA_ID", val);
    		// On failure the earlier value is kept, which is null until some read succeeds.
    		if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret.getCode()) {
    			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get native component data property: " + ret.getCode());
    		} else {
    			mNativeComponentDataDir = val.getStringBuilder().toString();
    			if (mNativeComponentDataDir == null) {
    				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null native component data dir");
    			}
    		}
    	} catch (RemoteException e) {
    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to set native component dir.", e);
    	}
    	
	}

	public synchronized String GetNativeComponentDataDir() {
		
		return mNativeComponentDataDir;
	}

	// confirms with NCHS that the native service has actually started
	private synchronized boolean isNativeServiceStarted() {
		// The broadcast receiver uses this to confirm the broadcast against the host service's own
		// state. Every error counts as not started.
		if (mNCHS == null) {
			return false;
		}
		try {
			final NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
			NCHSReturnCodeParcel result = mNCHS.GetNativeServiceState(mContext.getPackageName(), "vpnagentd", state);
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode()) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "GetNativeServiceState returned " + result);
				return false;
			}
			switch (state.getState()) {
			case STARTED:
				return true;
			default:
				return false;
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected remote expection in isNativeServiceStarted", e);
			return false;
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			synchronized (DependencyManager.this) {
				// Only the ready action is registered, so any other action is just logged.
				if (!intent.getAction().equals("NCHS_COMPONENT_SERVICE_READY_INTENT")) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "received unknown intent: " + intent);
				} else {
					final String packageId = intent.getStringExtra("package_name");
					final String serviceId = intent.getStringExtra("service_name");
					// Broadcasts for another package or service, or arriving before the agent
					// reports STARTED, are ignored, and the wait continues until the timeout.
					if (mContext.getPackageName().equals(packageId) &&
						"vpnagentd".equals(serviceId) &&
						isNativeServiceStarted()) {
						setNativeComponentDataDir();
						mLastResult = DependencyResult.SATISFACTORY;
						mCallback.deferredResultCB(mLastResult);
						stopListeningForServiceStarted();
					}
				}
			}
		}
	};
	
	/**
	 * Created during construction, so timeout messages are handled on the constructing thread's
	 * Looper.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			synchronized (DependencyManager.this) {
				// A timeout reports TIMED_OUT without changing the last result, then stops the
				// receiver.
				if (msg.what == TIMEOUT_MSG) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "timeout waiting for dependency checking to finish");
					mCallback.deferredResultCB(DependencyResult.TIMED_OUT);
					stopListeningForServiceStarted();
				}
			}
			
		}
		
	};

	/**
	 * Set by each CheckDependencies call that gets past the destroyed check, and null when no
	 * incompatibility was found.
	 */
	public Prerequisites.Incompatibility getIncompatibility () {
		return mIncompat;
	}
}
