package com.cisco.android.nchs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * This activity proxies calls that have to be run in an activity (install packages,
 * delete packages, fire intents to start activities).
 */
public class NCHSProxyActivity extends Activity
{
    /*************************************************************************************
     * Constants
     */
    private static final String ENTITY_NAME = "NCHSProxyActivity";
    private static final int INSTALL_ID = 33;       // request code for install action
    private static final int DELETE_ID = 66;        // request code for delete action
    private static final int START_ACTIVITY_ID = 99;// request code for external activity start

    /*************************************************************************************
     * Member variables
     */
    private BroadcastReceiver mReceiver;       // broadcast receiver that is set up in initBroadcastReceiver

    private String mPackageID;                 // package id of the operation target
    private boolean mOperationCompletedSuccessfully; // Flag used by on activity results

    private String mTargetIPCServer;
    private Intent mResultAction;


    /*************************************************************************************
     * Helper methods
     */
    // Intent generator for failed action
    private Intent getFailIntent()
    {
        Intent failIntent = new Intent("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_FAILED_INTENT");
        failIntent.putExtra("KEY_IPC_TARGET_SERVER",
                mTargetIPCServer);
        return failIntent;
    }

    // Sets up the activity for install action
    private void performInstall(Intent i)
    {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(i.getData(), i.getType());
        startActivityForResult(installIntent, INSTALL_ID);
    }


    // Sets up the activity for delete action
    private void performDelete(Intent i)
    {
        Intent deleteIntent = new Intent(Intent.ACTION_DELETE, i.getData());
        startActivityForResult(deleteIntent, DELETE_ID);
    }

