/*
 * Wraps a received opcode byte. The constructor resolves it once through NCHSOpcodeEnum, and the
 * other methods answer from that constant, while getCode returns the byte as received.
 */
package com.cisco.android.nchs.codes;

import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.List;

/**
 * IOpcode for a byte received by the host service's IPC server.
 */
public class NCHSOpcodeImpl implements IOpcode
{
    private static final String ENTITY_NAME = "NCHSOpcodeImpl";

    private final byte mRawCode;
    private final NCHSOpcodeEnum mOpcode;

    public NCHSOpcodeImpl(byte code)
    {
        // Kept apart from mOpcode because an unknown byte maps to ERROR; for 0x20, getCode still
        // gives 0x20 while getName gives "Error".
        mRawCode = code;
        mOpcode = NCHSOpcodeEnum.getOpCodeForCode(code);
    }

    @Override
    public byte getCode()
    {
        return mRawCode;
    }

    @Override
    public String getName()
    {
        return mOpcode.getName();
    }

    @Override
    public boolean shouldDisconnect()
    {
        return mOpcode.shouldDisconnect();
    }

    @Override
    public boolean validateArguments(List<ArgumentMapping> args)
    {
        NCHSArgumentTypeCode[] expected = mOpcode.getArgumentTypes();
        int count = (null == args) ? 0 : args.size();
        // The count is checked first so the loop below never indexes past the list. A null list
        // counts as zero, which passes only for codes that take no arguments.
        if (count != expected.length)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    getName() + " different number of args got=" + count + ", expected=" + expected.length);
            return false;
        }
        for (int i = 0; i < expected.length; ++i)
        {
            if (expected[i] != args.get(i).getType())
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                        getName() + " argument[" + i + "] got=" + args.get(i).getType() + ", and expected=" + expected[i]);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean validateCode()
    {
        // False both for unknown bytes and for 0xFF itself, since both resolve to ERROR.
        return NCHSOpcodeEnum.ERROR != mOpcode;
    }
}
