package com.cisco.anyconnect.vpn.android.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.cisco.anyconnect.vpn.jni.VPNStats;

/**
 * AnyConnect Android Widget :- Medium size
 * Shows active connection name and state in addition to the small widget toggle
 */
public class MediumWidget extends SmallWidget
{
    protected static final String ENTITY_NAME = "MediumWidget";
    /**
     * Upper bound, in characters, for the shown active connection name, with the "..." counted.
     */
    protected static final int ACTIVE_CONNECTION_MAX_LENGTH = 30;

    protected int mlblstatsContainer;
    protected int mlblActiveConnection;
    protected int mlblState;

    protected Resources mRes;
    protected int mNoActiveText;

    /**
     * A new provider instance may handle each broadcast, so the last stats, name and connection
     * list are kept in static fields. They are shared by all MediumWidget instances and last only
     * as long as the process.
     */
    protected static VPNStats msLastStats;
    protected static String msLastActiveConnectionName;
    protected static String[] msLastConnectionList;

    public MediumWidget()
    {
        // Fixed per object. initGui attaches the show-connections intent to this container on
        // every widget instance.
        mlblstatsContainer = R.id.widget_rl_stats_container;
    }

    /**
     * Handles Active Connection update
     * Just updates active connection name, on widgets without any notification display
     */
    protected void handleActiveConnectionUpdate()
    {
        // Each instance gets a fresh RemoteViews that holds only the name, so it is applied as a
        // partial update, which keeps the state text, label and click intents set earlier.
        int [] appWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);

