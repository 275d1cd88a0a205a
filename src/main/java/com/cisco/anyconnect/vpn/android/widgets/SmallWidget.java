/*
 * Keeps every placed home-screen instance of this widget in step with the VPN state broadcast by
 * the app. onReceive reloads the context fields, turns the broadcast into a VPNState kept in a
 * static shared by all instances, then handleStateUpdate passes that state to updateWidget, which
 * subclasses override to draw more. onUpdate draws the launch-the-app layout and tells VpnService
 * that an instance was added. initContext must run before updateWidget, because it sets the
 * manager, the component name and the layout that updateWidget reads.
 */
package com.cisco.anyconnect.vpn.android.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * This is the core small widget capable of handling only state and connect/disconnect
 */
public class SmallWidget extends AppWidgetProvider
{
    protected static final String ENTITY_NAME = "SmallWidget";

    protected Context mContext;
    protected int mWidgetLayout;
    protected AppWidgetManager mAppWidgetMgr;
    protected ComponentName mWidgetName;

    /**
     * Static, so the last state outlives the provider object that handles a single broadcast and
     * is also read by subclasses such as MediumWidget.
     */
    protected static VPNState msLastState;

    /**
     * Handles state update
     * Updates UI as required
     * @param state
     */
    private void handleStateUpdate(VPNState state)
    {
        if(state == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null state");
            return;
        }

        // Only these six states are passed on; any other VPNState value ends here and leaves the
        // widgets as they are.
        if (VPNState.CONNECTED == state)
        {
            this.updateWidget(VPNState.CONNECTED);
        }
        else if (VPNState.DISCONNECTED == state)
        {
            this.updateWidget(VPNState.DISCONNECTED);
        }
        else if (VPNState.RECONNECTING == state)
        {
            this.updateWidget(VPNState.RECONNECTING);
        }
        else if (VPNState.OPENPAUSED == state)
        {
            this.updateWidget(VPNState.OPENPAUSED);
        }
        else if (VPNState.CONNECTING == state)
        {
            this.updateWidget(VPNState.CONNECTING);
        }
        else if (VPNState.DISCONNECTING == state)
        {
            this.updateWidget(VPNState.DISCONNECTING);
        }
    }

    /**
     * Initialize context specific fields
     * @param context
     */
    protected void initContext(Context context)
    {
        mContext = context;
        mAppWidgetMgr = AppWidgetManager.getInstance(mContext);
        // Bound to SmallWidget.class, so getAppWidgetIds returns only small instances;
        // MediumWidget sets its own class instead.
        mWidgetName = new ComponentName(mContext, SmallWidget.class);

        // The layout every RemoteViews in updateWidget is built from.
        mWidgetLayout = R.layout.widget_small;
    }

    /**
     * To be implemented by higher layers
     */
    protected void initGui()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        // Runs on every broadcast, since a provider object handling a new broadcast has none of
        // these fields set; initGui is empty here but overridden.
        initContext(context);
        initGui();

        if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_STATE"))
        {
            StateInfo stateInfo = (StateInfo)intent.getParcelableExtra("StateInfo");

            if(stateInfo == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null stateInfo");
                // Returning here skips the redraw, so the widgets keep showing the previous state.
                return;
            }

            // If state update received - update state and handle it
            msLastState = stateInfo.getState();
        }
        else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS"))
        {
            ConnectProgressState state = (ConnectProgressState) intent.getParcelableExtra("State");

            // A missing extra leaves msLastState unchanged, but the code still falls through to
            // redraw with the last known state.
            if (state != null)
            {
                // Handle Disconnecting and Connecting ONLY
                switch(state)
                {
                    case Connecting:
                        msLastState = VPNState.CONNECTING;
                        break;

                    case Disconnecting:
                        msLastState = VPNState.DISCONNECTING;
                        break;

                    // Unlike the default branch, which breaks and redraws with the unchanged
                    // state, NoAction returns before any redraw.
                    case NoAction:
                        // Ignore NoAction update
                        return;

                    default:
                        break;
                }
            }
        }
        else if(intent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE"))
        {
            // Notify through intent only if widget is shown
            int [] appWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);

            // The service is only started when at least one instance of this widget is placed.
            if(appWidgetIds.length != 0)
            {
                Intent i = new Intent();
                i.setClass(context, VpnService.class);
                i.setAction("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE");
                context.startService(i);
            }

            // An install-complete broadcast never redraws the widgets.
            return;
        }

        // Handle the last known state
        if(msLastState != null)
            this.handleStateUpdate(msLastState);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        this.initContext(context);
        initGui();

        // With no state known yet, null draws each instance with a click that opens the app.
        this.updateWidget(null);

        // Notify the service
        Intent i = new Intent();
        i.setClass(context, VpnService.class);
        i.setAction("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE");
        context.startService(i);
    }

    /**
     * Updates the small widget
     * Just state toggle plus onclick listener
     * @param toggleState
     */
    protected void updateWidget(VPNState toggleState)
    {
        // Each instance gets a new RemoteViews sent with updateAppWidget, which replaces its
        // earlier views, unlike the partial updates MediumWidget uses.
        int[] appWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);

        for (int appWidgetId : appWidgetIds)
        {
            RemoteViews view = new RemoteViews(mContext.getPackageName(), mWidgetLayout);

            if(toggleState == null)
            {
                // No state known yet - clicking launches the app
                view.setOnClickPendingIntent(R.id.widget_layout, Util.CreateIntitializeAnyConnectIntent(mContext));
            }
            else
            {
                switch (toggleState)
                {
                    case DISCONNECTED:
                        // Connect Intent, Progress bar as connect progress bar(non-marquee)
                        view.setOnClickPendingIntent(R.id.widget_layout, Util.CreateConnectControlIntentForWidget(mContext, true));
                        // Maximum 100 and progress 0 with indeterminate off shows an empty bar,
                        // and CONNECTED shows 100 of 100 as a full bar. The three in-between
                        // states set indeterminate on, which shows an animated bar instead of the
                        // progress value.
                        view.setProgressBar(R.id.widget_progress, 100, 0, false);
                        break;

                    case CONNECTING:
                        // Empty Intent, Progress bar as connect progress bar(marquee)
                        view.setOnClickPendingIntent(R.id.widget_layout, Util.CreateEmptyIntent(mContext));
                        view.setProgressBar(R.id.widget_progress, 100, 0, true);
                        break;

                    case CONNECTED:
                        // Disconnect Intent, Progress bar as Disconnect progress bar(non-marquee)
                        view.setOnClickPendingIntent(R.id.widget_layout, Util.CreateConnectControlIntentForWidget(mContext, false));
                        view.setProgressBar(R.id.widget_progress, 100, 100, false);
                        break;

                    case DISCONNECTING:
                        // Empty Intent, Progress bar as Disconnect progress bar(marquee)
                        view.setOnClickPendingIntent(R.id.widget_layout, Util.CreateEmptyIntent(mContext));
                        view.setProgressBar(R.id.widget_progress, 100, 0, true);
                        break;

                    case RECONNECTING:
                        // Empty Intent, Progress bar as connect progress bar(marquee)
                        view.setOnClickPendingIntent(R.id.widget_layout, Util.CreateEmptyIntent(mContext));
                        view.setProgressBar(R.id.widget_progress, 100, 0, true);
                        break;

                    // This branch covers OPENPAUSED; the view is still sent below, with no click
                    // intent or progress bar set on it.
                    default:
                        // Ignore any other state
                        break;
                }
            }

            // Call to update UI
            mAppWidgetMgr.updateAppWidget(appWidgetId, view);
        }
    }
}
