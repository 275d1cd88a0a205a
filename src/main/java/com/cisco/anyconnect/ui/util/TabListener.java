package com.cisco.anyconnect.ui.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

/**
 * Shows the tab's fragment in the activity's content area while the tab is selected: added the
 * first time, attached again later, and detached while another tab is selected.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener
{
    private final T mFragment;
    private boolean mAdded;

    public TabListener(T fragment)
    {
        mFragment = fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        if (mAdded)
        {
            ft.attach(mFragment);
        }
        else
        {
            ft.add(android.R.id.content, mFragment);
            mAdded = true;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        ft.detach(mFragment);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }
}
