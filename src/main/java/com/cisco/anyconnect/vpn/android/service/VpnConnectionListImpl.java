package com.cisco.anyconnect.vpn.android.service;

import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.VPNState;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the saved connections in a TreeMap keyed by connection name, so listings come out sorted
 * by name. After a save, each stored connection's id equals its name.
 */
public class VpnConnectionListImpl implements Serializable
{
    // CTORS
    public VpnConnectionListImpl(IVpnConnectionListCB callback)
    {
        // Every mutating method reports through the callback, so a null callback is rejected here
        // instead of failing later.
        if (callback == null)
            throw new IllegalArgumentException("unexpected null callback");
        mCallback = callback;

        // Init members
        mConnectionMap = new TreeMap<String, VpnConnection>();
    }

    /**
     * Must be called after deserialization, since mCallback is transient and comes back null. Also
     * fills defaults for fields that older serialized connections lack.
     */
    public void OnDeserialize(IVpnConnectionListCB callback)
    {
        if (callback == null)
            throw new IllegalArgumentException("unexpected null callback");
        mCallback = callback;

        // The map may be absent from the serialized data, so an empty one is created to keep later
        // map calls from failing.
        if (mConnectionMap == null)
        {
            mConnectionMap = new TreeMap<String, VpnConnection>();
        }

        // Fill in defaults for fields missing from previously serialized connections.
        for (Map.Entry<String, VpnConnection> connection : mConnectionMap.entrySet())
        {
            VpnConnection conn = connection.getValue();
            if (conn.GetIPsecAuthMode() == null)
            {
                conn.SetIPsecAuthMode(IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT);
            }
            if (conn.GetIKEIdentity() == null)
            {
                conn.SetIKEIdentity("");
            }
            if (conn.GetConnectProtocol() == null)
            {
                conn.SetConnectProtocolType(ConnectProtocolType.Ssl);
            }
            if (conn.GetFipsMode() == null)
            {
                conn.SetFipsMode(VpnConnection.FipsMode.Default);
            }
        }
    }

    /* Validates a connection 
     * 
     * @return 0 for no errors, else the bitmask of all errors found.
     */
    public int Validate(VpnConnection conn)
    {
        // None is 0 and each error is its own bit, so several errors can be ORed into one result.
        int err = VpnConnectionValidationError.None.GetBitmask();

        // If name,id and host are all blank, this is a new (never populated) connection
        if ((conn.GetId() == null) &&
                (conn.GetName() == null || conn.GetName().length() == 0) &&
                (conn.GetHost() == null || conn.GetHost().length() == 0))
        {
            err |= VpnConnectionValidationError.Unpopulated.GetBitmask();
        }

        // A null id marks a connection that has never been saved. Saving sets the id to the name,
        // which is also the map key.
        if (conn.GetId() == null)
        {
            // We're adding a NEW connection. Is the name, at least, not blank & unique?

            if (conn.GetName() == null || conn.GetName().length() == 0)
            {
                err |= VpnConnectionValidationError.InvalidName.GetBitmask();
            }
            else if (mConnectionMap.containsKey(conn.GetName()))
            {
                err |= VpnConnectionValidationError.DuplicateName.GetBitmask();
            }
        }
        else
        {
            // We're saving an existing connection, if the name isn't blank, make sure it's not a dupe
            // unless it's a dupe of its own name.

            if (conn.GetName() == null || conn.GetName().length() == 0)
            {
                err |= VpnConnectionValidationError.InvalidName.GetBitmask();
            }
            else if (mConnectionMap.containsKey(conn.GetName()))
            {
                // Another connection already has this name
                if (!conn.GetName().equals(conn.GetId()))
                    err |= VpnConnectionValidationError.DuplicateName.GetBitmask();
            }
        }

        if (conn.GetHost() == null || conn.GetHost().length() == 0)
        {
            err |= VpnConnectionValidationError.InvalidHost.GetBitmask();
        }

        // for server cert auth mode, we must have a valid cert hash length
        // Only the SHA1 length is checked here.
        if (null != conn.GetCertAuthMode() && CertAuthMode.Manual == conn.GetCertAuthMode())
        {
            // If SHA-1 is unavailable, the minimum stays 1 and any non-empty hash passes. SHA-1
            // digests are 20 bytes, so that is the usual minimum.
            int checkSize = 1;
            try
            {
                checkSize = MessageDigest.getInstance("SHA-1").getDigestLength();
            }
            catch (NoSuchAlgorithmException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find SHA-1 algorithm to compare cert hash to.");
            }

            // Arrays.equals(x, null) is true only when x is null, so the length check never sees a
            // null array.
            if (Arrays.equals(conn.GetCertHash(), null) || conn.GetCertHash().length < checkSize)
            {
                err |= VpnConnectionValidationError.InvalidCertificate.GetBitmask();
            }
        }

        return err;
    }

