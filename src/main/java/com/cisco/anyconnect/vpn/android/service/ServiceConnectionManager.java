/*
 * Binds to the VPN service, waits until the service reports it is ready, and forwards each
 * lifecycle event to a ServiceConnectionCB. Activate resolves and binds the service and starts a
 * 20-second timeout. onServiceConnected stores the proxy and registers a state listener, and only
 * that listener's ready callback stops the timer and reports the service as connected. A shutdown
 * notice from the service, or Deactivate, unregisters the listener, warns the callback and
 * unbinds. Visibility changes pause or restart the timeout while no service proxy is held.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/*
 * This class manages the binding to the VPN service. Use this class to abstract
 * bind events and timeouts.
 */
public class ServiceConnectionManager {
	private static final String ENTITY_NAME = "ServiceConnectionManager";

	/**
	 * Starts true so no connecting message is shown before the service has first reported ready;
	 * nothing sets it back to true.
	 */
	private boolean mSuppressConnectMsg = true;
	private boolean mIsVisible;
	private Context mContext;
	private IVpnService mVpnService;
    /**
     * True from a successful Activate until deactivate; it guards unbinding and the visibility
     * logic.
     */
    private boolean mIsActivated;

	private ServiceConnectionCB mCallback;
	
	/**
	 * cb must be non-null, since its context is read here and later used for binding and
	 * unbinding.
	 */
	public ServiceConnectionManager(ServiceConnectionCB cb){
		mCallback = cb;
		mContext  = mCallback.GetContext();
	}

