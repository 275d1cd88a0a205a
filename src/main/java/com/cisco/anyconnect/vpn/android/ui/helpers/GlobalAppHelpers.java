/*
 * Runs process-wide setup when the application starts and keeps a reference count of the
 * components that use shared UI resources. onCreate installs the logger, prepares file
 * verification data and sets the environment. acquireResources and releaseResources then bracket
 * each user: the first acquire initializes the translator and the last release invalidates it.
 * Each acquiring context is held as a weak reference so Terminate can finish live activities.
 * Terminate either kills the process at once or, if users remain, sets mTerminating so that the
 * release dropping the count to zero kills it.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.cisco.anyconnect.vpn.android.crypto.FileVerifier;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.process.ACAndroidEnv;
import com.cisco.anyconnect.vpn.android.process.ProcessUtils;
import com.cisco.anyconnect.vpn.android.util.AndroidLogger;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages application wide events that are happening.
 */
public class GlobalAppHelpers extends Application
{
    public final static String ENTITY_NAME = "GlobalAppHelpers";

    /**
     * onCreate() defines the initialization of the app
     * Handles environment setup, logger setup, and program state setup
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up logger
        AppLog.setLogger(new AndroidLogger());
        // The logger is installed before this, so a FileVerifier failure can be logged. That
        // failure is only logged, and startup carries on.
        try
        {
            FileVerifier.initStaticData(this); // prepare static data for file verifier
        }
        catch(FileVerifier.FileVerifierException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to initialize FileVerifier", e);
        }
        // SNAK App Environment on start up
        initEnv();
    }

    public void acquireResources(Context context)
    {
        // Only the first acquire, with the count going from 0 to 1, initializes the translator and
        // resets the termination flag.
        if(mAcquireCount == 0)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Initializing global resources.");

            // App wide functions on start up
            initTranslator();

            mTerminating = false;
        }

        // Every call adds an entry, so a context acquired twice appears twice and needs two
        // releases.
        mContextList.add(new WeakReference<Context>(context));
        ++mAcquireCount;
    }

    public void releaseResources(Context context)
    {
        if(mAcquireCount > 0)
        {
            --mAcquireCount;
            boolean released = false;
            
            //Remove the weak reference of the context.
            Iterator<WeakReference<Context>> iter = mContextList.iterator();
            // The scan stops at the first live reference equal to the given context. Cleared
            // references met before it are purged along the way; those after it are left in place.
            while(iter.hasNext())
            {
                WeakReference<Context> weakContext = iter.next();
                if(weakContext != null && weakContext.get() != null)
                {
                    if(weakContext.get().equals(context))
                    {
                        iter.remove();
                        released = true;
                        break;
                    }

                } else
                {
                    // Item can be removed 
                    iter.remove();
                }
            }
            
            // The count has already been decremented even when no entry matched, for example after
            // Terminate has cleared the list.
            if (!released) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to release resource.");    
            }

            if(mAcquireCount == 0)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Destroying global resources.");

                UITranslator.Invalidate();

                // Example: two users acquired (count 2) and then Terminate ran. The releases take
                // the count from 2 to 1 to 0, and only the second one kills the process.
                if(mTerminating)
                {
                    // Always terminate by ourself when acquire count is zero
                    // so we don't have any one else touching our context.
                    mTerminating = false;
                    ProcessUtils.KillPid(this, android.os.Process.myPid());
                }
            }
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "Release called when count is 0.");
        }
    }

    /**
     * Handles setting up environment for the SNAK App
     */
    private void initEnv()
    {
        try
        {
            ACAndroidEnv.SetSNAKEnv(this);
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                    ENTITY_NAME, "Initialized SNAK environment variables.");
        }
        catch(Exception e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "Failed to setup SNAK environment.");
            // Wrapping the exception in Error rethrows it out of onCreate, so a failed environment
            // setup halts application start instead of being logged and ignored.
            throw new Error(e);
        }
    }

    /**
     * Handles setting up the UI Translator
     */
    private void initTranslator()
    {
        try
        {
            UITranslator.Initialize(this);
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                    ENTITY_NAME, "Initialized Translation.");
        }
        catch(Exception e)
        {
            // Localization is disabled, but the application continues.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "Failed to bootstrap UITranslator. Localization will be disabled.");
        }
    }

    public void Terminate()
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Terminating Process.");

        // Only contexts that are still reachable and are Activities are finished; cleared
        // references are skipped.
        for (WeakReference<Context> weakContext : mContextList)
        {
            if (weakContext.get() != null)
            {
                Context context = weakContext.get();

                // Terminate any activity
                if (context instanceof Activity)
                {
                    ((Activity) context).finish();
                }

            } else
            {
                continue;
            }
        }
        // With the list cleared, later releaseResources calls find no entry and log a failure, but
        // they still decrement the count.
        mContextList.clear();
        
        if (mAcquireCount > 0)
        {
            // Terminate when count becomes zero.
            mTerminating = true;
        }
        else
        {
            ProcessUtils.KillPid(this,android.os.Process.myPid());
        }
    }

    private List<WeakReference<Context>> mContextList = new ArrayList<WeakReference<Context>>();

    private int mAcquireCount;

    private boolean mTerminating = false;
}
