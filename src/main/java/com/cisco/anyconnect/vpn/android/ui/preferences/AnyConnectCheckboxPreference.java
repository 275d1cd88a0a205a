/*
 * A row that toggles a stored boolean. mValue mirrors the check box: showValue updates both
 * without storing, while setValue also persists under the row's key. UpdateFromPersistenceManager
 * redraws from the stored value.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.cisco.anyconnect.vpn.android.R;

/**
 * A preference row with a check box in its widget frame. A click on the row toggles the value and
 * stores it under the row's key.
 */
public class AnyConnectCheckboxPreference extends AnyConnectPreference
                                          implements AnyConnectPreference.AnyConnectPreferenceOnClickListener
{
    private final CheckBox mCheckBox;
    private boolean        mValue;

    public AnyConnectCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_checkbox);
        // This relies on the widget layout set on the previous line containing
        // preference_checkbox; without it mCheckBox would be null.
        mCheckBox = (CheckBox) findViewById(R.id.preference_checkbox);
        SetAnyConnectPreferenceOnClickListener(this);
    }

    public void onAnyConnectPreferenceClick(AnyConnectPreference pref)
    {
        // The toggle reads mValue rather than the check box, so both must only change through
        // showValue.
        setValue(!mValue);
    }

    public boolean getValue()
    {
        return mValue;
    }

    public void setValue(boolean value)
    {
        showValue(value);
        persistBoolean(value);
    }

    @Override
    public void UpdateFromPersistenceManager()
    {
        // The default text comes from getDefaultValue; null or anything but "true" gives false.
        showValue(getBooleanProperty(GetKey(), Boolean.parseBoolean(getDefaultValue())));
    }

    private void showValue(boolean value)
    {
        mValue = value;
        mCheckBox.setChecked(value);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Greys the check box along with the row, since the row state alone does not reach the
        // widget.
        mCheckBox.setEnabled(enabled);
    }
}
