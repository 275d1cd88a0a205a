/*
 * One EditText serves every opening of the dialog. Each opening detaches it from the previous
 * dialog and refills it from the stored value, and OK persists the text.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A preference row whose dialog edits its text value; OK stores the text under the row's key.
 */
public class AnyConnectEditTextPreference extends AnyConnectDialogPreference
{
    private final EditText mEditText;

    public AnyConnectEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
    }

    public void setInputType(int type)
    {
        mEditText.setInputType(type);
    }

    @Override
    protected View onCreateDialogView()
    {
        // A view can have only one parent; attaching it to a new dialog while still inside the old
        // one throws IllegalStateException.
        if (mEditText.getParent() != null)
        {
            ((ViewGroup) mEditText.getParent()).removeView(mEditText);
        }
        // Refilled on each opening, so text typed before a cancel is dropped.
        mEditText.setText(getStringProperty(GetKey(), getDefaultValue()));
        return mEditText;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            // Cancel leaves the stored value unchanged.
            persistString(mEditText.getText().toString());
        }
    }

    @Override
    protected boolean shouldShowSoftKeyboardOnDialogOpen()
    {
        return true;
    }
}
