package com.cisco.android.nchs.ipc;

import android.os.ParcelFileDescriptor;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to one IPC request: a return code, typed arguments and, optionally, file descriptors
 * sent along as ancillary data. Until a code is set the reply says RESULT_OPERATION_ERROR.
 */
public class IPCReturnMessage
{
    private NCHSReturnCode mCode = NCHSReturnCode.RESULT_OPERATION_ERROR;
    private final ArrayList<ArgumentMapping> mArguments = new ArrayList<ArgumentMapping>();
    private ParcelFileDescriptor[] mFileDescriptors;
    private boolean mCloseFdsAfterSend;

    public void setCode(NCHSReturnCode code)
    {
        mCode = code;
    }

    public NCHSReturnCode getCode()
    {
        return mCode;
    }

    public void clearArguments()
    {
        mArguments.clear();
    }

    public void addArgument(ArgumentMapping arg)
    {
        mArguments.add(arg);
    }

    /** False, and nothing added, if the value does not fit the type. */
    public boolean addArgument(NCHSArgumentTypeCode type, Object value)
    {
        try
        {
            mArguments.add(new ArgumentMapping(type, value));
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    public List<ArgumentMapping> getArguments()
    {
        return mArguments;
    }

    public void setFileDesciptorsForSend(ParcelFileDescriptor[] fds)
    {
        mFileDescriptors = fds;
    }

    public ParcelFileDescriptor[] getFileDescriptorsForSend()
    {
        return mFileDescriptors;
    }

    /** The descriptors are closed once sent: the reply owns them. */
    public void setCloseFdsAfterSend(boolean close)
    {
        mCloseFdsAfterSend = close;
    }

    public boolean getCloseFdsAfterSend()
    {
        return mCloseFdsAfterSend;
    }

    /** The reply as sent: code, length, arguments (see ArgumentMapping). */
    public byte[] getMessageBytes()
    {
        return ArgumentMapping.frameMessage(mCode.getCode(),
                ArgumentMapping.convertArgumentMappingListToByteArray(mArguments));
    }
}
