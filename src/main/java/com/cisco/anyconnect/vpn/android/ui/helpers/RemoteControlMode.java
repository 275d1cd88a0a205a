package com.cisco.anyconnect.vpn.android.ui.helpers;

/**
 * Whether other apps may drive the VPN through URIs: never, always, or after asking the user.
 */
public enum RemoteControlMode
{
    Disabled,
    Enabled,
    Prompt;

    /** The names of the modes, the values the RemoteControl setting takes. */
    public static String[] getStringValues()
    {
        RemoteControlMode[] modes = values();
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++)
        {
            names[i] = modes[i].name();
        }
        return names;
    }
}
