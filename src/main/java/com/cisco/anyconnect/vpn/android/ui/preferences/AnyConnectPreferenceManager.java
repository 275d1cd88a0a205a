/*
 * Inflates a preference layout and searches its view tree for AnyConnectPreference rows. Each row
 * gets the IPersistenceManager registered for its PersistenceType, is refreshed from storage, and,
 * when a VPN service is given, is enabled according to whether the service lets the user control
 * that key. SetPersistenceManager must therefore be called before inflating. Rows are recorded in
 * a list that keeps growing across inflations, and findPreference searches that list by key.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class AnyConnectPreferenceManager
{
    private static final String ENTITY_NAME = "AnyConnectPreferenceManager";

    private final ArrayList<AnyConnectPreference> mPreferenceList = new ArrayList<AnyConnectPreference>();
    /**
     * Holds at most one manager per type; registering a type again replaces the previous manager.
     */
    private final Map<PersistenceType, IPersistenceManager> mPersistenceManagers =
                                                        new HashMap<PersistenceType, IPersistenceManager>();
    public static enum PersistenceType
    {
        LOCAL, NCHS
    }
    
    public void SetPersistenceManager(PersistenceType persistType, IPersistenceManager persistMan)
    {
        mPersistenceManagers.put(persistType, persistMan);
    }

    public View InflatePreferencesFromXml(Context context, int resourceId, IVpnService vpnService)
    {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the root must be a ViewGroup, otherwise null is returned.
        View prefVg = inflater.inflate(resourceId, null);

        if (prefVg == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Inflated prefs returned null, passing the null back");
            return null;
        }

        if (!(prefVg instanceof ViewGroup))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Preferences were not encased in a viewgroup, returning null");
            return null;
        }

        ViewGroup v = (ViewGroup)prefVg;

        // Breadth-first walk of the view tree looking for preferences
        Queue<View> findPrefernceLike = new LinkedList<View>();
        findPrefernceLike.add(v);

        while(!findPrefernceLike.isEmpty())
        {
            View cur = findPrefernceLike.remove();

            // The children of a preference are not searched, since only ViewGroups that are not
            // preferences add their children to the queue.
            if(cur instanceof AnyConnectPreference)
            {
                AnyConnectPreference pref = (AnyConnectPreference)cur;
                // Null if no manager was registered for this type; the row then logs and falls
                // back to defaults.
                IPersistenceManager persistMan = mPersistenceManagers.get(pref.getPersistenceType());

                pref.SetAnyConnectPersistenceManager(persistMan);

                pref.UpdateFromPersistenceManager();
                // With a null vpnService every row keeps its current enabled state. A
                // RemoteException is logged and leaves that row's state unchanged.
                if (vpnService != null)
                {
                    try
                    {
                        pref.setEnabled(vpnService.GetPrivateApi().IsSettingUserControllable(pref.GetKey()));
                    }
                    catch(RemoteException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                               "Error: unexpected remote exception when trying "
                                                   + "to querry setting from the service",
                                               e);
                    }
                }

                // When Prerequisites.hasMdm() is false, rows keyed HideMdm or HideVpn are hidden
                // and left out of mPreferenceList, so findPreference returns null for them.
                // GetKey() must not be null in that branch.
                if (Prerequisites.hasMdm())
                {
                    mPreferenceList.add(pref);
                }
                else
                {
                    if (pref.GetKey().equals("HideMdm") || pref.GetKey().equals("HideVpn"))
                    {
                        pref.setVisibility(View.GONE);
                    }
                    else
                    {
                        mPreferenceList.add(pref);
                    }
                }
            }
            else if (cur instanceof ViewGroup)
            {
                ViewGroup v2 = (ViewGroup)cur;
                for(int i = 0; i < v2.getChildCount(); ++i)
                {
                    findPrefernceLike.add(v2.getChildAt(i));
                }
            }
        }
        return prefVg;
    }

    public View InflatePreferencesFromXml(Context context, int resourceId)
    {
        return InflatePreferencesFromXml(context, resourceId, null);
    }

    /**
     * Linear scan that returns the first row with an equal key, so with duplicate keys the row
     * found first wins; returns null when nothing matches. Every listed row must have a non-null
     * key.
     */
    public AnyConnectPreference findPreference(String key)
    {
        for(AnyConnectPreference pref : mPreferenceList)
        {
            if(pref.GetKey().equals(key))
            {
                return pref;
            }
        }

        return null;
    }
}
