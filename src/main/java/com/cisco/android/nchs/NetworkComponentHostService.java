/*
 * Hosts native network components that other apps install: for each package it unpacks a signed
 * archive under the files directory, parses that package's services.xml into the in-memory
 * mComponents list, and starts, stops and reports on the component's service processes. Binder
 * calls and broadcast receivers pass their work through handleServiceRequest. That method runs an
 * operation on the calling thread for in-process callers; otherwise it posts the operation to
 * mHandler and waits until the operation reports through setOpResult. Services that must signal
 * readiness stay in mSignallingServices until onServiceReady removes them. State changes refresh
 * one debounced foreground notification, and a second binder stub forwards certificate and
 * device-ID requests to CertificateManager and DeviceInfoManager.
 */
package com.cisco.android.nchs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Credentials;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.cisco.android.nchs.ComponentManifest.ComponentService;
import com.cisco.android.nchs.ComponentManifest.ServiceId;
import com.cisco.android.nchs.aidl.ByteArrayParcel;
import com.cisco.android.nchs.aidl.CertOpCode;
import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.IImportClientCertCB;
import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSCertStore;
import com.cisco.android.nchs.aidl.NCHSCertStoreParcel;
import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.android.nchs.support.CertificateManager;
import com.cisco.android.nchs.support.DeviceInfoManager;
import com.cisco.android.nchs.support.IPCBroadcastServerImpl;
import com.cisco.android.nchs.support.NCSSIPCServer;
import com.cisco.anyconnect.vpn.android.crypto.FileVerifier;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements IComponentPropertyManager through LoadProperties and SaveProperties, and passes
 * itself as that manager to every ComponentManifest it builds, so component properties are stored
 * in each package's data directory.
 */
public class NetworkComponentHostService extends Service implements IComponentPropertyManager
{
    /**
     * Action that onStartCommand recognizes as the end of a certificate import from the system
     * keychain; onCertImportFinished handles the intent.
     */
    public static final String ACTION_CERT_IMPORT_RESULT = "com.cisco.android.nchs.ACTION_CERT_IMPORT_RESULT";
    /**
     * Extra key under which the import-result intent carries an NCHSReturnCodeParcel, not a plain
     * boolean; a missing parcel is treated as a failed import.
     */
    public static final String EXTRA_CERT_IMPORT_RESULT_CODE = "success";

    private static final String ENTITY_NAME="NetworkComponentHostService";

    /**
     * Default time, 70 000 ms, that an out-of-process caller waits for its posted operation;
     * installNetworkComponent can raise it for large archives.
     */
    private static final long NCHS_OP_TIMEOUT_MILLISECONDS=70*1000;

    /* Per-KB timeout used to scale the install timeout with the archive size */
    private static final int NCHS_OP_TIMEOUT_PER_KB=15;

    /* Delay used to debounce notification updates */
    private static final int NOTIFICATION_DEBOUNCE_TIMEOUT_MS=1500;

    /**
     * A caller whose uid equals this value passes isCallerAuthorizedForPackage for every package
     * without a package-list lookup.
     */
    private static final int ROOT_UID=0;

    /**
     * Its presence inside a package's install directory is what isNetworkComponentInstalled treats
     * as "installed", independent of mComponents.
     */
    private static final String MANIFEST_FILE_NAME="services.xml";

    /**
     * Serialized property map kept inside the package's data directory, so it survives an
     * uninstall that preserves data.
     */
    private static final String METADATA_FILE_NAME="data.dat";

    /**
     * Chunk size for both the buffered output stream and the read buffer used while extracting
     * archive entries.
     */
    private static final int BUFFER_SIZE=4096;

    /* Name of the parallel data storage directory */
    private static final String DATA_DIRECTORY_NAME="data";

    // Asset file for AC code signing.
    private static final String CODE_SIGNING_DER_ASSET = "codeSign.der";

    /**
     * Property keys compared case-insensitively in setNetworkComponentProperty; setting either one
     * recomputes the aggregate boot-launch marker or icon setting across all components.
     */
    public static final String NCHS_PROPERTY_KEY_BOOTLAUNCH="BootLaunch";
    public static final String NCHS_PROPERTY_KEY_HIDEICON="HideIcon";

    /**
     * Message codes handled by mHandler: one posts the debounced foreground notification, the
     * other ends a pending certificate import with a timeout result.
     */
    private static final int POST_NOTIFICATION_MSG = 2;
    private static final int CERT_TIMEOUT_MSG = 1;

    /* Time to wait for the Signalling Services to start */
    private static final int WAIT_FOR_SIGNALLING_SERVICE_TIMEOUT_MILLISECONDS=1000*8;

    /* Interval between checks that the Signalling Services have started */
    private static final int SIGNALLING_SERVICE_WAIT_INTERVAL_MILLISECONDS=1000*2;

    /**
     * Marker file in the files directory whose existence records the aggregate boot-launch
     * setting; updateBootLaunch writes it and GetLaunchAtBootup reads it.
     */
    private static final String BOOT_FILE_NAME = "launchatboot";
    /**
     * Longest time, in milliseconds, that shutdownIIPCServer joins each IPC server before moving
     * on.
     */
    private static final int SOCKET_SERVER_SHUTDOWN_MILLIS = 5000;
    /**
     * onCreate blocks for at most this long waiting for all IPC servers to report that they
     * started.
     */
    private static final int WAIT_SERVER_START_TIMEOUT_MS = 1000;

    private static final int CERT_TIMEOUT_MS = 1000 * 60 * 2; //2 minutes

    // Static Strings for boolean true/false
    public static final String STRING_FALSE = String.valueOf(false);
    public static final String STRING_TRUE = String.valueOf(true);

    // Default values
    public static final boolean DEFAULT_BOOTLAUNCH = false;
    /**
     * With a default of true, getBooleanPropertySummary reports icons hidden unless every
     * component sets HideIcon to "false", so the icon setting stays off by default.
     */
    public static final boolean DEFAULT_HIDEICON = true;

    /** This is the manager that handles all the certificate operations. */
    private CertificateManager mCertMgr;

    /** This is the manager that handles the device information operations. */
    private DeviceInfoManager mDevMgr;

    /**
     * In-memory manifests of installed components, filled in onCreate from disk and changed by
     * install and uninstall operations; the on-disk services.xml, not this list, decides whether a
     * package counts as installed.
     */
    private final LinkedList<ComponentManifest> mComponents = new LinkedList<ComponentManifest>();
    /**
     * Listeners that initiateShutdown notifies; registration and removal go through
     * registerListener and unregisterListener.
     */
    private final RemoteCallbackList<INCHSShutdownListener> mShutdownListenerList =
        new RemoteCallbackList<INCHSShutdownListener>();
    /**
     * Counted down once per IPC server through mIpcServerCB; onCreate sizes it to the number of
     * servers it starts.
     */
    private CountDownLatch mServicesLatch;
    /**
     * Non-null while a keychain import is pending; it blocks a second import and is cleared by the
     * timeout message or when the result is delivered.
     */
    private IImportClientCertCB mImportClientCertCallback;
    /**
     * Set by initiateShutdown; afterwards new listener registrations fail, unregistrations are
     * acknowledged without effect, onUnbind stops the service again, and onDestroy terminates the
     * application.
     */
    private boolean mShutdownInProgress;

