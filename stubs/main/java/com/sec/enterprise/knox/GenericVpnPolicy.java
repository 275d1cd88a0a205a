// Stand-in for the Samsung Knox SDK's GenericVpnPolicy, which cannot be had: the Knox VPN profiles of
// one VPN vendor, kept in memory. A profile is the vendor's JSON (its name at
// KNOX_VPN_PARAMETERS.profile_attribute.profileName), an active flag and the packages whose traffic
// it carries, for the owner and for each other user's container. Results: 0 success, -1 failure.
package com.sec.enterprise.knox;

import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GenericVpnPolicy {
    private static final int SUCCESS = 0;
    private static final int FAILURE = -1;
    private static final int OWNER = 0;

    private static final class Profile {
        final String json;
        boolean active;
        final Map<Integer, Set<String>> packagesByUser = new HashMap<Integer, Set<String>>();

        Profile(String json) {
            this.json = json;
        }

        Set<String> packages(int userId) {
            Set<String> pkgs = packagesByUser.get(userId);
            if (pkgs == null) {
                pkgs = new LinkedHashSet<String>();
                packagesByUser.put(userId, pkgs);
            }
            return pkgs;
        }
    }

    private final Map<String, Profile> mProfiles = new LinkedHashMap<String, Profile>();

    GenericVpnPolicy() {}

    /** The profile's JSON, or null if there is no such profile. */
    public synchronized String getVpnProfile(String profileName) throws RemoteException {
        Profile profile = mProfiles.get(profileName);
        return profile == null ? null : profile.json;
    }

    public synchronized int createVpnProfile(String json) throws RemoteException {
        String name;
        try {
            name = new JSONObject(json).getJSONObject("KNOX_VPN_PARAMETERS")
                    .getJSONObject("profile_attribute").getString("profileName");
        } catch (JSONException e) {
            return FAILURE;
        }
        if (name.isEmpty() || mProfiles.containsKey(name)) {
            return FAILURE;
        }
        mProfiles.put(name, new Profile(json));
        return SUCCESS;
    }

    public synchronized int activateVpnProfile(String profileName, boolean enable) throws RemoteException {
        Profile profile = mProfiles.get(profileName);
        if (profile == null) {
            return FAILURE;
        }
        profile.active = enable;
        return SUCCESS;
    }

    public synchronized int removeVpnProfile(String profileName) throws RemoteException {
        return mProfiles.remove(profileName) == null ? FAILURE : SUCCESS;
    }

    /** The owner's packages in the profile, or null if there is no such profile or none. */
    public synchronized String[] getAllPackagesInVpnProfile(String profileName) throws RemoteException {
        return getAllContainerPackagesInVpnProfile(OWNER, profileName);
    }

    public synchronized String[] getAllContainerPackagesInVpnProfile(int userId, String profileName)
            throws RemoteException {
        Profile profile = mProfiles.get(profileName);
        if (profile == null || profile.packages(userId).isEmpty()) {
            return null;
        }
        return profile.packages(userId).toArray(new String[0]);
    }

    /** Moves the owner's packages into the profile (a package is in one profile at most). */
    public synchronized int addPackagesToVpn(String[] packageNames, String profileName) throws RemoteException {
        Profile profile = mProfiles.get(profileName);
        if (profile == null || packageNames == null) {
            return FAILURE;
        }
        removePackagesFromVpn(packageNames);
        for (String pkg : packageNames) {
            profile.packages(OWNER).add(pkg);
        }
        return SUCCESS;
    }

    /** Takes the owner's packages out of whatever profile holds them. */
    public synchronized int removePackagesFromVpn(String[] packageNames) throws RemoteException {
        if (packageNames == null) {
            return FAILURE;
        }
        for (Profile profile : mProfiles.values()) {
            for (String pkg : packageNames) {
                profile.packages(OWNER).remove(pkg);
            }
        }
        return SUCCESS;
    }
}
