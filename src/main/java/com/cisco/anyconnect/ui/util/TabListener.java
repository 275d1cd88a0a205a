package com.cisco.anyconnect.ui.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

/**
 * Shows its fragment while its action bar tab is selected: the first selection adds the fragment
 * to the activity's content, later ones attach it again; leaving the tab detaches it.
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