    /**
     * Created with the no-argument constructor during field initialization, so it runs on the
     * looper of the thread that builds the service, which for an Android Service is the main
     * thread; out-of-process operations run here one at a time in post order.
     */
    private final Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Fires CERT_TIMEOUT_MS after importClientCertFromKeyChain starts the picker activity,
            // unless the delivery of a result removed the message first.
            if(CERT_TIMEOUT_MSG == msg.what)
            {
                /* Certificate operation timed out */
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Certificate operation timed out.");
                if(null != mImportClientCertCallback)
                {
                    try
                    {
                        mImportClientCertCallback.OnImportCompleted(
                                new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_TIMED_OUT),
                                new byte[0]);

                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "OnImportCompleted failed.", e);
                    }
                }
                // Cleared even when no callback was set or the remote call failed, so a later
                // import is no longer blocked; a late result then finds no callback and only logs.
                mImportClientCertCallback = null;
            }
            else if (POST_NOTIFICATION_MSG == msg.what)
            {
                // The visibility check is repeated here because the icon may have been turned off
                // during the debounce delay.
                if (shouldDisplayIcon())
                {
                    startForeground(NCHS_FOREGROUND_SERVICE_ID, mStateNotification);
                }
            }
        }
    };

    /**
     * Both are created and registered in initGlobalPackageEventBroadcastReceiver and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver mGlobalPackageEventReceiver;
    private BroadcastReceiver mNCHSPackageEventReceiver;

    /**
     * Identifier passed to startForeground for the state notification, both from updateDisplayIcon
     * and from the debounced post.
     */
    private static final int NCHS_FOREGROUND_SERVICE_ID = 4443;
    private static final int NCHS_STATE_NOTIFICATION_ID = 4444;
    /**
     * SharedPreferences key in the "DeviceInfo" file that records the fallback seed when no device
     * ID could be produced.
     */
    private static final String DEFUALT_SEED_USED = "default_seed_used";
    /**
     * Seed onCreate uses for the certificate store password when DeviceInfoManager returns no
     * device ID.
     */
    private static final String DEFAULT_SEED = "DEFAULT_SEED_PLACEHOLDER";
    /**
     * A single Notification object created in onCreate and changed in place by
     * updateStateNotification; the delayed post sends whatever contents it holds at that moment.
     */
    private Notification mStateNotification;
    /**
     * Keys of the form "<packageID>/<subcomponent>" from setDisplayNotifications; any entry keeps
     * the icon shown, and stopComponent removes the entries that belong to a package.
     */
    private final Set<String> mNotificationPackages = new HashSet<String>();
    /**
     * Aggregate of the components' HideIcon properties, recomputed by updateConfigDisplayIcon;
     * true means the configuration asks for the icon.
     */
    private boolean mDisplayNotificationConfig = false;

    /**
     * IPC servers keyed by the names given in onCreate; mNCHSPackageEventReceiver looks up a
     * server by the KEY_IPC_TARGET_SERVER extra, and onDestroy shuts every entry down.
     */
    private final Map<String, IIPCServer> mIPCServers = new HashMap<String, IIPCServer>();

    /**
     * Held for the whole out-of-process round trip, so only one remote caller at a time posts an
     * operation and waits for its result.
     */
    private final Object mOutProcRequestLock = new Object();
    /**
     * Result queue for out-of-process operations and also the monitor for the wait/notify hand-off
     * with setOpResult; the done flag and stale counter below are read and written only while it
     * is held.
     */
    private final LinkedList<Object> mOutProcRequestResult = new LinkedList<Object>();
    /**
     * Results set by operations that run synchronously on the calling thread; handleServiceRequest
     * removes the value right after op.run returns.
     */
    private final LinkedList<Object> mInProcRequestResult = new LinkedList<Object>();
    /* Out-of-process results still owed by requests whose callers stopped waiting; guarded by mOutProcRequestResult */
    private int mOutProcStaleResults;
    /* Whether the current out-of-process request has set its result; guarded by mOutProcRequestResult */
    private boolean mOutProcRequestDone;

    /* A set of running services to signal */
    private final Set<ServiceId> mSignallingServices = new CopyOnWriteArraySet<ServiceId>();
    /* Whether the main thread waits for services to signal (an in-process start made on it) */
    private volatile boolean mMainThreadWaitsForServices;

    /**
     * Uses the default 70-second wait for out-of-process callers.
     */
    private Object handleServiceRequest(Runnable op, String name,boolean isInProc)
    {
        return handleServiceRequest(op, name, isInProc, NCHS_OP_TIMEOUT_MILLISECONDS);
    }

    /**
     * Returns the value the operation passed to setOpResult, or null if the operation stored null,
     * timed out or was interrupted; callers map null to an error code. The operation must call
     * setOpResult exactly once with the same isInProc flag it was given, or the result lands in
     * the wrong queue.
     */
    private Object handleServiceRequest(Runnable op, String name,boolean isInProc, long timeout)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,"handleServiceRequest");
        if(isInProc)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"Running " + name + "() synchronously");
            // In-process callers run the operation on their own thread, because posting to
            // mHandler and then waiting from the main thread would block the looper that has to
            // run it.
            op.run();
            AppLog.logDebugBuildFunctionExit(ENTITY_NAME,"handleServiceRequest");
        }
        else
        {
            synchronized(mOutProcRequestLock)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"Posting message to run " + name + "()");
                synchronized(mOutProcRequestResult)
                {
                    // Reset before posting so that a result left over from an earlier request
                    // cannot mark this one finished.
                    mOutProcRequestDone = false;
                    // The post happens while the result monitor is held, so setOpResult on the
                    // handler thread cannot notify before this thread is waiting.
                    mHandler.post(op);
                    try
                    {
                        // Releases the monitor while waiting; returns on notify or after the
                        // timeout, and the done flag below tells the two apart.
                        mOutProcRequestResult.wait(timeout);
                    }
                    catch (InterruptedException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"interrupted while waiting on result for " + op);
                        // The operation is still queued or running, so its later result is counted
                        // as stale for setOpResult to drop instead of handing it to the next
                        // request.
                        if(!mOutProcRequestDone)
                        {
                            mOutProcStaleResults++;
                        }
                        mOutProcRequestResult.clear();
                        return null;
                    }
                    AppLog.logDebugBuildFunctionExit(ENTITY_NAME,"handleServiceRequest");
                    // Timeout example: request A waits 70 s without a result, so the stale count
                    // becomes 1. When A's operation finally calls setOpResult, the count drops
                    // back to 0 and the value is thrown away. Request B's operation, posted after
                    // A's, is the one that sets B's done flag.
                    if(!mOutProcRequestDone)
                    {
                        mOutProcStaleResults++;
                        return null;
                    }
                    // The operation finished but passed null, which setOpResult does not queue, so
                    // null is returned here.
                    if(mOutProcRequestResult.isEmpty())
                    {
                        return null;
                    }
                    return mOutProcRequestResult.remove();
                }
            }
        }
        // In-process path: the operation has already run and either queued a value or left the
        // queue empty.
        if(mInProcRequestResult.isEmpty())
        {
            return null;
        }
        return mInProcRequestResult.remove();
    }

    /**
     * Hands an operation's result back to handleServiceRequest: in-process results go to a plain
     * queue read by the same thread, out-of-process results are queued under the monitor and the
     * waiting caller is woken.
     */
    private void setOpResult(Object result,boolean isInproc)
    {
        if(isInproc)
        {
            mInProcRequestResult.add(result);
        }
        else
        {
            synchronized(mOutProcRequestResult)
            {
                // Drops the result of an operation whose caller already gave up, so that it is not
                // mistaken for the answer to a later request.
                if(mOutProcStaleResults > 0)
                {
                    // Result of a request whose caller is no longer waiting.
                    mOutProcStaleResults--;
                    return;
                }
                mOutProcRequestDone = true;
                // A null result still completes the request, but nothing is queued, and the caller
                // sees null.
                if(null != result)
                {
                    mOutProcRequestResult.add(result);
                }
                // Only one caller waits at a time because mOutProcRequestLock serializes requests,
                // so notify is enough.
                mOutProcRequestResult.notify();
            }
        }
    }

    /**
     * True when the binder call comes from this app's own process; such calls run synchronously in
     * handleServiceRequest instead of being posted.
     */
    private boolean isBinderRequestInProc()
    {
        return (Binder.getCallingPid() == Process.myPid());
    }

    /**
     * Grants access if the caller is root or if any package sharing the caller's uid has exactly
     * the given package name; a uid with no packages is denied.
     */
    private boolean isCallerAuthorizedForPackage(Credentials creds, String packageID)
    {
        if(creds.getUid() == ROOT_UID)
        {
            return true;
        }
        // Several packages can share one uid, so each of them is compared with packageID.
        String[] packages = getPackageManager().getPackagesForUid(creds.getUid());
        if(null == packages)
        {
            return false;
        }
        for(String pack:packages)
        {
            if(pack.equals(packageID))
            {
                return true;
            }
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN,ENTITY_NAME,creds.getUid() + " cannot access " + packageID);
        return false;
    }

    /**
     * Points to data.dat inside the package's data directory; going through
     * getDataDirectoryForPackage creates that directory if it is missing.
     */
    private File getDataFileForPackage(String packageID)
    {
        return new File(getDataDirectoryForPackage(packageID).getAbsolutePath() + File.separator + METADATA_FILE_NAME);
    }

    /**
     * Returns files/<packageID>/data and makes sure it is a directory: a plain file with that name
     * is deleted and replaced by a directory. The results of mkdir and delete are not checked.
     */
    private File getDataDirectoryForPackage(String packageID)
    {
        File dataDir = new File(getInstallPathForPackage(packageID).getAbsolutePath() + File.separator + DATA_DIRECTORY_NAME);
        try
        {
            if(dataDir.exists())
            {
                if(!dataDir.isDirectory())
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Data directory already exists, but is not a directory.  Deleting...");
                    dataDir.delete();
                    dataDir.mkdir();
                }
            }
            else
            {
                dataDir.mkdir();
            }
        }
        finally{
            try {
                // Runs in finally, so the non-recursive executable permission is attempted
                // whichever branch ran; a failure is only logged.
                FileUtils.SetExecutable(dataDir.getAbsolutePath(), /*recursive*/false);
            }  catch (Exception e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to make data directory executable", e);
            }
        }

        return dataDir;
    }

    /**
     * Searches the manifests in mComponents for the given package and returns the named service,
     * or null if the package or service is unknown.
     */
    private ComponentService getComponentServiceForPackage(String packageID, String serviceName)
    {
        ComponentService service;
        for(ComponentManifest manifest:mComponents)
        {
            if(!manifest.getPackageName().equals(packageID))
            {
                continue;
            }
            service = manifest.getServiceByID(serviceName);
            if(null != service)
            {
                return service;
            }
        }
        return null;
    }

    /**
     * Starts every service in the manifest. If one fails to start, it stops the whole component
     * and forgets its signalling services. It returns RESULT_WAIT_FOR_COMPONENT_START when any
     * service must still signal readiness, which tells the caller to wait outside the handler
     * operation.
     */
    private NCHSReturnCode startComponent(ComponentManifest manifest)
    {
        List<ServiceId> signallingServices = manifest.getSignallingServices();
        // The signalling services are added before any process starts, so a ready signal that
        // arrives early removes an entry that is already there and does not leave the waiter stuck
        // until the timeout.
        mSignallingServices.addAll(signallingServices);
        for(ComponentService service:manifest.getServices())
        {
            if(!startComponentServiceProcess(service))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Could not start: " + service.getID());
                // Stops every service of the manifest, including those started earlier in this
                // loop, so a failed start does not leave part of the component running.
                stopComponent(manifest);
                mSignallingServices.removeAll(signallingServices);
                return NCHSReturnCode.RESULT_OPERATION_ERROR;
            }
        }
        if(signallingServices.size() > 0)
        {
            return NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START;
        }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * Blocks until every listed service has called onServiceReady or about 8 seconds have passed.
     * A null serviceId means all of the package's signalling services. It runs outside the handler
     * operation, so posted onServiceReady work can still run on the main thread.
     */
    private NCHSReturnCode waitForSignallingServices(String packageId, String serviceId)
    {
        List<ServiceId> waitForList = new ArrayList<ServiceId>();
        if(null == serviceId)
        {
            ComponentManifest manifest = getManifestForPackage(packageId);
            waitForList.addAll(manifest.getSignallingServices());
        }
        else
        {
            waitForList.add(new ServiceId(packageId, serviceId));
        }
        long startTime = System.currentTimeMillis();
        long currentTime;
        // Recorded so that onServiceReady knows the main thread is blocked here and runs its
        // operation directly instead of posting it to mHandler.
        final boolean onMainThread = (Looper.myLooper() == mHandler.getLooper());
        if(onMainThread)
        {
            mMainThreadWaitsForServices = true;
        }
        synchronized(mSignallingServices) {
            while(needsToWaitForServices(waitForList))
            {
                try {
                    // Wakes on notifyAll from onServiceReady or every 2 s to recheck the elapsed
                    // time.
                    mSignallingServices.wait(SIGNALLING_SERVICE_WAIT_INTERVAL_MILLISECONDS);
                } catch (InterruptedException e) {
                    // ignore
                }
                currentTime = System.currentTimeMillis();
                // With no signals at all, wake-ups come at about 2, 4, 6 and 8 s; 8 000 is not
                // greater than 8 000, so the timeout is normally reported at the 10 s wake-up.
                if((currentTime - startTime) > WAIT_FOR_SIGNALLING_SERVICE_TIMEOUT_MILLISECONDS)
                {
                    //Timed out waiting
                    if(onMainThread)
                    {
                        mMainThreadWaitsForServices = false;
                    }
                    return NCHSReturnCode.RESULT_OPERATION_TIMED_OUT;
                }
            }
        }
        if(onMainThread)
        {
            mMainThreadWaitsForServices = false;
        }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * True while any listed service id is still present, meaning it has not yet signalled ready.
     */
    private boolean needsToWaitForServices(List<ServiceId> waitForList)
    {
        for(ServiceId id:waitForList)
        {
            if(mSignallingServices.contains(id))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a component service reports ready. It updates the service's manifest entry
     * through the usual request path, then removes the id from mSignallingServices, wakes any
     * waiters, and broadcasts the ready event.
     */
    protected void onServiceReady(final String packageId, final String serviceId, final boolean isInProc)
    {
        // The main thread cannot run the request while it waits for this signal: it runs here then.
        final boolean runHere = isInProc || mMainThreadWaitsForServices;
        // Each branch reports through setOpResult, even for an unknown package or service, so the
        // waiting caller is released with null instead of timing out.
        Runnable op = new Runnable()
        {
            @Override
            public void run()
            {
                ComponentManifest manifest = getManifestForPackage(packageId);
                if(null == manifest)
                {
                    setOpResult(null,runHere);
                    return;
                }
                ComponentService service = manifest.getServiceByID(serviceId);
                if(null == service)
                {
                    setOpResult(null, runHere);
                    return;
                }
                // Lets the service entry record that it is ready; what that changes is decided by
                // ComponentService.
                service.onSignalReady();
                setOpResult(null,runHere);
                return;
            }
        };
        handleServiceRequest(op, "onServiceReady", runHere);
        ServiceId id = new ServiceId(packageId, serviceId);
        // Removal and notifyAll happen under the same monitor that waitForSignallingServices waits
        // on, so a waiter either sees the removal or is woken by it.
        synchronized(mSignallingServices)
        {
            mSignallingServices.remove(id);
            // Tell anyone waiting in waitForSignallingServices to double-check their conditions.
            mSignallingServices.notifyAll();
        }
        // Broadcast without a permission or target package, carrying package_name and service_name
        // extras.
        sendServiceReadyIntent(packageId, serviceId);
    }

    /**
     * Builds the NCHS_COMPONENT_SERVICE_READY_INTENT broadcast for one service.
     */
    private void sendServiceReadyIntent(String packageId, String serviceId)
    {
        Intent intent = new Intent("NCHS_COMPONENT_SERVICE_READY_INTENT");
        intent.putExtra("package_name", packageId);
        intent.putExtra("service_name", serviceId);
        sendBroadcast(intent);
    }

    /**
     * Launches the process as root only when Prerequisites reports root privileges.
     */
    private boolean startComponentServiceProcess(ComponentService service)
    {
        return service.startProcess(isRootLaunchRequired());
    }

    /**
     * Stops a package's component by its ID after dropping the package's notification keys;
     * returns RESULT_OPERATION_ACCESS_APP_DATA for an unknown package and RESULT_OPERATION_ERROR
     * if any service failed to stop.
     */
    private NCHSReturnCode stopComponent(String packageID)
    {
        ComponentManifest manifest = getManifestForPackage(packageID);
        if(null == manifest)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "Package: " + packageID + " is not installed, cannot stop it...");
            return NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA;
        }

        // Clean up any notifications we may have and display state change.
        ArrayList<String> deadNotifications = new ArrayList<String>();
        // Example for packageID "com.x": "com.x/main" is removed; "com.xy/main" stays because the
        // character after the prefix is not '/'; a bare "com.x" stays because it is no longer than
        // the prefix.
        for (String key : mNotificationPackages)
        {
            // If key starts with our package ID and the next character is slash, then we want to delete it.
            // Slash means it's just packages/components.  Other character indicates activity or other component.
            if (key.startsWith(packageID) && key.length() > packageID.length() && ('/' == key.charAt(packageID.length())))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE,ENTITY_NAME, "removing notification key='"+ key +"'");
                deadNotifications.add(key);
            }
        }
        // Collected first and removed afterwards, because removing from a HashSet while iterating
        // it with for-each would throw ConcurrentModificationException.
        mNotificationPackages.removeAll(deadNotifications);

        if (!stopComponent(manifest))
        {
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }

        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * Tries to stop every service even after a failure. It clears the state description only when
     * all of them stopped and returns false if any one failed.
     */
    private boolean stopComponent(ComponentManifest manifest)
    {
        int failCount = 0;
        for(ComponentService service:manifest.getServices())
        {
            if(!stopComponentService(service))
            {
                failCount += 1;
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Could not stop service: " + service.getID() + " for package: " + manifest.getPackageName());
            }
        }
        if(failCount > 0)
        {
            return false;
        }

        manifest.setStateDescription(null);
        return true;
    }

    private boolean stopComponentService(ComponentService service)
    {
        return service.stopProcess();
    }

    /**
     * Stops every service not in STOPPED state, so STARTING services count as running, across all
     * components. It clears each manifest's description whatever the outcome and returns false if
     * any stop failed.
     */
    private boolean stopAllRunningServices()
    {
        int failCount = 0;
        int runningCount = 0;
        for(ComponentManifest manifest:mComponents)
        {
            for(ComponentService service:manifest.getServices())
            {
                if(NCHSNativeServiceState.STOPPED != service.getState())
                {
                    runningCount += 1;
                    if(!stopComponentService(service))
                    {
                        failCount += 1;
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Could not stop service: " + service.getID());
                    }
                }
            }
            manifest.setStateDescription(null);
        }
        if(failCount > 0)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Failed to stop " + failCount + " of " + runningCount + " running processes");
            //well, try our best..
            return false;
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"Succesfully stopped all " + runningCount + " running processes");
        return true;
    }

    /**
     * Builds a manifest for an installed package. The reserved properties are set before the XML
     * is parsed, so they are already present while it is read. A null uid leaves
     * ANDROID_PARENT_APP_USER_ID unset. Returns null on parse failure or an
     * IllegalArgumentException.
     */
    private ComponentManifest parseComponentManifest(String packageID, String uid)
    {
        ComponentManifest manifest;
        try
        {
            manifest = new ComponentManifest(packageID, getInstallPathForPackage(packageID), this, this);
            if(null != uid)
            {
                manifest.setReservedProperty("ANDROID_PARENT_APP_USER_ID", uid);
            }

            // Calling getDataDirectoryForPackage here also creates the data directory as a side
            // effect of parsing.
            manifest.setReservedProperty("NATIVE_COMPONENT_DATA_ID", getDataDirectoryForPackage(packageID).toString());
            if(!manifest.populateFromXmlFile(getManifestPathForPackage(packageID)))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not parse XML manifest.  returning null");
                return null;
            }
        }
        catch (IllegalArgumentException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME , "IllegalArgumentException occured during creation of manifest", e);
            return null;
        }
        return manifest;
    }

    /**
     * Install root for a package: files/<packageID>. The archive is extracted here and
     * services.xml is read from here.
     */
    private File getInstallPathForPackage(String packageID)
    {
        return new File(getFilesDir().getAbsolutePath() + File.separator + packageID);
    }

    /**
     * Prefers the label from the manifest, falls back to the application label from
     * PackageManager, and returns null if neither exists or the package is not in mComponents.
     */
    private String getLabelForPackage(String packageID)
    {
        ComponentManifest manifest = getManifestForPackage(packageID);
        if(null == manifest)
        {
            // TODO should this crash?
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "label requested for package that isn't installed");
            return null;
        }
        String label = manifest.getLabel();
        if(label == null)
        {
            //no label in manifest, get from android
            PackageManager pm = getPackageManager();
            try
            {
                ApplicationInfo ai = pm.getApplicationInfo(packageID, 0);
                label = pm.getApplicationLabel(ai).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                label = null;
            }
        }

        return label;
    }

    /**
     * Linear search of mComponents by exact package name; returns null if the package is not
     * loaded in memory, even when its files are on disk.
     */
    private ComponentManifest getManifestForPackage(String packageID)
    {
        for(ComponentManifest m:mComponents)
        {
            if(m.getPackageName().equals(packageID))
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the services.xml path only if the file exists, otherwise null;
     * isNetworkComponentInstalled depends on this.
     */
    private File getManifestPathForPackage(String packageID)
    {
        File manifest = new File(getFilesDir() + File.separator + packageID + File.separator + MANIFEST_FILE_NAME);
        if(!manifest.exists())
        {
            return null;
        }
        return manifest;
    }

    /**
     * Creates the install directory (one level, through mkdir), marks it executable, then extracts
     * the archive into it; a failure to set the permission is logged but does not stop the
     * install.
     */
    private boolean installNetworkComponentFiles(File archive, File installDir)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Installing to: " + installDir.getAbsolutePath());
        if(!installDir.exists())
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Install directory does not exist yet, creating");
            if(!installDir.mkdir())
            {
                //could not create dir
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not create the install directory");
                return false;
            }
        }
        try {
            FileUtils.SetExecutable(installDir.getAbsolutePath(), /*recursive*/false);
        }  catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to make installation directory executable", e);
        }
        if(!unZipComponentFiles(archive,installDir))
        {
            return false;
        }
        return true;
    }

    /**
     * Extracts every archive entry below location. It stops with false at the first entry that
     * resolves outside location, that cannot have its directory created, or that hits an I/O
     * error, and leaves files already written for the caller to delete.
     */
    private boolean unZipComponentFiles(File archive, File location)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(archive);
        }
        catch (FileNotFoundException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Zip file could not be found", e);
            return false;
        }
        ZipInputStream zis = new ZipInputStream(fis);
        ZipEntry entry;
        try
        {
            // Canonical form resolves "..", symlinks and duplicate separators, so both sides of
            // the containment check below compare resolved paths.
            String baseDir = location.getCanonicalPath();
            while((entry = zis.getNextEntry()) != null)
            {
                String fileName = location.getAbsolutePath() + File.separator + entry.getName();
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "Extracting:  " + entry.getName());
                String canonicalName = new File(fileName).getCanonicalPath();
                // Example with base /files/pkg: "lib/a.so" resolves to /files/pkg/lib/a.so and is
                // accepted; "../other/x" resolves to /files/other/x and is rejected. Appending the
                // separator also rejects a sibling such as /files/pkg2/x, which a bare prefix test
                // would accept.
                if(!canonicalName.equals(baseDir) && !canonicalName.startsWith(baseDir + File.separator))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Zip entry is outside of the install directory: " + entry.getName());
                    return false;
                }
                // Directory entries only create folders. A file entry whose parent has not been
                // created makes the FileOutputStream constructor throw FileNotFoundException,
                // which ends up in the IOException branch below and returns false.
                if(entry.isDirectory())
                {
                    File f = new File(fileName);
                    if(!f.exists())
                    {
                        if(!f.mkdirs())
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not create directory structure for: " + fileName);
                            return false;
                        }
                    }
                    continue;
                }
                // An existing file with the same name is overwritten.
                FileOutputStream fos = new FileOutputStream(fileName);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                try
                {
                    int count;
                    byte data[] = new byte[BUFFER_SIZE];
                    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1)
                    {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                }
                finally
                {
                    dest.close();
                }
            }
        }
        catch(IOException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException occurred while unzipping", e);
            return false;
        } finally {
            try
            {
                // Closing the zip stream also closes the FileInputStream it wraps, on both the
                // success and the early-return paths.
                zis.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
        return true;
    }

    /** Recursive file delete function.
     * @param path    Directory to delete.
     * @param depth   Our current call depth, so we don't recurse more than 1000 times.
     * @return        True if delete succeeds, otherwise false.
     */
    private synchronized boolean deleteDirectory(File path, int depth)
    {
        // Nesting deeper than 1000 levels fails instead of recursing further.
        if (1000 == depth)
        {
            return false;
        }

        if( path.exists() )
        {
            if (path.isDirectory())
            {
                // Deletes children depth first and stops at the first child that cannot be
                // removed, so the directory may end up partly deleted.
                File[] files = path.listFiles();
                for(int i=0; i<files.length; ++i)
                {
                    if(files[i].isDirectory())
                    {
                        if (!deleteDirectory(files[i], depth+1))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if (!files[i].delete())
                        {
                            return false;
                        }
                    }
                }
            }
        }
        // File.delete returns false for a path that does not exist, so calling this on a missing
        // directory reports failure.
        return path.delete();
    }

    /**
     * Verifies the archive against the signature catalog file with FileVerifier; any
     * FileVerifierException counts as untrusted.
     */
    private boolean isArchiveTrusted(File archive,File signature)
    {
        try
        {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "isArchiveTrusted()");
            FileVerifier fv = new FileVerifier.Builder(archive.getAbsolutePath())
                .setCatalog(signature)
                .build();

            return fv.verify();

        }
        catch (FileVerifier.FileVerifierException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to verify archive: "+ archive);
        }
        return false;
    }

    /**
     * Run once from onCreate: launches every service flagged run-at-startup in all loaded
     * manifests. Start failures are only logged, and these services are not added to
     * mSignallingServices.
     */
    private void launchRunAtStartupServices()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "LaunchRunAtStartupServices");
        if (!isDeviceSupported())
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported, not starting services");
            return;
        }
        for(ComponentManifest manifest:mComponents)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"Checking : " + manifest.getPackageName() + " for startup services");
            for(ComponentService service:manifest.getServices())
            {
                if(service.isRunAtStartup())
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"starting: " + service.getID());
                    if(!startComponentServiceProcess(service))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Could not start service: " + service.getID());
                    }
                }
            }
        }
    }

    /**
     * Registers two receivers. One uninstalls a component when its host Android package is
     * removed. The other relays the result of an external operation to an IPC server or starts a
     * follow-up service.
     */
    private void initGlobalPackageEventBroadcastReceiver()
    {
        // Registered without a handler, so onReceive runs on the main thread; this is why the
        // uninstall below is called with isInProc true and runs synchronously.
        mGlobalPackageEventReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Uri packageURI = intent.getData();
                // A package URI such as "package:com.example" is opaque; its scheme-specific part
                // is the package name.
                if(!packageURI.isOpaque())
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Package URI passed was of unknown form.");
                    return;
                }
                String packageID = packageURI.getSchemeSpecificPart();
                // Package replacement (EXTRA_REPLACING) keeps the component installed; only a real
                // removal uninstalls it.
                if(isNetworkComponentInstalled(packageID) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Native Components for: " + packageID + " found, uninstalling");
                    /* uninstall! */
                    // make up a Credential.
                    Credentials creds = new Credentials(Process.myPid(), Process.myUid(), Process.myUid());
                    // The credentials carry this service's own uid, which lets the uninstall skip
                    // the package-ownership check. Data is preserved, so the data directory
                    // survives a later reinstall.
                    NCHSReturnCode stat = uninstallNetworkComponent(creds, packageID, true, true);

                    if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Uninstall failed for " + packageID);
                    }
                }
             }
        };

        /* Register receiver for global intents */
        IntentFilter filter = new IntentFilter();
        // ACTION_PACKAGE_REMOVED intents carry a "package" data URI, so the filter must declare
        // that scheme to match them.
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        registerReceiver(mGlobalPackageEventReceiver, filter);

        // Relays the completion of an operation started through NCHSProxyActivity to the IPC
        // server named in the intent, or to every server when none is named.
        mNCHSPackageEventReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The COMPLETED action means success; the FAILED action, the only other action in
                // the filter, means failure.
                boolean success = intent.getAction().equalsIgnoreCase("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT");

                /* check if a Receiver/Service was passed to start.. we can start them here..
                 * This allows us to launch external Activities that we expect to return information back through the NCSS */
                Intent receiver = intent.getParcelableExtra("KEY_RECEIVER");
                // When a KEY_RECEIVER intent is attached (startExternalActivity puts it there),
                // only a service-type receiver is started and no IPC server is signalled.
                if(null != receiver)
                {
                    String receiverType = receiver.getStringExtra("KEY_RECEIVER_TYPE");
                    if(null != receiverType)
                    {
                        if(receiverType.equals("KEY_RECEIVER_TYPE_SERVICE"))
                        {
                            startService(receiver);
                        }
                    }
                }
                else
                {
                    // Key matching an mIPCServers entry; the proxy-launching methods set it to
                    // "com.cisco.android.nchs".
                    String key = intent.getStringExtra("KEY_IPC_TARGET_SERVER");
                    if(null == key)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No targeted IPC server passed, will notify all servers");
                        for(Map.Entry<String, IIPCServer> e: mIPCServers.entrySet())
                        {
                            e.getValue().signalRequestedOperationCompleted(success);
                        }
                    }
                    else
                    {
                        IIPCServer server = mIPCServers.get(key);
                        if(null == server)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not find the intended receiver of the operation completed event");
                        }
                        else
                        {
                            server.signalRequestedOperationCompleted(success);
                        }
                    }
                }
            }
        };

        filter = new IntentFilter();
        filter.addAction("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT");
        filter.addAction("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_FAILED_INTENT");
        // Registered with Globals.INTERNAL_VPN_STATE_PERMISSION, so only senders holding that
        // permission can deliver these actions.
        registerReceiver(mNCHSPackageEventReceiver, filter, Globals.INTERNAL_VPN_STATE_PERMISSION, null);
    }

    /**
     * Installs and starts a package's component. Checks, extraction, parsing and start run as one
     * handler operation; waiting for signalling services happens afterwards on the calling thread.
     * A wait timeout stops and removes the component again.
     */
    protected NCHSReturnCode installNetworkComponent(final Credentials creds, final String packageID, final String packageComponentArchivePath, final String signaturePath, final int uid, final boolean isInProc)
    {
        // A null path becomes an empty File because the File constructor rejects null; the
        // operation below then rejects the empty path explicitly.
        final File archive = new File(null == packageComponentArchivePath ? "" : packageComponentArchivePath);
        final File signatureFile = new File(null == signaturePath ? "" : signaturePath);
        final File installDir = getInstallPathForPackage(packageID);

        long timeout = NCHS_OP_TIMEOUT_MILLISECONDS;

        // Adjust the timeout based on the size of the archive.  If that
        // value is bigger than the original timeout use it instead.
        if (archive.exists())
        {
            // Scales the wait to 15 ms per whole KB. A 10 MB archive (10 240 KB) gives 153 600 ms
            // and replaces the 70 000 ms default. A 1 MB archive gives 15 360 ms and keeps the
            // default. The crossover is 4 667 KB.
            long temp = (archive.length()/1024)*NCHS_OP_TIMEOUT_PER_KB;

            if (temp > timeout)
            {
                timeout = temp;
            }
        }

        Runnable installOp = new Runnable()
        {
            public void run()
            {
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    if(null == packageComponentArchivePath || packageComponentArchivePath.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "packageComponentArchivePath was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(null == signaturePath || signaturePath.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signaturePath was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(uid < 0)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "installNetworkComponent failed due to invalid uid: " + uid);
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    // Refusing an existing install here also protects it, since the failure paths
                    // below delete installDir.
                    if(isNetworkComponentInstalled(packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Component " + packageID + " is already installed");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    // Verification runs before any file is extracted, so an untrusted archive
                    // never reaches the install directory.
                    if(!isArchiveTrusted(archive, signatureFile))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Component is not trusted, will not install");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    // Partial extraction is cleaned up by deleting the whole install directory.
                    if(!installNetworkComponentFiles(archive, installDir))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Component could not be installed");
                        deleteDirectory(installDir, 0);
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    // The caller-supplied uid becomes the ANDROID_PARENT_APP_USER_ID reserved
                    // property.
                    ComponentManifest manifest = parseComponentManifest(packageID, Integer.toString(uid));
                    if(null == manifest)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Component Manifest could not be parsed");
                        deleteDirectory(installDir, 0);
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    // Either COMPLETED or WAIT_FOR_COMPONENT_START counts as success; WAIT is
                    // passed back so the caller can wait outside the handler.
                    NCHSReturnCode ret = startComponent(manifest);
                    if(ret != NCHSReturnCode.RESULT_OPERATION_COMPLETED && ret != NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Component could not be started");
                        deleteDirectory(installDir, 0);
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    // The manifest is added to mComponents only after a successful start, so
                    // failed installs never appear in component lists.
                    mComponents.add(manifest);
                    setOpResult(ret, isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };

        // A null result (timeout, interrupt or missing value) becomes RESULT_OPERATION_ERROR
        // below.
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(installOp,"installNetworkComponent",isInProc, timeout);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        else if(NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START == ret)
        {
            // The wait runs after handleServiceRequest has returned, so the main looper is free to
            // run the onServiceReady operations this wait depends on.
            ret = waitForSignallingServices(packageID, null);
            if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Failed to wait for all " + packageID + "'s services to start");
                // On timeout the component is stopped, its files deleted and its manifest removed;
                // the timeout code is what gets returned.
                stopComponent(packageID);
                deleteDirectory(installDir, 0);
                mComponents.remove(getManifestForPackage(packageID));
            }
        }
        // Refreshed whatever the outcome, so the notification reflects the current component list.
        updateStateNotification(null);
        return ret;
    }

    /**
     * Uninstalls a package's component after checking device support, installation and
     * authorization. Calls made with this service's own uid skip the ownership check.
     */
    protected NCHSReturnCode uninstallNetworkComponent(final Credentials creds, final String packageID, final boolean preserveData, final boolean isInProc)
    {
        Runnable uninstallOp = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(!isNetworkComponentInstalled(packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot continue with uninstall");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    if((creds.getUid() != Process.myUid()) && !isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    // The actual stop and delete run in the private overload, inside this handler
                    // operation.
                    setOpResult(uninstallNetworkComponent(packageID, preserveData), isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(uninstallOp,"uninstallNetworkComponent",isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        updateStateNotification(null);
        return ret;
    }

    /**
     * Stops the component, deletes its files (with preserveData everything except the data
     * directory) and drops its manifest. A stop or delete failure returns early and leaves the
     * manifest in mComponents.
     */
    private NCHSReturnCode uninstallNetworkComponent(String packageID, boolean preserveData)
    {
        if(!isNetworkComponentInstalled(packageID))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot continue with uninstall");
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        NCHSReturnCode ret = stopComponent(packageID);
        if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not stop Component: " + packageID + ", stopping uninstall process");
            return ret;
        }
        // Deleting services.xml is enough to make isNetworkComponentInstalled false, while
        // data/data.dat stays for a later reinstall.
        if (preserveData)
        {
            File installDir = getInstallPathForPackage(packageID);
            if (!installDir.exists())
            {
                return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
            }
            // Example: entries services.xml, bin/ and data/ result in services.xml and bin/ being
            // deleted and data/ kept; a plain file named "data" is deleted because only a
            // directory with that name is kept.
            for (File f:installDir.listFiles())
            {
                //delete everything other than /data/
                if (!f.isDirectory()||!f.getName().equals(DATA_DIRECTORY_NAME))
                {
                    if(f.isDirectory())
                    {
                        if (!deleteDirectory(f, 0))
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not delete directory: " + f.getAbsolutePath());
                            return NCHSReturnCode.RESULT_OPERATION_ERROR;
                        }
                    }
                    else
                    {
                        if (!f.delete())
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not delete: " + f.getAbsolutePath());
                            return NCHSReturnCode.RESULT_OPERATION_ERROR;
                        }
                    }
                }
            }
        }
        else
        {
            // Without preserveData the whole install directory, data included, is deleted.
            if(!deleteDirectory(getInstallPathForPackage(packageID), 0))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Problem encountered while deleting directory for package: " + packageID);
                return NCHSReturnCode.RESULT_OPERATION_ERROR;//return result but component is still stopped, component is broken
            }
        }
        // The manifest lookup comes after deletion; if the package was on disk but not in memory,
        // the files are gone and FAILED is returned.
        ComponentManifest manifest = getManifestForPackage(packageID);
        if(null == manifest)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not get manifest for package: " + packageID  + ", although isComponentInstalled returned true");
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        mComponents.remove(manifest);
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * Starts one named service of an installed package. For services that signal readiness, it
     * waits on the calling thread after the handler operation returns and stops the service again
     * if the wait times out.
     */
    protected NCHSReturnCode startNativeService(final Credentials creds, final String packageID, final String serviceName, final boolean isInProc)
    {
        Runnable opStartService = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    setOpResult(startNativeService(packageID,serviceName), isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opStartService,"startNativeService",isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        else if(NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START == ret)
        {
            ret = waitForSignallingServices(packageID, serviceName);
            if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Failed to wait for for service " + serviceName + " to start");
                // Calls the private stop overload directly on this thread, without a handler round
                // trip.
                stopNativeService(packageID, serviceName);
            }
        }
        updateStateNotification(null);
        return ret;
    }

    /**
     * Marks a signalling service as awaited before looking at its state. A STARTED service returns
     * COMPLETED. A STARTING service is not launched again, but the caller still waits for it.
     */
    private NCHSReturnCode startNativeService(String packageID, String serviceName)
    {
        ComponentManifest manifest = getManifestForPackage(packageID);
        if(null == manifest)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Package : " + packageID + " is not an installed component");
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        ComponentService service = manifest.getServiceByID(serviceName);
        if(null == service)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Service: " + serviceName + " does not exist for package: " + packageID);
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        if(service.signalsOnReady())
        {
            mSignallingServices.add(new ServiceId(packageID, serviceName));
        }
        if(NCHSNativeServiceState.STARTED == service.getState())
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Service: " + serviceName + " is already running");
            return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }
        // Skipping STARTING avoids launching a second process for a service that is already on its
        // way up.
        if(NCHSNativeServiceState.STARTING != service.getState())
        {
            if(!startComponentServiceProcess(service))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Could not start component Service: " + service.getID());
                return NCHSReturnCode.RESULT_OPERATION_FAILED;
            }
        }
        // WAIT tells the public overload to call waitForSignallingServices for this one service.
        if(service.signalsOnReady())
        {
            return NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START;
        }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * Stops one named service after the device-support, authorization and package-name checks, and
     * then refreshes the notification.
     */
    protected NCHSReturnCode stopNativeService(final Credentials creds, final String packageID, final String serviceName, final boolean isInProc)
    {
        Runnable opStopService = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    setOpResult(stopNativeService(packageID, serviceName), isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opStopService,"stopNativeService",isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        updateStateNotification(null);
        return ret;
    }

    /**
     * Returns FAILED both for an unknown package or service and for a service whose process could
     * not be stopped.
     */
    private NCHSReturnCode stopNativeService(String packageID, String serviceName)
    {
        ComponentService service = getComponentServiceForPackage(packageID, serviceName);
        if(null != service)
        {
            if(!stopComponentService(service))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Could not stop service: " + service.getID() + " for package: " + packageID);
                return NCHSReturnCode.RESULT_OPERATION_FAILED;
            }
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Could not find a service with the packageID: " + packageID + " serviceName: " + serviceName);
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    protected NCHSReturnCode isNativeServiceRunning(final Credentials creds, final String packageID, final String serviceName, final boolean isInProc)
    {
        Runnable opIsRunning = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    // Maps true to COMPLETED and false to FAILED, so a caller tells "not running"
                    // from errors by the return code alone.
                    setOpResult(isNativeServiceRunning(packageID,serviceName)?NCHSReturnCode.RESULT_OPERATION_COMPLETED:NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opIsRunning,"isNativeServiceRunning",isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Only STARTED counts as running; STARTING and STOPPED both give false.
     */
    private boolean isNativeServiceRunning(String packageID, String serviceName)
    {
        ComponentService service = getComponentServiceForPackage(packageID, serviceName);
        if(null == service || NCHSNativeServiceState.STARTED != service.getState())
        {
            return false;
        }
        return true;
    }

    /**
     * Answers whether a package's component is installed, with COMPLETED for yes and FAILED for
     * no, after the usual checks.
     */
    protected NCHSReturnCode isNetworkComponentInstalled(final Credentials creds, final String packageID, final boolean isInProc)
    {
        Runnable opIsInstalled = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    setOpResult(isNetworkComponentInstalled(packageID)?NCHSReturnCode.RESULT_OPERATION_COMPLETED:NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opIsInstalled,"isNetworkComponentInstalled", isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Checks the disk, not mComponents: installed means files/<packageID>/services.xml exists.
     */
    private boolean isNetworkComponentInstalled(String packageID)
    {
        File manifestPath = getManifestPathForPackage(packageID);
        return (null != manifestPath) && manifestPath.exists();
    }

    /**
     * Sets a component property. Unlike most operations, the installed check runs before the
     * authorization check; an uninstalled package gives RESULT_OPERATION_ERROR.
     */
    protected NCHSReturnCode setNetworkComponentProperty(final Credentials creds, final String packageID, final String key, final String value, final boolean isInProc)
    {
        Runnable opSetProp = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(!isNetworkComponentInstalled(packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName=" + packageID + " is not installed!");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    setOpResult(setNetworkComponentProperty(packageID,key,value), isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opSetProp, "setNetworkComponentProperty", isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Stores the value in the manifest and, for the HideIcon or BootLaunch key, recomputes the
     * aggregate over all components. A null key is rejected, but a null value is passed on to the
     * manifest.
     */
    private NCHSReturnCode setNetworkComponentProperty(String packageID, String key, String value)
    {
        ComponentManifest manifest = getManifestForPackage(packageID);
        if(null != manifest)
        {
            if(null == key)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "passed null key to setNetworkComponentProperty");
                return NCHSReturnCode.RESULT_OPERATION_ERROR;
            }
            else
            {
                manifest.setProperty(key, value);

                // Update the service state if it's one that's saved.
                NCHSReturnCode returnCode = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
                // compareToIgnoreCase returns 0 for equal strings ignoring case, so "hideicon" and
                // "HIDEICON" both match.
                if (0 == NCHS_PROPERTY_KEY_HIDEICON.compareToIgnoreCase(key))
                {
                    if(!updateConfigDisplayIcon())
                    {
                        returnCode = NCHSReturnCode.RESULT_OPERATION_ERROR;
                    }
                }
                else if (0 == NCHS_PROPERTY_KEY_BOOTLAUNCH.compareToIgnoreCase(key))
                {
                    if(!updateBootLaunch())
                    {
                        returnCode = NCHSReturnCode.RESULT_OPERATION_ERROR;
                    }
                }

                return returnCode;
            }
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Component: " + packageID + " is not present, cannot set property: " + key + " to: " + value);
        return NCHSReturnCode.RESULT_OPERATION_FAILED;
    }

    /**
     * Reads a property into the caller's StringBuilderParcel. The handler operation fills a
     * private StringBuilder and returns it with the code in a two-element array, and the caller's
     * parcel is appended to only on the calling thread.
     */
    protected NCHSReturnCode getNetworkComponentProperty(final Credentials creds, final String packageID, final String key, final StringBuilderParcel value, final boolean isInProc)
    {
        Runnable opGetProp = new Runnable()
        {
            @SuppressWarnings("boxing")
            @Override
            public void run()
            {
                // Slot 0 holds the NCHSReturnCode, slot 1 holds the StringBuilder or null.
                Object ret[] = new Object[2];
                StringBuilder s = new StringBuilder("");
                try
                {
                    if(!isDeviceSupported())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        ret[0] = NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return;
                    }
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        ret[0] = NCHSReturnCode.RESULT_PERMISSION_DENIED;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        ret[0] = NCHSReturnCode.RESULT_OPERATION_ERROR;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return;
                    }
                    ret[0] = getNetworkComponentProperty(packageID,key,s);
                    ret[1] = s;
                    setOpResult(ret, isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    ret[0] = NCHSReturnCode.RESULT_OPERATION_ERROR;
                    ret[1] = null;
                    setOpResult(ret,isInProc);
                }
            }

        };
        // Checked before posting, so a null parcel never reaches the handler.
        if(null == value)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"null StringBuilderParcel passed to GetNetworkComponentProperty, returning error");
            return NCHSReturnCode.RESULT_OPERATION_ERROR; //very bad
        }
        // A null array means timeout or interrupt, reported as RESULT_OPERATION_ERROR.
        Object[] ret = (Object[]) handleServiceRequest(opGetProp, "getNetworkComponentProperty", isInProc);
        if(null == ret)
        {
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        if(ret.length > 1)
        {
            if(null != ret[1])
            {
                // Appends rather than replaces, so text already in the parcel's builder stays in
                // front of the value.
                value.getStringBuilder().append(ret[1].toString());
            }
        }
        return (NCHSReturnCode) ret[0];
    }

    /**
     * Appends the property value to value; a missing property returns FAILED and leaves value
     * untouched.
     */
    private NCHSReturnCode getNetworkComponentProperty(String packageID, String key, StringBuilder value)
    {
        // The exception thrown here is caught by the calling operation and turned into
        // RESULT_OPERATION_ERROR.
        if(null == value)
        {
            throw new NullPointerException("StringBuilderParcel passed was null, error");
        }

        if(!isNetworkComponentInstalled(packageID))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Component: " + packageID + " is not installed cannot get property: " + key);
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        ComponentManifest manifest = getManifestForPackage(packageID);
        if(null != manifest)
        {
            String s = manifest.getProperty(key);
            if(null != s)
            {
                try
                {
                    value.append(s);
                }
                catch(NullPointerException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Null pointer exception occured when trying to add our string to the builder, caller error.",e);
                    return NCHSReturnCode.RESULT_OPERATION_ERROR;
                }
                return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"property: " + key + " is not present for package: " + packageID);
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Package: " + packageID + " is installed, but we could not get the manifest, error");
        return NCHSReturnCode.RESULT_OPERATION_ERROR;
    }

    /**
     * Records a component's new state and description. Unlike the other component operations, it
     * runs without the device-support check.
     */
    protected NCHSReturnCode updateComponentState(final Credentials creds, final String packageID, final String state, final NCHSStateParcel stateType, final boolean isInProc)
    {
        Runnable opSetProp = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(null == state)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "state was null, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(null == stateType)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "stateType was null, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    setOpResult(updateComponentState(packageID, state, stateType), isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opSetProp,"updateComponentState",isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Applies a state change unless it duplicates the current state and description. A real change
     * updates the manifest, refreshes the notification with the description as ticker text, and
     * broadcasts the component's info.
     */
    private NCHSReturnCode updateComponentState(String packageID, String state, NCHSStateParcel stateType)
    {
        ComponentManifest manifest = getManifestForPackage(packageID);
        if(null == manifest)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Call to updateComponentState() made with invalid package: " + packageID);
            return  NCHSReturnCode.RESULT_OPERATION_ERROR;
        }

        /* update the service list, so we can display it */
        String lastDescription = manifest.getMostRecentStatus(getResources());
        // Example: a component at ACTIVE showing "Connected" that receives ACTIVE/"Connected"
        // returns COMPLETED with no broadcast; ACTIVE/"Reconnecting" goes ahead.
        if((stateType.getState() == manifest.getState()) && (state.equals(lastDescription)))
        {
            /* don't post duplicate state info */
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                                   "updateComponentState: duplicate state=" + manifest.getState() + '/' + lastDescription + " for " + packageID);
            return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "updateComponentState: from=" + manifest.getState() + '/' + lastDescription + ", to=" + stateType.getState() + '/' + state + " for " + packageID);
        manifest.setStateDescription(state);
        manifest.setState(stateType.getState());
        // The new description also becomes the notification's ticker text.
        updateStateNotification(state);

        // The broadcast carries the refreshed NativeComponentInfo under
        // KEY_EXTRA_UPDATED_COMPONENT.
        Intent i = new Intent("NCHS_COMPONENT_STATE_UPDATED_INTNET");
        i.putExtra("KEY_EXTRA_UPDATED_COMPONENT", getNativeComponentInfoForManifest(manifest));
        sendBroadcast(i);

        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * Asks NCHSProxyActivity to install an APK. COMPLETED only means the activity was launched;
     * the real outcome arrives later through mNCHSPackageEventReceiver.
     */
    protected NCHSReturnCode installApplicationAPK(final Credentials creds, final String packageID, final String applicationPath, final boolean isInProc)
    {
        Runnable opInstallAPK = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    //TODO check uid for installer component access when android restricts it
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }

                    Intent intent = new Intent(NetworkComponentHostService.this, NCHSProxyActivity.class);
                    intent.putExtra("proxy_action", "install");
                    intent.putExtra("packageID", packageID);
                    intent.setDataAndType(Uri.fromFile(new File(applicationPath)), "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
                    // Service context rather than an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Names the IPC server that mNCHSPackageEventReceiver signals when the proxy
                    // reports completion; it matches the first key registered in onCreate.
                    intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.nchs");
                    startActivity(intent);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Activity Started");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opInstallAPK,"installApplicationAPK", isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Asks NCHSProxyActivity to delete an app package, with the same asynchronous completion path
     * as installApplicationAPK.
     */
    protected NCHSReturnCode uninstallApplicationAPK(final Credentials creds, final String packageID, final boolean isInProc)
    {
        Runnable opUninstallAPK = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    //TODO check uid for installer component access when android restricts it
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }

                    Intent intent = new Intent(NetworkComponentHostService.this, NCHSProxyActivity.class);
                    // Builds a "package:<packageID>" URI for the delete request.
                    intent.setData(Uri.fromParts("package", packageID, null));
                    intent.putExtra("packageID", packageID);
                    intent.putExtra("proxy_action", "delete");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.nchs");
                    startActivity(intent);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Activity Started");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opUninstallAPK, "uninstallApplicationAPK", isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Launches NCHSProxyActivity to start another activity, given either an action string or a
     * full intent. The optional resultAction travels as KEY_RECEIVER, which
     * mNCHSPackageEventReceiver later starts if it is a service-type receiver.
     */
    public NCHSReturnCode startExternalActivity(final String intentAction, final boolean isInProc, final Intent resultAction, final Intent activityIntent)
    {
        Runnable opStartActivity = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    //TODO check uid for installer component access when android restricts it
                    if((null == intentAction || intentAction.equals("")) && null == activityIntent)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "intentAction was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }

                    Intent intent = new Intent(NetworkComponentHostService.this, NCHSProxyActivity.class);
                    if(null != intentAction)
                    {
                        intent.putExtra("intent_action", intentAction);
                    }
                    if(null != activityIntent)
                    {
                        intent.putExtra("intent_key", activityIntent);
                    }
                    intent.putExtra("proxy_action", "start_activity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.nchs");
                    if(null != resultAction)
                    {
                        intent.putExtra("KEY_RECEIVER", resultAction);
                    }
                    startActivity(intent);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Activity Started");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opStartActivity, "startExternalActivity", isInProc);
        if(null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Returns installed components plus activity-declaring packages that are not installed. It may
     * return null when an out-of-process request times out, and an empty array when the operation
     * throws.
     */
    private NativeComponentInfo[] getAllComponentInfo(final boolean isInProc)
    {
        Runnable op = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<NativeComponentInfo> infoList = getFullComponentList();
                    NativeComponentInfo[] info;
                    info = new NativeComponentInfo[infoList.size()];
                    infoList.toArray(info);
                    setOpResult(info,isInProc);
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown while in getAllComponentInfo()",e);
                    setOpResult(new NativeComponentInfo[0],isInProc);
                }
            }
        };
        NativeComponentInfo[] ret = (NativeComponentInfo[]) handleServiceRequest(op,"getAllComponentInfo",isInProc);
        return ret;
    }

    /**
     * Finds activities that answer the "com.cisco.android.nchs.COMPONENT_ACTIVITY" action;
     * GetAllComponentInfo and the notification use them to list components that are known but not
     * installed.
     */
    private List<ResolveInfo> getComponentInfoFromPackageManager()
    {
        PackageManager pm = getPackageManager();
        Intent i = new Intent("com.cisco.android.nchs.COMPONENT_ACTIVITY");
        return pm.queryIntentActivities(i, 0);
    }

    private List<NativeComponentInfo> getInstalledComponentInfoList()
    {
        ArrayList<NativeComponentInfo> info = new ArrayList<NativeComponentInfo>();
        for(ComponentManifest manifest:mComponents)
        {
            info.add(getNativeComponentInfoForManifest(manifest));
        }
        return info;
    }

    /**
     * Builds the info for one manifest, falling back to the package name when no label can be
     * found.
     */
    private NativeComponentInfo getNativeComponentInfoForManifest(ComponentManifest manifest)
    {
        String label = getLabelForPackage(manifest.getPackageName());
        if(null == label)
        {
            label = manifest.getPackageName();
        }
        return new NativeComponentInfo(getBaseContext(),
                                       label,
                                       manifest.getMostRecentStatus(getResources()),
                                       manifest.getState(),
                                       manifest.getServiceStates(),
                                       manifest.getPackageName());
    }

    /**
     * Starts from the installed manifests and adds each resolving activity's package once, shown
     * as IDLE, not running and without services.
     */
    private List<NativeComponentInfo> getFullComponentList()
    {
        List<NativeComponentInfo> infoList = getInstalledComponentInfoList();
        List<ResolveInfo> apps = getComponentInfoFromPackageManager();
        for(ResolveInfo r:apps)
        {
            // Package names are compared case-insensitively, so an installed component is not
            // listed twice.
            if(!componentAlreadyInComponentList(r, infoList))
            {
                NativeComponentInfo ni = new NativeComponentInfo(getBaseContext(),
                                                                 r.loadLabel(getPackageManager()).toString(),
                                                                 getResources().getString(R.string.not_running),
                                                                 NCHSState.IDLE,
                                                                 new TreeMap<String, Boolean>(),
                                                                 r.activityInfo.packageName);
                infoList.add(ni);
            }
        }
        return infoList;
    }

    private boolean componentAlreadyInComponentList(ResolveInfo component, List<NativeComponentInfo> list)
    {
        for(NativeComponentInfo info:list)
        {
            if(component.activityInfo.packageName.equalsIgnoreCase(info.getPackageName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the overall state, but only to callers whose uid owns at least one package with a
     * component installed on disk; others get RESULT_PERMISSION_DENIED.
     */
    private NCHSReturnCode getNCHSState(final Credentials creds, final NCHSStateParcel state, final boolean isInProc)
    {
        if(null == state)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"stateParcel was null, returning error");
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }

        // Looked up on the calling thread and captured by the operation.
        final PackageManager pm = getPackageManager();
        Runnable op = new Runnable()
        {
            @SuppressWarnings("boxing")
            @Override
            public void run()
            {
                Object ret[];
                try
                {
                    ret = new Object[2];
                    String[] packages = pm.getPackagesForUid(creds.getUid());
                    if(null == packages)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"caller is not associated with any packages in android, denied");
                        ret[0] = NCHSReturnCode.RESULT_PERMISSION_DENIED;
                        ret[1] = null;
                        setOpResult(ret,isInProc);
                        return;
                    }
                    boolean isNCHSPackage = false;
                    for(String packageID:packages)
                    {
                        if(isNetworkComponentInstalled(packageID))
                        {
                            isNCHSPackage = true;
                            break;
                        }
                    }
                    if(isNCHSPackage)
                    {
                        ret[0] = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
                        ret[1] = getNCHSOverallState();
                        setOpResult(ret,isInProc);
                        return;
                    }
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"caller is not associated with any packages which NCHS manages");
                    ret[0] = NCHSReturnCode.RESULT_PERMISSION_DENIED;
                    ret[1] = null;
                    setOpResult(ret,isInProc);
                }
                catch(Exception e)
                {
                    ret = new Object[2];
                    ret[0] = NCHSReturnCode.RESULT_OPERATION_ERROR;
                    ret[1] = null;
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Exception thrown while in getNCHSState()",e);
                    setOpResult(ret,isInProc);
                }
            }
        };


        // Only a COMPLETED result with a state writes into the caller's parcel; every other code
        // is returned as it is.
        Object[] retArray = (Object[])handleServiceRequest(op, "getNCHSState", isInProc);
        if(retArray == null || retArray[0] == null)
        {
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }

        if((NCHSReturnCode)retArray[0] != NCHSReturnCode.RESULT_OPERATION_COMPLETED)
        {
            return (NCHSReturnCode)retArray[0];
        }
        else
        {
            if(null != retArray[1])
            {
                state.setState((NCHSState) retArray[1]);
            }
            return (NCHSReturnCode)retArray[0];
        }
    }

        /**
         * Reads a service's current state into outState. Null arguments are rejected before
         * posting, and a null operation result (unknown package or service, or timeout) becomes
         * RESULT_OPERATION_ERROR.
         */
        private NCHSReturnCode getNativeServiceState(final Credentials creds, final String packageID, final String serviceName, final NCHSNativeServiceStateParcel outState, final boolean isInProc)
        {
            if (null == outState)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"outState was null, returning error");
                return NCHSReturnCode.RESULT_OPERATION_ERROR;
            }

            if (null == packageID || null == serviceName)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"unexpected null packageId or serviceName");
                return NCHSReturnCode.RESULT_OPERATION_ERROR;
            }

            Runnable op = new Runnable()
            {
                @Override
                public void run()
                {
                    ComponentManifest manifest = getManifestForPackage(packageID);
                    if(null == manifest)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Package : " + packageID + " is not an installed component");
                        setOpResult(null, isInProc);
                        return;
                    }
                    ComponentService service = manifest.getServiceByID(serviceName);
                    if(null == service)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Service: " + serviceName + " does not exist for package: " + packageID);
                        setOpResult(null, isInProc);
                        return;
                    }
                    NCHSNativeServiceState state = service.getState();
                    setOpResult(state, isInProc);
                }
            };
            NCHSNativeServiceState result = (NCHSNativeServiceState)handleServiceRequest(op, "getNativeServiceState",isInProc);
            if (null == result)
            {
                return NCHSReturnCode.RESULT_OPERATION_ERROR;
            }

            outState.setState(result);
            return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }

    /**
     * Rebuilds the notification's text, icon and tap target from the full component list, then
     * schedules one delayed post. Repeated calls within 1 500 ms share that post, which shows the
     * last contents written.
     */
    private void updateStateNotification(String tickerText)
    {
        Resources res = getResources();
        String contentString;
        Intent notificationIntent;
        List<NativeComponentInfo> infoList = getFullComponentList();
        notificationIntent = null;
        // One component shows "label: state" and taps open that package's start intent; several
        // components show the overall state and tap open ComponentStatusActivity; none shows the
        // no-components text.
        if(infoList.size() > 0)
        {
            if(infoList.size() == 1)
            {
                NativeComponentInfo info = infoList.get(0);
                contentString = info.getLabel() + ": " + info.getStateString();
                notificationIntent = info.getPackageStartIntent();
            }
            else
            {
                contentString = res.getString(R.string.overall_status_label) + getStringForState(getNCHSOverallState()) + res.getString(R.string.click_for_details);
            }
        }
        else
        {
            contentString = res.getString(R.string.no_installed_components);
        }
        if(null == notificationIntent)
        {
            notificationIntent = new Intent(this, ComponentStatusActivity.class);
        }
        // Clears any package restriction on the intent before it is wrapped in the PendingIntent.
        notificationIntent.setPackage(null);
        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // Ongoing flag: the user cannot dismiss the notification.
        mStateNotification.flags = Notification.FLAG_ONGOING_EVENT;
        mStateNotification.when = System.currentTimeMillis();
        mStateNotification.icon = getNotificationResource();
        // A null ticker, used by the refreshes after install and similar calls, means no scrolling
        // text.
        mStateNotification.tickerText = tickerText;
        if ("Unknown".equalsIgnoreCase(tickerText))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN,ENTITY_NAME,"Unknown state");
        }

        mStateNotification.setLatestEventInfo(this, res.getString(R.string.nchs_app_name), contentString, pi);

        // Debounce posting of the notification.
        if (!mHandler.hasMessages(POST_NOTIFICATION_MSG))
        {
            mHandler.removeMessages(POST_NOTIFICATION_MSG);
            // Example: updates at 0 ms, 400 ms and 900 ms produce a single post at about 1 500 ms,
            // because the later calls find a message still pending.
            mHandler.sendEmptyMessageDelayed(POST_NOTIFICATION_MSG, NOTIFICATION_DEBOUNCE_TIMEOUT_MS);
        }
    }

    /**
     * Maps the overall state to an icon; states without a case fall back to the idle icon with an
     * error log.
     */
    private int getNotificationResource()
    {
        switch(getNCHSOverallState())
        {
        case ACTIVE:
            return R.drawable.notify_active;
        case IDLE:
            return R.drawable.notify_idle;
        case ATTENTION:
            return R.drawable.notify_attention;
        case ERROR:
            return R.drawable.notify_error;
        case TRANSITION:
            return R.drawable.notify_transition;
        case PAUSED:
            return R.drawable.notify_paused;
        default:
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Unsupported Notification state, returning idle: " + getNCHSOverallState());
            return R.drawable.notify_idle;
        }
    }

    /**
     * IDLE when nothing is installed; otherwise NCHSState.getMostImportantState chooses among the
     * components' states.
     */
    private NCHSState getNCHSOverallState()
    {
        NCHSState state;
        if(mComponents.size() == 0)
        {
            state = NCHSState.IDLE;
        }
        else
        {
            NCHSState[] states = new NCHSState[mComponents.size()];
            for(int i = 0; i < mComponents.size(); ++i)
            {
                states[i] = mComponents.get(i).getState();
            }
            state = NCHSState.getMostImportantState(states);
        }
        return state;
    }

    /**
     * Text for the overall state. PAUSED has no case here, so it shows the idle text, even though
     * getNotificationResource gives it its own icon.
     */
    private String getStringForState(NCHSState state)
    {
        Resources res = getResources();
        switch(state)
        {
        case ACTIVE:
            return res.getString(R.string.state_active);
        case IDLE:
            return res.getString(R.string.state_idle);
        case ATTENTION:
            return res.getString(R.string.state_attention);
        case ERROR:
            return res.getString(R.string.state_error);
        case TRANSITION:
            return res.getString(R.string.state_transition);
        default:
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"unsupported Notification state, returning idle: " + state);
            return res.getString(R.string.state_idle);
        }
    }

    /**
     * Stops one IPC server: request shutdown, interrupt it, then join for at most 5 s; an
     * interrupt while joining is logged and the method returns.
     */
    private void shutdownIIPCServer(IIPCServer server, String name)
    {
        if(null == server)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"shutdownIIPCServer called with null server");
            return;
        }

        if(null == name)
        {
            name = "IPC Server";
        }

        server.shutdownServer();
        server.interrupt();
        try
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,ENTITY_NAME,"shutting down: " + name);
            server.join(SOCKET_SERVER_SHUTDOWN_MILLIS);
        }
        catch (InterruptedException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Interrupted while shutting down:" + name,e);
        }
    }

    /**
     * Registers the server under its name before starting it, so the receiver can find it as soon
     * as it runs.
     */
    private void startAndManageIIPCServer(IIPCServer server, String name)
    {
        mIPCServers.put(name, server);
        server.start();
    }

    /**
     * Startup order: load installed manifests from disk, set up the certificate store seed and
     * signing certificate, register receivers, start run-at-startup services, start the IPC
     * servers and wait briefly for them, then build the notification and apply the icon and boot
     * settings.
     */
    @Override
    public void onCreate()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        super.onCreate();

        // Acquire shared global helper.
        ((GlobalAppHelpers)this.getApplication()).acquireResources(this);

        // The service is passed twice, once as a Context and once as the
        // IComponentPropertyManager.
        mCertMgr = new CertificateManager(this, this);

        //look up installed components
        File filesDir = getFilesDir();
        for(File f:filesDir.listFiles())
        {
            // Only directories that contain services.xml are parsed. A null uid is passed, so
            // reloaded manifests lack the ANDROID_PARENT_APP_USER_ID property that install sets.
            if(!f.isDirectory() || !isNetworkComponentInstalled(f.getName()))
            {
                continue;
            }
            //TODO ensure we don't need a uid here
            ComponentManifest manifest = parseComponentManifest(f.getName(),null);
            if(null == manifest)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not parse manifest for: " + f.getName());
                continue;
            }
            mComponents.add(manifest);
        }

        //get device ID for seeding the keychain
        mDevMgr = new DeviceInfoManager(this);
        // Refreshes the saved device info before reading the current ID and the two older-format
        // IDs used for seed migration.
        mDevMgr.refreshSavedDeviceInfo();
        String newSeed = mDevMgr.GetDeviceID();
        String oldSeed_R25 = mDevMgr.getRel25DeviceID();
        String oldSeed_R24 = mDevMgr.GetRelease24DeviceID();
        mCertMgr.setKeystorePath(filesDir.getAbsolutePath());

        // Without a device ID, the fixed fallback seed is used, saved in DeviceInfoManager and
        // recorded in the "DeviceInfo" preferences.
        if(null == newSeed)
        {
            // Fall back to the default seed.
            newSeed = DEFAULT_SEED;
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN,ENTITY_NAME,"could not generate device-id as cert store access seed");
            /* store the default seed to prefs */
            mDevMgr.setDeviceID(newSeed);
            SharedPreferences sharedPrefs = this.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(DEFUALT_SEED_USED, newSeed);
            editor.commit();
        }

        // Tries to move the store from the R25-format seed first, then from the R24 one, through
        // short-circuit evaluation; if neither update succeeds, the new seed is simply set.
        if(!mCertMgr.updatePasswordSeed(oldSeed_R25, newSeed) && !mCertMgr.updatePasswordSeed(oldSeed_R24, newSeed))
        {
            mCertMgr.setPasswordSeed(newSeed);
        }

        // Initialize certificate signing certificate.
        try {
            // The code-signing certificate is read from the app's assets; a bad or missing asset
            // is only logged.
            InputStream inStream = getAssets().open(CODE_SIGNING_DER_ASSET);
            if(!mCertMgr.initializeSigningCert(inStream))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,
                        "bad code-signing asset=" + CODE_SIGNING_DER_ASSET);
            }
        } catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,
                    "failed to open asset=" + CODE_SIGNING_DER_ASSET, e);
        }

        initGlobalPackageEventBroadcastReceiver();
        launchRunAtStartupServices();

        /* Initialize the IPC Servers */
        int NUM_SERVERS = 3;
        // The latch count must match the number of servers started below, since each server counts
        // down once through mIpcServerCB.
        mServicesLatch = new CountDownLatch(NUM_SERVERS);
        startAndManageIIPCServer(new NCHSIPCServer(this, "com.cisco.android.nchs", mIpcServerCB), "com.cisco.android.nchs");
        startAndManageIIPCServer(new NCSSIPCServer("com.cisco.android.ncss", mCertMgr, mDevMgr, this, mIpcServerCB), "com.cisco.android.ncss");
        startAndManageIIPCServer(new IPCBroadcastServerImpl(this, "com.cisco.android.ncss.broadcast", mIpcServerCB), "com.cisco.android.ncss.broadcast");
        try
        {
            // Blocks the main thread for at most 1 s; a timeout is logged and startup continues.
            boolean finished = mServicesLatch.await(WAIT_SERVER_START_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if(!finished)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Timed out waiting for servers to start");
            }
        }
        catch (InterruptedException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception.", e);
        }

        // Must be created before updateStateNotification, which writes into this object.
        mStateNotification = new Notification();
        updateStateNotification(null);

        // updateConfigDisplayIcon changes the foreground state only when visibility changes;
        // updateDisplayIcon then applies it unconditionally so the initial state is set.
        updateConfigDisplayIcon();
        updateDisplayIcon();
        updateBootLaunch();

        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Service started.");
    }

    /**
     * Initialized when the service object is constructed, before onCreate passes it to the
     * servers; its callback depends on mServicesLatch having been created first.
     */
    private IIPCServer.IIPCServerCB mIpcServerCB = new IIPCServer.IIPCServerCB()
    {
        @Override
        public void onIPCServerStarted()
        {
            mServicesLatch.countDown();
        }
    };

    /**
     * Tear-down order: leave the foreground, cancel pending handler messages, stop native
     * services, shut down IPC servers, unregister receivers, release helpers, then terminate the
     * app if a shutdown was requested.
     */
    @Override
    public void onDestroy()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy()");

        // stopForeground may throw here; don't crash.
        try {
            // A NullPointerException here is caught and logged so that the rest of tear-down still
            // runs.
            stopForeground(true);
        } catch(NullPointerException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "NullPointerException when trying to stop NHCS from foreground");
        }

        // Remove any outstanding messages on our handler.
        mHandler.removeMessages(POST_NOTIFICATION_MSG);
        mHandler.removeMessages(CERT_TIMEOUT_MSG);

        // Stop failures are only logged; tear-down continues either way.
        stopAllRunningServices();
        for(Map.Entry<String, IIPCServer> entry:mIPCServers.entrySet())
        {
            shutdownIIPCServer(entry.getValue(), (entry.getKey() + " IPC Server"));
        }

        unregisterReceiver(mGlobalPackageEventReceiver);
        unregisterReceiver(mNCHSPackageEventReceiver);

        // Release global helper since we're finished here.
        ((GlobalAppHelpers)this.getApplication()).releaseResources(this);

        super.onDestroy();

        // Terminate the application after a requested shutdown.
        if (mShutdownInProgress) {
            ((GlobalAppHelpers)this.getApplication()).Terminate();
        }
    }

    /**
     * Returns the support-service stub when the intent action equals that interface's class name,
     * and the host-service stub for any other action, including null.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        if(INetworkComponentSupportService.class.getName().equals(intent.getAction()))
        {
            return mNCSS;
        }
        return mNCHS;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(null != intent)
        {
            if(null != intent.getAction())
            {
                if(ACTION_CERT_IMPORT_RESULT.equals(intent.getAction()))
                {
                    onCertImportFinished(intent);
                }
                else
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Unexpected onStartCommand action: " + intent.getAction());
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Finishes a keychain import on a new thread. The result is then handed to mHandler, which
     * invokes the pending callback, cancels the timeout and clears the callback.
     */
    private void onCertImportFinished(final Intent intent)
    {
        final Thread importThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                NCHSReturnCode code;
                NCHSReturnCodeParcel retCodeParcel =
                        (NCHSReturnCodeParcel)intent.getParcelableExtra(EXTRA_CERT_IMPORT_RESULT_CODE);
                if(null == retCodeParcel)
                {
                    code = NCHSReturnCode.RESULT_OPERATION_FAILED;
                }
                else
                {
                    code = retCodeParcel.getCode();
                }
                byte[] certHash = new byte[0];
                // Starts as an empty array, so failures report a zero-length hash; an empty hash
                // from importCertFromSystem turns the code into FAILED.
                if(NCHSReturnCode.RESULT_OPERATION_COMPLETED == code)
                {
                    String certAlias = intent.getStringExtra("cert_alias");
                    certHash = mCertMgr.importCertFromSystem(certAlias);
                    if(0 == certHash.length)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importCertFromSystem failed");
                        code = NCHSReturnCode.RESULT_OPERATION_FAILED;
                    }
                }
                final NCHSReturnCode finalRetCode = code;
                final byte[] finalCertHash = certHash;
                // Delivered on the main thread, where the timeout handler also reads and clears
                // the callback; if the timeout already fired, the callback is null and only a log
                // line results.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if(null == mImportClientCertCallback)
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                        "No callback to receive cert import result.");
                                return;
                            }
                            mImportClientCertCallback.OnImportCompleted(
                                    new NCHSReturnCodeParcel(finalRetCode),
                                    finalCertHash);
                        }
                        catch (RemoteException e)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "OnImportCompleted failed.", e);
                        }
                        finally
                        {
                            // Runs in finally, so the timeout is cancelled and the next import
                            // unblocked even when the remote callback throws.
                            mHandler.removeMessages(CERT_TIMEOUT_MSG);
                            mImportClientCertCallback = null;
                        }
                    }
                });
            }
        });
        importThread.start();
    }

    /**
     * Reads the package's data.dat as a serialized TreeMap; returns null if the file is missing or
     * cannot be read or deserialized.
     */
    @SuppressWarnings("unchecked")
    @Override
    public TreeMap<String, String> LoadProperties(String packageID)
    {
        TreeMap<String, String> props = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        File dataFile = getDataFileForPackage(packageID);
        try
        {
            fis = new FileInputStream(dataFile);
            ois = new ObjectInputStream(fis);
            // Unchecked cast: a file holding another Serializable type throws ClassCastException
            // here, which none of the catch clauses handle.
            props = (TreeMap<String, String>) ois.readObject();
        }
        catch(FileNotFoundException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, dataFile.getAbsolutePath() + " does not exist");
            props = null;
        }
        catch (ClassNotFoundException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to deserialize " + dataFile.getAbsolutePath() + ". Existing connections will be overwritten", e);
        }
        catch(IOException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IO exception on loading properties", e);
            props = null;
        }
        finally
        {
            if(null != ois)
            {
                try
                {
                    ois.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            if(null != fis)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }

        return props;
    }

    /**
     * Writes properties to the package's data.dat, replacing any earlier contents, and returns
     * true only once writeObject finishes.
     */
    @Override
    public boolean SaveProperties(String packageID, Serializable properties)
    {
        boolean saved = false;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        File dataFile = getDataFileForPackage(packageID);
        try
        {
            // getDataFileForPackage has already created the data directory, so the file can be
            // created here.
            fos = new FileOutputStream(dataFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(properties);
            saved = true;
        }
        catch(FileNotFoundException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, dataFile.getAbsolutePath() + " does not exist");
        }
        catch(IOException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IO excepction on saving connection list", e);
        }
        finally
        {
            if(null != oos)
            {
                try
                {
                    oos.close();
                }
                catch(IOException e)
                {
                    // ignore
                }
            }
            if(null != fos)
            {
                try
                {
                    fos.close();
                }
                catch(IOException e)
                {
                    // ignore
                }
            }
        }

        return saved;
    }

    /**
     * Runs the device-support check through the request path and treats a null result, such as a
     * timeout, as unsupported.
     */
    private boolean isDeviceSupported(final boolean isInProc)
    {
        Runnable op = new Runnable()
        {
            @Override
            public void run()
            {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,"isDeviceSupported");
                setOpResult(isDeviceSupported(), isInProc);
            }
        };
        Boolean ret = (Boolean) handleServiceRequest(op,"isDeviceSupported",isInProc);

        /* like all good bools, they start false.. */
        boolean supported = false;
        if(null == ret)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Unexpected null return value from isDeviceSupported");
        }
        else
        {
            supported = ret;
        }
        return supported;
    }

    /**
     * Supported means Prerequisites reports any level other than NO_PRIVS.
     */
    private boolean isDeviceSupported()
    {
        return (Prerequisites.CheckPrerequisites(this) != Prerequisites.Permissions.NO_PRIVS);
    }

    /**
     * Same pattern as isDeviceSupported, but reports whether DeviceInfoManager has a device ID.
     */
    private boolean isDeviceInfoAvailable(final boolean isInProc)
    {
        Runnable op = new Runnable()
        {
            @Override
            public void run()
            {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,"isDeviceInfoAvailable");
                setOpResult(isDeviceInfoAvailable(), isInProc);
            }
        };
        Boolean ret = (Boolean) handleServiceRequest(op,"isDeviceInfoAvailable",isInProc);

        /* like all good bools, they start false.. */
        boolean supported = false;
        if(null == ret)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Unexpected null return value from isDeviceInfoAvailable");
        }
        else
        {
            supported = ret;
        }
        return supported;
    }

    /**
     * Starts one keychain import: rejects a second while one is pending, requires API 14, launches
     * ImportCertFromSystemActivity, schedules a 2-minute timeout and stores the callback.
     */
    private NCHSReturnCode importClientCertFromKeyChain(final boolean isInProc, final IImportClientCertCB callback)
    {
        Runnable op = new Runnable()
        {
            @Override
            public void run()
            {
                if(null != mImportClientCertCallback)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Another import is in progress.");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_BLOCKED, isInProc);
                    return;
                }

                // ICE_CREAM_SANDWICH is API level 14; older releases get
                // RESULT_OPERATION_NOT_SUPPORTED.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Importing client certificates from system is only supported on API 14+.");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_NOT_SUPPORTED, isInProc);
                    return;
                }

                Intent intent = new Intent(NetworkComponentHostService.this, ImportCertFromSystemActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The timeout fires after 120 000 ms unless onCertImportFinished removes the
                // message first.
                mHandler.sendEmptyMessageDelayed(CERT_TIMEOUT_MSG, CERT_TIMEOUT_MS);
                mImportClientCertCallback = callback;
                setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
            }
        };
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(op,"importClientCert",isInProc);
        if(null == ret)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,"Unexpected null in importClientCert");
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    private boolean isDeviceInfoAvailable()
    {
        String id = mDevMgr.GetDeviceID();
        return (id != null);
    }

    /**
     * Service processes start as root only when Prerequisites reports root privileges.
     */
    private boolean isRootLaunchRequired()
    {
        Prerequisites.Permissions priv = Prerequisites.CheckPrerequisites(this);
        return (priv == Prerequisites.Permissions.HAVE_ROOT_PRIVS);
    }

    /**
     * Combines a boolean property across all components. Any component without the property gives
     * defVal. Otherwise !defVal comes back only when every component holds exactly that value,
     * ignoring case.
     */
    private boolean getBooleanPropertySummary(String propertyName, boolean defVal)
    {
        ComponentManifest manifest;
        String packageId;
        String value;

        if(0 == mComponents.size())
        {
            // No components, so fall back to the default.
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                    "getBooleanPropertySummary: " + propertyName + "=" + defVal + " -- no components!");
            return defVal;
        }

        // BootLaunch (defVal false) example: "true" and "TRUE" give true; "true" and "yes" give
        // false at the second component. HideIcon (defVal true): "false" and "false" give false;
        // "false" and "maybe" give true.
        for(ComponentManifest m:mComponents)
        {
            manifest = m;
            packageId = manifest.getPackageName();
            value = manifest.getProperty(propertyName);

            // Return the default if we don't have the property.
            if (null == value)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                        "getBooleanPropertySummary: " + propertyName + "=" + defVal + " -- failed to get property for " + packageId);
                return defVal;
            }

            // With defVal=true, any value other than "false" yields true.
            if(defVal && (0 != STRING_FALSE.compareToIgnoreCase(value)))
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                        "getBooleanPropertySummary: " + propertyName + "=true -- string=" + value + " for " + packageId);
                return true;
            }
            else
            {
                // With defVal=false, any value other than "true" yields false.
                if(!defVal && (0 != STRING_TRUE.compareToIgnoreCase(value)))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                            "getBooleanPropertySummary: " + propertyName + "=false -- string=" + value + " for " + packageId);
                    return false;
                }
            }
        }

        AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                "getBooleanPropertySummary: " + propertyName + "=" + !defVal + " -- all " + mComponents.size() + " components agree");
        return !defVal;
    }

    /**
     * Static so that code without a service instance can check the boot marker file given the
     * files directory path.
     */
    public static final boolean GetLaunchAtBootup(String directory)
    {
        File bootfile = new File(directory + File.separator + BOOT_FILE_NAME);
        return bootfile.exists();
    }

    /**
     * Brings the boot marker file in line with the aggregate BootLaunch setting; returns true when
     * nothing needed to change.
     */
    private boolean updateBootLaunch()
    {
        boolean bootlaunch = calculateBootLaunch();
        File bootfile = new File(getFilesDir() + File.separator + BOOT_FILE_NAME);
        boolean updated = true;
        if(!bootlaunch && bootfile.exists())
        {
            updated = bootfile.delete();
        }
        else if(bootlaunch && !bootfile.exists())
        {
            try {
                updated = bootfile.createNewFile();
            } catch (IOException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "updateBootLaunch: got IOException creating file: " + e.getMessage());
                updated = false;
            }
        }
        return updated;
    }

    private boolean calculateBootLaunch()
    {
        return getBooleanPropertySummary(NCHS_PROPERTY_KEY_BOOTLAUNCH, DEFAULT_BOOTLAUNCH);
    }

    /**
     * The icon shows if the configuration asks for it or if any component has asked for
     * notifications.
     */
    private boolean shouldDisplayIcon()
    {
        return mDisplayNotificationConfig || (0 != mNotificationPackages.size());
    }

    /**
     * Applies visibility at once. Hiding also cancels a pending debounced post, which would
     * otherwise bring the service back to the foreground.
     */
    private void updateDisplayIcon()
    {
        if(shouldDisplayIcon())
        {
            startForeground(NCHS_FOREGROUND_SERVICE_ID, mStateNotification);
        }
        else
        {
            stopForeground(true);
            mHandler.removeMessages(POST_NOTIFICATION_MSG);
        }
    }

    /**
     * Records whether a component's subcomponent wants the notification icon, after the installed
     * and authorization checks. The result name in the log is "updateComponentState".
     */
    private NCHSReturnCode setDisplayNotifications(final Credentials creds, final String packageID, final String key, final boolean showNotifications, final boolean isInProc)
    {
        Runnable displayIconCmd = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }

                    if(!isNetworkComponentInstalled(packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Package: " + packageID + " is not installed, cannot continue with uninstall");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    if(creds.getUid() != Process.myUid() && !isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }

                    // Normalize hash key to include the subcomponent.
                    final String completeKey = packageID + "/" + key;
                    // Example: packageID "com.x" with key "main" gives "com.x/main", the form
                    // stopComponent later matches on; a null key gives "com.x/null".
                    setOpResult(setDisplayNotifications(completeKey, showNotifications), isInProc);
                    return;
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Exception thrown in getNetworkComponentProperty()", e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(displayIconCmd,"updateComponentState",isInProc);
        if (null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Adds or removes the key (the set ignores duplicates) and changes the foreground state only
     * when overall visibility flips.
     */
    private NCHSReturnCode setDisplayNotifications(String key, boolean showNotifications)
    {
        boolean origShown = shouldDisplayIcon();
        if (showNotifications)
        {
            mNotificationPackages.add(key);
        }
        else
        {
            mNotificationPackages.remove(key);
        }

        if (origShown != shouldDisplayIcon())
        {
            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                                        "setDisplayNotifications: updated '" + key + "' for a total of " + mNotificationPackages.size());
            updateDisplayIcon();
        }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * Recomputes the configured icon setting from the components' HideIcon properties and changes
     * the foreground only if visibility flips; it returns true in every case.
     */
    private boolean updateConfigDisplayIcon()
    {
        boolean oldShown = shouldDisplayIcon();
        mDisplayNotificationConfig = calculateConfigDisplayIcon();

        if (oldShown != shouldDisplayIcon())
        {
            updateDisplayIcon();
        }

        return true;
    }

    /**
     * HideIcon is inverted: the icon is requested only when the aggregate says not hidden.
     */
    private final boolean calculateConfigDisplayIcon()
    {
        return !getBooleanPropertySummary(NCHS_PROPERTY_KEY_HIDEICON, DEFAULT_HIDEICON);
    }

    /**
     * Adds a binder listener to a RemoteCallbackList after checks on the handler thread. A null
     * listener is rejected before anything is posted, and registration is refused once shutdown
     * has started.
     */
    private <T extends IInterface> NCHSReturnCode registerListener(final Credentials creds,
                                                                   final String packageID,
                                                                   final String description,
                                                                   final RemoteCallbackList<T> callbackList,
                                                                   final T listener,
                                                                   final boolean isInProc)
    {

        if (null == listener)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "Unexpected null " + IInterface.class.getSimpleName() + " for " + description);
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        final String opName = "register " + description + " listener"; // For internal logging purposes only.

        Runnable opRegisterCmd = new Runnable()
        {
            @Override
            public void run()
            {
                if (mShutdownInProgress)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "cannot register due to pending shutdown");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }

                if (null == packageID || packageID.equals(""))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                    return;
                }

                if (!isNetworkComponentInstalled(packageID))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "Package: " + packageID + " is not installed, cannot continue with " + description + " register");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }

                if (creds.getUid() != Process.myUid() && !isCallerAuthorizedForPackage(creds, packageID))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                    setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                    return;
                }

                // RemoteCallbackList.register returns false when the list will not accept the
                // callback; that maps to FAILED.
                boolean stat = callbackList.register(listener);
                if(!stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "callback could not be registered");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }

                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "success for " + opName);
                setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opRegisterCmd, opName, isInProc);
        if (null == ret)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "handleServiceRequest for " + opName + " failed");
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Removes a binder listener. During shutdown it reports success without removing anything, so
     * clients can unbind cleanly.
     */
    private <T extends IInterface> NCHSReturnCode unregisterListener(final Credentials creds,
                                                                     final String packageID,
                                                                     final String description,
                                                                     final RemoteCallbackList<T> callbackList,
                                                                     final T listener,
                                                                     final boolean isInProc)
    {

        if (null == listener)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null " +
                                   IInterface.class.getSimpleName() + " for " + description);
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        final String opName = "unregister " + description + " listener"; // For internal logging purposes only.

        Runnable opUnregisterCmd = new Runnable()
        {
            @Override
            public void run()
            {
                if (mShutdownInProgress)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "ignoring unregister during shutdown");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                    return;
                }

                if (null == packageID || packageID.equals(""))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "PackageName was null or empty, failure");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                    return;
                }

                if (!isNetworkComponentInstalled(packageID))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "Package: " + packageID + " is not installed, cannot continue with " + description + " register");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }

                if (creds.getUid() != Process.myUid() && !isCallerAuthorizedForPackage(creds, packageID))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                    setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                    return;
                }

                // Returns false when the listener was not registered, which maps to FAILED.
                boolean stat = callbackList.unregister(listener);
                if (!stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "callback could not be unregistered");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }

                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "success for " + opName);
                setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode) handleServiceRequest(opUnregisterCmd, opName, isInProc);
        if (null == ret)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "handleServiceRequest for " + opName + " failed");
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Starts service shutdown on request of an installed, authorized package; callers with this
     * service's own uid skip the ownership check.
     */
    private NCHSReturnCode initiateShutdown(final Credentials creds, final String packageID, final String message, final boolean isInProc)
    {

        Runnable initShutdownCmd = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(null == packageID || packageID.equals(""))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    if(!isNetworkComponentInstalled(packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Package: " + packageID + " is not installed, cannot continue with uninstall");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    if((creds.getUid() != Process.myUid()) && !isCallerAuthorizedForPackage(creds, packageID))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    setOpResult(initiateShutdown(message), isInProc);
                }
                catch(Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Exception thrown in getNetworkComponentProperty()",e);
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR,isInProc);
                }
            }
        };

        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(initShutdownCmd, "initiateShutdown", isInProc);
        if (null == ret)
        {
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }

    /**
     * Marks shutdown, asks the system to stop the service, and tells every registered shutdown
     * listener; a second call returns COMPLETED and does nothing.
     */
    private NCHSReturnCode initiateShutdown(String message)
    {
        if (mShutdownInProgress)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "initiateShutdown: already in progress");
            return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }

        // Mark the shutdown; it completes once the last client unbinds.
        mShutdownInProgress = true;
        // A started service that still has bound clients is not destroyed until they unbind;
        // onUnbind calls stopSelf again to finish.
        stopSelf();

        // Send shutdown callback to listeners, if any.  They are just notified.
        try {
            // beginBroadcast and finishBroadcast must be paired; each listener's exception is
            // caught inside the loop so the rest are still notified.
            int n = mShutdownListenerList.beginBroadcast();

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "initiateShutdown: broadcasting '" + message + "' to " + n + " listeners");
            for (int i=0; i<n; i++) {
                try {
                    mShutdownListenerList.getBroadcastItem(i).NCHSShutdownCB(message);
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "RemoteException occurred when attempting to deliver NCHSShutdownCB");
                } catch (Exception e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Exception occurred when attempting to deliver NCHSShutdownCB");
                }
            }
            mShutdownListenerList.finishBroadcast();
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "unexpected exception thrown why trying to Broadcast NCHSShutdownCB", e);
        }

        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }

    /**
     * Called when the last client unbinds. During shutdown it stops the service again, letting
     * onDestroy run and terminate the app.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        if (!mShutdownInProgress)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "onUnbind: last client unbound");
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "onUnbind: last client unbound -- completing shutdown");
            stopSelf();
        }
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;    // Allow rebinds.
    }

    /**
     * Host-service binder stub. Most methods wrap the binder caller's pid and uid (the uid also
     * serves as gid) in Credentials and choose the synchronous or posted path with
     * isBinderRequestInProc.
     */
    private INetworkComponentHostService.Stub mNCHS = new INetworkComponentHostService.Stub()
    {
        @Override
        public NCHSReturnCodeParcel GetNetworkComponentProperty(String packageID, String key,
                StringBuilderParcel value) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(getNetworkComponentProperty(creds,packageID,key,value,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel InstallNetworkComponent(String packageID,
                String packageComponentArchivePath, String signaturePath, int uid)
                throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(installNetworkComponent(creds,packageID,packageComponentArchivePath,signaturePath,uid,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel IsNativeServiceRunning(String packageID, String serviceName) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(isNativeServiceRunning(creds,packageID,serviceName,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel IsNetworkComponentInstalled(String packageID) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(isNetworkComponentInstalled(creds,packageID,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel SetNetworkComponentProperty(String packageID, String key,
            String value) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(setNetworkComponentProperty(creds,packageID,key,value,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel StartNativeService(String packageID, String serviceName) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(startNativeService(creds,packageID,serviceName,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel StopNativeService(String packageID, String serviceName) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(stopNativeService(creds,packageID,serviceName,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel UninstallNetworkComponent(String packageID) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            // Binder uninstalls always preserve the component's data directory.
            return new NCHSReturnCodeParcel(uninstallNetworkComponent(creds,packageID,/*preserveData*/true,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel UpdateComponentState(String packageID, String state,
            NCHSStateParcel stateType) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(updateComponentState(creds,packageID,state,stateType,isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel SetDisplayNotifications(String packageID, String activity, boolean showNotifications)
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(setDisplayNotifications(creds, packageID, activity, showNotifications, isBinderRequestInProc()));
        }

        @Override
        public NativeComponentInfo[] GetAllComponentInfo() throws RemoteException
        {
            // Passes the array through unchanged, so a remote caller can receive null after a
            // timeout.
            return getAllComponentInfo(isBinderRequestInProc());
        }

        @Override
        public NCHSReturnCodeParcel GetNCHSState(NCHSStateParcel stateType)
                throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(getNCHSState(creds, stateType, isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel GetNativeServiceState(String packageID, String serviceName,
                NCHSNativeServiceStateParcel outState) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(getNativeServiceState(creds, packageID, serviceName, outState, isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel IsDeviceSupported() throws RemoteException
        {
            return new NCHSReturnCodeParcel(isDeviceSupported(isBinderRequestInProc()) ?
                                            NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                                            NCHSReturnCode.RESULT_OPERATION_FAILED);
        }

        @Override
        public NCHSReturnCodeParcel IsDeviceInfoAvailable() throws RemoteException
        {
            return new NCHSReturnCodeParcel(isDeviceInfoAvailable(isBinderRequestInProc()) ?
                                            NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                                            NCHSReturnCode.RESULT_OPERATION_FAILED);
        }

        @Override
        public NCHSReturnCodeParcel RegisterShutdownListener(String packageID, INCHSShutdownListener cb)
                throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(registerListener(creds, packageID, "shutdown",
                                            mShutdownListenerList, cb, isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel UnregisterShutdownListener(String packageID, INCHSShutdownListener cb)
                throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(unregisterListener(creds, packageID, "shutdown", mShutdownListenerList, cb, isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel ShutdownService(String packageID, String message) throws RemoteException
        {
            Credentials creds = new Credentials(getCallingPid(), getCallingUid(), getCallingUid());
            return new NCHSReturnCodeParcel(initiateShutdown(creds, packageID, message, isBinderRequestInProc()));
        }

        @Override
        public INetworkComponentSupportService GetNCSS()
            throws RemoteException
        {
            // Hands out the support-service stub so clients bound to the host service can reach it
            // without binding again.
            return mNCSS;
        }
    };
    /** This is our implementation of the interface to the certificate manager. */
    private INetworkComponentSupportService.Stub mNCSS = new INetworkComponentSupportService.Stub()
    {

        // These support-service methods call the managers directly on the binder thread, without
        // handleServiceRequest, except RequestClientCertFromSystem.
        @Override
        public String GetDeviceID()
        {
            return mDevMgr.GetDeviceID();
        }

        @Override
        public void SafeActivated()
        {
            mCertMgr.setSafe();
        }

        // Imports each DER certificate of a chain into the manager's trusted store for the
        // first-checked store value or ALL; ALL does not touch the system store. SYSTEM returns
        // NOT_SUPPORTED.
        @Override
        public NCHSReturnCodeParcel ImportServerCertificateChain(NCHSCertStoreParcel store,
                                                                 CertificateChain serverCertChain,
                                                                 String certGroupId,
                                                                 String category)
            throws RemoteException
        {
            NCHSReturnCode returnCode = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
            if(NCHSCertStore.ANYCONNECT == store.getStore() ||
               NCHSCertStore.ALL == store.getStore())
            {
                if(NCHSCertStore.ALL == store.getStore())
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                            "Certificate chain will only be imported to the AnyConnect store");
                }
                // Stops at the first certificate that cannot be parsed or imported; certificates
                // imported before it stay imported.
                for(byte[] derBlob:serverCertChain.getDerEncodedCerts())
                {
                    // Convert to X509 certificate.
                    X509Certificate cert = CertificateManager.derToX509Certificate(derBlob);
                    if(null == cert)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "importTrustedCertificate: failed to parse certificate");
                        return new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_FAILED);
                    }
                    // Import into AnyConnect store.
                    NCHSReturnCode imported = mCertMgr.importTrustedCertificate(cert, certGroupId, category);
                    // Duplicates do not stop the loop. Example: a 3-certificate chain whose second
                    // certificate exists returns RESULT_CERTIFICATE_ALREADY_EXISTS after importing
                    // the other two.
                    if(NCHSReturnCode.RESULT_CERTIFICATE_ALREADY_EXISTS == imported)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "importTrustedCertificate: certificate already exists");
                        returnCode = NCHSReturnCode.RESULT_CERTIFICATE_ALREADY_EXISTS;
                    }
                    else if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != imported)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "importTrustedCertificate: failed to import certificate");
                        return new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_FAILED);
                    }
                }
            }
            if(NCHSCertStore.SYSTEM == store.getStore())
            {
                // Operation only supports ANYCONNECT store and ALL stores.
                return new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_NOT_SUPPORTED);
            }

            return new NCHSReturnCodeParcel(returnCode);
        }

        // Returns a CertOpCode ordinal instead of a parcel. ALL imports into the manager's store
        // first and then asks for the system-store import; SYSTEM does only the system step.
        @Override
        public int ImportServerCertificate(NCHSCertStoreParcel store, ByteArrayParcel derBlob,
                String certName, final Intent resultIntent, String certGroupId, String category)
            throws RemoteException
        {
            if(null == store || null == store.getStore())
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Certificate store is null");
                return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
            }

            if(null == derBlob || null == derBlob.getPayload())
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Nothing to import. Certificate is null.");
                return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
            }

            if(NCHSCertStore.ANYCONNECT == store.getStore() ||
               NCHSCertStore.ALL == store.getStore())
            {
                // Convert to X509 certificate.
                X509Certificate cert =
                        CertificateManager.derToX509Certificate(derBlob.getPayload());
                if(null != cert)
                {
                    NCHSReturnCode imported = mCertMgr.importTrustedCertificate(cert, certGroupId,
                            category);
                    // Unlike chain import, an existing certificate counts as success here, so ALL
                    // still goes on to the system step.
                    if((NCHSReturnCode.RESULT_OPERATION_COMPLETED != imported) &&
                       (NCHSReturnCode.RESULT_CERTIFICATE_ALREADY_EXISTS != imported))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "importTrustedCertificate: failed to import certificate");
                        return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
                    }
                }
                else
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "importTrustedCertificate: failed to parse certificate");
                    return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
                }
            }
            // The system step returns the manager's CertOpCode, which may reflect a user prompt
            // driven by resultIntent.
            if(NCHSCertStore.SYSTEM == store.getStore() ||
               NCHSCertStore.ALL == store.getStore())
            {
                // Ask user to import certificate.
                return mCertMgr.importServerCertificateToSystemStore(
                        derBlob.getPayload(), certGroupId, certName, resultIntent).ordinal();
            }
            else
            {
                // Success, no system import or successful AnyConnect only import.
                return CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal();
            }
        }

        // Puts the device-admin client certificates, as a PKCS#12 blob protected by password, into
        // the caller's parcel. Null output or any keystore, certificate or I/O exception returns
        // RESULT_OPERATION_ERROR.
        @Override
        public NCHSReturnCodeParcel GetDeviceAdminPKCS12ClientCertificates(String password,
                ByteArrayParcel outPkcs12Blob)
        {
            // Enumerate PKCS12 client certificates.
            byte[] pkcs12Blob;
            try
            {
                pkcs12Blob = mCertMgr.enumerateDeviceAdminClientCerts(password);
                if(null == pkcs12Blob)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "Empty device admin p12 file!");
                    return new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_ERROR);
                }

                outPkcs12Blob.setPayload(pkcs12Blob);
                return new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            }
            catch (UnrecoverableKeyException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Unexpected UnrecoverableKeyException when calling enumerateDeviceAdminClientCerts", e);
            }
            catch (KeyStoreException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Unexpected KeyStoreException when calling enumerateDeviceAdminClientCerts", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Unexpected NoSuchAlgorithmException when calling enumerateDeviceAdminClientCerts", e);
            }
            catch (CertificateException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Unexpected CertificateException when calling enumerateDeviceAdminClientCerts", e);
            }
            catch (IOException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected IOException when calling enumerateDeviceAdminClientCerts", e);
            }
            return new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_ERROR);
        }

        // Imports a PKCS#12 bundle into the manager's store and then, for SYSTEM or ALL, into the
        // system store. A null result or an UnrecoverableKeyException from the first step returns
        // the failure ordinal before the system step.
        @Override
        public int ImportPKCS12ClientCertificates(NCHSCertStoreParcel store, byte[] pkcs12,
                String password, String name, Intent resultIntent, String certGroupId,
                String category)
        {
            if(NCHSCertStore.ANYCONNECT == store.getStore() ||
                NCHSCertStore.ALL == store.getStore())
            {
                // Import into AnyConnect store.
                try
                {
                    X509Certificate[] importedCerts = mCertMgr.importPkcs12ClientCert(
                            pkcs12, password, certGroupId, category);
                    if(null == importedCerts)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Failed to import PCKS client certificate");
                        return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
                    }
                }
                catch (UnrecoverableKeyException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "Exception importing PCKS client certificate", e);
                    return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
                }
            }
            // Only the first store value reaches this early success; SYSTEM and ALL fall through
            // to the system-store import below.
            if(NCHSCertStore.SYSTEM != store.getStore() &&
               NCHSCertStore.ALL != store.getStore())
            {
                // Success, no system import or successful AnyConnect only import.
                return CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal();
            }

            // Ask user to import certificate.
            return mCertMgr.importClientCertificatesToSystemStore(
                pkcs12, password, certGroupId, name, resultIntent).ordinal();
        }

        // Copies a client certificate from the system keychain by alias into the manager's store.
        // A SYSTEM-only request has nothing to copy and reports success.
        @Override
        public int ImportAliasCertificate(NCHSCertStoreParcel store, String alias)
        {
            // Import the client certificate into the AnyConnect store.
            if(NCHSCertStore.ANYCONNECT == store.getStore() ||
               NCHSCertStore.ALL == store.getStore())
            {
                try
                {
                    // Import client cert from the system keychain to AnyConnect.
                    byte[] certHash = mCertMgr.importCertFromSystem(alias);
                    if(0 == certHash.length)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                               "importCertFromSystem failed");
                        return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
                    }
                }
                catch (Exception e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "Exception importing Cert from System alias", e);
                    return CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal();
                }
            }
            // Nothing to import to the system store since we're getting this from the system
            // keychain.

            return CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal();
        }

        @Override
        public List<String> GetAliasList(String category)
        {
            return mCertMgr.getAliasListFromID(category);
        }

        // Converts and sorts the chain, then returns the manager's verification code; a conversion
        // exception returns -1.
        @Override
        public int VerifyServerCertificateChain(CertificateChain serverCertChain)
            throws RemoteException
        {
            X509Certificate[] chain;
            try
            {
                 chain = convertToX509Array(serverCertChain);
            }
            catch (Exception e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Exception converting x509 array", e);
                return -1;
            }
            return mCertMgr.verifyX509ServerCert(chain);
        }

        @Override
        public int VerifyServerCertificateChainForHostname(CertificateChain certChain,
                                                           String serverName)
            throws RemoteException
        {
            X509Certificate[] chain;
            try
            {
                 chain = convertToX509Array(certChain);
            }
            catch (Exception e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Exception converting x509 array", e);
                    return -1;
            }
            List<X509Certificate> certs = null;
            // Passes false and a null certificate list to the host-aware verification.
            return mCertMgr.verifyX509ServerCertForHost(chain, serverName, false, certs);
        }

        // Parses each DER blob in order and lets the manager reorder them into a chain; a blob
        // that fails to parse adds a null entry instead of an exception.
        private X509Certificate[] convertToX509Array(CertificateChain serverCertChain)
        {
            ArrayList <X509Certificate> certArrayList =
                    new ArrayList <X509Certificate>(serverCertChain.getDerEncodedCerts().size());
            for (byte[] derBlob:serverCertChain.getDerEncodedCerts())
            {
                X509Certificate cert = CertificateManager.derToX509Certificate(derBlob);
                certArrayList.add(cert);
            }
            X509Certificate[] certs =
                certArrayList.toArray(new X509Certificate[certArrayList.size()]);
            X509Certificate[] chain = mCertMgr.getSortedChain (certs);
            return chain;
        }

        @Override
        public boolean isCertificateInstalled(String name,
                                              NCHSCertStoreParcel store)
        {
            return mCertMgr.isCertificateInstalled(name,
                                                   store.getStore());
        }

        // Deletes by group and tag in the given store; certName is not used.
        @Override
        public boolean deleteCertificates(String certGroupId, String tag,
                                          String certName,
                                          NCHSCertStoreParcel store)
        {
            // Delete requested certificates.
            return mCertMgr.deleteGroupOfCertificates(certGroupId, tag, store.getStore());
        }

        // Deletes by certificate name in the given store; certGroupId and tag are not used.
        @Override
        public boolean deleteCertificate(String certGroupId, String tag,
                                         String certName,
                                         NCHSCertStoreParcel store)
        {
            // Delete an existing certificate.
            return mCertMgr.deleteCertificate(certName, store.getStore());
        }

        @Override
        public CertificateChain GetACCerts(boolean isClient, String certGroupId, String category)
        {

            return mCertMgr.getACCerts(isClient, certGroupId, category);
        }

        // The only support-service method that goes through handleServiceRequest, so the
        // single-import check and the timeout scheduling run on the main thread for remote
        // callers.
        @Override
        public NCHSReturnCodeParcel RequestClientCertFromSystem(IImportClientCertCB callback)
            throws RemoteException
        {
            return new NCHSReturnCodeParcel(importClientCertFromKeyChain(isBinderRequestInProc(), callback));
        }

    };

}