    // Starts an activity for the given intent action
    private void performStartActivity(String intentAction)
    {
        Intent startActivityIntent = new Intent(intentAction);
        PackageManager pm = getPackageManager();
        ResolveInfo resInfo = pm.resolveActivity(startActivityIntent, 0);
        if (null == resInfo)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "intent action passed is not valid (no activities respond to it)");
            sendBroadcast(getFailIntent());
            finish();
        }
        else
        {
            try
            {
                startActivityForResult(startActivityIntent, START_ACTIVITY_ID);
            }
            catch (ActivityNotFoundException anfe)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                        ENTITY_NAME,
                        "activity can't be started" + anfe.toString());
                sendBroadcast(getFailIntent());
                finish();
            }
        }
    }

    // Starts an activity for the given intent, returns whether it could be started
    private boolean performStartActivity(Intent startActivityIntent )
    {
        boolean startActivitySucceeded = true;
        try
        {
            startActivityForResult(startActivityIntent, START_ACTIVITY_ID);
        }
        catch (ActivityNotFoundException anfe)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "activity can't be started" + anfe.toString());
            startActivitySucceeded = false;
        }
        return startActivitySucceeded;
    }

    // Builds the proper interface for the passed in action
    private void initBroadcastReceiver(String action, Intent i)
    {
        IntentFilter filter = null;

        if (action.equals("install"))
        {
            filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("package");
        }
        else if (action.equals("delete"))
        {
            filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("package");
        }
        // the start activity action doesn't require anything...
        else if (action.equals("start_activity"))
        {
            // nothing to do here
        }
        else
        {
            // The proxy action that was passed in is unknown.  This is not recoverable so
            // broadcast the error and finish this activity here.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "Unknown action passed to initBroadcastReceiver");
            sendBroadcast(getFailIntent());
            finish();
            return;
        }

        if (null != filter)
        {
            if (null != mReceiver)
            {
                unregisterReceiver(mReceiver);
            }
            mReceiver = new BroadcastReceiver()
            {

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Uri pkgWholeString = intent.getData();

                    if (pkgWholeString.isOpaque() == false)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                ENTITY_NAME,
                                "Package URI passed was of unknown form.");
                    }
                    else
                    {
                        String packageID = pkgWholeString.getSchemeSpecificPart();
                        if (mPackageID.equalsIgnoreCase(packageID) == true)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                                    ENTITY_NAME,
                                    "PackageID: " + packageID + " was successfully operated on");
                            mOperationCompletedSuccessfully = true;
                        }
                    }
                }
            };
            registerReceiver(mReceiver, filter);
        }
    }


    /**
     * Called when a started activity returns.  Broadcasts whether the operation completed
     * successfully and finishes this activity.
     * @param requestCode The request code the activity was started with.
     * @param resultCode This is the result code (generic) that is returned from an activity.
     * @param data Data intent that is returned from the activity.  If present it is added to
     *             the result action intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
            ENTITY_NAME, "Spawned Activity finished. " +
                "RequestCode: " + requestCode + " " +
                "resultCode: " + resultCode);

        switch (requestCode)
        {
            case START_ACTIVITY_ID:
            {
                // when start activity succeeds we only set the status flag, which decides
                // whether the broadcast below is a success or failure message.
                if (Activity.RESULT_OK == resultCode)
                {
                    mOperationCompletedSuccessfully = true;
                }
                else
                {
                    mOperationCompletedSuccessfully = false;
                }
            }
            break;
            default:
                break;
        }

        // The success flag decides whether a completed or a failed intent is broadcast.
        Intent resultIntent;
        if (true == mOperationCompletedSuccessfully)
        {
            resultIntent = new Intent(
                    "com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT");
        }
        else
        {
            resultIntent = new Intent(
                    "com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_FAILED_INTENT");
        }
        resultIntent.putExtra("KEY_IPC_TARGET_SERVER",
                mTargetIPCServer);

        if ((null != mResultAction) && (null != data))
        {
            // The returned data is added to the result action intent first so we don't have to
            // handle this case on the other side of this initiated action.
            mResultAction.putExtra("KEY_RETURN_CODE", data);
        }

        if (null != mResultAction)
        {
            resultIntent.putExtra("KEY_RECEIVER",
                    mResultAction);
        }

        sendBroadcast(resultIntent);

        // Bail at this point.
        finish();
    }


    /**
     * Handles the intent this activity was started with.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "onCreate");
        super.onCreate(savedInstanceState);

        mOperationCompletedSuccessfully = false;

        final Intent startIntent = getIntent();

        handleIntent(startIntent);
    }

    private void handleIntent(final Intent startIntent)
    {
        mTargetIPCServer = startIntent.getStringExtra(
                "KEY_IPC_TARGET_SERVER");

        if (null == mTargetIPCServer)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "No target IPC server passed, cannot start activity.");
            sendBroadcast(getFailIntent());
            finish();
            return;
        }

        mResultAction = startIntent.getParcelableExtra(
                "KEY_RECEIVER");

        String proxyAction = startIntent.getStringExtra(
                "proxy_action");
        if (null == proxyAction)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "no action passed");
            sendBroadcast(getFailIntent());
            finish();
            return;
        }

        if (!proxyAction.equals("start_activity"))
        {
            mPackageID = startIntent.getStringExtra("packageID");
            if (null == mPackageID)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                        ENTITY_NAME,
                        "no packageID passed");
                sendBroadcast(getFailIntent());
                finish();
                return;
            }
        }

        initBroadcastReceiver(proxyAction, startIntent);
        if (isFinishing())
        {
            return;
        }
        if (proxyAction.equals("install"))
        {
            performInstall(startIntent);
        }
        else if (proxyAction.equals("delete"))
        {
            performDelete(startIntent);
        }
        else if (proxyAction.equals("start_activity"))
        {
            String intentAction = startIntent.getStringExtra(
                    "intent_action");
            if (null != intentAction)
            {
                performStartActivity(intentAction);
            }
            else
            {
                Intent intent = startIntent.getParcelableExtra(
                        "intent_key");

                if (null == intent)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "No intent action passed, cannot start activity.");
                    sendBroadcast(getFailIntent());
                    finish();
                    return;
                }
                if (performStartActivity(intent) == false)
                {
                    sendBroadcast(getFailIntent());
                    finish();
                    return;
                }
            }
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "unknown action passed");
            sendBroadcast(getFailIntent());
            finish();
        }
    }

    /**
     * Unregister listener (if one was set up)
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "onDestroy");
        if (null != mReceiver)
        {
            unregisterReceiver(mReceiver);
        }
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "onNewIntent: " + isFinishing());
        if (isFinishing() == false)
        {
            setIntent(intent);
            handleIntent(intent);
        }
        else
        {
            // Proxy activity is finished, start a new one:
            startActivity(intent);
        }
    }

}
