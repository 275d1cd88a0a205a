/*
 * Backs a list view of tools, where each row shows a tool's name and description and is greyed out
 * while the tool is disabled. setTools must be called before the list asks for its count or rows,
 * because the tool list stays null until then. Tools can be found by request id to change their
 * enabled state, which redraws the list. Tool holds a required click callback and an optional
 * result callback, which this adapter stores but never invokes.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedList;
import java.util.List;

//
// ToolsAdapter
//
// The adapter used to fill the ListView of tools
//

public class ToolsAdapter extends BaseAdapter {
    private static final String ENTITY_NAME = "ToolsAdapter";
    private final LayoutInflater mInflater;
    private LinkedList<Tool> mTools;

    public ToolsAdapter(final Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setTools(final List<Tool> tools) {
        // Copies the caller's list, so later changes to it don't alter the rows; getTools hands
        // back this internal copy, so edits made through it do.
        mTools = new LinkedList<Tool>(tools);
    }

    public List<Tool> getTools() {
        return mTools;
    }

    public int getCount() {
        return mTools.size();
    }

    public Object getItem(final int position) {
        return mTools.get(position);
    }

    public long getItemId(final int position) {
        // The position doubles as the id, so ids are not stable across setTools calls.
        return position;
    }

    /**
     * Linear scan that returns the first match; with duplicate request ids only the earliest tool
     * is found, and null is returned when none matches.
     */
    private Tool getToolByRequestId(final int requestId) {
        Tool toolReturn = null;
        for (Tool t : mTools) {
            if (t.getRequestId() == requestId) {
                toolReturn = t;
                break;
            }
        }
        return toolReturn;
    }

    // Set enable/disable status of a tool by requestId (calls notifyDataSetChanged())
    // Returns true on success
    public boolean setToolEnabled(final int requestId, final boolean enabled) {
        Tool t = getToolByRequestId(requestId);
        if (t == null) {
            return false;
        } else {
            t.setEnabled(enabled);
            // Makes the list rebuild its rows so the new enabled state is drawn.
            notifyDataSetChanged();
            return true;
        }
    }

    public View getView(final int position, final View convertView, final ViewGroup root) {
        // A recycled row is reused when the list supplies one; inflation happens only when it
        // doesn't.
        View cv = convertView;
        // Stays null; every failure path below logs and returns it instead of a row.
        View estimatedReturnValue = null;
        if (cv == null) {
            // Inflate the layout
            cv = mInflater.inflate(R.layout.tool_list_item, null);
            if (cv == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not inflate tool list item layout");
                return estimatedReturnValue;
            }
        }

        // Indexed access on a LinkedList walks the list, so each row lookup costs time in
        // proportion to its position.
        Tool t = mTools.get(position);
        TextView tv_title = (TextView) cv.findViewById(R.id.tool_item_title);
        if (tv_title == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not find title view");
            return estimatedReturnValue;
        } else {
            tv_title.setText(t.mName);
        }

        TextView tv_summary = (TextView) cv.findViewById(R.id.tool_item_summary);
        if (tv_summary == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not find summary view");
            return estimatedReturnValue;
        } else {
            tv_summary.setText(t.mDescription);
        }

        // The row and both texts share the tool's flag, so a disabled tool is drawn greyed out as
        // a whole.
        cv.setEnabled(t.isEnabled());
        tv_title.setEnabled(t.isEnabled());
        tv_summary.setEnabled(t.isEnabled());

        return cv;
    }

    public static class Tool {
        private final String mName;
        private final String mDescription;
        private final int mRequestId;
        private final IToolOnResultCB mResultCb;  // can be null
        private final IToolOnClickCB mClickCb;
        private boolean mEnabled;

        /**
         * Fields are assigned before the null check, but the exception still stops construction;
         * the request id accepts any int.
         */
        public Tool(final String name, final String desc, final int requestId, final IToolOnClickCB clickCb, final IToolOnResultCB resultCb) {
            mName = name;
            mDescription = desc;
            mRequestId = requestId;
            mResultCb = resultCb;
            mClickCb = clickCb;
            // New tools start enabled.
            mEnabled = true;
            if (name == null || desc == null || clickCb == null) {
                throw new IllegalArgumentException("name, desc, and clickCb are required to not be null");
            }
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public IToolOnClickCB getOnClickCB() {
            return mClickCb;
        }

        public int getRequestId() {
            return mRequestId;
        }

        public IToolOnResultCB getResultCB() {
            return mResultCb;
        }

        /**
         * True only when a result callback was supplied.
         */
        public boolean hasCallback() {
            return mResultCb != null;
        }

        public void setEnabled(final boolean enabled) {
            mEnabled = enabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }
}
