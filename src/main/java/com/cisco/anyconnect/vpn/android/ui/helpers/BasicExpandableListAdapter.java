package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One group for each item, in the map's order, headed by the item's text; its only child is the
 * item's value.
 */
public class BasicExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * A group of the list; its string resource is the group's header.
     */
    public interface ExpandableListItem
    {
        int getStringResource();
    }

    private final LayoutInflater mInflater;
    private final List<ExpandableListItem> mItems = new ArrayList<ExpandableListItem>();
    private final List<String> mValues = new ArrayList<String>();

    public BasicExpandableListAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole content with the given items.
     */
    public void update(Map<ExpandableListItem, String> items)
    {
        mItems.clear();
        mValues.clear();
        for (Map.Entry<ExpandableListItem, String> entry : items.entrySet())
        {
            mItems.add(entry.getKey());
            mValues.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount()
    {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return UITranslator.getString(mItems.get(groupPosition).getStringResource());
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mValues.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return textView(android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition),
                convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent)
    {
        return textView(android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition),
                convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    private View textView(int layout, String text, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(layout, parent, false));
        view.setText(text);
        return view;
    }
}
