/*
 * Base screen that shows a list of tool entries supplied by a subclass and runs each tool's click
 * callback. onCreate inflates the layout, asks the subclass for its tools, and binds them through
 * a ToolsAdapter to the ListView with id android.R.id.list. Tools launched through the default
 * click handler start an activity for a result under their request id, and onActivityResult routes
 * a successful result back to the tool with that id. Subclasses can replace the layout, which must
 * still hold that list, and can react to visibility through the empty onVisibilityChange hook.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.ACActivity;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base class for activities which display a list of tools. This class displays a list view with supplied tool
 * items.
 */
public abstract class BaseToolsActivity extends ACActivity
{
    private static final String ENTITY_NAME = "BaseToolsActivity";
    /**
     * Read by onCreate, so a subclass must call setLayoutResource before super.onCreate for the
     * change to take effect.
     */
    private int mLayoutResource = R.layout.base_tools_activity;
    private ToolsAdapter mAdapter;
    /**
     * Null until onCreate runs, and it stays null if the subclass returns no list.
     */
    private List<ToolsAdapter.Tool> mTools;
    private String mTitle;

    /**
     * Child classes must initialize the tool list
     */
    abstract protected LinkedList<ToolsAdapter.Tool> initializeToolList();

    /**
     * Returns the child's ToolsAdapter
     */
    protected ToolsAdapter getAdapter()
    {
        return mAdapter;
    }

    /**
     * Returns the child's android list viewed tools
     */
    protected List<ToolsAdapter.Tool> getTools()
    {
        return mTools;
    }

    /**
     * Child classes can set their own layout resource
     */
    protected void setLayoutResource(int resource)
    {
        mLayoutResource = resource;
    }

    /**
     * Returns a default implementation of IToolOnClickCB which starts the activity specified by the action and request
     * id, with the given extras.
     */
    protected IToolOnClickCB getDefaultOnClickHander(final String intentAction, final Bundle intentExtras,
            final int requestId)
    {
        return new IToolOnClickCB()
        {
            @Override
            public void onClick()
            {
                Intent i = new Intent(intentAction);
                if (intentExtras != null)
                {
                    i.putExtras(intentExtras);
                }
                // The request id passed here is what onActivityResult later matches against each
                // tool's getRequestId.
                startActivityForResult(i, requestId);
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");
        // The hook is told the screen is visible again on every returning result, whatever the
        // result code.
        onVisibilityChange(true);
        // Only RESULT_OK results are routed. The first tool whose request id matches gets the
        // data, and the search stops there even if that tool has no result callback; non-OK
        // results are dropped without a log.
        if (Activity.RESULT_OK == resultCode)
        {
            for (ToolsAdapter.Tool t : mTools)
            {
                if (requestCode == t.getRequestId())
                {
                    if (t.hasCallback())
                    {
                        t.getResultCB().onResult(requestCode, data);
                    }
                    return;
                }
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no tool found for result of code: "
                    + requestCode);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(mLayoutResource);
        initializeActivityHeaders();
        mTools = initializeToolList();
        if (mTools == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "no tools were returned from the child class initializeToolList()");
            // When the tool list is null, no adapter or click listener is set up.
            Globals.OnTerminalError(this, UITranslator.getString(R.string.no_tools_returned));
        }
        else
        {
            mAdapter = new ToolsAdapter(this);
            mAdapter.setTools(mTools);
            ListView lv = (ListView) findViewById(android.R.id.list);
            lv.setAdapter(mAdapter);
            lv.setOnItemClickListener(mListItemClick);
        }
    }

    /**
     * Initialize headers for activity
     */
    protected void initializeActivityHeaders()
    {
        // A title is chosen only for the default layout and only if none is set yet; a custom
        // layout leaves mTitle untouched.
        if (R.layout.base_tools_activity == mLayoutResource)
        {
            if (mTitle == null)
            {
                mTitle = UITranslator.getString(R.string.tools);
            }
        }
    }

    AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // Looks the tool up through the adapter by list position; disabled tools ignore
            // clicks, and enabled ones run their click callback.
            ToolsAdapter.Tool t = (ToolsAdapter.Tool) mAdapter.getItem(position);
            if (t == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no tool found for position: "
                        + position);
            }
            else if (t.isEnabled())
            {

                t.getOnClickCB().onClick();
            }
        }
    };

    /**
     * Specify what should happen if visibility changes
     * 
     * @param becomingVisible Is activity visible?
     */
    protected void onVisibilityChange(boolean becomingVisible)
    {

    }
}
