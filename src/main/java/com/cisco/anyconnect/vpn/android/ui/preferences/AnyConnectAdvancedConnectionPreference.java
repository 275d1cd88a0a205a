package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.cisco.anyconnect.vpn.android.service.VpnConnection;

/**
 * The row that opens the advanced editor of a connection. The edited connection comes back to
 * the parent activity's onActivityResult under request code 1337.
 */
public class AnyConnectAdvancedConnectionPreference extends AnyConnectPreference
                                                    implements AnyConnectPreference.AnyConnectPreferenceOnClickListener
{
    private static final int ADVANCED_CONNECTION_EDITOR_REQUEST = 1337;

    private Activity      mParentActivity;
    private VpnConnection mConnection;

    public AnyConnectAdvancedConnectionPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SetAnyConnectPreferenceOnClickListener(this);
    }

    public void SetParentActivity(Activity parent)
    {
        mParentActivity = parent;
    }

    public void SetConnection(VpnConnection connection)
    {
        mConnection = connection;
    }

    public void onAnyConnectPreferenceClick(AnyConnectPreference pref)
    {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_ADVANCED_SHOW_INTENT");
        intent.putExtra("VpnConnection", (Parcelable) mConnection);
        mParentActivity.startActivityForResult(intent, ADVANCED_CONNECTION_EDITOR_REQUEST);
    }

    @Override
    public void UpdateFromPersistenceManager()
    {
        // Nothing is stored under this row's key: it keeps the summary of its XML.
    }
}
