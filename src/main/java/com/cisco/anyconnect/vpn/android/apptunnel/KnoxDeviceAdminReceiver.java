/*
 * When device admin is enabled, forwards the event to KnoxInteractionService as an explicit intent
 * with a fixed action, and logs an error if the service cannot be started.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 *
 * Received device admin enabled message.
 */
public class KnoxDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String ENTITY_NAME = "KnoxDeviceAdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.apptunnel.DEVICE_ADMIN_ENABLED");
        i.setComponent(new ComponentName(context, KnoxInteractionService.class));
        ComponentName name = context.startService(i);
        // startService returns null when the named service is not found; the failure is only
        // logged and not retried.
        if (name == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to send device admin enabld intent");
        }
    }
}
