package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * A preference row whose dialog offers a single choice among its entries, each shown with its
 * description. Choosing an entry stores the matching entry value under the row's key.
 */
public class AnyConnectListPreference extends AnyConnectDialogPreference
{
    private String[] mEntries;
    private String[] mEntryValues;
    private String[] mEntryDescriptions;
    private int      mClickedIndex;

    public AnyConnectListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setEntries(String[] entries)
    {
        mEntries = entries;
    }

    public void setEntryValues(String[] entryValues)
    {
        mEntryValues = entryValues;
    }

    public void setEntryDescriptions(String[] entryDescriptions)
    {
        mEntryDescriptions = entryDescriptions;
    }

    /**
     * The stored value, or null when none is stored.
     */
    public String getValue()
    {
        return getStringProperty(GetKey(), null);
    }

    public void setValue(String value)
    {
        persistString(value);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        String[] items = new String[mEntries.length];
        for (int i = 0; i < items.length; i++)
        {
            // A description that only repeats the entry is not shown twice.
            boolean describe = mEntryDescriptions != null && !mEntryDescriptions[i].equals(mEntries[i]);
            items[i] = describe ? mEntries[i] + "\n" + mEntryDescriptions[i] : mEntries[i];
        }

        mClickedIndex = -1;
        builder.setSingleChoiceItems(items, Arrays.asList(mEntryValues).indexOf(getValue()),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Choosing an entry closes the dialog as if OK was pressed.
                        mClickedIndex = which;
                        AnyConnectListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult && mClickedIndex >= 0)
        {
            setValue(mEntryValues[mClickedIndex]);
        }
    }
}
