/*
 * Bridges Android system broadcasts to connected IPC clients by turning each relevant intent into
 * a message sent through the base server's broadcastMessageToClients. Connectivity, locale and
 * VPN-revoked intents are forwarded at once. Package added, removed and replaced intents are
 * gathered into three shared sets and flushed together by one delayed runnable on a Handler. The
 * constructor registers both receivers, and shutdownServer unregisters them and cancels any
 * pending flush before the base server shuts down.
 */
package com.cisco.android.nchs.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.ipc.IPCBroadcastServerBase;
import com.cisco.anyconnect.vpn.android.apptunnel.AppInfo;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.MultiUserUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class IPCBroadcastServerImpl extends IPCBroadcastServerBase {
    private static final String ENTITY_NAME = "IPCBroadcastServerBase";
    private static final String VPN_REVOKED_ACTION = "com.cisco.android.nchs.VPN_REVOKED";
    /**
     * Quiet period before a batch of package events is sent; each new package intent restarts it,
     * and 3 seconds becomes 3000 ms in postDelayed.
     */
    private static final int PACKAGE_EVENT_DEBOUNCE_SECONDS = 3;
    /**
     * Pending package changes since the last flush, filled by mPackageReceiver and emptied by
     * mReportPackageEvent; as HashSets they keep one entry per equal AppInfo.
     */
    private final Set<AppInfo> mAddedApps;
    private final Set<AppInfo> mRemovedApps;
    private final Set<AppInfo> mReplacedApps;

    /**
     * Created with no arguments in the constructor, so it posts to the looper of the thread that
     * built this server, and the flush runnable runs there.
     */
    private final Handler mHandler;
    /**
     * Sends one PackageChangeBroadcastMessage holding all three sets, then clears them so the next
     * batch starts empty.
     */
    private Runnable mReportPackageEvent = new Runnable () {

        @Override
        public void run() {
            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "reportPackageEvent: added=" + mAddedApps +
                    " removed=" + mRemovedApps +
                    " replaced=" + mReplacedApps);
            IPCBroadcastServerImpl.super.broadcastMessageToClients(
                    new PackageChangeBroadcastMessage(mAddedApps, mRemovedApps, mReplacedApps));
            // Clearing only after the broadcast call means intents arriving later go into the next
            // batch.
            mAddedApps.clear();
            mRemovedApps.clear();
            mReplacedApps.clear();
        }
    };

    /**
     * Handles only the three actions in the constructor's filter; any other action falls through
     * every branch and is ignored.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Received new network change intent.");
                IPCBroadcastServerImpl.super.broadcastMessageToClients(new ConnectivityIPCBroadcastMessage(context, intent));
            } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Received new locale changed intent.");
                IPCBroadcastServerImpl.this.onLocaleChanged();
            } else if (intent.getAction().equals(VPN_REVOKED_ACTION)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Received VPN REVOKED intent");
                IPCBroadcastServerImpl.super.broadcastMessageToClients(new VpnRevokedIPCBroadcastMessage(intent));
            }
        }
    };

    /**
     * Each handled package action records the app in its set and restarts the debounce timer;
     * ACTION_PACKAGE_FIRST_LAUNCH passes the filter but matches no branch here.
     */
    protected BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String appId;
            Uri uri;
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Package added intent");
                uri = intent.getData();
                // The data URI uses the package scheme, so the scheme-specific part is the package
                // name, e.g. package:com.example.app gives com.example.app.
                appId = uri.getEncodedSchemeSpecificPart();
                // A missing EXTRA_UID yields -1, which is passed to getUserFreeAppId as is.
                int uid = intent.getIntExtra(
                        Intent.EXTRA_UID, -1);
                mAddedApps.add(new AppInfo(
                        appId,
                        MultiUserUtils.getUserFreeAppId(uid),
                        false));
                // always report all added packages
                mHandler.removeCallbacks(mReportPackageEvent);
                // Removing the pending runnable before posting it again makes a burst produce one
                // message: intents at 0 s and 2 s lead to a single flush at 5 s.
                mHandler.postDelayed(mReportPackageEvent, PACKAGE_EVENT_DEBOUNCE_SECONDS * 1000L);
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                uri = intent.getData();
                appId = uri.getEncodedSchemeSpecificPart();
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Package removed intent");
                int uid = intent.getIntExtra(
                        Intent.EXTRA_UID, -1);
                mRemovedApps.add(new AppInfo(
                        appId,
                        MultiUserUtils.getUserFreeAppId(uid),
                        false));
                // always report all removed packages
                mHandler.removeCallbacks(mReportPackageEvent);
                mHandler.postDelayed(mReportPackageEvent, PACKAGE_EVENT_DEBOUNCE_SECONDS * 1000L);
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                uri = intent.getData();
                appId = uri.getEncodedSchemeSpecificPart();
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Package replaced intent");
                int uid = intent.getIntExtra(
                        Intent.EXTRA_UID, -1);
                mReplacedApps.add(new AppInfo(
                        appId,
                        MultiUserUtils.getUserFreeAppId(uid),
                        false));
                // always report all replaced packages
                mHandler.removeCallbacks(mReportPackageEvent);
                mHandler.postDelayed(mReportPackageEvent, PACKAGE_EVENT_DEBOUNCE_SECONDS * 1000L);
            }
        }
    };

    private Context mContext;

    /**
     * Both receivers are registered here, so shutdownServer must be called to unregister them and
     * stop pending flushes.
     */
    public IPCBroadcastServerImpl(Context context, String socketName, IIPCServer.IIPCServerCB callback) {
        super("BroadcastServer", socketName, callback);

        mAddedApps = new HashSet<AppInfo>();
        mRemovedApps = new HashSet<AppInfo>();
        mReplacedApps = new HashSet<AppInfo>();
        mHandler = new Handler();

        mContext = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(VPN_REVOKED_ACTION);

        // Only senders holding this permission can deliver these actions; the null scheduler makes
        // onReceive run on the main thread.
        mContext.registerReceiver(mBroadcastReceiver, filter, Globals.INTERNAL_VPN_STATE_PERMISSION, null);

        registerPackageReceiver(context);
    }

    // Registers for package events of all users (UserHandle -1) through reflection
    private void registerPackageReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package intents carry a package: data URI, so without this scheme the filter would match
        // none of them.
        intentFilter.addDataScheme("package");

        // Without the cross-user permission the receiver is registered normally and sees only the
        // current user's package events.
        if (MultiUserUtils.hasInteractAcrossUsersPermission(context)) {
            try {
                @SuppressWarnings("rawtypes")
                Class userHandle = Class.forName("android.os.UserHandle");
    
                @SuppressWarnings("unchecked")
                Constructor<?> ctor = userHandle.getDeclaredConstructor(int.class);
                // The method is looked up on the runtime Context class by its exact parameter
                // types, with the hidden UserHandle class built by reflection.
                Object allUsersObj = ctor.newInstance(-1);
    
                Method registerReceiverAsUser =
                        context.getClass().getMethod("registerReceiverAsUser", new Class[] {
                            BroadcastReceiver.class, userHandle, IntentFilter.class, String.class, Handler.class
                        });
                // The two nulls mean no permission is required of the sender and the default
                // handler is used.
                registerReceiverAsUser.invoke(context, mPackageReceiver, allUsersObj, intentFilter, null, null);
            } catch (Exception e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Failed to register for multiuser package events", e);
            }
        } else {
            mContext.registerReceiver(mPackageReceiver, intentFilter);
        }
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.ipc.IPCBroadcastServerBase#shutdownServer()
     */
    @Override
    public void shutdownServer() {
        mContext.unregisterReceiver(mBroadcastReceiver);
        try {
            // Throws IllegalArgumentException when registration failed in registerPackageReceiver,
            // so the error is logged instead of aborting shutdown.
            mContext.unregisterReceiver(mPackageReceiver);
        } catch (IllegalArgumentException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Package receiver was not registered", e);
        }
        // Cancels a pending flush so no package message is sent once the server is down.
        mHandler.removeCallbacks(mReportPackageEvent);
        super.shutdownServer();
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.ipc.IPCBroadcastServerBase#getNewOpCodeInterface(byte)
     */
    @Override
    protected IOpcode getNewOpCodeInterface(byte opcode) {
        // Received opcodes on this server are resolved through BroadcastOpcode, not NCSSOpcode.
        return BroadcastOpcode.getByCode(opcode);
    }

    private void onLocaleChanged() {
        broadcastMessageToClients(new LocaleIPCBroadcastMessage());
    }
}
