/*
 * Feeds an ExpandableListView from two parallel lists that update() fills from a map, one header
 * item and one text per entry. The group callbacks index the item list and the child callbacks
 * index the text list, both by group position. Every group has exactly one child. Header text is
 * looked up through UITranslator from the item's string resource each time a group row is drawn,
 * so it follows the current translation.
 */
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
 * An expandable list of titled texts: each group is headed by its item's string and holds one
 * child, the item's text. Groups keep the order of the map given to update().
 */
public class BasicExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * An entry of the list: the string resource of its header.
     */
    public interface ExpandableListItem
    {
        int getStringResource();
    }

    private final Context mContext;
    /**
     * mItems and mTexts are parallel: index i of both belongs to the same group, so they must only
     * ever change together, as update does.
     */
    private final List<ExpandableListItem> mItems = new ArrayList<ExpandableListItem>();
    private final List<String> mTexts = new ArrayList<String>();

    public BasicExpandableListAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * Replaces the whole content with the given entries.
     */
    public void update(Map<ExpandableListItem, String> contents)
    {
        mItems.clear();
        mTexts.clear();
        for (Map.Entry<ExpandableListItem, String> entry : contents.entrySet())
        {
            mItems.add(entry.getKey());
            mTexts.add(entry.getValue());
        }
        // Without this the view keeps the old group count and could ask for positions the cleared
        // lists no longer have.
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
        // Each group shows just its one text, whatever its length.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return mItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mTexts.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are bare positions, so the only child id is 0 in every group and group ids shift
        // after each update; hasStableIds therefore reports false.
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
        View v = convertView;
        // A recycled view was inflated from the same platform layout, so it already holds the
        // text1 view that is set below.
        if (v == null)
        {
            v = LayoutInflater.from(mContext).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) v.findViewById(android.R.id.text1)).setText(UITranslator.getString(mItems.get(groupPosition).getStringResource()));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // A recycled child view was built by this method, so it is always the TextView created
        // below and the cast holds.
        TextView tv = (TextView) convertView;
        if (tv == null)
        {
            tv = new TextView(mContext);
            // Selectability and padding are set only when the view is created; recycled views keep
            // them. setPadding takes pixels.
            tv.setTextIsSelectable(true);
            tv.setPadding(16, 8, 16, 8);
        }
        tv.setText(mTexts.get(groupPosition));
        return tv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
