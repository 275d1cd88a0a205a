package com.cisco.android.nchs.codes;

/**
 * Type of one argument on the IPC wire, with its type byte and the Java type it carries:
 * STRING (UTF-8) String, INT (4 bytes, big-endian) Integer, INT_ARRAY int[], BYTE_ARRAY byte[],
 * BYTE Byte, BOOLEAN (one byte, 0 or 1) Boolean. See ArgumentMapping for the layout.
 */
public enum NCHSArgumentTypeCode
{
    STRING(0x01, String.class),
    INT(0x02, Integer.class),
    INT_ARRAY(0x03, int[].class),
    BYTE_ARRAY(0x04, byte[].class),
    BYTE(0x05, Byte.class),
    BOOLEAN(0x06, Boolean.class);

    private final byte mCode;
    private final Class<?> mDataClass;

    private NCHSArgumentTypeCode(int code, Class<?> dataClass)
    {
        mCode = (byte) (code & 0xFF);
        mDataClass = dataClass;
    }

    public byte getCode()
    {
        return mCode;
    }

    /** True if the value is of the Java type this argument type carries. */
    public boolean accepts(Object value)
    {
        return mDataClass.isInstance(value);
    }

    /** Null for a byte that names no type. */
    public static NCHSArgumentTypeCode getByCode(byte code)
    {
        for (NCHSArgumentTypeCode type : NCHSArgumentTypeCode.values())
        {
            if (type.getCode() == code)
            {
                return type;
            }
        }
        return null;
    }
}
