package com.cisco.android.nchs.exception;

import com.cisco.android.nchs.ipc.IPCReturnMessage;

/**
 * Thrown by a server's handler when a request cannot be served; the return message, with its
 * code already set, is what the server sends back to the client.
 */
public class NCHSClientInteractionFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final IPCReturnMessage mReturnMessage;

    public NCHSClientInteractionFailedException(IPCReturnMessage returnMessage)
    {
        mReturnMessage = returnMessage;
    }

    public NCHSClientInteractionFailedException(IPCReturnMessage returnMessage, String message)
    {
        super(message);
        mReturnMessage = returnMessage;
    }

    public IPCReturnMessage getReturnMessage()
    {
        return mReturnMessage;
    }
}
