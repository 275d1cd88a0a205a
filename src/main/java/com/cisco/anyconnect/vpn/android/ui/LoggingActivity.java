/*
 * Shows VPN diagnostics in three action-bar tabs (service notices, system information and a live
 * logcat view) and sends them by email as a zip bundle. onCreate builds the tabs and binds to the
 * VPN service. Each tab refresh goes through updateLogs, which starts a worker that holds the
 * mServiceConnMgr monitor, fills the selected tab, and tells mHandler to drop the progress
 * spinner. The email path runs from startEmailLogs (logcat dumps on a worker) through mHandler,
 * LoggingUserInputActivity and onActivityResult to sendEmailLogs and sendEmail. The zip bundles on
 * disk are capped at five through the static LogFileNames list.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.android.nchs.support.DeviceInfoManager;
import com.cisco.anyconnect.ui.util.TabListener;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.io.EmailSender;
import com.cisco.anyconnect.vpn.android.io.FileBundler;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.permissions.PermissionAuditer;
import com.cisco.anyconnect.vpn.android.permissions.PermissionAuditer.Audit;
import com.cisco.anyconnect.vpn.android.process.ProcessUtils;
import com.cisco.anyconnect.vpn.android.process.ProcessUtils.ProcessLaunchException;
import com.cisco.anyconnect.vpn.android.service.ACLogEntryParcel;
import com.cisco.anyconnect.vpn.android.service.ILogUpdateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnLogger;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.ui.helpers.BasicExpandableListAdapter;
import com.cisco.anyconnect.vpn.android.ui.helpers.BasicExpandableListAdapter.ExpandableListItem;
import com.cisco.anyconnect.vpn.android.ui.helpers.ProcessOutputParser;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoggingActivity extends ACActivity
{
    /**
     * Log tag for every AppLog call in this activity, and in SystemInfoFragment as well.
     */
    public static final String ENTITY_NAME = "LoggingActivity";
    private final String EMAIL_TO_CISCO = "app-feedback@vendor.example";

    /**
     * Request code given to startActivityForResult in finishEmailLogs and matched again in
     * onActivityResult.
     */
    private static final int RESULT_CODE_PROB_STEPS = 100;

    /**
     * Cap on zip bundles kept in the logs directory. checkLogFiles enforces it when the activity
     * is created, and processFileBuffer enforces it each time a new bundle is named.
     */
    private static final int MAX_LOG_FILES = 5;
    /**
     * The prefix and suffix below are matched case-insensitively in checkLogFiles.
     * createEmailBundle joins them around a timestamp, so every bundle it writes passes that
     * match.
     */
    private static final String LOG_FILENAME_PREFIX = "logs";
    private static final String LOG_FILENAME_SUFFIX = ".zip";
    /**
     * Combined with the 200 ms sleep below, populateAppMessages polls for service readiness for at
     * most 20 × 200 = 4000 ms before it gives up.
     */
    private static final int APP_MESSAGE_MAX_ATTEMPTS = 20;
    /**
     * Names of the bundles kept on disk, sorted ascending so that index 0 is the oldest. The list
     * is static, so it is shared by every instance, and checkLogFiles rebuilds it from the
     * directory.
     */
    private static List<String> LogFileNames = new ArrayList<String>();
    private static final int WAIT_FOR_SERVICE_TIMEOUT_MILLISECONDS = 200;
    /**
     * Bound on how long an updateLogs worker waits for the tab's latch, and it waits only when a
     * spinner was requested. After that the worker logs a timeout and still clears the gathering
     * flag.
     */
    private static final int WAIT_FOR_LOGS_TIMEOUT_MILLISECONDS = 10000;
    /**
     * mDismissSpinnerTask dismisses the spinner after this delay even if no finish message
     * arrives.
     */
    private static final long SPINNER_MAX_INTERVAL = 60000; // 60 seconds
    
    /**
     * Fragments are created once in onCreate and kept here, so that workers and the log listener
     * can write to them whichever tab is showing.
     */
    private LogMessagesFragment mNoticeInfoFragment;
    private LogMessagesFragment mDebugFragment;
    private SystemInfoFragment mSystemInfoFragment;

    /**
     * Recipient used when the first entry of the recipient dialog is chosen in sendEmailLogs.
     */
    private String mAdminEmail;
    /**
     * Text built by getSystemInfo. It is added to the device-identifier bundle entry and to the
     * email panel info.
     */
    private String mSystemInfo;
    /**
     * Problem text and reproduction steps returned by LoggingUserInputActivity. They are sent back
     * to that screen to prefill it next time, and onCreate and onNewIntent clear them.
     */
    private String mEmailProblem;
    private String mEmailReproSteps;
    /**
     * These three are set only as a side effect of getDeviceIdentifiers, which getSystemInfoMap
     * calls. sendEmail reads them, so they are null until a system-info map has been built.
     */
    private String mClientVersion;
    private String mDevicePlatform;
    private String mClientDisplay;

    private String mLoggingEmailMessage; // populated from extra in intent

    private ServiceConnectionManager mServiceConnMgr;
    /**
     * Streaming logcat thread behind the debug tab. populateDebugLog replaces it, onPause stops it
     * unless user input is in progress, and onDestroy always stops it.
     */
    private ProcessOutputParser mLogcatParser;
    
    /**
     * Message codes handled by mHandler. Background workers send them so that dialog and activity
     * work happens on the thread that created the handler.
     */
    private static final int LOG_INIT_FINISHED_MSG = 0;
    private static final int LOGS_READY_FOR_EMAIL_MSG = 1;
    /**
     * Created as a field while the activity is constructed, so it is bound to the main looper, and
     * handleMessage runs on the UI thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case LOG_INIT_FINISHED_MSG:
                // A refresh has finished, or has timed out on its latch, so the spinner shown by
                // updateLogs can close.
                tryDismissSpinner();
                break;
            case LOGS_READY_FOR_EMAIL_MSG:
                tryDismissSpinner();
                // The logcat dumps are on disk by now, so the user is asked for a problem
                // description before the bundle is built.
                finishEmailLogs(mEmailProblem, mEmailReproSteps);
                break;
            default:
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                        "Logging Handler received message.what that was unknown: " + msg.what);
                break;
            }
        }
    };
    
    /**
     * Reused while it exists. tryDismissSpinner sets it to null, so the next showProgressDialog
     * makes a fresh dialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Each open dialog is kept so that dimissPopups can close it in onDestroy.
     */
    private AlertDialog mDeleteLogDialog;
    private AlertDialog mEmailToDialog;
    private AlertDialog mUserInputEmailDialog;
    /**
     * True from finishEmailLogs until onActivityResult. While it is set, onPause leaves the logcat
     * parser running even though the input screen covers this activity.
     */
    private boolean mUserInputInProgress;

    /**
     * Guards the two dump-file fields. They are written by the email worker thread and read on the
     * UI thread by the exists checks and the bundle code.
     */
    private final Object mLogDumpFileLock = new Object();
    /**
     * Each field stays null until its logcat dump command exits with code 0. onDestroy deletes the
     * files if they exist.
     */
    private File mFilteredLogFile;
    private File mUnfilteredLogFile;
    
    /**
     * Guards mIsGatheringLogs, so that only one updateLogs worker runs at a time. Refresh requests
     * that arrive while one runs are dropped, not queued.
     */
    private final Object mGatherLogsLock = new Object();
    private boolean mIsGatheringLogs = false;
    /**
     * Set once the service connects, or when it disconnects before ever connecting.
     * populateAppMessages polls it.
     */
    private boolean mIsVPNServiceReady = false;

    /**
     * Values used both as indexes into OPTION_SEND_EMAIL_TO and as item positions in the recipient
     * dialog, so they must match the list order.
     */
    private static final int OPTION_EMAIL_LOGS_TO_ADMIN = 0;
    private static final int OPTION_EMAIL_LOGS_TO_CISCO = 1;

    /**
     * Item ids that setOptionsMenu registers and that onOptionsItemSelected switches on.
     */
    private static final int OPTION_MENU_EMAIL_LOGS = 0;
    private static final int OPTION_MENU_CLEAR_DEBUG_LOGS = 1;

    /**
     * Menu entries handed to setOptionsMenu in onCreate. The list is wrapped as unmodifiable, so
     * adding an entry means editing this initializer.
     */
    private static final List<ACOptionsMenuItem> OPTION_MENU_ITEMS =
            Collections.unmodifiableList(new ArrayList<ACOptionsMenuItem>()
            {
                {
                    add(new ACOptionsMenuItem(OPTION_MENU_EMAIL_LOGS, R.string.email_logs_button_label, -1));
                    add(new ACOptionsMenuItem(OPTION_MENU_CLEAR_DEBUG_LOGS, R.string.clear_logs_button_label, -1));
                }
            });

    /**
     * Labels for the recipient dialog. Position 0 must stay the admin entry and position 1 the
     * other address, matching the option constants.
     */
    private static final List<ACOptionsMenuItem> OPTION_SEND_EMAIL_TO =
            Collections.unmodifiableList(new ArrayList<ACOptionsMenuItem>()
            {
                {
                    add(new ACOptionsMenuItem(OPTION_EMAIL_LOGS_TO_ADMIN, R.string.logs_confim_report_to_admin, -1));
                    add(new ACOptionsMenuItem(OPTION_EMAIL_LOGS_TO_CISCO,
                            R.string.logs_confirm_send_feedback_to_cisco, -1));
                }
            });

    // List of Logcat tags used for capturing the log - no spaces in tags
    private static final String[] LOGCAT_TAGS = {"AnyConnect", "vpnagent", "acvpnagent", "vpnapi", 
            "vpndownloader", "vpnsnak", "VpnJni", "ConnectivityService", "WifiStateTracker", "WifiMonitor",                
            "AndroidRuntime", "KnoxVpnEngine", "KnoxVpnFirewallHelper", "KnoxVpnEngineService", "GenericVpnPolicy"
    };
    /**
     * Registered with the service in OnServiceConnected and removed in OnServiceWillDisconnect.
     * Each new notice is appended only while the messages tab is selected. Otherwise it shows up
     * when populateAppMessages next replaces the tab text with the full list.
     */
    private ILogUpdateListener mLogListener = new ILogUpdateListener.Stub()
    {
        @Override
        public void AppMessageCB(NoticeInfo noticeInfo) throws RemoteException
        {
            if (getSupportActionBar().getSelectedTab().getTag().equals(LogTabs.MESSAGES))
            {
                mNoticeInfoFragment.append(noticeInfo.toString() + "\n");
            }
        }
    };
    
    /**
     * Safety net posted by startSpinnerTimer, so that a worker which never reports back cannot
     * leave the non-cancelable spinner on screen.
     */
    private Runnable mDismissSpinnerTask = new Runnable()
    {
        @Override
        public void run()
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Timeout. Try to dismiss spinner! ");
            tryDismissSpinner();
        }
    };
    
    /**
     * Calling this again is harmless: the null check skips a spinner that was already dismissed,
     * whether by a message or by the timer.
     */
    private void tryDismissSpinner()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Closes whichever of the three tracked dialogs are still open and clears their fields, so a
     * dialog is not left attached to a destroyed activity.
     */
    private void dimissPopups()
    {
        if (mUserInputEmailDialog != null)
        {
            mUserInputEmailDialog.dismiss();
            mUserInputEmailDialog = null;
        }
        if (mEmailToDialog != null)
        {
            mEmailToDialog.dismiss();
            mEmailToDialog = null;
        }
        if (mDeleteLogDialog != null)
        {
            mDeleteLogDialog.dismiss();
            mDeleteLogDialog = null;
        }
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        // A reused activity gets the new error text, and the old user input is cleared, so the
        // input screen opens empty for this report.
        mLoggingEmailMessage = intent.getStringExtra("LoggingKeyMessage");

        // prepare for the new start
        mEmailProblem = null;
        mEmailReproSteps = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");

        super.onCreate(savedInstanceState);
        // The menu items must be registered before the menu is built.
        setOptionsMenu(OPTION_MENU_ITEMS);

        mLoggingEmailMessage = getIntent().getStringExtra("LoggingKeyMessage");

        // prepare for the new start
        mEmailProblem = null;
        mEmailReproSteps = null;

        // Create a TabListener for each tab
        ActionBar actionBar = getSupportActionBar();
        // Tab navigation must be set before tabs are added.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mNoticeInfoFragment = new LogMessagesFragment();
        ActionBar.Tab tab =
                actionBar.newTab().setText(UITranslator.getString(LogTabs.MESSAGES.getStringResource()))
                        .setTag(LogTabs.MESSAGES)
                        .setTabListener(new TabListener<LogMessagesFragment>(
                                mNoticeInfoFragment));
        // The messages tab is added as selected. getSelectedTab therefore returns a tab by the
        // time updateLogs or AppMessageCB read its tag.
        actionBar.addTab(tab, true);

        mSystemInfoFragment = new SystemInfoFragment();
        tab =
                actionBar.newTab().setText(UITranslator.getString(LogTabs.SYSTEM_INFO.getStringResource()))
                        .setTag(LogTabs.SYSTEM_INFO)
                        .setTabListener(new TabListener<SystemInfoFragment>(
                                mSystemInfoFragment));
        actionBar.addTab(tab);

        mDebugFragment = new LogMessagesFragment();
        tab =
                actionBar.newTab()
                        .setText(UITranslator.getString(LogTabs.DEBUG_LOGS.getStringResource()))
                        .setTag(LogTabs.DEBUG_LOGS)
                        .setTabListener(new TabListener<LogMessagesFragment>(
                                mDebugFragment));
        actionBar.addTab(tab);

        // The callbacks below run when the service binds or is about to unbind. Both end by
        // marking the service ready and refreshing the current tab, so the spinner is not left
        // waiting.
        mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this)
        {

            @Override
            public void OnServiceConnected(IVpnService vpnService)
            {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");

                try
                {
                    // Without registration, AppMessageCB never fires. The failure path deactivates
                    // the connection manager and logs a warning.
                    boolean stat = vpnService.RegisterLogListener(mLogListener);
                    if (!stat)
                    {
                        AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                                "RegisterConnectionListener failed");
                        mServiceConnMgr.Deactivate();
                    }

                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                            "exception occurred while registering callbacks");
                    mServiceConnMgr.Deactivate();
                }
                
                // Setting the flag releases the polling loop in populateAppMessages. A refresh
                // with spinner then runs for whichever tab is selected.
                mIsVPNServiceReady = true;
                populateLogTabsIfReady(true);
            }

            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown,
                    String shutdownMsg)
            {
                try
                {
                    // The listener is removed before the connection goes away, so the service
                    // holds no callback into this activity.
                    boolean stat = vpnService.UnregisterLogListener(mLogListener);
                    if (!stat)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "UnregisterConnectionListener failed");
                    }

                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "RemoteException occurred while unregistering callbacks");
                }
                
                if (!mIsVPNServiceReady)
                {
                    // this means the VPN service couldn't start up in the first place
                    // mark it as ready so we show the debug log file
                    mIsVPNServiceReady = true;
                    populateLogTabsIfReady(true);
                }
            }

        });
        
        // Activation holds the same monitor that every background refresh and dump worker takes. A
        // worker started early therefore waits until Activate has returned.
        synchronized (mServiceConnMgr)
        {
            boolean stat = mServiceConnMgr.Activate();
            if (!stat)
            {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                        "ServiceConnMgr.Activate failed");
            }
        }

        // mSystemInfo must exist before any bundle or email uses it. checkLogFiles trims old
        // bundles and loads LogFileNames before the first new bundle is named.
        getSystemInfo();
        checkLogFiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids come from OPTION_MENU_ITEMS. Unknown ids go to the base class.
        switch (item.getItemId())
        {
        case OPTION_MENU_EMAIL_LOGS:
            startEmailLogs();
            return true;
        case OPTION_MENU_CLEAR_DEBUG_LOGS:
            clearLogsAfterConfirm();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Formats and collects system information for display in Logging Activity
     */
    private void getSystemInfo()
    {
        // Each field goes on its own labelled line, ending with a newline, so more lines can be
        // appended directly.
        mSystemInfo =
                "Device: " + android.os.Build.DEVICE.toString() + "\nBrand: "
                        + android.os.Build.BRAND.toString() + "\nManufacturer:"
                        + android.os.Build.MANUFACTURER.toString() + "\nModel: "
                        + android.os.Build.MODEL.toString() + "\nSDK version:"
                        + android.os.Build.VERSION.SDK + "\nOS Architecture:"
                        + System.getProperty("os.arch") + "\nKernel Version:"
                        + System.getProperty("os.version") + "\n";
        // HARDWARE is added only from FROYO (API 8) onward, so older devices get one line fewer.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
        {
            mSystemInfo += "Hardware: " + android.os.Build.HARDWARE.toString() + "\n";
        }
    }

    /**
     * The logs are cleared only after a yes/no dialog. The dialog is kept in mDeleteLogDialog so
     * onDestroy can close it.
     */
    private void clearLogsAfterConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(UITranslator.getString(R.string.logs_clear_dialog_title));
        builder.setMessage(UITranslator.getString(R.string.logs_clear_dialog_message));
        builder.setCancelable(true);

        builder.setPositiveButton(UITranslator.getString(R.string.yes),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Runs on the UI thread, so the join inside clearLogs holds the UI until
                        // the clear command ends.
                        clearLogs();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(UITranslator.getString(R.string.no),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    };
                });
        mDeleteLogDialog = builder.create();
        mDeleteLogDialog.show();
    }
    
    private void clearLogs()
    {
        // Runs logcat -c to empty the device log buffer. includeLine returns false and the
        // callbacks are empty, so any output is discarded.
        ProcessOutputParser clearLog = new ProcessOutputParser(new String[] {"logcat", "-c"}, 0)
        {
            @Override
            public void onNewContent(ArrayList<String> content)
            {
            }

            @Override
            public boolean includeLine(String line)
            {
                return false;
            }

            @Override
            public void onComplete()
            {
            }
        };
        clearLog.start();
        try
        {
            // The join makes the buffer empty before the refresh below re-reads logcat. Otherwise
            // the debug tab could show lines that were about to be cleared.
            clearLog.join();
        }
        catch (InterruptedException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "InterruptedException occurred while clearing logs", e);
        }
        // now clear the notices
        IVpnService vpnService = mServiceConnMgr.GetService();
        // Without a bound service, only logcat is cleared and the stored notices stay.
        if (vpnService != null)
        {
            try
            {
                vpnService.ClearAppMessages();
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "RemoteException occurred while clearing recent app messages", e);
            }
        }
        // Refreshes the current tab without a spinner. Its worker does not wait on the latch, so
        // it only clears the gathering flag and sends the finish message.
        populateLogTabsIfReady(false);
    }
    
    private void startEmailLogs()
    {
        // The spinner stays up until LOGS_READY_FOR_EMAIL_MSG arrives, or until the 60 s timer
        // fires.
        showProgressDialog(UITranslator.getString(R.string.preparing_logs_title), UITranslator
                .getString(R.string.please_wait));
        
        // Doing this in the background so we don't interfere with UI
        Runnable getLogcatTask = new Runnable()
        {
            public void run()
            {
                // Wait here until the lock on mServiceConnMgr is available
                synchronized (mServiceConnMgr)
                {
                    // collect the log files here
                    dumpFilteredLogFile();
                    dumpUnfilteredLogFile();

                    mHandler.sendEmptyMessage(LOGS_READY_FOR_EMAIL_MSG);
                } // leave the synchronized block close to the time we can attend to the UI again
            }
        };

        // spawn the thread
        Thread worker = new Thread(getLogcatTask);
        worker.start();
    }

    /**
     * Every refresh goes through here to updateLogs. The flag decides whether a spinner is shown
     * and whether the worker waits on its latch.
     */
    private void populateLogTabsIfReady(boolean showDialog)
    {
        updateLogs(showDialog);
    }
    
    private void updateLogs(final boolean showDialog)
    {
        // Check-and-set under the lock, so a second caller sees the flag and returns without
        // showing a spinner or starting a worker.
        synchronized (mGatherLogsLock)
        {
            if (mIsGatheringLogs)
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "still gathering logs");
                return;
            }
            mIsGatheringLogs = true;
        }
        
        if (showDialog)
        {
            showProgressDialog(UITranslator.getString(R.string.gathering_logs_title),
                    UITranslator.getString(R.string.please_wait));
        }

        // The tab tag is read here on the calling thread and captured as final. The worker fills
        // the tab that was selected when the refresh began.
        final LogTabs logType =
                (LogTabs) getSupportActionBar().getSelectedTab().getTag();
        
        Runnable task = new Runnable()
        {
            public void run()
            {
                synchronized (mServiceConnMgr)
                {
                    // One count. The populate method for the tab counts it down when its data is
                    // on the way. Later countDown calls do nothing, since the count stays at zero.
                    CountDownLatch allDoneSignal = new CountDownLatch(1);
                    
                    // A tab tag outside these three cases leaves the latch at one. With a spinner,
                    // the wait then ends only by the 10 s timeout.
                    switch (logType)
                    {
                    case MESSAGES:
                        populateAppMessages(allDoneSignal);
                        break;
                    case SYSTEM_INFO:
                        populateSystemLog(allDoneSignal);
                        break;
                    case DEBUG_LOGS:
                        populateDebugLog(allDoneSignal);
                        break;
                    default:
                    }
                    // Without a spinner the worker does not wait. It clears the flag right after
                    // starting the populate work, which may still be running.
                    if (showDialog)
                    {
                        try
                        {
                            boolean completed = allDoneSignal.await(WAIT_FOR_LOGS_TIMEOUT_MILLISECONDS,
                                    TimeUnit.MILLISECONDS);
                            if (!completed)
                            {
                                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                        "Timed out waiting for logs to populate");
                            }
                        }
                        catch (InterruptedException e)
                        {
                            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                    "Interrupted while waiting for logs to populate");
                        }
                    }
                    // The flag is cleared before the finish message is sent, so a refresh
                    // requested in reply to that message is not dropped.
                    synchronized (mGatherLogsLock)
                    {
                        mIsGatheringLogs = false;
                    }
                    // Sent in both cases. With no spinner showing, the handler's dismiss call does
                    // nothing.
                    mHandler.sendEmptyMessage(LOG_INIT_FINISHED_MSG);
                }
            }
        };

        // Start task in the background
        Thread worker = new Thread(task);
        worker.start();
    }

    private void showProgressDialog(String title, String msg)
    {
        // A dialog already on screen keeps its title. The second request is only logged and does
        // not restart the timer.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "spinner has already started");
        }
        else
        {
            if (mProgressDialog == null)
            {
                createProgressDialog();
            }
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
            // Each spinner that is shown gets its own 60 s dismissal timer.
            startSpinnerTimer();
        }
    }
    
    private void startSpinnerTimer()
    {
        // An earlier pending timer is removed first, so only one dismissal is ever queued.
        mHandler.removeCallbacks(mDismissSpinnerTask);
        mHandler.postDelayed(mDismissSpinnerTask, SPINNER_MAX_INTERVAL);
    }

    private void createProgressDialog()
    {
        mProgressDialog = new ProgressDialog(this);
        // Indeterminate and not cancelable, so only tryDismissSpinner, reached through a handler
        // message or the timer, can close it.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart");
        // onPause stopped the streaming parser, so the tabs are reloaded on return unless a parser
        // is still alive.
        if ((mLogcatParser == null) || !mLogcatParser.isAlive())
        {
            populateLogTabsIfReady(true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause");
        // Stops the streaming logcat thread while the activity is hidden. While the input screen
        // is up, the thread keeps running so the debug tab keeps its feed.
        if ((mLogcatParser != null) && (!mUserInputInProgress))
        {
            mLogcatParser.destroy();
            try
            {
                // Waits for the parser thread to end, so that a later populateDebugLog never runs
                // next to an old reader.
                mLogcatParser.join();
            }
            catch (InterruptedException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Logcat Parser thread received interruption");
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
        // The spinner and dialogs are closed before the rest of the teardown.
        tryDismissSpinner();
        dimissPopups();
        // clean up and stop the logcat parser cleanly
        if (mLogcatParser != null)
        {
            mLogcatParser.destroy();
            try
            {
                mLogcatParser.join();
            }
            catch (InterruptedException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Logcat Parser thread received interruption");
            }
        }
        // Deactivation holds the same monitor as the workers, so it waits for any running refresh
        // or dump to finish first.
        synchronized (mServiceConnMgr)
        {
            mServiceConnMgr.Deactivate();
        }
        // destroy the log dump files if they exist
        if (filteredLogExists())
        {
            mFilteredLogFile.delete();
        }
        if (unfilteredLogExists())
        {
            mUnfilteredLogFile.delete();
        }
    }

    /**
     * Null, or a file removed from disk, both count as absent. The lock keeps the read consistent
     * with a dump worker that is writing the field.
     */
    private boolean filteredLogExists()
    {
        synchronized (mLogDumpFileLock)
        {
            return ((mFilteredLogFile != null) && mFilteredLogFile.exists());
        }
    }

    private boolean unfilteredLogExists()
    {
        synchronized (mLogDumpFileLock)
        {
            return (mUnfilteredLogFile != null) && mUnfilteredLogFile.exists();
        }
    }
    
    /**
     * Opens the input screen prefilled from the stored problem and steps. The reply arrives in
     * onActivityResult under RESULT_CODE_PROB_STEPS.
     */
    private void finishEmailLogs(String problem, String steps)
    {
        // Set before the launch so that the onPause triggered by the new screen leaves the logcat
        // parser running.
        mUserInputInProgress = true;
        // MOVE TO USER INPUT ACTIVITY from here
        // Intent shows the user another Activity in which they can input text to be included in the
        // bug report
        Intent i = new Intent();
        i.setClass(this, LoggingUserInputActivity.class);
        i.putExtra("problem_statement", mEmailProblem);
        i.putExtra("reproduce_steps", mEmailReproSteps);
        startActivityForResult(i, RESULT_CODE_PROB_STEPS);
    }

    /**
     * Handle send_logs interaction, including the choice of recipient
     */
    private void sendEmailLogs(final String userInput)
    {
        // Select destination prompt
        CharSequence[] items =
                {UITranslator.getString(OPTION_SEND_EMAIL_TO.get(OPTION_EMAIL_LOGS_TO_ADMIN).titleRes),
                        UITranslator.getString(OPTION_SEND_EMAIL_TO.get(OPTION_EMAIL_LOGS_TO_CISCO).titleRes)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(UITranslator.getString(R.string.logs_feedback_popup_title));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // An index other than the two options leaves the address empty. sendEmail still
                // runs with it.
                String email = "";
                if (item == OPTION_EMAIL_LOGS_TO_ADMIN)
                {
                    email = mAdminEmail;
                }
                else if (OPTION_EMAIL_LOGS_TO_CISCO == item)
                {
                    email = EMAIL_TO_CISCO;
                }
                sendEmail(email, userInput);
            }
        });

        mEmailToDialog = builder.create();
        mEmailToDialog.show();
    }

    private void sendEmail(String email, String userInput)
    {
        // The bundle is built first. Along the way getSystemInfoMap runs getDeviceIdentifiers,
        // which fills mClientDisplay, mDevicePlatform and mClientVersion, so the panel text below
        // uses fresh values.
        File emailBundle = createEmailBundle();

        final String seperator = "\n";
        // For example this yields "Client: name\n", then the mSystemInfo lines, then "Device
        // Platform Version: Android v\nClient Version: ...\n". mClientDisplay and mSystemInfo
        // supply their own newlines, and the separator adds the rest.
        String panelInfo = mClientDisplay + mSystemInfo + mDevicePlatform + seperator
                + mClientVersion + seperator;

        EmailSender sender = new EmailSender(this, email, userInput, panelInfo);
        StringBuilder messageBody = new StringBuilder();
        // Error text passed in by the launching intent is placed first in the body, under a
        // translated heading.
        if (mLoggingEmailMessage != null)
        {
            messageBody.append(System.getProperty("line.separator"));
            messageBody.append(UITranslator.getString(R.string.terminal_error_email));
            messageBody.append(System.getProperty("line.separator"));
            messageBody.append(mLoggingEmailMessage);
        }

        // With a zip bundle, the logs travel as the attachment, and the body holds only the error
        // text, if there is any.
        if (emailBundle != null)
        {
            sender.setFileAttachment(emailBundle);
        }
        else
        {
            // Without a bundle, every log section is inlined as text, with a blank line between it
            // and any error text already in the body.
            StringBuilder log = formatLogTextForEmail();
            if (log != null && log.length() > 0)
            {
                // Append past notices and debug log to the end of the content if necessary
                if (messageBody.length() > 0)
                {
                    messageBody.append(System.getProperty("line.separator"));
                    messageBody.append(System.getProperty("line.separator"));
                }
                messageBody.append(log.toString());
            }
        }
        sender.setTextAttchment(messageBody.toString());
        sender.send();
    }

    /**
     * Lists the text entries for the zip bundle, each with a file name, a translated header and
     * content. Missing system entries come out of the map as null.
     */
    private List<FileBundler.TextFile> getEmailBundleTextFiles()
    {
        List<FileBundler.TextFile> textFiles = new ArrayList<FileBundler.TextFile>();

        textFiles.add(new FileBundler.TextFile("messages", UITranslator
                .getString(R.string.email_recent_notices_header), mNoticeInfoFragment
                .getMessages()));

        // If no logcat dump file is available we fall back to the debug log tab contents
        boolean hasLogDumpFile = false;
        synchronized (mLogDumpFileLock)
        {
            if (mFilteredLogFile != null)
            {
                hasLogDumpFile = true;
            }
        }

        if (!hasLogDumpFile)
        {
            textFiles.add(new FileBundler.TextFile("debug_log", UITranslator
                    .getString(R.string.email_debug_log_header), mDebugFragment.getMessages()));
        }

        // The map is built here on the calling thread. Every entry runs its command or file read
        // again, and none of the tab's earlier output is reused.
        Map<ExpandableListItem, String> sysInfo = getSystemInfoMap();

        textFiles.add(new FileBundler.TextFile("routes", UITranslator
                .getString(R.string.route_info_header), sysInfo.get(SystemInfoItem.ROUTE)));
        textFiles.add(new FileBundler.TextFile("interfaces", UITranslator
                .getString(R.string.interface_info_header), sysInfo.get(SystemInfoItem.INTERFACE)));
        textFiles.add(new FileBundler.TextFile("processes", UITranslator
                .getString(R.string.process_info_header), sysInfo.get(SystemInfoItem.PROCESS)));
        textFiles.add(new FileBundler.TextFile("system_properties", UITranslator
                .getString(R.string.properties_info_header), sysInfo.get(SystemInfoItem.PROPERTIES)));
        textFiles.add(new FileBundler.TextFile("memory_info", UITranslator
                .getString(R.string.memory_info_header), sysInfo.get(SystemInfoItem.MEMORY)));
        textFiles.add(new FileBundler.TextFile("memory_map", UITranslator
                .getString(R.string.memory_map_info_header), sysInfo.get(SystemInfoItem.MEMORY_MAP)));
        textFiles.add(new FileBundler.TextFile("filters", UITranslator
                .getString(R.string.filters_info_header), sysInfo.get(SystemInfoItem.FILTERS)));
        textFiles.add(new FileBundler.TextFile("permissions", UITranslator
                .getString(R.string.permissions_info_header), sysInfo
                .get(SystemInfoItem.PERMISSIONS)));
        textFiles.add(new FileBundler.TextFile("ip_rule", UITranslator
                .getString(R.string.ip_rule_info_header), sysInfo.get(SystemInfoItem.IP_RULES)));
        textFiles.add(new FileBundler.TextFile("all_route_tables", UITranslator
                .getString(R.string.all_route_tables_info_header), sysInfo
                .get(SystemInfoItem.ROUTE_TABLES)));
        // The device identifiers and the mSystemInfo device summary go into one bundle entry.
        textFiles.add(new FileBundler.TextFile("device_identifiers", UITranslator
                .getString(R.string.device_identifiers_info_header), sysInfo
                .get(SystemInfoItem.DEVICE_IDENTIFIERS)
                + "\n\nDevice Info:\n" + mSystemInfo));

        // Native logs are optional. Any failure, including the IllegalStateException thrown by
        // getNativeLogs when there is no service or logger, is logged and the bundle is built
        // without them.
        try
        {
            String nativeLogText = getNativeLogs();
            textFiles.add(new FileBundler.TextFile("native_logs", "API and Agent Logs", nativeLogText));
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to get native logs.", e);
        }

        return textFiles;
    }

    /**
     * Fetches every log entry the service's logger holds and turns them into text with
     * getNativeLogText.
     */
    private String getNativeLogs() throws RemoteException
    {
        IVpnService vpnService = mServiceConnMgr.GetService();
        if (vpnService == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null service.");
            throw new IllegalStateException("Unexpected null service.");
        }

        IVpnLogger logger = vpnService.GetVpnLogger();
        if (logger == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null logger.");
            throw new IllegalStateException("Unexpected null logger.");
        }

        return getNativeLogText(logger.GetAllMessages());
    }

    /**
     * One entry per line, using each parcel's toString. An empty list gives an empty string.
     */
    private String getNativeLogText(List<ACLogEntryParcel> msgList)
    {
        StringBuilder sb = new StringBuilder();
        for (ACLogEntryParcel msg: msgList)
        {
            sb.append(msg.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Inline fallback for sendEmail when no zip could be made. Sections follow a fixed order:
     * notices, debug tab text, then the system items, each under its translated header with
     * blank-line spacing.
     */
    private StringBuilder formatLogTextForEmail()
    {
        // Format the contents of all the logs
        StringBuilder log = new StringBuilder();

        // PAST NOTICES
        log.append(UITranslator.getString(R.string.email_recent_notices_header));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);
        // Fetched from the service again, not taken from the messages tab, so the notices carry
        // the VPN prefix that getAppMessages adds.
        log.append(getAppMessages());
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // DEBUG LOG
        log.append(UITranslator.getString(R.string.email_debug_log_header));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);
        log.append(mDebugFragment.getMessages());
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        Map<ExpandableListItem, String> sysInfo = getSystemInfoMap();
        // MEMORY
        log.append(UITranslator.getString(R.string.email_system_log_header));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);
        log.append(UITranslator.getString(R.string.memory_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.MEMORY));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // INTERFACES
        log.append(UITranslator.getString(R.string.interface_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.INTERFACE));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // ROUTES
        log.append(UITranslator.getString(R.string.route_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.ROUTE));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // IP FILTERS
        log.append(UITranslator.getString(R.string.filters_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.FILTERS));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // PERMISSIONS
        log.append(UITranslator.getString(R.string.permissions_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.PERMISSIONS));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // RUNNING PROCESSES
        log.append(UITranslator.getString(R.string.process_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.PROCESS));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // PROPERTIES
        log.append(UITranslator.getString(R.string.properties_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.PROPERTIES));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // MEMORY MAP
        log.append(UITranslator.getString(R.string.memory_map_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.MEMORY_MAP));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // IP RULE
        log.append(UITranslator.getString(R.string.ip_rule_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.IP_RULES));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // IP ROUTE LIST TABLE ALL
        log.append(UITranslator.getString(R.string.all_route_tables_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.ROUTE_TABLES));
        log.append(Globals.LINE_SEPARATOR).append(Globals.LINE_SEPARATOR);

        // DEVICE IDENTIFIERS
        log.append(UITranslator.getString(R.string.device_identifiers_info_header));
        log.append(Globals.LINE_SEPARATOR);
        log.append(sysInfo.get(SystemInfoItem.DEVICE_IDENTIFIERS));

        return log;
    }

    /**
     * Rebuilds LogFileNames from the logs directory. Names are sorted in descending order and the
     * first five matching names are kept. Every later matching name is deleted. With seven
     * matching bundles, the two oldest names are removed, and the five kept are then re-sorted
     * ascending, so that index 0 is the oldest.
     */
    private void checkLogFiles()
    {

        File fileDir = Globals.GetLogsDir(this);

        // Cleared first, so that a missing directory or an exception leaves an empty list, not
        // stale names.
        LogFileNames.clear();
        if (fileDir == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                    "Log file directory does not exist");
        }
        else
        {
            try
            {
                // The bundle timestamp begins with the year and runs down to milliseconds. Reverse
                // string order therefore puts the newest bundle names first.
                ArrayList<String> fileNamesList = new ArrayList<String>(Arrays.asList(fileDir.list()));
                // sort it
                Collections.sort(fileNamesList, Collections.reverseOrder());
                // add most recent logs into LogFileNames
                int fileIndx = 0;
                Iterator<String> it = fileNamesList.iterator();
                // Only matching names count toward the five, and other files in the directory are
                // skipped. The iterator stays where this loop stopped, and the next loop continues
                // from there.
                while ((fileIndx < MAX_LOG_FILES) && it.hasNext())
                {
                    String fileName = it.next();
                    if (fileName.toLowerCase().startsWith(LOG_FILENAME_PREFIX)
                            && fileName.toLowerCase().endsWith(LOG_FILENAME_SUFFIX))
                    {
                        LogFileNames.add(fileName);
                        fileIndx++;
                    }
                }
                // now delete extra log files.
                while (it.hasNext())
                {
                    String fileName = it.next();
                    if (fileName.toLowerCase().startsWith(LOG_FILENAME_PREFIX)
                            && fileName.toLowerCase().endsWith(LOG_FILENAME_SUFFIX))
                    {
                        File extraFile = new File(Globals.GetLogsDir(this), fileName);
                        if (extraFile.exists())
                        {
                            extraFile.delete();
                        }
                    }
                }
                // processFileBuffer expects ascending order, so that removing index 0 removes the
                // oldest bundle.
                Collections.sort(LogFileNames);
            }
            catch (SecurityException se)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Security Exception when checking log files:", se);
            }
            catch (Exception e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Exception when checking logs files:", e);
            }
        }
    }

    private File createEmailBundle()
    {
        // The timestamp's date and time fields run from largest to smallest. The time uses dots as
        // separators, and the zone offset comes last.
        final String dateFormat = "yyyy-MM-dd'T'HH.mm.ss.SSSZ";
        File temp = null;

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        final String timeStamp = sdf.format(new Date());
        String fileName = LOG_FILENAME_PREFIX + timeStamp + LOG_FILENAME_SUFFIX;
        // Names the new bundle in the rotation before writing it. If five names are already kept,
        // the oldest file is deleted first.
        processFileBuffer(fileName);

        File zipfile = new File(Globals.GetLogsDir(this) + File.separator + fileName);
        FileOutputStream outStream = null;

        try
        {
            outStream = new FileOutputStream(zipfile);
            // FileBundler is given the temp directory, and its output goes to the zip stream
            // opened above.
            FileBundler bundler = new FileBundler(Globals.GetTempDir(this));
            for (FileBundler.TextFile textFile : getEmailBundleTextFiles())
            {
                try
                {
                    bundler.addTextFile(textFile);
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "can't add file to email bundle: " + textFile.fileName);
                }
            }

            // Each of the four stored configuration files is added only if it exists. A failed add
            // is logged and the bundle goes on without that file.
            File profile = Globals.GetProfile(this);
            if (profile.exists())
            {
                try
                {
                    bundler.addExistingFile(profile);
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "failed to add profile to bundle", e);
                }
            }

            File userPrefs = Globals.GetUserPreferences(this);
            if (userPrefs.exists())
            {
                try
                {
                    bundler.addExistingFile(userPrefs);
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "failed to add user preferences to bundle", e);
                }
            }

            File globalPrefs = Globals.GetGlobalPreferences(this);
            if (globalPrefs.exists())
            {
                try
                {
                    bundler.addExistingFile(globalPrefs);
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "failed to add global preferences to bundle", e);
                }
            }

            File androidPrefs = Globals.GetAndroidPreferences(this);
            if (androidPrefs.exists())
            {
                try
                {
                    bundler.addExistingFile(androidPrefs);
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "failed to add Android preferences to bundle", e);
                }
            }
                    

            // The unfiltered dump is added only when a filtered one exists too. If the filtered
            // add throws, the unfiltered one is skipped as well.
            if (filteredLogExists())
            {
                try
                {
                    // Include the filtered dump file and the unfiltered dump
                    // file
                    if (filteredLogExists())
                    {
                        bundler.addExistingFile(mFilteredLogFile);
                    }
                    if (unfilteredLogExists())
                    {
                        bundler.addExistingFile(mUnfilteredLogFile);
                    }
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "failed to add logcat dump to bundle", e);
                }
            }

            bundler.createBundle(outStream);

            // A null return here, or from either catch, makes sendEmail fall back to the inline
            // text body.
            if (zipfile.exists())
            {
                temp = zipfile;
            }
            else
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "failed to generate email bundle");
            }
        }
        catch (FileNotFoundException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Can't open zip file");
        }
        catch (IOException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Unexpected IOException", e);
        }
        finally
        {
            // The stream is closed in every case. A close failure is ignored, since the result has
            // already been decided.
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return temp;
    }

    /**
     * Keeps LogFileNames at no more than five. With names [a, b, c, d, e], a is deleted from disk,
     * the list becomes [b, c, d, e], and the new name is appended last.
     */
    private void processFileBuffer(String FileName)
    {
        if (LogFileNames.size() >= MAX_LOG_FILES)
        {
            String oldFileName = LogFileNames.get(0);
            try
            {
                File oldFile = new File(Globals.GetLogsDir(this), oldFileName);
                if (oldFile.exists())
                {
                    oldFile.delete();
                }
            }
            catch (NullPointerException ne)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "null log file name: ", ne);

            }
            catch (SecurityException se)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to delete old log file from cyclic buffer: ", se);
            }
            // remove the name of first file and add current file
            LogFileNames.remove(0);

        }
        LogFileNames.add(FileName);
    }
    
    /**
     * Runs on its own thread so that the updateLogs worker can wait on the latch meanwhile. If the
     * service is not ready within 20 polls of 200 ms, the latch is never counted down, and a
     * spinner-backed wait ends by its 10 s timeout.
     */
    private void populateAppMessages(final CountDownLatch allDoneSignal)
    {
        // Doing this in the background so we don't interfere with UI
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                // try and give the service time in case it has not finished opening as this
                // activity has started
                int numberofAttempts = 0;
                while (numberofAttempts < APP_MESSAGE_MAX_ATTEMPTS)
                {
                    if (mIsVPNServiceReady)
                    {
                        // The latch is released before the notices are fetched. The waiting worker
                        // can therefore close the spinner while the text is still being set.
                        allDoneSignal.countDown();
                        final String appMessages = getAppMessages();
                        // setContent replaces the whole tab text, so notices that AppMessageCB
                        // appended earlier are not repeated.
                        mNoticeInfoFragment.setContent(appMessages);
                        return;
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(WAIT_FOR_SERVICE_TIMEOUT_MILLISECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "Error: unexpected 20 while attempting to sleep", e);
                        }
                        numberofAttempts++;
                    }
                }
            }
        });
        thread.start();
    }
    
    /**
     * This returns "" when the service is absent or the remote call fails. Each notice is prefixed
     * with the translated VPN header.
     */
    private String getAppMessages()
    {
        List<NoticeInfo> vpnNoticeList;
        try
        {
            IVpnService vpnService =
                    mServiceConnMgr.GetService();
            if (vpnService == null)
            {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "VpnService is null");
                return "";
            }
            vpnNoticeList = vpnService.GetAppMessages();
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "RemoteException occurred while getting past notices");
            return "";
        }
        // The translated header is added to each notice in place, the list is formatted, and the
        // loop below removes exactly prefix.length() characters. With a header of length n, the
        // prefix is n + 2 characters long.
        String prefix = UITranslator.getString(R.string.message_log_tab_header_vpn) + ": ";
        for (NoticeInfo noticeInfo : vpnNoticeList)
        {
            noticeInfo.setNotice(prefix + noticeInfo.getNotice());
        }
        String s = noticeInfoListToString(vpnNoticeList);
        // A service in this process hands over its own notices: they get their text back.
        for (NoticeInfo noticeInfo : vpnNoticeList)
        {
            noticeInfo.setNotice(noticeInfo.getNotice().substring(prefix.length()));
        }
        return s;
    }
    
    private Audit performPermissionsAudit()
    {
        return PermissionAuditer.getAudit(this);
    }
    
    /**
     * The map is built inside the posted runnable, so its shell commands and file reads run on the
     * handler's UI thread. The latch is released only after the adapter has the new data.
     */
    private void populateSystemLog(final CountDownLatch alldoneSignal)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "populateSystemLog");
        
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSystemInfoFragment.update(getSystemInfoMap());
                alldoneSignal.countDown();
            }
        });
    }

    /**
     * LinkedHashMap keeps insertion order, so the list shows memory, interfaces, routes,
     * permissions, filters, processes, properties, memory map, route tables, IP rules, then
     * identifiers. Each failed command or file read stores the translated error text in place of
     * the output.
     */
    private Map<ExpandableListItem, String> getSystemInfoMap()
    {
        Map<ExpandableListItem, String> items = new LinkedHashMap<ExpandableListItem, String>();
        // Memory
        String memoryInfo = getSystemItemFromFile("/proc/meminfo");
        items.put(SystemInfoItem.MEMORY, memoryInfo);

        // Interfaces
        String info =
                getSystemInfoFromProcess(Globals.GetBusyBoxCmd(LoggingActivity.this, "ifconfig"));
        items.put(SystemInfoItem.INTERFACE, info);

        // Routes
        info = getSystemInfoFromProcess(Globals.GetBusyBoxCmd(LoggingActivity.this, "ip route show"));
        items.put(SystemInfoItem.ROUTE, info);
        
        // Permissions
        PermissionAuditer.Audit audit = performPermissionsAudit();

        items.put(SystemInfoItem.PERMISSIONS, audit.toString());

        // iptables runs as root only when the audit checked for root and found the device rooted.
        // Otherwise it runs as an ordinary user.
        boolean asRoot = false;
        if (audit != null)
        {
            if (audit.hasCheckedForRoot)
            {
                asRoot = audit.isRooted;
            }
        }

        // IP Filters
        String filters = getSystemInfoFromProcess("iptables -L -n", asRoot);
        items.put(SystemInfoItem.FILTERS, filters);

        // Running Processes
        String process = getSystemInfoFromProcess("ps -P");
        items.put(SystemInfoItem.PROCESS, process);

        // Properties
        String properties = getSystemInfoFromProcess("getprop");
        items.put(SystemInfoItem.PROPERTIES, properties);

        // Memory Map
        String memoryMap = getSystemItemFromFile("/proc/" + android.os.Process.myPid() + "/maps");
        items.put(SystemInfoItem.MEMORY_MAP, memoryMap);
        
        // Route list table all
        String tmp = getSystemInfoFromProcess(Globals.GetBusyBoxCmd(LoggingActivity.this, "ip route list table all"));
        items.put(SystemInfoItem.ROUTE_TABLES, tmp);

        // IP Rules
        tmp = getSystemInfoFromProcess(Globals.GetBusyBoxCmd(LoggingActivity.this, "ip rule"));
        items.put(SystemInfoItem.IP_RULES, tmp);

        // Device Identifiers
        items.put(SystemInfoItem.DEVICE_IDENTIFIERS, getDeviceIdentifiers());
        return items;
    }

    /**
     * Replaces the debug tab's streaming reader. Any live parser is destroyed, the tab is cleared,
     * and a new logcat reader limited to LOGCAT_TAGS is started.
     */
    private void populateDebugLog(final CountDownLatch alldoneSignal)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "populateDebugLog");

        if (mLogcatParser != null && mLogcatParser.isAlive())
        {
            mLogcatParser.destroy();
        }

        // The clear is posted to the UI thread. Its setContent posts again to the TextView, so it
        // is queued ahead of the new parser's appends.
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                mDebugFragment.clear();
            }
        });

        mLogcatParser = new ProcessOutputParser(new String[] {"logcat", "-v", "time", getLogcatFilter()}, 3000)
        {
            
            @Override
            public void onNewContent(ArrayList<String> content)
            {
                StringBuilder sb = new StringBuilder();
                for (String s: content)
                {
                    sb.append(s + Globals.LINE_SEPARATOR);
                }
                mDebugFragment.append(sb.toString());
                // The first chunk of output releases the waiting worker. Later countDown calls
                // leave the latch at zero and have no effect.
                alldoneSignal.countDown();
            }
            
            @Override
            public boolean includeLine(String line)
            {
                // no filtering needed here since the Logcat tags are passed in constructor
                return true;
            }
            
            @Override
            public void onComplete()
            {
                // Also releases the latch when the process ends with no output, so the worker does
                // not wait out the full 10 s.
                alldoneSignal.countDown();
            }
        };
        mLogcatParser.start();
    }

    /**
     * Builds a logcat filter string such as "AnyConnect:V vpnagent:V ... GenericVpnPolicy:V  *:S".
     * Each listed tag shows every level, *:S silences all other tags, and a double space sits
     * before the last term.
     */
    private String getLogcatFilter()
    {
        // Add each tag in a space-delimited manner and silence the rest
        StringBuilder sb = new StringBuilder();
        for (String tag : LOGCAT_TAGS)
        {
            sb.append(tag);
            sb.append(":V ");
        }
        sb.append(" *:S");
        return sb.toString();
    }
    
    // Runs logcat command to dump logs to file in app's files directory
    private void dumpFilteredLogFile()
    {
        File f = new File(getFilesDir(), "debug_logs_filtered.txt");
        
        try
        {
            // -d dumps the current buffer and exits, and runCmd writes the output to f. The field
            // is set only when the exit code is 0, so a failed dump leaves the email path using
            // the debug tab text.
            int result = ProcessUtils.runCmd("logcat -v time -d " + getLogcatFilter(), f);
            if (result != 0)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to dump filtered logcat with return code: " + result);
            }
            else
            {
                synchronized (mLogDumpFileLock)
                {
                    mFilteredLogFile = f;
                }
            }
        }
        catch (ProcessLaunchException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to dump logcat due to exception: " + e);
            return;
        }
    }

    // Runs logcat command to dump logs to file in app's files directory
    private void dumpUnfilteredLogFile()
    {
        File f = new File(getFilesDir(), "debug_logs_unfiltered.txt");

        try
        {
            StringBuilder sb = new StringBuilder();
            // Here logcat writes the file itself through -f. The builder only takes whatever the
            // command prints to standard output.
            String cmd = "logcat -v time -d -f " + f.getAbsolutePath();
            int result = ProcessUtils.runCmd(cmd, sb);
            if (result != 0)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to dump unfiltered logcat with return code: " + result);
            }
            else
            {
                synchronized (mLogDumpFileLock)
                {
                    mUnfilteredLogFile = f;
                }
            }
        }
        catch (ProcessLaunchException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to dump logcat due to exception: " + e);
            return;
        }
    }
    
    /**
     * Runs the command without root. Callers that need root pass the flag to the overload below.
     */
    private String getSystemInfoFromProcess(final String command)
    {
        return getSystemInfoFromProcess(command, false);
    }

    private String getSystemInfoFromProcess(final String command, boolean asRoot)
    {
        String s;
        try
        {
            StringBuilder sb = new StringBuilder();
            // The exit code is ignored, and whatever the command printed is returned. Only a
            // launch failure gives the translated error text.
            ProcessUtils.runCmd(command, sb, asRoot);
            s = sb.toString();
        }
        catch (ProcessLaunchException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, e.toString());
            s = UITranslator.getString(R.string.log_error);
        }
        return s;
    }

    /**
     * Reads the file line by line and ends each line with \n. A missing or unreadable file gives
     * the translated error text, and the reader is always closed.
     */
    private String getSystemItemFromFile(final String filePath)
    {
        String s;
        BufferedReader buffer = null;
        try
        {
            buffer = new BufferedReader(new FileReader(filePath));
            StringBuilder sb = new StringBuilder();
            String line = buffer.readLine();
            while (line != null)
            {
                sb.append(line + "\n");
                line = buffer.readLine();
            }
            s = sb.toString();
        }
        catch (FileNotFoundException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "populateViewFromFile could not find file: " + filePath);
            s = UITranslator.getString(R.string.log_error);
        }
        catch (IOException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "populateViewFromFile IOException occured when reading file: " + filePath, e);
            s = UITranslator.getString(R.string.log_error);
        }
        finally
        {
            if (buffer != null)
            {
                try
                {
                    buffer.close();
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "populateViewFromFile could not close buffer", e);
                }
            }
        }

        return s;
    }
    
    /**
     * Builds the device-identifier section from the build version, the optional build tag in
     * parentheses and DeviceInfoManager values. As a side effect it sets the three panel-info
     * fields that sendEmail reads.
     */
    private String getDeviceIdentifiers()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(UITranslator.getString(R.string.cvc_build_ver));

        String versionTag = UITranslator.getString(R.string.cvc_build_tag);
        // An empty or missing build tag adds nothing, so no empty parentheses appear.
        if (versionTag != null && versionTag.length() > 0)
        {
            sb.append(" (");
            sb.append(versionTag);
            sb.append(")");
        }

        DeviceInfoManager devInfo = new DeviceInfoManager(getApplicationContext());
        // Saved device data is refreshed before any identifier is read.
        devInfo.refreshSavedDeviceInfo();

        mDevicePlatform = "Device Platform Version: Android " + devInfo.GetPlatformVersion();
        mClientVersion = "Client Version: (endpoint.anyconnect.version)" + sb.toString();
        mClientDisplay = "Client: " + Prerequisites.getDisplayName(getPackageName()) + "\n";

        String deviceInfo =
                "\nClient Version\n(endpoint.anyconnect.version)\n" + sb.toString() + "\n\nClient Name\n"
                        + Prerequisites.getDisplayName(getPackageName()) + "\n" + getPackageName()
                        + "\n\nDevice Locale\n" + UITranslator.GetFormattedLocale()
                        + "\n\nDevice ID\n(endpoint.anyconnect.deviceuniqueid)\n" + devInfo.GetDeviceID()
                        + "\nPossible 2.5 Device ID:" + devInfo.getRel25DeviceID()
                        + "\nPossible 2.4 Device ID:" + devInfo.GetRelease24DeviceID()
                        + "\n\nPlatform Version\n(endpoint.anyconnect.platformversion)\n"
                        + devInfo.GetPlatformVersion() + "\n\nDevice Type\n(endpoint.anyconnect.devicetype)\n"
                        + devInfo.GetDeviceType();
        return deviceInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case RESULT_CODE_PROB_STEPS:

            // user input is finished, so the logcat parser may be stopped on pause again
            mUserInputInProgress = false;

            // Only RESULT_OK returns are handled, and a cancelled input screen leaves the stored
            // problem and steps as they were.
            if (Activity.RESULT_OK == resultCode)
            {
                // Extract the debugging info from the data object and email it!
                mEmailProblem = data.getStringExtra("problem_statement");
                mEmailReproSteps = data.getStringExtra("reproduce_steps");

                boolean submit = data.getBooleanExtra("submit", false);
                if (submit)
                {
                    // Body layout: problem label, newline, problem, blank line, steps label,
                    // newline, steps, newline. The recipient dialog comes next.
                    String userInput =
                            UITranslator.getString(R.string.user_desc_email_log_problem_label) + "\n"
                                    + mEmailProblem + "\n\n"
                                    + UITranslator.getString(R.string.user_desc_email_log_steps_label)
                                    + "\n" + mEmailReproSteps + "\n";
                    sendEmailLogs(userInput);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * One notice per line, each using its toString and the platform line separator.
     */
    String noticeInfoListToString (List<NoticeInfo> notices)
    {
        StringBuilder noticeText = new StringBuilder();
        for (NoticeInfo n : notices)
        {
            noticeText.append(n.toString() + Globals.LINE_SEPARATOR);
        }
        return noticeText.toString();
    }

    /**
     * Expandable list with one group per SystemInfoItem. Creating its view triggers a refresh with
     * a spinner.
     */
    public static class SystemInfoFragment extends Fragment
    {
        private ExpandableListView mList;
        private BasicExpandableListAdapter mAdapter;

        public SystemInfoFragment()
        {
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreateView");
            View fragView = inflater.inflate(R.layout.expandable_list_fragment, container, false);
            mList = (ExpandableListView) fragView.findViewById(R.id.elv_content);
            // Without the list view, the fragment returns a null view and no adapter is created.
            if (mList == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "failed to get expandable list view");
                fragView = null;
            }
            else
            {
                mAdapter = new BasicExpandableListAdapter(getActivity());
                mList.setAdapter(mAdapter);
                mList.setScrollingCacheEnabled(false);
                ((LoggingActivity) getActivity()).updateLogs(true);
            }
            return fragView;
        }

        /**
         * Called from the posted runnable in populateSystemLog, which runs on the UI thread.
         */
        private void update(Map<ExpandableListItem, String> items)
        {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "update");
            mAdapter.update(items);
        }
    }
    
    /**
     * Scrolling text tab used for both notices and the debug log. mMessages mirrors the shown
     * text, so the email code can read it through getMessages.
     */
    public static class LogMessagesFragment extends Fragment
    {
        private final static String TAG = "LogMessagesFragment";
        
        private TextView mTextView;
        private ScrollView mScrollView;
        private StringBuilder mMessages;

        public LogMessagesFragment()
        {
            mMessages = new StringBuilder();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            AppLog.logDebugBuildFunctionEntry(TAG, "onCreateView");
            View fragView = inflater.inflate(R.layout.logging, container, false);
            mTextView = (TextView) fragView.findViewById(R.id.logging_tv_message_log_view);
            if (mTextView == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, TAG,
                        "failed to get view");
                fragView = null;
            }
            else
            {
                mScrollView = (ScrollView) fragView.findViewById(R.id.logging_sv_message_log_scroll);
                if (mScrollView == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, TAG,
                            "Could not find scroller view");
                    fragView = null;
                }
                else
                {
                    ((LoggingActivity) getActivity()).updateLogs(true);
                }
            }
            return fragView;
        }

        /**
         * Synchronized on the fragment. Callers on other threads see the buffer as it stands after
         * the latest posted update.
         */
        public synchronized String getMessages()
        {
            return mMessages.toString();
        }
        
        /**
         * An empty view gets its text replaced, which also scrolls to the bottom. Otherwise the
         * text is appended and the scroll position stays put.
         */
        public void append(String msg)
        {
            if (isEmpty())
            {
                setContent(msg, false);
            }
            else
            {
                setContent(msg, true);
            }
        }
        
        public void setContent(String msg)
        {
            setContent(msg, false);
        }
        
        public void clear()
        {
            setContent("", false);
        }
        
        private boolean isEmpty()
        {
            return (mTextView.getText() == null || mTextView.getText().length() == 0);
        }
        
        /**
         * Works from any thread, because the change is posted to the TextView's thread. If either
         * view is missing, the message is logged and the text is dropped, and mMessages does not
         * change.
         */
        private void setContent(final String msg, final boolean append)
        {
            if (mTextView != null && mScrollView != null)
            {
                mTextView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean scrollToBottom = false;

                        if (append)
                        {
                            mTextView.append(msg);
                            // mMessages is updated in the same runnable as the view, so the email
                            // text and the screen stay in step.
                            mMessages.append(msg);
                        }
                        else
                        {
                            mTextView.setText(msg);
                            mMessages = new StringBuilder();
                            mMessages.append(msg);
                            scrollToBottom = true;
                        }
                        if (scrollToBottom)
                        {
                            mScrollView.invalidate();
                            // Scrolling is posted again, so it runs after the new text has been
                            // laid out. Otherwise fullScroll would use the old height.
                            mScrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mScrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                });
            }
            else
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, TAG,
                        "could not find message log container or scroller ");
            }
        }
    }

    /**
     * Keys for the system-info map and groups in the expandable list. Each carries the string
     * resource that heads its group and its bundle entry.
     */
    private enum SystemInfoItem implements ExpandableListItem
    {
        MEMORY(R.string.memory_info_header),
        INTERFACE(R.string.interface_info_header),
        ROUTE(R.string.route_info_header),
        FILTERS(R.string.filters_info_header),
        PERMISSIONS(R.string.permissions_info_header),
        PROCESS(R.string.process_info_header),
        PROPERTIES(R.string.properties_info_header),
        MEMORY_MAP(R.string.memory_map_info_header),
        IP_RULES(R.string.ip_rule_info_header),
        ROUTE_TABLES(R.string.all_route_tables_info_header),
        DEVICE_IDENTIFIERS(R.string.device_identifiers_info_header);

        private final int mStringResource;

        private SystemInfoItem(int stringResource)
        {
            mStringResource = stringResource;
        }

        @Override
        public int getStringResource()
        {
            return mStringResource;
        }
    }

    /**
     * Tags for the three action-bar tabs. updateLogs switches on them, and AppMessageCB compares
     * the selected tab against MESSAGES.
     */
    private enum LogTabs
    {
        MESSAGES(R.string.message_log_header),
        SYSTEM_INFO(R.string.system_log_tab_header),
        DEBUG_LOGS(R.string.debug_log_tab_header);

        private final int mStringResource;

        private LogTabs(int stringResource)
        {
            mStringResource = stringResource;
        }

        public int getStringResource()
        {
            return mStringResource;
        }
    }
}
