package com.cisco.anyconnect.vpn.android.ui.view;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;

/**
 * The raw value of a custom XML attribute, which the resource compiler keeps as written: a
 * resource reference such as "@string/ok" gives the referenced string; anything else is the text
 * itself.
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
            int resId = context.getResources().getIdentifier(mRawValue.substring(1), null, context.getPackageName());
            if (0 != resId)
            {
                return UITranslator.getString(resId);
            }
        }
        return mRawValue;
    }
}
