/*
 * Builds the list of diagnostic tools for the base tools screen and sets the screen's title. Four
 * tools are built: certificate management, profile management, localization management and
 * logging. Each one pairs translated name and description strings with a click handler from
 * getDefaultOnClickHander that targets the tool's action string, with no data, under the tool's
 * own request id.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.helpers.BaseToolsActivity;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnClickCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.ToolsAdapter.Tool;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedList;

/**
 * Container for auxiliary tools, such as logging and configuration
 */
public class DiagnosticsActivity extends BaseToolsActivity
{
    private static final String ENTITY_NAME = "DiagnosticsActivity";

    // Request ids for the subactivities started from the tool list.
    private static final int CERT_MANAGEMENT_REQUEST_ID = 3;
    private static final int PROFILE_MANAGEMENT_REQUEST_ID = 4;
    private static final int LOCALIZATION_MANAGEMENT_REQUEST_ID = 5;
    private static final int LOGGING_REQUEST_ID = 6;

    /**
     * Each request id goes both to the click handler and to the Tool, so one number ties a list
     * entry to the subactivity request it makes.
     */
    @Override
    protected LinkedList<Tool> initializeToolList()
    {
        // Both locals are reused for each of the four tools; each Tool keeps its own handler
        // reference, so overwriting the local does not affect earlier entries.
        IToolOnClickCB toolOnClickHandler;
        Tool item;

        LinkedList<Tool> toolItemList = new LinkedList<Tool>();

        toolOnClickHandler = getDefaultOnClickHander("com.cisco.anyconnect.vpn.android.CERTIFICATE_MANAGEMENT_SHOW_INTENT",
                                                     null /* data */, CERT_MANAGEMENT_REQUEST_ID);

        // No icon is given for any of the tools.
        item = new Tool(UITranslator.getString(R.string.tool_cert_management),
                        UITranslator.getString(R.string.tool_cert_management_description),
                        CERT_MANAGEMENT_REQUEST_ID, toolOnClickHandler, null /*icon*/);

        toolItemList.add(item);

        toolOnClickHandler = getDefaultOnClickHander("com.cisco.anyconnect.vpn.android.PROFILE_MANAGEMENT_SHOW_INTENT",
                                                     null /* data */, PROFILE_MANAGEMENT_REQUEST_ID);

        item = new Tool(UITranslator.getString(R.string.tool_profile_management_name),
                        UITranslator.getString(R.string.tool_profile_management_description),
                        PROFILE_MANAGEMENT_REQUEST_ID, toolOnClickHandler, null /*icon*/);

        toolItemList.add(item);

        toolOnClickHandler = getDefaultOnClickHander("com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SHOW_INTENT",
                                                     null /* data */, LOCALIZATION_MANAGEMENT_REQUEST_ID);

        item = new Tool(UITranslator.getString(R.string.tool_localization_management_name),
                        UITranslator.getString(R.string.tool_localization_management_description),
                        LOCALIZATION_MANAGEMENT_REQUEST_ID, toolOnClickHandler, null /*icon*/);

        toolItemList.add(item);

        toolOnClickHandler = getDefaultOnClickHander("com.cisco.anyconnect.vpn.android.LOGGING_SHOW_INTENT",
                                                     null /* data */, LOGGING_REQUEST_ID);

        item = new Tool(UITranslator.getString(R.string.tool_logging_name),
                        UITranslator.getString(R.string.tool_logging_description),
                        LOGGING_REQUEST_ID, toolOnClickHandler, null /*icon*/);

        toolItemList.add(item);

        // Tools appear in the order they were added: certificates, profiles, localization,
        // logging.
        return toolItemList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");

        // The title is set from a translated string after the base onCreate has run.
        setTitle(UITranslator.getString(R.string.diagnostics));
    }
}
