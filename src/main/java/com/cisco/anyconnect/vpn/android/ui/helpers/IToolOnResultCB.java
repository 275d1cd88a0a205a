package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Intent;

/**
 * Receives the RESULT_OK answer of the activity a tool started with its request id.
 */
public interface IToolOnResultCB
{
    boolean onResult(int requestCode, Intent data);
}
