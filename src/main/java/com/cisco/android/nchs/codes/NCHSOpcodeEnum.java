/*
 * Table of the host service's IPC operations. Each constant pairs its wire byte with a display
 * name, a flag for whether the server drops the connection after it, and the argument types it
 * takes, in order. NCHSOpcodeImpl looks up a received byte through getOpCodeForCode and checks the
 * arguments against getArgumentTypes. The codes are unique, so the first match in the lookup is
 * the only one.
 */
package com.cisco.android.nchs.codes;

/**
 * The operations of the host service's IPC server (socket com.cisco.android.nchs), with their
 * codes and argument types. Any other byte reads as ERROR.
 */
public enum NCHSOpcodeEnum
{
    /**
     * Takes three STRING arguments followed by one INT, in that order; order matters because
     * validateArguments compares position by position.
     */
    INSTALL_NETWORK_COMPONENT(0x00, "InstallNetworkComponent", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.INT
            }),
    UNINSTALL_NETWORK_COMPONENT(0x01, "UninstallNetworkComponent", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),
    START_NATIVE_SERVICE(0x02, "StartNativeService", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING }),
    STOP_NATIVE_SERVICE(0x03, "StopNativeService", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING }),
    IS_NATIVE_SERVICE_RUNNING(0x04, "IsNativeServiceRunning", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING }),
    IS_NETWORK_COMPONENT_INSTALLED(0x05, "IsNetworkComponentInstalled", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),
    SET_NETWORK_SERVICE_PROPERTY(0x06, "SetNetworkServiceProperty", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING
            }),
    GET_NETWORK_SERVICE_PROPERTY(0x07, "GetNetworkServiceProperty", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING }),
    INSTALL_APPLICATION_APK(0x08, "InstallApplicationApk", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING }),
    UNINSTALL_APPLICATION_APK(0x09, "UninstallApplicationApk", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),
    UPGRADE_APPLICATION_APK(0x0A, "UpgradeApplicationApk", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING
            }),
    /**
     * The BYTE carries the component's NCHSState ordinal, as NCHSState describes.
     */
    UPDATE_COMPONENT_STATE(0x0B, "UpdateComponentState", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.BYTE
            }),
    SERVICE_READY(0x0C, "ServiceReady", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING }),
    /**
     * DISCONNECT and ERROR are the only codes with the disconnect flag set. They take no
     * arguments, so validation passes only for an empty or null list.
     */
    DISCONNECT(0xFE, "Disconnect", true, new NCHSArgumentTypeCode[] { }),
    ERROR(0xFF, "Error", true, new NCHSArgumentTypeCode[] { });

    private final byte mCode;
    private final String mName;
    private final boolean mDisconnect;
    private final NCHSArgumentTypeCode[] mArgs;

    /**
     * The int parameter lets codes above 0x7F be written without casts. Masking and casting store
     * 0xFE as byte -2 and 0xFF as -1, which is what a signed byte read from the wire holds.
     */
    private NCHSOpcodeEnum(int code, String name, boolean disconnect, NCHSArgumentTypeCode[] args)
    {
        mCode = (byte) (code & 0xFF);
        mName = name;
        mDisconnect = disconnect;
        mArgs = args;
    }

    public byte getCode()
    {
        return mCode;
    }

    public String getName()
    {
        return mName;
    }

    public boolean shouldDisconnect()
    {
        return mDisconnect;
    }

    /**
     * Returns the constant's own array, not a copy, so a change to it would change what every
     * later message is checked against.
     */
    public NCHSArgumentTypeCode[] getArgumentTypes()
    {
        return mArgs;
    }

    /** Never null: a byte that names no operation gives ERROR. */
    public static NCHSOpcodeEnum getOpCodeForCode(byte code)
    {
        for (NCHSOpcodeEnum op : NCHSOpcodeEnum.values())
        {
            if (op.getCode() == code)
            {
                return op;
            }
        }
        return ERROR;
    }
}
