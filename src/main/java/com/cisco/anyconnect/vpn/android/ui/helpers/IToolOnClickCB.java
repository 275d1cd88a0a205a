package com.cisco.anyconnect.vpn.android.ui.helpers;

/**
 * Run when the user picks a tool in a BaseToolsActivity list.
 */
public interface IToolOnClickCB
{
    void onClick();
}
