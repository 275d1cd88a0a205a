package com.cisco.android.nchs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.R;

public class NativeComponentInfoAdapter extends BaseAdapter
{

    private static final String ENTITY_NAME = "NativeComponentInfoAdapter";

    private final NativeComponentInfo[] mInfo;
    private final LayoutInflater mInflater;

    public NativeComponentInfoAdapter(final NativeComponentInfo[] info,
                                      final LayoutInflater inflater)
    {
        if ((null == info) || (null == inflater))
        {
            throw new IllegalArgumentException("info and inflater cannot be null");
        }

        mInfo     = info;
        mInflater = inflater;
    }

    @Override
    public int getCount()
    {
        return mInfo.length;
    }

    @Override
    public Object getItem(final int position)
    {
        return mInfo[position];
    }

    @Override
    public long getItemId(final int position)
    {
        // The positions are used as the keys for this field
        return position;
    }

    @Override
    public View getView(final int position,
                        final View         convertView,
                        final ViewGroup    parent)
    {
        // Get the component info
        final NativeComponentInfo componentInfo = mInfo[position];

        // If a layout from the adapter isn't provided to us, inflate a new one
        View returnView = convertView;
        if (null == returnView)
        {
            // Inflate a new layout
            returnView = mInflater.inflate(R.layout.nchs_component_status_item, null);
            if (null == returnView)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "Could not inflate the component view");
                return null;
            }
        }

        // Get the label to be displayed in the component view
        final TextView nameView = (TextView)returnView.findViewById(R.id.component_name);
        if (null == nameView)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "could not find component name view in the component view");
            return null;
        }
        nameView.setText(componentInfo.getLabel() + ": ");

        // Get the package name to be displayed in the component view
        final TextView pkgNameView = (TextView)returnView.findViewById(R.id.component_package_name);
        if (null == pkgNameView)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "could not find component name view in the component view");
            return null;
        }
        pkgNameView.setText(componentInfo.getPackageName());
        pkgNameView.setVisibility(View.GONE);

        // Get the component state to be displayed in the component view
        final ImageView stateView = (ImageView)returnView.findViewById(R.id.component_state);
        if (null == stateView)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "Could not find component state view in the component view");
            return null;
        }
        // TODO: Set the image appropriately for the state
        stateView.setImageResource(R.drawable.ic_notify);

        // Get the component state description to be displayed in the component view
        final TextView stateDescriptionView =
                (TextView)returnView.findViewById(R.id.component_state_description);
        if (null == stateDescriptionView)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "Could not find the component state description view in the " +
                                   "component view");
            return null;
        }
        stateDescriptionView.setText(componentInfo.getStateString());

        return returnView;
    }
}
