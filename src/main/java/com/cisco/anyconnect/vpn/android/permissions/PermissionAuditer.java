/*
 * Builds a one-off Audit: the prerequisite check result, whether root was looked for and found,
 * and each permission the app's manifest requests with whether it is currently granted. If the
 * app's own package cannot be read, the permission list stays empty but the other findings are
 * still returned.
 */
package com.cisco.anyconnect.vpn.android.permissions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Reports the privileges the app runs with and the permissions it asks for.
 */
public class PermissionAuditer
{
    private static final String ENTITY_NAME = "PermissionAuditer";

    /**
     * The result of one audit; toString gives it as readable lines.
     */
    public static class Audit
    {
        /** Root is looked for only in the rooted package. */
        public boolean hasCheckedForRoot;
        public boolean isRooted;
        /**
         * Filled from Prerequisites.CheckPrerequisites and printed through string concatenation in
         * toString.
         */
        Prerequisites.Permissions privileges;
        /**
         * One line per requested permission, e.g. "name: granted" or "name: denied".
         */
        StringBuilder permissions = new StringBuilder();

        @Override
        public String toString()
        {
            return "Privileges: " + privileges + "\nChecked for root: " + hasCheckedForRoot + "\nRooted: "
                    + isRooted + "\n\nRequested permissions:\n" + permissions;
        }
    }

    public static Audit getAudit(Context context)
    {
        Audit audit = new Audit();
        audit.privileges = Prerequisites.CheckPrerequisites(context);
        audit.hasCheckedForRoot = Prerequisites.isRootedPackage();
        // Because of the short-circuit, haveRootAccess is called only in the rooted package;
        // elsewhere isRooted stays false.
        audit.isRooted = audit.hasCheckedForRoot && Prerequisites.haveRootAccess();

        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, and the list then
            // stays empty.
            if (info.requestedPermissions != null)
            {
                for (String permission : info.requestedPermissions)
                {
                    boolean granted = PackageManager.PERMISSION_GRANTED
                            == pm.checkPermission(permission, context.getPackageName());
                    audit.permissions.append(permission).append(granted ? ": granted\n" : ": denied\n");
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "own package not found", e);
        }
        return audit;
    }
}
