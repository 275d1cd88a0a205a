/*
 * Shows the statistics of the active VPN tunnel and refreshes them each time the service delivers
 * new stats. onCreate first renders placeholder stats, then binds through a
 * ServiceConnectionManager; once connected it requests the last stats and registers
 * mStatsListener, whose callback feeds updateStats. updateStats may rewrite the app-tunnel fields
 * from the service's app lists and tracks route counts. It then refreshes each section in a fixed
 * order, either as label/value rows (updateStatLabelInfo) or as route rows (updateRouteSection).
 * Rows open an info popup on click, and their context menu copies the text captured when the menu
 * was last opened.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.IStatsListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VPNStatsParcel;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.helpers.DefaultVPNStats;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This Activity shows the details of the active VPN tunnel.
 */
public class StatsDetailsActivity extends ACActivity {
    /**
     * Tag passed to every AppLog call in this class.
     */
    private static final String ENTITY_NAME = "StatsDetailsActivity";
    /**
     * Assigned in onCreate before the first updateStats call, which asks it for the bound service;
     * when GetService yields null the app-tunnel rewrite is skipped and the stats are shown as
     * given.
     */
    private ServiceConnectionManager mServiceConnMgr;

    /**
     * Route counts seen by the previous updateStats call, both starting at 0; a change in either
     * count forces the feature section to be rebuilt rather than updated in place.
     */
    private int mSecureRouteCount;
    private int mNonSecureRouteCount;

    /**
     * Id of the only context menu entry; onContextItemSelected compares the chosen item against
     * it.
     */
    private static final int CONTEXT_MENU_COPY_TEXT_ID = 0;
    /**
     * Written by onCreateContextMenu for the view whose menu was opened most recently and read by
     * onContextItemSelected when Copy is chosen.
     */
    private String mTextToCopy;

    /**
     * Binder stub the service calls with fresh stats, registered in OnServiceConnected and
     * unregistered in OnServiceWillDisconnect; each parcel goes straight to updateStats.
     */
    private IStatsListener mStatsListener = new IStatsListener.Stub() {
        @Override
        public void StatsCB(VPNStatsParcel stats) throws RemoteException {
            updateStats(stats);
        }
    };

    /**
     * Attached by updateItem to every label/value row, so the clicked view is the row and both
     * TextViews are found inside it; the popup uses the label as title and the value as body.
     */
    private OnClickListener mDetailPopupListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvLabel = (TextView) v.findViewById(R.id.stat_list_label_text);
            TextView tvValue = (TextView) v.findViewById(R.id.stat_list_value_text);
            if (tvLabel != null && tvValue != null) {
                Globals.PopupInfo(StatsDetailsActivity.this, (String) tvLabel.getText(), (String) tvValue.getText());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detailed_stats);

        // Every field starts as the translated not-available text, so each row shows that text
        // until the service delivers real stats.
        VPNStats stats = new DefaultVPNStats(UITranslator.getString(R.string.not_available));

