package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import java.util.Locale;

/**
 * What an import URI brings in; the names are the URI's "type" values.
 */
public enum ImportTypes
{
    pkcs12,
    profile,
    localization;

    /** True for a type name in any case; false for null. */
    public static boolean isValid(String type)
    {
        if (null != type)
        {
            for (ImportTypes t : values())
            {
                if (t.name().equals(type.toLowerCase(Locale.US)))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
