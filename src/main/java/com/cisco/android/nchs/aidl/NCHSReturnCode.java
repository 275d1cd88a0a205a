/*
 * Gives each result name a one-byte code, counting down from 0xFF to 0xF4, and finds a name from
 * an int by comparing low bytes.
 */
package com.cisco.android.nchs.aidl;

public enum NCHSReturnCode
{
  RESULT_OPERATION_COMPLETED(0xFF),
  RESULT_OPERATION_FAILED(0xFE),
  RESULT_OPERATION_ERROR(0xFD),
  RESULT_PERMISSION_DENIED(0xFC),
  RESULT_PRECONDITIONS_NOT_MET(0xFB),
  RESULT_WAIT_FOR_COMPONENT_START(0xFA),
  RESULT_OPERATION_TIMED_OUT(0xF9),
  RESULT_OPERATION_NOT_SUPPORTED(0xF8),
  RESULT_OPERATION_BLOCKED(0xF7),
  RESULT_OPERATION_USER_CANCELLED(0xF6),
  RESULT_OPERATION_ACCESS_APP_DATA(0xF5),
  RESULT_CERTIFICATE_ALREADY_EXISTS(0xF4);
  
  private byte mCode;
  
  
  private NCHSReturnCode(int code)
  {
    // Keeps only the low 8 bits, so as a signed byte 0xFF is stored as -1 and 0xF4 as -12.
    mCode = (byte) (code & 0xFF);
  }

  public byte getCode()
  {
    return mCode;
  }
  
  public static NCHSReturnCode getOpCodeForCode(int code)
  {
    // Masking first makes both 255 and -1 match RESULT_OPERATION_COMPLETED; a value such as 0
    // matches no constant and the method returns null, so callers must check.
    final byte inCode = (byte) (code & 0xFF);
    for (NCHSReturnCode ctrlCode : NCHSReturnCode.values())
    {
      if (ctrlCode.getCode() == inCode)
      {
        return ctrlCode;
      }
    }

    return null;
  }
    
}