        // The callback's two hooks bracket the listener's lifetime: registration happens on
        // connect and removal before disconnect.
        mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this) {

            @Override
            public void OnServiceConnected(IVpnService service) {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");

                // request the most recent stats from the service
                try {
                    // The return value is ignored and a RemoteException is only logged, so
                    // registration below still runs.
                    service.GetLastStats();
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "exception occurred while getting last stats");
                }

                try {
                    // A false return and a RemoteException both end in the same terminal error.
                    boolean stat = service.RegisterStatsListener(mStatsListener);
                    if (false == stat) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RegisterConnectionListener failed");
                        Globals.OnTerminalError(StatsDetailsActivity.this, UITranslator
                                .getString(R.string.failed_to_register));
                    }
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "exception occurred while registering callbacks");
                    Globals.OnTerminalError(StatsDetailsActivity.this, UITranslator
                            .getString(R.string.failed_to_register));
                }
            }

            @Override
            public void OnServiceWillDisconnect(IVpnService service, boolean bForcedShutdown, String reason) {
                // Unregistering comes first so no further StatsCB calls reach this activity; a
                // failure here is only logged.
                try {
                    boolean stat = service.UnregisterStatsListener(mStatsListener);
                    if (!stat) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UnregisterConnectionListener failed");
                    }
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "RemoteException occurred while unregistering callbacks");
                }

                // Only a forced shutdown changes the UI; an ordinary disconnect leaves the last
                // stats on screen.
                if (bForcedShutdown) {
                    // this was a forced disconnect from the service - as such,
                    // we should show an alert to report the reason disconnected

                    if (reason.length() > 0) {
                        // an error message was provided from the service, so it
                        // should be displayed

                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, reason);
                        // A non-empty reason is shown as a terminal error, while an empty one just
                        // closes the screen.
                        Globals.OnTerminalError(StatsDetailsActivity.this, reason);
                    } else {
                        // no reason provided for forced disconnect, but we know
                        // that it was a forced
                        // disconnect so close this view
                        finish();
                    }
                }
            }
        });
        // Renders the placeholders at once; mServiceConnMgr already exists here, so updateStats
        // can query it without failing on a null field.
        updateStats(stats);

        // A failed Activate is terminal, and the section headers are set only when it succeeds.
        boolean stat = mServiceConnMgr.Activate();
        if (false == stat) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
        } else {
            // updateRouteSection reads a header's current text as the popup title for the route
            // rows it builds, so rows built before these assignments carry whatever text the
            // layout held.
            TextView header = (TextView) this.findViewById(R.id.detailed_stats_tv_connection_info_header);
            header.setText(UITranslator.getString(R.string.connection_info_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_address_info_header);
            header.setText(UITranslator.getString(R.string.address_info_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_bytes_info_header);
            header.setText(UITranslator.getString(R.string.bytes_info_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_frames_info_header);
            header.setText(UITranslator.getString(R.string.frames_info_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_control_frames_info_header);
            header.setText(UITranslator.getString(R.string.control_frames_info_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_transport_info_header);
            header.setText(UITranslator.getString(R.string.transport_info_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_feature_info_header);
            header.setText(UITranslator.getString(R.string.feature_info_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_blocked_apps_header);
            header.setText(UITranslator.getString(R.string.blocked_apps_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_app_rule_header);
            header.setText(UITranslator.getString(R.string.app_rule_header));
            header = (TextView) this.findViewById(R.id.detailed_stats_tv_non_secure_routes_info_header);
            header.setText(UITranslator.getString(R.string.non_secure_routes_info_header));

            header = (TextView) this.findViewById(R.id.detailed_stats_tv_secure_routes_info_header);
            header.setText(UITranslator.getString(R.string.secure_routes_info_header));

            UITranslator.getString(R.string.not_available);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
        // The only place the service connection is released.
        mServiceConnMgr.Deactivate();
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "onBackPressed()");
        super.onBackPressed();
    }

    /**
     * Runs once from onCreate with placeholders and again for every StatsCB callback. It mutates
     * the passed stats object before any section reads it, so the app-tunnel values replace the
     * service's own tunneling mode and routes.
     */
    public void updateStats(VPNStats stats) {
        try {
            IVpnService service = mServiceConnMgr.GetService();
            if (null != service) {
                IVpnConnectionList connectionList = service.GetConnectionList();

                // The active connection is looked up by the id the list reports as active; both
                // app lists are fetched before the type check.
                VpnConnection conn = connectionList.GetConnection(connectionList.GetActive());
                List<String> tunneledAppList = service.GetPrivateApi().getTunneledApps();
                List<String> blockedAppList = service.GetPrivateApi().getBlockedApps();
                // For a Profile_Knox_AppTunnel connection both app lists are copied and all routes
                // cleared. For any other connection only the tunneled list is copied, and only
                // when it is non-null. Empty route arrays later hide both route sections.
                if (conn != null) {
                    // This is a Knox app tunnel connection and needs to be handled differently
                    // than a regular profile
                    if (conn.GetType() == ConnectionType.Profile_Knox_AppTunnel) {
                        conn.getKnoxProfileName();
                        stats.tunneledApps = tunneledAppList.toArray(new String[tunneledAppList.size()]);
                        stats.blockedApps = blockedAppList.toArray(new String[blockedAppList.size()]);

                        // Change some specifics for displaying in UI
                        stats.tunnelingMode = UITranslator.getString(R.string.stats_app_tunnel);
                        stats.secureRoutes = new RouteInfo[0];
                        stats.nonSecureRoutes = new RouteInfo[0];
                    } else if (tunneledAppList != null) {
                        // Set the tunnel App List to any apps the
                        // user might have entered manually
                        stats.tunneledApps = tunneledAppList.toArray(new String[tunneledAppList.size()]);

                        // Change some specifics for displaying in UI
                        stats.tunnelingMode = UITranslator.getString(R.string.stats_app_tunnel);
                        stats.secureRoutes = new RouteInfo[0];
                        stats.nonSecureRoutes = new RouteInfo[0];
                    }
                }
            }
        } catch (Exception e) {
            // Fields assigned before the failure stay assigned, and display continues with
            // whatever the stats object now holds.
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to update app tunnel display", e);

            // continue with the site-to-site display of the stats
        }

        // Example: the previous update had 0 secure routes and the new stats carry 3, so
        // mSecureRouteCount becomes 3 and nRoutesChanged is true. The feature section is then
        // cleared and re-inflated instead of matched by label.
        boolean nRoutesChanged = false;
        if (mSecureRouteCount != getRouteCount(stats.secureRoutes)) {
            mSecureRouteCount = getRouteCount(stats.secureRoutes);
            nRoutesChanged = true;
        }
        if (mNonSecureRouteCount != getRouteCount(stats.nonSecureRoutes)) {
            mNonSecureRouteCount = getRouteCount(stats.nonSecureRoutes);
            nRoutesChanged = true;
        }

        // Each section builds an insertion-ordered map, so rows appear in the order the keys are
        // put.
        updateConnectionInfo(stats);

        updateAddressInfo(stats);

        updateBytesInfo(stats);

        updateFramesInfo(stats);

        updateControlFramesInfo(stats);

        updateProtocolInfo(stats);

        updateFeatureConfigurationInfo(stats, nRoutesChanged);

        updateSecureRoutesInfo(stats);

        updateNonSecureRoutesInfo(stats);

        updateAppRuleInfo(stats);
    }

    /**
     * Fills one container with a row per string resource id, the label being the translated id and
     * the value the mapped text. With forceReplace every row is removed and inflated afresh.
     * Otherwise an existing row whose label text matches is reused, and keys with no match get a
     * new row appended at the end.
     */
    private void updateStatLabelInfo(int r_id, LinkedHashMap<Integer, String> statItems, boolean forceReplace,
            boolean trailingDivider) {

        LinearLayout layout = (LinearLayout) findViewById(r_id);
        // A missing container is only logged and the section is left untouched.
        if (layout == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to get container id=" + r_id);
        } else {
            if (forceReplace)
                layout.removeAllViews();

            for (Integer stat_id : statItems.keySet()) {
                // always get the view from inflater unless we find it in the
                // layout since we may have gotten an old copy in the layout
                View v = null;
                boolean addView = false;

                if (forceReplace) {
                    v = getLayoutInflater().inflate(R.layout.stat_list_item, null);
                    addView = true;
                } else {
                    // Matching is by displayed label within this one container, so the same key
                    // (such as sent) can appear in several sections without clashing. Two keys
                    // translating to the same text would share a row.
                    v = findLayoutItemForLabel(layout, UITranslator.getString(stat_id));
                    if (v == null) {
                        v = getLayoutInflater().inflate(R.layout.stat_list_item, null);
                        addView = true;
                    }
                }
                updateItem(v, stat_id, statItems.get(stat_id));

                // Only newly inflated views are added; reused rows are already children of the
                // layout.
                if (addView)
                    layout.addView(v);
            }
        }
    }

    /**
     * Writes the translated label and the value into a row and wires its click popup and context
     * menu each time the row is refreshed. A null view or a row lacking either TextView ends in a
     * terminal error.
     */
    private void updateItem(View v, Integer id, String text) {
        if (null == v) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        TextView labelText = (TextView) v.findViewById(R.id.stat_list_label_text);
        TextView valueText = (TextView) v.findViewById(R.id.stat_list_value_text);

        if (labelText != null && valueText != null) {
            labelText.setText(UITranslator.getString(id));
            valueText.setText(text);

            v.setOnClickListener(mDetailPopupListener);
            registerForContextMenu(v);
        } else {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        }
    }

    /**
     * Linear scan of direct children that are LinearLayouts, returning the first whose label
     * TextView equals the given text. It returns null for a null label or when nothing matches,
     * which makes the caller inflate a new row.
     */
    private View findLayoutItemForLabel(LinearLayout layout, String label) {
        if (null == label)
            return null;

        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout l = (LinearLayout) v;
                TextView labelText = (TextView) v.findViewById(R.id.stat_list_label_text);
                if (labelText != null) {
                    String t = (String) labelText.getText();
                    if (t != null && label.equals(t)) {
                        return l;
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null route array counts as zero routes, matching the zero the counts start from.
     */
    private int getRouteCount(RouteInfo routes[]) {
        return (routes == null) ? 0 : routes.length;
    }

    /**
     * Holds only the FIPS mode row; nRoutesChange forces the rebuild.
     */
    private void updateFeatureConfigurationInfo(VPNStats stats, boolean nRoutesChange) {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(R.string.fips_mode, UITranslator.getString(stats.fipsMode));
        updateStatLabelInfo(R.id.detailed_stats_ll_feature_info_list, items, nRoutesChange,
                (mSecureRouteCount == 0 && mNonSecureRouteCount == 0) ? true : false);
    }

    private void updateSecureRoutesInfo(VPNStats stats) {
        // True only when no non-secure routes follow this section.
        boolean trailingDivider = (mNonSecureRouteCount == 0) ? true : false;

        ArrayList<String> routes = new ArrayList<String>();
        if (stats.secureRoutes != null) {
            for (RouteInfo r : stats.secureRoutes) {
                routes.add(r.network + " / " + r.subnet);
            }
        }

        updateRouteSection(R.id.detailed_stats_tv_secure_routes_info_header,
                R.id.detailed_stats_ll_secure_routes_info_list, routes, trailingDivider);
    }

    /**
     * The tunneled and blocked lists each get their own header and list, and either one hides
     * itself when its list is null or empty.
     */
    private void updateAppRuleInfo(VPNStats stats) {
        List<String> routes = this.getAppRuleDisplay(stats, stats.tunneledApps);
        updateRouteSection(R.id.detailed_stats_tv_app_rule_header, R.id.detailed_stats_ll_app_rule_list, routes, true);

        routes = this.getAppRuleDisplay(stats, stats.blockedApps);
        updateRouteSection(R.id.detailed_stats_tv_blocked_apps_header, R.id.detailed_stats_ll_blocked_apps_list,
                routes, true);
    }

    /**
     * Turns package names into display lines. Example: a package com.example.app whose label is
     * Example becomes "Example (com.example.app)", while a name the package manager cannot resolve
     * is shown bare. A null list yields an empty list.
     */
    private List<String> getAppRuleDisplay(VPNStats stats, String[] appList) {
        List<String> outDisplay = new ArrayList<String>();

        if (appList != null) {
            for (String pid : appList) {
                try {
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(pid, 0);
                    outDisplay.add(getPackageManager().getApplicationLabel(appInfo).toString() + " (" + pid + ")");
                } catch (NameNotFoundException e) {
                    // fall back to the package ID
                    outDisplay.add(pid);
                }

            }
        }

        return outDisplay;
    }

    private void updateNonSecureRoutesInfo(VPNStats stats) {
        ArrayList<String> routes = new ArrayList<String>();
        if (stats.nonSecureRoutes != null) {
            for (RouteInfo r : stats.nonSecureRoutes) {
                routes.add(r.network + " / " + r.subnet);
            }
        }

        updateRouteSection(R.id.detailed_stats_tv_non_secure_routes_info_header,
                R.id.detailed_stats_ll_non_secure_routes_info_list, routes, true);
    }

    /**
     * Shows one header plus list of text rows, or hides both when there are no rows. A missing
     * list or header view is terminal. On each visible refresh all old rows are removed and every
     * row is inflated again. An inflation failure stops the loop, and a row without its TextView
     * returns at once, leaving the rows added so far.
     */
    private void updateRouteSection(int headerId, int listId, List<String> routes, boolean trailingDivider) {
        LinearLayout layout = (LinearLayout) this.findViewById(listId);
        if (layout == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        } else {
            TextView header = (TextView) this.findViewById(headerId);
            if (header == null) {
                Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            } else if (routes == null || routes.size() == 0) {
                layout.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                return;
            } else {
                layout.setVisibility(View.VISIBLE);
                header.setVisibility(View.VISIBLE);
                layout.removeAllViews();

                // Captured once per refresh and reused as the popup title for every row in this
                // section.
                String headerText = (String) header.getText();

                for (String route : routes) {
                    View v = getLayoutInflater().inflate(R.layout.secure_route_list_item, null);
                    if (v == null) {
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        break;
                    } else {
                        TextView routeText = (TextView) v.findViewById(R.id.secure_route_tv_info_text);
                        if (routeText == null) {
                            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                            return;
                        } else {
                            routeText.setText(route);

                            // The listener and context menu are attached to the TextView itself,
                            // so onCreateContextMenu takes its text-only path for these rows.
                            routeText.setOnClickListener(new RoutePopupListener(headerText));
                            registerForContextMenu(routeText);

                            layout.addView(v);
                        }
                    }
                }

            }
        }

    }

    /**
     * Uses the first protocol entry flagged active and ignores the rest. If none is active or the
     * array is null, all three rows show not-available; the keys are the same either way, so
     * existing rows are updated in place.
     */
    private void updateProtocolInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();

        boolean activeProtocolFound = false;

        if (stats.protocolInfo != null) {
            for (ProtocolInfo p : stats.protocolInfo) {
                if (p.isActive) {
                    items.put(R.string.protocol, p.protocol);
                    items.put(R.string.cipher, p.cipher);
                    items.put(R.string.compression, p.compression);
                    activeProtocolFound = true;
                    break;
                }
            }
        }

        if (!activeProtocolFound) {
            items.put(R.string.protocol, UITranslator.getString(R.string.not_available));
            items.put(R.string.cipher, UITranslator.getString(R.string.not_available));
            items.put(R.string.compression, UITranslator.getString(R.string.not_available));
        }

        // No forced replace: rows are matched by label and updated in place.
        updateStatLabelInfo(R.id.detailed_stats_ll_transport_info_list, items, false, false);

    }

    /**
     * Same sent/received keys as the bytes and frames sections, kept apart because each writes to
     * its own container.
     */
    private void updateControlFramesInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(R.string.sent, stats.controlPacketsSent);
        items.put(R.string.received, stats.controlPacketsReceived);
        updateStatLabelInfo(R.id.detailed_stats_ll_control_frames_info_list, items, false, false);

    }

    /**
     * Values are placed as given, with no translation or formatting.
     */
    private void updateFramesInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(R.string.sent, stats.packetsSent);
        items.put(R.string.received, stats.packetsReceived);
        updateStatLabelInfo(R.id.detailed_stats_ll_frames_info_list, items, false, false);

    }

    /**
     * Values are placed as given, with no translation or formatting.
     */
    private void updateBytesInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(R.string.sent, stats.bytesSent);
        items.put(R.string.received, stats.bytesReceived);
        updateStatLabelInfo(R.id.detailed_stats_ll_bytes_info_list, items, false, false);

    }

    /**
     * Three rows: the client address, the server address and the client IPv6 address.
     */
    private void updateAddressInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(R.string.client, stats.clientAddress);
        items.put(R.string.server, stats.serverAddress);
        items.put(R.string.client_ipv6, stats.clientAddressV6);
        updateStatLabelInfo(R.id.detailed_stats_ll_address_info_list, items, false, false);

    }

    /**
     * Status, tunneling mode and trusted network detection mode are passed through
     * UITranslator.getString as strings; time connected is shown as given.
     */
    private void updateConnectionInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(R.string.time_connected, stats.timeConnected);
        items.put(R.string.status, UITranslator.getString(stats.state));
        items.put(R.string.tunneling_mode, UITranslator.getString(stats.tunnelingMode));
        items.put(R.string.tnd_mode, UITranslator.getString(stats.trustedNetworkDetectionMode));
        updateStatLabelInfo(R.id.detailed_stats_ll_connection_info_list, items, false, false);

    }

    /**
     * Offers a single Copy action. The text is captured here, as "label value" or a route row's
     * text, because onContextItemSelected receives no view. The last menu opened determines what
     * gets copied.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(UITranslator.getString(R.string.select_action));

        menu.add(Menu.NONE, CONTEXT_MENU_COPY_TEXT_ID, 0, UITranslator.getString(R.string.copy_text));

        TextView tvLabel = (TextView) v.findViewById(R.id.stat_list_label_text);
        TextView tvValue = (TextView) v.findViewById(R.id.stat_list_value_text);
        if (tvLabel != null && tvValue != null) {
            mTextToCopy = (String) tvLabel.getText() + " " + (String) tvValue.getText();
        } else if (v instanceof TextView) {
            mTextToCopy = ((TextView) v).getText().toString();
        } else {
            // Any other view is terminal and leaves the previously captured text in place.
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CONTEXT_MENU_COPY_TEXT_ID) {
            // Uses the android.text ClipboardManager to copy the text captured by the last
            // onCreateContextMenu. The method returns true for every item, including unknown ids.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(mTextToCopy);
        } else {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unknown context menu ID");
        }

        return true;
    }

    /**
     * Click handler for route rows. Its title is fixed at construction from the section header
     * text, and on each click it reads the route text from the clicked view.
     */
    private class RoutePopupListener implements OnClickListener {
        private final String mTitle;

        public RoutePopupListener(String title) {
            mTitle = title;
        }

        @Override
        public void onClick(View v) {
            // The listener is set on the route TextView itself, and View.findViewById matches the
            // view's own id, so this finds the clicked view.
            TextView routeText = (TextView) v.findViewById(R.id.secure_route_tv_info_text);
            if (routeText == null) {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "failed to find the route text");
            } else {
                String text = (String) routeText.getText();
                Globals.PopupInfo(StatsDetailsActivity.this, mTitle, text);
            }
        }

    }
}
