package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.Globals;

import java.util.ArrayList;

/**
 * UI Helper class meant to communicate with components being drawn by the Android UI
 * Handes updating data to be populated to the UI for changing connections
 *
 */
public class CheckListAdapter extends ArrayAdapter<String>
{
    /**
     * The same list object is passed to the superclass and kept here, so both always see the same
     * entries.
     */
    public CheckListAdapter(Context styledContext, int textViewResourceId, ArrayList<String> arrayList)
    {
        super(styledContext, textViewResourceId, arrayList);
        mConnectionList = arrayList;
        mInflater = LayoutInflater.from(styledContext);
        mContext = styledContext;	
    }

    /**
     * Overrides BaseAdapter functionality to get views while filling the list
     * @param position - index of the list item that is being looked at
     * @param convertView - information on what is populated within the list
     * @param parent - layout view
     * @return View containing text for list item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {   
        View listItem = null;
        // A row is checked when its text equals the active connection; with no active connection
        // no row is checked, and duplicate names would all be checked.
        final boolean isChecked = (null != mActiveConnection &&
                                    mActiveConnection.equals(mConnectionList.get(position)) );

        if(convertView == null)
        {
            // Populate on request using custom list_item layout and attach to its current position within the list
            listItem = getTextView(position, isChecked);
        }
        else
        {
            // Get view associated with position from already inflated list
            listItem = getTextViewFromConvert(convertView, position, isChecked);
        }

        // update the checkmark status
        ImageView check = (ImageView)listItem.findViewById(R.id.iv_list_checkmark);
        // A missing checkmark view is reported as a terminal error; mContext must be an Activity
        // for this cast to succeed.
        if (check == null)
        {
            Globals.OnTerminalError((Activity)mContext,
                "unable to find imageview iv_list_checkmark within list_item");
            listItem = null;
        }

        else if (isChecked)
        {
            check.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the checkmark's space, so text in checked and
            // unchecked rows stays aligned.
            check.setVisibility(View.INVISIBLE);
        }

        return listItem;
    }

    /**
     * Helper function to get the view from a reference
     * @param convertView - reference view containing particular list item
     * @param position - location of the list item
     * @param isChecked 
     * @return inflated list item
     */ 
    private View getTextViewFromConvert(View convertView, int position, boolean isChecked)
    {
        View listItem = convertView;
        TextView v = null;
        v = (TextView)convertView.findViewById(R.id.tv_check_list_item_text);
    
        if(v == null)
        {
            Globals.OnTerminalError((Activity)mContext,
                    "unable to find textview tv_check_list_item_text within list_item");
                listItem = null;
        }
        else
        {
            v.setText(mConnectionList.get(position));
        }
        return listItem;
    }

    /**
     * Helper function to inflate an item from the list
     * @param position - index of the list item to get the string from
     * @param isChecked 
     * @return inflated list item
     */ 
    private View getTextView(int position, boolean isChecked)
    {
        // will just be a text view
        LinearLayout listItem =
            (LinearLayout) mInflater.inflate(R.layout.list_item_not_active, null);
    
        TextView v = null;
        v = (TextView) listItem.findViewById(R.id.tv_check_list_item_text);
        if(v == null)
        {
            Globals.OnTerminalError((Activity)mContext,
                    "unable to find textview tv_check_list_item_text within list_item");
                listItem = null;
        }
        else
        {
            v.setText(mConnectionList.get(position));
        }
        return listItem;
    }
    
    /**
     * The new state appears only on the next getView; nothing here calls notifyDataSetChanged.
     */
    public void setConnectionToChecked(String activeConn)
    {
        mActiveConnection = activeConn;
    }
    
    public void clearCheckedConnections()
    {
        mActiveConnection = null;
    }

    /**
     * List holding all known connection names
     */
    private ArrayList<String> mConnectionList = null;
    private String mActiveConnection = null;
    private LayoutInflater mInflater = null;
    private Context mContext = null;
}
