package com.cisco.anyconnect.vpn.android.ui.view;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;

/**
 * The raw value of a custom XML attribute: a resource reference, which the resource compiler
 * writes as "@<id>", gives the referenced string; anything else is the text itself.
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
        if (mRawValue.matches("@\\d+"))
        {
            return UITranslator.getString(Integer.parseInt(mRawValue.substring(1)));
        }
        return mRawValue;
    }
}