        for(int appWidgetId : appWidgetIds)
        {
            RemoteViews view = new RemoteViews(mContext.getPackageName(), mWidgetLayout);

            view.setTextViewText(mlblActiveConnection, msLastActiveConnectionName);

            mAppWidgetMgr.partiallyUpdateAppWidget(appWidgetId, view);
        }
    }

    /**
     * Handles Stats update
     * Updates state on widgets
     */
    public void handleStatsUpdate()
    {
        // Stats come from the "VpnStats" extra, which may be absent. Nothing is drawn until a
        // non-null value has been stored.
        if(msLastStats == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null stats");
            return;
        }

        int [] appWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);

        for(int appWidgetId : appWidgetIds)
        {
            RemoteViews view = new RemoteViews(mContext.getPackageName(), mWidgetLayout);

            // Only the "Connected" state gets the elapsed time, shown as "Connected - " followed
            // by timeConnected. For any other stats state, no state text is set here.
            if(msLastStats.state.equals("Connected"))
            {
                String ConnectionStats = msLastStats.state + " - " + msLastStats.timeConnected;
                view.setTextViewText(mlblState, ConnectionStats);
            }

            mAppWidgetMgr.partiallyUpdateAppWidget(appWidgetId, view);
        }
    }

    /**
     * Initialize Context Specific Fields
     * @param context
     */
    @Override
    protected void initContext(Context context)
    {
        mContext = context;
        mAppWidgetMgr = AppWidgetManager.getInstance(mContext);
        // Does not call super and uses MediumWidget.class, so getAppWidgetIds returns only medium
        // instances and the medium layout is inflated. SmallWidget.onReceive calls initContext
        // virtually, so this override applies there too.
        mWidgetName = new ComponentName(mContext, MediumWidget.class);

        // Holds a resource ID only. The translated text is fetched when a null active connection
        // arrives.
        mNoActiveText = R.string.default_widget_no_active_connection;
        mWidgetLayout = R.layout.widget_medium;
        mRes = context.getResources();
    }

    /**
     * Helper for initializing the GUI
     * Sets localized string value for widget label and assigns Layout ID for state and connection name
     */
    @Override
    protected void initGui()
    {
        int [] appWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);

        for(int appWidgetId : appWidgetIds)
        {
            RemoteViews view = new RemoteViews(mContext.getPackageName(), mWidgetLayout);

            // Set localized string for label
            view.setTextViewText(R.id.widget_tv_anyconnect_label,
                    UITranslator.getString(mRes.getString(R.string.anyconnect_label))
                            + " "
                            + UITranslator.getString(mRes.getString(R.string.secure_mobility_client_label)));

            //Assign Layout IDs for state and connection name text
            mlblActiveConnection = R.id.widget_tv_active_conn;
            // handleActiveConnectionUpdate, handleStatsUpdate and updateWidget read these IDs, so
            // initGui must run before any of them.
            mlblState = R.id.widget_tv_state;

            // Set click listeners
            view.setOnClickPendingIntent(mlblstatsContainer, Util.CreateShowConnectionsIntent(mContext));

            mAppWidgetMgr.updateAppWidget(appWidgetId, view);
        }
    }

    /**
     * Helper to initialize widget fields
     * @param context
     */
    protected void initWidget(Context context)
    {
        initContext(context);
        initGui();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class handles state broadcasts and APPWIDGET_UPDATE first. initContext, initGui
        // and updateWidget are overridden, so that path already renders with the medium component,
        // layout and IDs.
        super.onReceive(context, intent);

        // Sets up context and IDs again before the medium-only actions below.
        initWidget(context);

        if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_ACTIVE_CONNECTION"))
        {
            // A null connection means nothing is active. The translated placeholder is shown in
            // its place and truncated like a real name.
            VpnConnection activeConnection = (VpnConnection)intent.getParcelableExtra("ActiveConnection");

            if(activeConnection == null)
            {
                Resources res = context.getResources();
                String noActive = UITranslator.getString(res.getString(mNoActiveText));

                // If no active connection then just display noActive Notification Text
                msLastActiveConnectionName = noActive;
            }
            else
            {
                msLastActiveConnectionName = activeConnection.GetName();
            }

            // Shorten/truncate the active connection name if it exceeds max length
            if(msLastActiveConnectionName.length() > ACTIVE_CONNECTION_MAX_LENGTH)
            {
                // Example: a 40-character name becomes its first 27 characters plus "...", 30 in
                // total. A name of exactly 30 is kept whole.
                msLastActiveConnectionName = msLastActiveConnectionName.substring(0, ACTIVE_CONNECTION_MAX_LENGTH - 3) + "...";
            }

            // To cache connection list for later use
            msLastConnectionList = intent.getStringArrayExtra("ConnList");
        }
        else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_STATS"))
        {
            // Stored even when null. handleStatsUpdate then logs and draws nothing.
            msLastStats = (VPNStats)intent.getParcelableExtra("VpnStats");

            // Handle stats update
            this.handleStatsUpdate();
        }

        // Handle active connection update if required
        if(msLastActiveConnectionName != null)
            this.handleActiveConnectionUpdate();
    }

    /**
     * Updates medium widget
     * Connection name and/or stats needs to be shown in widget - change UI accordingly
     * @param toggleState
     */
    @Override
    protected void updateWidget(VPNState toggleState)
    {
        // The base class first sets the toggle click intent and progress bar for this state.
        super.updateWidget(toggleState);

        int[] appWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);

        Resources res = mContext.getResources();
        for (int appWidgetId : appWidgetIds)
        {
            RemoteViews view = new RemoteViews(mContext.getPackageName(), mWidgetLayout);

            // A null state comes from onUpdate, before any state is known. The whole layout and
            // both text fields then open the app.
            if (toggleState == null)
            {
                // No state known yet - clicking launches the app
                view.setOnClickPendingIntent(R.id.widget_layout, Util.CreateIntitializeAnyConnectIntent(mContext));
                view.setOnClickPendingIntent(mlblActiveConnection, Util.CreateIntitializeAnyConnectIntent(mContext));
                view.setOnClickPendingIntent(mlblState, Util.CreateIntitializeAnyConnectIntent(mContext));

                view.setTextViewText(mlblActiveConnection, UITranslator.getString(res.getString(R.string.click_to_launch_anyconnect)));
            }
            else
            {
                // Either DISCONNECTED, CONNECTED (~ STATS - show connections), or CONNECTING/DISCONNECTING/RECONNECTING
                view.setOnClickPendingIntent(mlblActiveConnection, Util.CreateShowConnectionsIntent(mContext));
                // In any known state, taps on the name or state text show the connection list
                // rather than toggling the connection.
                view.setOnClickPendingIntent(mlblState, Util.CreateShowConnectionsIntent(mContext));

                // CONNECTED sets no text here. The "Connected - time" text comes from
                // handleStatsUpdate.
                switch (toggleState)
                {
                    case DISCONNECTED:
                        String DISCONNECTED = UITranslator.getString(res.getString(R.string.status_disconnected));
                        view.setTextViewText(mlblState, DISCONNECTED);
                        break;

                    case CONNECTING:
                        String CONNECTING = UITranslator.getString(res.getString(R.string.status_connecting));
                        view.setTextViewText(mlblState, CONNECTING);
                        break;

                    case DISCONNECTING:
                        String DISCONNECTING = UITranslator.getString(res.getString(R.string.status_disconnecting));
                        view.setTextViewText(mlblState, DISCONNECTING);
                        break;

                    case RECONNECTING:
                        String RECONNECTING = UITranslator.getString(res.getString(R.string.status_reconnecting));
                        view.setTextViewText(mlblState, RECONNECTING);
                        break;

                    // Paused gets its own text here, although the base class sets no click intent
                    // or progress for it.
                    case OPENPAUSED:
                        String Pause = UITranslator.getString(res.getString(R.string.status_paused));
                        view.setTextViewText(mlblState, Pause);
                        break;
                    default:
                        // Ignore other states
                        break;
                }
            }

            mAppWidgetMgr.updateAppWidget(appWidgetId, view);
        }
    }
}
