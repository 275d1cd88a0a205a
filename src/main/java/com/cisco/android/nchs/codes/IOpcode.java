package com.cisco.android.nchs.codes;

import com.cisco.android.nchs.ipc.ArgumentMapping;

import java.util.List;

/**
 * An operation code received by (or pushed from) one of the IPC servers.
 */
public interface IOpcode
{
    /** The code's byte on the wire. */
    byte getCode();

    String getName();

    /** True for the codes after which the server closes the connection. */
    boolean shouldDisconnect();

    /** True if the arguments have the number and types this code takes. */
    boolean validateArguments(List<ArgumentMapping> args);

    /** False for a byte that names no operation. */
    boolean validateCode();
}
