/*
 * Runs a VpnService that gives clients an IICSSupportService binder for building and starting a
 * VPN tunnel. The client calls prepare, then adds addresses, routes, DNS servers, search domains
 * and optionally app ids, and establish returns the tunnel descriptor. All of these calls fill the
 * shared mBuilder, and mBuilder is replaced after each establish. DNS values are recorded so
 * establish can broadcast them, and restore broadcasts their removal. On create the service binds
 * to NetworkComponentHostService and registers a shutdown listener that stops this service.
 */
package com.cisco.android.nchs.support.ics;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.IICSSupportService;
import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.support.VpnConfigBroadcast;
import com.cisco.android.nchs.support.reflection.ICSApiReflection;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ICSSupportService extends VpnService {
	
	private final static String ENTITY_NAME = "ICSSupportService";
	/**
	 * Created in onCreate and replaced after each establish, so every builder call configures the
	 * next tunnel; onCreate must run before any binder method that touches it.
	 */
	private VpnService.Builder mBuilder;
	/**
	 * Returned from onBind; its methods change the outer service's fields, so the order in which
	 * clients call them decides what establish and restore see.
	 */
	private IICSSupportService.Stub mServiceImpl = new IICSSupportService.Stub() {
		
		// Builds a GenericVpnContext by reflection around this service, passes it the Knox profile
		// and the establish flag, requests metadata per mKnoxEnableMeta and stores whether it took
		// effect. Any reflective failure, such as the class being absent, returns the base context
		// and leaves mIsMetaEnabled unchanged.
		private Context getKnoxVpnContext(boolean establish) {
			Context ret;
			try {
				Class<?>[] knoxEnableSig = {
					android.content.Context.class
				};
				Class<?> gvcCls = Class.forName("com.sec.vpn.knox.GenericVpnContext");
				Constructor<?> gvcCons = gvcCls.getDeclaredConstructor(knoxEnableSig);
				
				Object[] knoxArgs = {
					ICSSupportService.this  
				};
				Object obj = gvcCons.newInstance(knoxArgs);
				
				Method m = obj.getClass().getMethod("setGenericVpnParams",
						String.class, boolean.class);
				m.invoke(obj, mKnoxProfile, establish);
				m = obj.getClass().getMethod("enableMetaData", boolean.class);
				m.invoke(obj, mKnoxEnableMeta);
				m = obj.getClass().getMethod("isMetaEnabled");
				mIsMetaEnabled = (Boolean) m.invoke(obj);
				
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, 
						"Knox meta enabled?" + mIsMetaEnabled);
				ret = (Context)obj;

			} catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, 
						"Could not enable Knox framework metadata.");
				ret = getBaseContext();
			}
			return ret;
		}

		@Override
		public Intent prepare() {
	        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "preparing VPN");
	        Intent ret;
	        
	        Context ctx;
	        
	        // The Knox context is used only when metadata was requested, and it is built with
	        // establish set to true.
	        if (mKnoxEnableMeta) {
	        	ctx = getKnoxVpnContext(true);
	        } else {
	        	ctx = getBaseContext();
	        }
	        
	        try {
	        	ret = VpnService.prepare(ctx);
	        }
	        catch(SecurityException ex) {
	        	AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, 
	        			"Failed to enable Knox metadata. Falling back.");
	        	// When the Knox context is refused, both Knox flags are cleared so that
	        	// isKnoxMetaEnabled reports false. prepare is then retried with the plain base
	        	// context.
	        	mKnoxEnableMeta = false;
	        	mIsMetaEnabled = false;
	        	ret = VpnService.prepare(getBaseContext());
	        }
	        
	        return ret;
		}
		
		@Override
		public void restore() {
			// Per-session app ids and DNS state are dropped and the DNS restore is broadcast
			// before any Knox handling, so both happen even when there is no profile.
			mAppIds.clear();
			mDnsServers.clear();
			mDnsSearch = "";
        	VpnConfigBroadcast.onRestoreDns(ICSSupportService.this);
        	
        	if(mKnoxProfile == null) {
	        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "No Knox profile; no restore necessary.");
        	} else {
    	        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "restoring Knox VPN");
    	        Context ctx;
    	        
    	        if (mKnoxEnableMeta) {
    	        	ctx = getKnoxVpnContext(false);
    	        } else {
    	        	ctx = getBaseContext();
    	        }
    	        
    	        // The flags are cleared before prepare, so the next session runs without Knox
    	        // unless the client sets them again. The Intent returned by prepare is ignored
    	        // here.
    	        mKnoxEnableMeta = false;
            	mKnoxProfile = null;
            	mIsMetaEnabled = false;
    	        VpnService.prepare(ctx);
        	}
		}

		@Override
		public boolean protect(ParcelFileDescriptor socket) throws RemoteException {
			boolean ret;
			// A result of -1 means the descriptor could not be read, so protect is skipped and
			// false is returned.
			int fd = ICSApiReflection.ParcelFileDescriptorReflector.getFD(socket);
			
			if (-1 == fd) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getFD failed");
				ret = false;
			} else {
				ret = ICSSupportService.this.protect(fd);
			}
			
			return ret;
		}

		@Override
		public boolean addAddress(String address, int prefixLength) throws RemoteException {
			mBuilder.addAddress(address, prefixLength);
			return true;
		}

		@Override
		public boolean addDnsServer(String address) throws RemoteException {
			mBuilder.addDnsServer(address);
        	// The server goes to the builder and is also recorded for the post-establish
        	// broadcast; duplicates are kept in both.
        	mDnsServers.add(address);
			return true;
		}

		@Override
		public boolean addRoute(String address, int prefixLength) throws RemoteException {
			mBuilder.addRoute(address, prefixLength);
			return true;
		}

		@Override
		public boolean addSearchDomain(String domain) throws RemoteException {
			mBuilder.addSearchDomain(domain);
        	// Only the last domain is kept for the broadcast, while the builder receives all of
        	// them. For example, "a" then "b" gives the builder both, and the broadcast gets "b".
        	mDnsSearch = domain;
			return true;
		}

		@Override
		public ParcelFileDescriptor establish() throws RemoteException {
			
			if(!mAppIds.isEmpty()) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "adding default route for app tunneling");
				mBuilder.addRoute("0.0.0.0",  0);
				
				try
				{
					for(String id : mAppIds) {
						Method m = mBuilder.getClass().getMethod("addAllowedApplication", String.class);
						m.invoke(mBuilder, id);
					}
				} 
				catch (Exception e)
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
							"addAllowedApplication failed", e);
				}
			}
			
			// After the tunnel is up, the recorded DNS is broadcast and cleared, and a fresh
			// Builder keeps these settings out of the next establish. mAppIds is not cleared here;
			// only restore clears it.
			ParcelFileDescriptor pfd = mBuilder.establish();
        	VpnConfigBroadcast.onConfigDns(ICSSupportService.this, mDnsServers, mDnsSearch);
        	mDnsServers.clear();
        	mDnsSearch = "";
        	mBuilder = new VpnService.Builder();
			return pfd;
		}

		@Override
		public boolean setConfigureIntent(PendingIntent intent) throws RemoteException {
			mBuilder.setConfigureIntent(intent);
			return true;
		}

		@Override
		public boolean setMtu(int mtu) throws RemoteException {
			mBuilder.setMtu(mtu);
			return true;
		}

		@Override
		public boolean setSession(String session) throws RemoteException {
			mBuilder.setSession(session);
			return true;
		}

		@Override
		public ParcelFileDescriptor createStreamSocket() throws RemoteException {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "CreateStreamSocket()");
			return createSocket(true);
		}

		@Override
		public ParcelFileDescriptor createDatagramSocket() throws RemoteException {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "createDatagramSocket()");
			return createSocket(false);
		}

		@Override
		public void setKnoxProfile(String profileName) {
			mKnoxProfile = profileName;
		}

		@Override
		public void setRequestKnoxMeta(boolean enable) {
			mKnoxEnableMeta = enable;
		}

		@Override
		public boolean isKnoxMetaEnabled() {
			return mIsMetaEnabled;
		}

		@Override
		public boolean addAppIds(List<String> ids) {
			mAppIds.addAll(ids);
			return true;
		}
	};
	
	private final List<String> mAppIds = new ArrayList<String>();
	private final List<String> mDnsServers = new ArrayList<String>();
	private String mDnsSearch = "";
	
	private boolean mKnoxEnableMeta;
	private String mKnoxProfile;
	private boolean mIsMetaEnabled;
	
	private INetworkComponentHostService mNCHS;
	/**
	 * When the host service announces shutdown, this service stops itself and drops its binding.
	 */
	private final INCHSShutdownListener mNchsShutdownListener = new INCHSShutdownListener.Stub()
	{
		@Override
		public void NCHSShutdownCB(String caller) throws RemoteException
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "NCHS is shutting down=" + 
					caller);
			ICSSupportService.this.stopSelf();
			unbindNchs();
		}
	};

	/**
	 * Opens a socket through reflection and lets a ParcelFileDescriptor adopt its int descriptor.
	 * It then protects that descriptor so its traffic bypasses the tunnel. If protection fails,
	 * the descriptor is closed; every failure path returns null.
	 */
	private ParcelFileDescriptor createSocket(boolean isStream) {
		ParcelFileDescriptor ret;
		FileDescriptor fd = ICSApiReflection.LibCoreReflector.socket(isStream);
		
		if (null == fd) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
	        		"failed to create new socket type=" + isStream);
			ret = null;
		} else  {
			ret = ParcelFileDescriptor.adoptFd(ICSApiReflection.FileDescriptorReflector.getInt(fd));
			
			if(null == ret) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"could not adopt FD type=" + isStream);
				ret = null;
			} else if (!protect(ret.getFd())) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"failed to protect new socket type=" + isStream);
				try {
					ret.close();
				} catch (IOException e) {}
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * On connect, the shutdown listener is registered under this package name. A result other than
	 * RESULT_OPERATION_COMPLETED, or a RemoteException, is only logged.
	 */
	ServiceConnection mNchsConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder boundService) {
        	mNCHS = INetworkComponentHostService.Stub.
            		        asInterface(boundService);
        	
        	try {
					NCHSReturnCode ret = mNCHS.RegisterShutdownListener(getPackageName(), mNchsShutdownListener).getCode();
					if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to register shutdown listener: " + ret);
					}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterShutdownListener failed", e);
			}
        }

        public void onServiceDisconnected(ComponentName className) {
            mNCHS = null;
        }
    };

    /**
     * Unbinds only while connected and swallows errors from unbindService. Nulling mNCHS makes a
     * second call, from the listener and then onDestroy, a no-op.
     */
    private void unbindNchs()
    {
    	try
    	{
	    	if(mNCHS != null) {
	    		unbindService(mNchsConnection);
	    	}
    	}
    	catch (Exception e) {}
    	mNCHS = null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");
		mBuilder = new Builder();
		
		// An explicit intent names the in-package NetworkComponentHostService, and
		// BIND_AUTO_CREATE starts that service if it is not running.
		Intent i = new Intent(INetworkComponentHostService.class.getName());
		i.setClassName(this, NetworkComponentHostService.class.getName());
		boolean status = bindService(i, mNchsConnection,
		        Context.BIND_AUTO_CREATE);
		if(!status) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to bind to NCHS");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindNchs();
	}
	
	@Override
	public void onRevoke() {
		// Revocation is only reported by broadcasting the VPN_REVOKED action; this method clears
		// no builder or DNS state.
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "VPN revoked");
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRevoke()");
		final Intent ServiceIntent = new Intent();
		ServiceIntent.setAction("com.cisco.android.nchs.VPN_REVOKED");
		sendBroadcast(ServiceIntent);
	}
	@Override
	public IBinder onBind(Intent intent) {
		//Call super; fall back to our own binder if it returns none
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onBind()");
		// VpnService returns its own binder only for its system interface action, so any other
		// intent gets mServiceImpl.
		IBinder ret = super.onBind(intent);
		return (ret == null)? mServiceImpl : ret;
	}
}
