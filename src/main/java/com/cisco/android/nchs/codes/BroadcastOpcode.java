/*
 * Lists broadcast events with one-byte codes behind the IOpcode interface. The validation hooks
 * accept every code and argument list, and no event asks for a disconnect.
 */
package com.cisco.android.nchs.codes;

import com.cisco.android.nchs.ipc.ArgumentMapping;

import java.util.List;

public enum BroadcastOpcode implements IOpcode
{
  NETWORK_CONNECTIVITY_EVENT(0x00),
  LOCALE_CHANGE_EVENT(0x01),
  VPN_REVOKED_EVENT(0x02),
  PACKAGE_CHANGE_EVENT(0x05);
  
  private byte mCode;
  
  private BroadcastOpcode(int code)
  {
    mCode = (byte) (code & 0xFF);
  }
  
  public byte getCode()
  {
    return mCode;
  }

  
  public String getName()
  {
    // validateCode always returns true, so this always yields the constant's name.
    return (validateCode()) ? this.name() : null;
  }
  
  
  public boolean validateCode()
  {
    return true;
  }

  
  public boolean shouldDisconnect()
  {
    return false;
  }
  
  
  public boolean validateArguments(List<ArgumentMapping> args)
  {
    return true;
  }


  /**
   * Scans values() in order. Codes 0x03 and 0x04 are not declared, so they and any other unlisted
   * byte return null.
   */
  public static BroadcastOpcode getByCode(byte code)
  {
    for (BroadcastOpcode opcode : BroadcastOpcode.values())
    {
      if (opcode.getCode() == code)
      {
        return opcode;
      }
    }

    return null;
  }
}