    // Returns true if deleted
    public boolean Delete(VpnConnection connection)
    {
        boolean deleted = false;

        // Lookup is by name because names are the map keys.
        if (mConnectionMap.remove(connection.GetName()) == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "cannot delete non-existing connection");
        }
        else
        {
            deleted = true;

            // mActiveConn itself is not cleared here; the callback is only told that the active
            // entry is gone.
            if ((mActiveConn != null) && connection.GetName().equals(mActiveConn.GetName()))
            {
                mCallback.OnActiveConnectionRemoved();
            }

            mCallback.OnConnectionsChanged();
        }

        return deleted;
    }

    public List<String> GetAllConnectionNames()
    {
        // Returns a copy, so callers can iterate it while entries are removed from the map.
        return new ArrayList<String>(mConnectionMap.keySet());
    }

    /**
     * Validates and stores without notifying the callback, so callers can batch changes. Returns
     * the error bitmask, or 0 on success.
     */
    private int save(VpnConnection connection)
    {
        int err = Validate(connection);

        if (err != VpnConnectionValidationError.None.GetBitmask())
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Failed to save VpnConnection due to invalid user input:" + err);
        }
        else
        {
            // We established connection is valid, now act on it
            String connId = connection.GetId();
            if (connId == null)
            {
                // No Id? New local connection
                connection.SetId(connection.GetName());
                mConnectionMap.put(connection.GetName(), connection);
            }
            else
            {
                // The id is the name under which the connection was last stored.
                VpnConnection existing = mConnectionMap.get(connId);
                if (existing == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to modify existing Connection due to invalid id");
                    // Validation passed, so the result is InvalidState alone.
                    err = VpnConnectionValidationError.InvalidState.GetBitmask();
                    return err;
                }
                else
                {
                    // sync the mActiveConnection
                    if ((mActiveConn != null) && existing.GetId().equals(mActiveConn.GetName()))
                        mActiveConn = connection;

                    // remove & add because id could have changed
                    mConnectionMap.remove(existing.GetId());
                    // Resets the id to the new name to keep id and map key equal.
                    connection.SetId(connection.GetName());
                    mConnectionMap.put(connection.GetName(), connection);
                }
            }

            // All's well
            err = VpnConnectionValidationError.None.GetBitmask();
        }

        return err;
    }

    /**
     * Same as save, but the callback is notified only when nothing failed.
     */
    public int Save(VpnConnection connection)
    {
        int err;
        err = save(connection);
        if (VpnConnectionValidationError.None.GetBitmask() == err)
        {
            mCallback.OnConnectionsChanged();
        }
        return err;
    }

    // Returns true if set, else false
    public boolean SetActive(String connName, VPNState vpnSvcState, boolean forceChange)
    {
        boolean ok = true;

        if (!mConnectionMap.containsKey(connName))
        {
            ok = false;
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetActive with invalid connection name");
        }
        else
        {
            // Selecting the connection that is already active does nothing and still returns true.
            if ((mActiveConn == null) || (mActiveConn.GetName() == null) || !mActiveConn.GetName().equals(connName))
            {
                // The switch happens at once only when disconnected or forced. Otherwise the
                // callback performs it, and mActiveConn is left unchanged here.
                if ((VPNState.DISCONNECTED == vpnSvcState) || forceChange)
                {
                    // Switch connection
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Setting active connection to: " + connName +
                            " forced? " + forceChange);

                    // GetConnection returns a copy, so the active connection is a separate object
                    // from the stored entry.
                    mActiveConn = this.GetConnection(connName);

                    mCallback.OnConnectionsChanged();
                }
                else
                {
                    // initiate switch through the callback
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Transitioning active connection to: " + connName);

                    mCallback.SwitchActiveConnection(connName);
                }
            }
        }

        return ok;
    }

    public String GetActiveConnectionName()
    {
        return mActiveConn == null ? null : mActiveConn.GetName();
    }

    public VpnConnection getActiveConnection()
    {
        return mActiveConn;
    }

    public void ClearActiveConnection()
    {
        mActiveConn = null;
        mCallback.OnConnectionsChanged();
    }

    // Returns a copy of the named connection, or of the active one if it is not in the list
    public VpnConnection GetConnection(String connectionName)
    {
        VpnConnection retConn = null;

        VpnConnection conn = mConnectionMap.get(connectionName);

        // Falls back to the active connection, which may not be in the map.
        if (conn == null)
        {
            if (mActiveConn != null && mActiveConn.GetName().equals(connectionName))
            {
                // an active connection that has not been saved
                retConn = new VpnConnection(mActiveConn);
            }
        }
        else
        {
            // Callers get a copy, so their edits reach the list only through Save.
            retConn = new VpnConnection(conn);
        }
        return retConn;
    }

    /**
     * Returns the stored objects themselves, in name order.
     */
    public List<VpnConnection> GetAllConnectionsOfType(ConnectionType connectionType)
    {
        List<VpnConnection> connList = new ArrayList<VpnConnection>();
        List<String> allNames = GetAllConnectionNames();

        for (String c : allNames)
        {
            VpnConnection conn = mConnectionMap.get(c);
            if (connectionType == conn.GetType())
            {
                connList.add(conn);
            }
        }
        return connList;
    }

    /*
     * Description:Method to import a profile to 'this'
     *             KEEP ALL local (manually saved) connections, except:
     *             IF local connection name same as imported profile:
     *                 Rename the local connection by appending the user tag (and a number if needed)
     *             REMOVE ALL previously imported connections, except the active one
     *                 if it is a dupe of an imported connection
     *             ADD ALL imported connections to 'this'
     * @return true if changes are made to current connection list, else false
     */
    public boolean ImportProfileConnections(List<VpnConnection> importedConnections, Context context)
    {
        // Local variables
        TreeMap<String, VpnConnection> oldConnectionMap = (TreeMap<String, VpnConnection>)mConnectionMap.clone();
        List<VpnConnection> connectionsToAdd = new ArrayList<VpnConnection>();
        HashMap<String, String> changedConnectionHash = new HashMap<String, String>();
        boolean saveActiveConnection = false;
        
        // Get localized strings
        String userTag = UITranslator.getString(R.string.user_tag);
        String renamedConnectionWarning = UITranslator.getString(R.string.renamed_connection_warning);        
        
        // Keep the active connection if it is a previously imported dupe of an imported connection
        
        for (VpnConnection vpnConnection : importedConnections)
        {

            // The previously imported active connection is kept only if it duplicates some entry
            // in the new import.
            if (mActiveConn != null && mActiveConn.IsProfileImportDupeOf(vpnConnection))
            {
                if (ConnectionType.Profile_Imported == mActiveConn.GetType())
                {
                    saveActiveConnection  = true;               
                } 
                
            }
            
            // Only manual connections are renamed on a name clash. Previously imported ones are
            // replaced below.
            if (connectionNameExistsandIsManual(vpnConnection.GetName()))
            {
                VpnConnection oldConnection = mConnectionMap.get(vpnConnection.GetName());
                
                // Save name in case we need to compare it while trying to get new name
                String oldname = oldConnection.GetName();
                // Stays empty if " 1" through " 99" are all taken. The later save then fails with
                // InvalidName and the host name is used instead.
                String newName = "";
                
                // Remove old connection 
                mConnectionMap.remove(oldConnection.GetName());
                
                // Attempt to determine an available connection name
                
                // If the tagged name is already in use, start searching for an available number
                if (connectionNameExistsandIsManual(oldname + userTag))
                {
                    // For example, "Work" becomes "Work" + tag; if that is taken, "Work" + tag + "
                    // 1", then " 2", and so on.
                    for (int i = 1 ; i < 100 ; i++)
                    {
                        if (!connectionNameExistsandIsManual(oldname + userTag + " " + i))
                        {
                            newName = oldname + userTag + " " + i;
                            break;
                        }
                    }
                }
                else
                    
                // Otherwise simply append the user tag
                {
                    newName = oldname + userTag;
                }
                
                // Save the connection name so we can notify the user         
                changedConnectionHash.put(oldname, newName);
                
                // Save the old connection with the new name
                
                oldConnection.SetName(newName);
                // A null id makes save treat it as a new connection keyed by its new name.
                oldConnection.SetId(null);
                connectionsToAdd.add(oldConnection);
            }
        }
        
        // Remove previously imported connections, except the active one if it is kept
        for (String connectionName : GetAllConnectionNames())
        {
            VpnConnection connection = mConnectionMap.get(connectionName);
            
            if (ConnectionType.Profile_Imported == connection.GetType())
            {
                // The previously imported entry survives only when it is the kept active
                // connection.
                if(!(mActiveConn !=null && mActiveConn.IsProfileImportDupeOf(connection) && saveActiveConnection))
                {
                    mConnectionMap.remove(connection.GetName());
                }
            }
        }
        
        // Add the imported connections to the list
        for (VpnConnection connection : importedConnections)
        {
            // An import is skipped only when all three conditions hold.
            if (mActiveConn != null && mActiveConn.IsProfileImportDupeOf(connection) && saveActiveConnection 
                    && connectionNameExistsandIsManual(connection.GetName()))
            {
                continue;
            }
            
            connectionsToAdd.add(connection);                
        }

        // Save all connections
        for (VpnConnection c : connectionsToAdd)
        {
            //Validate connection name
            int ret = save(c);
            // save is used so that one notification at the end covers the whole batch.
            EnumSet<VpnConnectionValidationError> errorEnumSet = getErrorEnum(ret);

            // If the save failed...
            for (;!errorEnumSet.contains(VpnConnectionValidationError.None);)
            {
                // ...for any reason but a bad name, log it and move on to next con
                if (!errorEnumSet.contains(VpnConnectionValidationError.InvalidName))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Connection save failed due to: " + errorEnumSet.toString());
                    break;
                }
                
                // ...it failed due to a bad name... if the HOST name is also bad, we can't do anything about that,
                // so just log and move on to next con
                if (errorEnumSet.contains(VpnConnectionValidationError.InvalidHost))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Connection save failed invalid name and invalide host, skipping...");
                    break;
                }
                
                // if we still have a valid host, we can use it as the name & try saving again
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid connection name, setting to hostname (" + c.GetHost() + ")");
                c.SetName(c.GetHost());
                // This retry uses Save, which notifies on success.
                ret = Save(c);
                errorEnumSet = getErrorEnum(ret);
            }
        }
        
        if(!changedConnectionHash.isEmpty())
        {
            // The message is the warning, a blank line, then one "old --> new" line per renamed
            // connection, in HashMap order.
            String changedConnectionMessage = renamedConnectionWarning + "\n" + " " + "\n";
            
            Set<Map.Entry<String,String>> changedConnectionSet = changedConnectionHash.entrySet();
            
            for (Iterator<Map.Entry<String,String>> it = changedConnectionSet.iterator(); it.hasNext(); ) {
              
                Map.Entry<String, String> changedConnection = it.next();
            
                changedConnectionMessage = changedConnectionMessage + changedConnection.getKey() +" --> " + changedConnection.getValue() + "\n"; 

            }
            
            Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
            
            // This is required for calling from non-activity
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        
            i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", changedConnectionMessage);
            i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
            context.startActivity(i);
        }
        
        // Notify listeners of the changes
        mCallback.OnConnectionsChanged();
        
        // Check if changes were made to the current pre-existing connection list
        return hasExistingConnectionsChange(oldConnectionMap, mConnectionMap);
    }

    /**
     * False for names that are missing or that belong to a connection that is not manual.
     */
    private boolean connectionNameExistsandIsManual(String conName)
    {
        VpnConnection vpnCon = mConnectionMap.get(conName);
        if (vpnCon != null && ConnectionType.Manual == vpnCon.GetType())
            return true;
        else
            return false;
    }
    
    private boolean hasExistingConnectionsChange(TreeMap<String,VpnConnection> oldMap, TreeMap<String,VpnConnection> newMap)
    {
        // With equal sizes, each old key is checked against the new map.
        if (oldMap.keySet().size() == newMap.keySet().size())
        {
            for (Map.Entry<String, VpnConnection> entry : oldMap.entrySet())
            {
                String key = entry.getKey();
                if (!entry.getValue().equalsIgnoreIDInequality(newMap.get(key)))
                    return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }
    
    /**
     * Decodes a bitmask into error values. None is added only for exactly 0. Unknown is added when
     * no other bit matches, which includes bits like 1 and NoPermissions that are not decoded.
     */
    private EnumSet<VpnConnectionValidationError> getErrorEnum(int returncode)
    {
        EnumSet<VpnConnectionValidationError> errset = EnumSet
                .noneOf(VpnConnectionValidationError.class);
        
        if(returncode == VpnConnectionValidationError.None.GetBitmask())
            errset.add(VpnConnectionValidationError.None);
        if((VpnConnectionValidationError.InvalidName.GetBitmask() & returncode) != 0 )
            errset.add(VpnConnectionValidationError.InvalidName);
        if((VpnConnectionValidationError.DuplicateName.GetBitmask() & returncode) != 0 )
            errset.add(VpnConnectionValidationError.DuplicateName);
        if((VpnConnectionValidationError.InvalidHost.GetBitmask() & returncode) != 0 )
            errset.add(VpnConnectionValidationError.InvalidHost);
        if((VpnConnectionValidationError.InvalidState.GetBitmask() & returncode) != 0 )
            errset.add(VpnConnectionValidationError.InvalidState);
        if((VpnConnectionValidationError.InvalidCertificate.GetBitmask() & returncode) != 0 )
            errset.add(VpnConnectionValidationError.InvalidCertificate);
        if((VpnConnectionValidationError.Unpopulated.GetBitmask() & returncode) != 0 )
            errset.add(VpnConnectionValidationError.Unpopulated);          
        if((VpnConnectionValidationError.Unknown.GetBitmask() & returncode) != 0 
                || errset.isEmpty())
            errset.add(VpnConnectionValidationError.Unknown);
        
        return errset;
    }
    
    public static interface IVpnConnectionListCB
    {
        /**
         * Called when the switch must wait because the VPN is not disconnected.
         */
        void SwitchActiveConnection(String newConName);

        void OnConnectionsChanged();

        void OnActiveConnectionRemoved();
    }

    private static final String ENTITY_NAME = "VpnConnectionList";

    /**
     * Keyed by connection name; each saved connection's id equals its key.
     */
    private TreeMap<String, VpnConnection> mConnectionMap;
    /**
     * Not serialized; stays null after deserialization until OnDeserialize runs.
     */
    private transient IVpnConnectionListCB mCallback;
    private VpnConnection mActiveConn;
    private static final long serialVersionUID = 1L;
}
