package com.cisco.anyconnect.vpn.android.util;

/**
 * Conversions between bytes and hex text, two upper-case digits per byte.
 */
public class ByteUtils
{
    /** A null array gives "", the form the engine uses for "no hash". */
    public static String bytesToHexString(byte[] bytes)
    {
        return bytesToHexString(bytes, "");
    }

    /** Puts the separator between bytes, e.g. "AB:CD" with ":". */
    public static String bytesToHexString(byte[] bytes, String separator)
    {
        StringBuilder sb = new StringBuilder();
        if (null != bytes)
        {
            for (int i = 0; i < bytes.length; i++)
            {
                if (i > 0)
                {
                    sb.append(separator);
                }
                sb.append(String.format("%02X", bytes[i] & 0xFF));
            }
        }
        return sb.toString();
    }

    /** Returns null for null or text that is not an even number of hex digits. */
    public static byte[] hexStringToBytes(String hex)
    {
        if (null == hex || hex.length() % 2 != 0)
        {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
            {
                return null;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
