package com.cisco.anyconnect.vpn.android.ui.view;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;

/**
 * The value of a custom layout attribute: a resource reference (compiled by aapt to "@<id>") is
 * read from the resources; anything else is the text itself.
 */
public class CustomAttributeValue
{
    private final String mRawValue;

    public CustomAttributeValue(String rawValue)
    {
        mRawValue = rawValue;
    }

    public CharSequence getStringValue(Context context)
    {
        if (mRawValue.startsWith("@"))
        {
            try
            {
                return UITranslator.getString(context.getResources().getString(Integer.parseInt(mRawValue.substring(1))));
            }
            catch (NumberFormatException e)
            {
                // not a compiled reference: shown as written
            }
        }
        return mRawValue;
    }
}
