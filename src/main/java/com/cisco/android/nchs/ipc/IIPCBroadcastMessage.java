package com.cisco.android.nchs.ipc;

import com.cisco.android.nchs.codes.IOpcode;

/**
 * An event the broadcast server pushes to every connected client.
 */
public interface IIPCBroadcastMessage
{
    /** The event's arguments, encoded by ArgumentMapping.convertArgumentMappingListToByteArray. */
    byte[] getMessageBytes();

    IOpcode getOpCode();
}