	private IServiceStateListener mServiceStateListener = new IServiceStateListener.Stub() {
		
		@Override
		public void ServiceShutdownCB(final String shutdownMsg) throws RemoteException {
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					deactivate(true, shutdownMsg);
				}
			});
		}
		
		@Override
		public void ServiceReadyCB() throws RemoteException {
			synchronized(ServiceConnectionManager.this) {
				// Lift the suppression from ShowConnectingMessageCB here because we know the service is ready to receive requests from us
				mSuppressConnectMsg = false;
				
				stopTimer();
				if (mCallback != null) {
					onServiceConnectedCB(mVpnService);
				}
			}
		}
	};
	
	/**
	 * The listener is unregistered while the proxy is still held, then the callback is warned, the
	 * bind is released only if one was made, and the state is cleared. Activate must be called
	 * again to reconnect. isForcedShutdown is true only on the service's shutdown path.
	 */
	private void deactivate(boolean isForcedShutdown, String shutdownMsg) {
		if (mVpnService != null) {
			try {
				mVpnService.UnregisterServiceStateListener(mServiceStateListener);
			} catch (RemoteException e) {
				Log.e("AnyConnect", "Unexpected RemoteException in unregistering RegisterServiceShutdownListener", e);
			}
			
			onServiceWillDisconnectCB(mVpnService, isForcedShutdown, shutdownMsg);
		}
		if (mIsActivated) {
			mContext.unbindService(mServiceConnection);
		}
        mVpnService = null;
        stopTimer();
        mIsActivated = false;
	}
	
	/**
	 * Only asks the service to shut down and leaves the binding alone; teardown follows if the
	 * service then sends ServiceShutdownCB.
	 */
	public synchronized void Shutdown(String message) {
		if (mVpnService == null) {
			Log.w("AnyConnect", "Shutdown: no VPNService");
		} else {
			try {
				mVpnService.ShutdownService(message);
			} catch (RemoteException e) {
				Log.e("AnyConnect", "Shutdown: got exception during ShutdownService:", e);
			}
		}
	}
	
	private static final int TIMEOUT_MSG = 1;
	private static final int BIND_TIMEOUT_MILLISECONDS = 20000;

	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructed
	 * this manager, and that thread must have one.
	 */
	private final Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (TIMEOUT_MSG == msg.what) {
					Log.e("AnyConnect", "timeout waiting for service to bind");
					// Fires 20000 ms after the last startTimer unless stopTimer ran first, which
					// happens on ServiceReadyCB, deactivate, a service disconnect or the manager
					// being hidden.
					onBindTimeoutCB();
				}
			}
	};

	private void startTimer(){
        // Clearing first keeps at most one timeout pending, so a restart pushes the deadline out
        // instead of queueing a second one.
        stopTimer();
        mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, BIND_TIMEOUT_MILLISECONDS);
    }
    
    private void stopTimer(){
       mHandler.removeMessages(TIMEOUT_MSG);
    }
    
    public synchronized boolean Activate() {
    	return Activate(false);
    }

	public synchronized boolean Activate(boolean disableNotifications) {
		if ( mCallback == null ) {
			Log.e("AnyConnect", "unexpected NULL ServiceConnectionCB");
			return false;
		}

		// The intent's action is the IVpnService interface name. It is resolved and given an
		// explicit component because bindService rejects implicit service intents on current
		// Android.
		Intent startIntent = new Intent(IVpnService.class.getName());
		ResolveInfo resolveInfo = mContext.getPackageManager().resolveService(startIntent, 0);
		if(resolveInfo == null) {
			Log.e("AnyConnect", "Failed to resolve VpnService intent");
			return false;
		}
		startIntent.setComponent(new ComponentName(resolveInfo.serviceInfo.packageName,
				resolveInfo.serviceInfo.name));

        if ( disableNotifications ) {
            startIntent.putExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS",
            		disableNotifications);
        }

		// BIND_AUTO_CREATE creates the service if needed and keeps it running while bound.
		boolean stat = mContext.bindService(startIntent,
				mServiceConnection,
				Context.BIND_AUTO_CREATE);
		if(!stat) {
			Log.e("AnyConnect", "bindService failed");
			return false;
		}

		// When already activated, bindService has still been called again, but the timer and flag
		// are left unchanged.
		if (mIsActivated) {
			Log.i("AnyConnect", "Already activated");
			return true;
		}

		startTimer();
		mIsActivated = true;
		return true;
	}
	
	public synchronized void Deactivate() {
		deactivate(false, "");
	}
	
	/**
	 * While activated and still waiting for the service, becoming visible shows the connecting
	 * message, but only once the service has been ready at least once, and restarts the full
	 * timeout. Becoming hidden cancels the timeout so OnBindTimeout does not fire in the
	 * background.
	 */
	public synchronized void OnVisibilityChange(boolean isVisible) {
		mIsVisible = isVisible;
		
		if (mIsActivated) {
			if (mIsVisible) {
				if (mVpnService == null) {
					if (!mSuppressConnectMsg) {
						showConnectingMessageCB();
					}
					startTimer();
				}
			} else {
				stopTimer();
			}
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (this) {
				mVpnService = IVpnService.Stub.asInterface(service);
				try {
					// A false result is only logged; the bind timer keeps running.
					boolean res = mVpnService.RegisterServiceStateListener(mServiceStateListener);
					if ( ! res ) {
						Log.e("AnyConnect", 
								"failed to register the service state listener, vpn service is probably shutting down");
					}
				}catch (RemoteException e) {
					Log.e("AnyConnect", "Unexpected RemoteException in registering RegisterServiceShutdownListener", e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			synchronized (this) {
				// The binding itself stays in place, so the platform can reconnect when the
				// service restarts; that goes through onServiceConnected and ServiceReadyCB again.
				mVpnService = null;
				if (mCallback != null) {
					onServiceDisconnectedCB();
					if (mIsVisible) {
						showConnectingMessageCB();
					}
				}
				stopTimer(); 
			}
		}
	};

	public synchronized IVpnService GetService(){
		return mVpnService;
	}
	
	public synchronized boolean IsVisible(){
		return mIsVisible;
	}


	/**
	 * Each callback wrapper catches and logs any exception thrown by the client, so a failing
	 * callback cannot break the binding or timer handling.
	 */
	private void showConnectingMessageCB() {
		try {
			mCallback.ShowConnectingMessage();
		} catch (Exception e) {
			Log.e("AnyConnect", "Exception in ShowConnectingMessage", e);
		}
	}

	private void onServiceDisconnectedCB() {
		try {
			mCallback.OnServiceDisconnected();
		} catch (Exception e) {
			Log.e("AnyConnect", "Exception in OnServiceDisconnected", e);
		}
	}

	private void onServiceWillDisconnectCB(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg) {
		try {
			mCallback.OnServiceWillDisconnect(mVpnService, isForcedShutdown, shutdownMsg);
		} catch (Exception e) {
			Log.e("AnyConnect", "Exception in OnServiceWillDisconnect", e);
		}
	}

	private void onServiceConnectedCB(IVpnService vpnService) {
		try {
			mCallback.OnServiceConnected(vpnService);
		} catch (Exception e) {
			Log.e("AnyConnect", "Exception in OnServiceConnected", e);
		}
	}

	/**
	 * Called on the handler thread by the timeout message. State is left as it is, so the client
	 * decides whether to Deactivate.
	 */
	private void onBindTimeoutCB() {
		try {
			mCallback.OnBindTimeout();
		} catch (Exception e) {
			Log.e("AnyConnect", "Exception in OnBindTimeout", e);
		}
	}
}
