/*
 * Shows an ordered map of string resource ids to statistic values in a list, one row per entry,
 * labelled with the translated resource and showing its value. Row order follows the map's
 * insertion order. The map is kept by reference, so putItem and changes made by its owner appear
 * the next time rows are built; putItem does not call notifyDataSetChanged itself.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;

import java.util.LinkedHashMap;

public class VPNStatsAdapter extends BaseAdapter {
	
	private LinkedHashMap<Integer,String> mItems;
	private LayoutInflater mInflater;
	private int mListItemXML;
	private boolean allItemsClickable;
	
	public VPNStatsAdapter(LinkedHashMap<Integer,String> m, LayoutInflater i, int listItemXML, boolean allItemsClickable) {
		mItems = m;
		mInflater = i;
		mListItemXML = listItemXML;
		this.allItemsClickable  = allItemsClickable;
	}
	
	public Object getItem(String key) {
		return mItems.get(key);
	}
	
    public int getCount() {
        return mItems.size();
    }
    
    public Object getItem(int position) {
    	// Copies the key set into an array on each call and returns the key (a resource id), not
    	// its value; getView then reads the value through this key.
    	Object retval = mItems.keySet().toArray()[position];
		return retval;
    }
    
    public void putItem(Integer key, String value){
    	// A new key is appended as the last row; an existing key keeps its row and gets the new
    	// value.
    	mItems.put(key, value);
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	// When allItemsClickable is false, every row reports disabled and cannot be selected.
    	return allItemsClickable == true ? super.isEnabled(position) : false;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (view == null) {
        	//Inflate the view
        	v = mInflater.inflate(mListItemXML, null);
        }
        
    	TextView label = (TextView)v.findViewById(R.id.stat_list_label_text);
    	// The label and value views are optional, so a layout missing one still renders the other.
    	if(label!=null)
    		label.setText(UITranslator.getString((Integer)getItem(position)));
    	
    	TextView value = (TextView)v.findViewById(R.id.stat_list_value_text);
    	if(value!=null)
    		value.setText(mItems.get(getItem(position)));
    	
    	return v;
    }
}
