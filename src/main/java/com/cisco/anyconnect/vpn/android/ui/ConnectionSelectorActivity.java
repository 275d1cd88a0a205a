/*
 * Shows the connection selector screen by setting its layout as the content view when created,
 * with no other logic beyond its base class.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;

import com.cisco.anyconnect.vpn.android.R;

public class ConnectionSelectorActivity extends ACActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    setContentView( R.layout.connection_selector_activity );
	}
}
