package com.cisco.anyconnect.vpn.android.ui.helpers;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;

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

    /** The labels of the modes shown to the user, in the order of getStringValues. */
    public static String[] getTranslatedStrings()
    {
        return new String[] {
            UITranslator.getString(R.string.remote_control_disabled),
            UITranslator.getString(R.string.remote_control_enabled),
            UITranslator.getString(R.string.remote_control_prompt) };
    }

    /** What each mode does, in the order of getStringValues. */
    public static String[] getDescriptiveStringValues()
    {
        return new String[] {
            UITranslator.getString(R.string.remote_control_disabled_descriptive_text),
            UITranslator.getString(R.string.remote_control_enabled_descriptive_text),
            UITranslator.getString(R.string.remote_control_prompt_descriptive_text) };
    }
}
