package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.IPCReturnMessage;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.MultiUserUtils;

/**
 * Answers the support server's package queries.
 */
public class PackageInformation
{
    private static final String ENTITY_NAME = "PackageInformation";

    private final Context mContext;

    public PackageInformation(Context context)
    {
        mContext = context;
    }

    /**
     * Replies with the id (INT) of the user that has the package installed: the current user if
     * it has it, otherwise the first other user that has it. FAILED if no user has it.
     */
    public void GetAppOwnerUserId(IPCReturnMessage returnMessage, String packageName)
    {
        int ownerId = -1;
        try
        {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            ownerId = MultiUserUtils.myUserId();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            for (Integer userId : MultiUserUtils.getAdditionalUserIds(mContext))
            {
                if (null != MultiUserUtils.getPackageInfo(packageName, 0, userId))
                {
                    ownerId = userId;
                    break;
                }
            }
        }

        if (ownerId < 0)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "no user has package " + packageName);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
            return;
        }
        returnMessage.addArgument(NCHSArgumentTypeCode.INT, ownerId);
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    }
}
