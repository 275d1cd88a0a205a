package com.cisco.android.nchs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * At device start, starts NCHS (and with it the native components' services) when the boot
 * launch marker that NCHS keeps is there.
 */
public class BootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && NetworkComponentHostService.GetLaunchAtBootup(context.getFilesDir().getPath()))
        {
            context.startService(new Intent(context, NetworkComponentHostService.class));
        }
    }
}
