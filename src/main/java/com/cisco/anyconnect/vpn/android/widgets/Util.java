package com.cisco.anyconnect.vpn.android.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.ui.PrimaryActivity;
import com.cisco.anyconnect.vpn.android.service.VpnService;

/**
 * Utility class containing static helper methods for widgets
 */
class Util
{
	/**
	 * Helper function to create an intent to connect or disconnect
	 * Called with isConnect = true to create connect intent or false for disconnect intent
	 * @param context
	 * @param isConnect : flag to denote whether connect or disconnect intent
	 * @return
	 */
	static PendingIntent CreateConnectControlIntentForWidget(Context context, boolean isConnect)
	{
		Intent intent = new Intent();
		intent.setClass(context, VpnService.class);
		// Connect and disconnect differ only by action, which keeps them as separate
		// PendingIntents under the same request code 0. The extra alone would not separate them,
		// because FLAG_UPDATE_CURRENT only replaces the extras of a matching PendingIntent.
		intent.setAction(isConnect? "com.cisco.anyconnect.vpn.android.ACTION_CONNECT" : "com.cisco.anyconnect.vpn.android.ACTION_DISCONNECT");
		intent.putExtra("com.cisco.anyconnect.vpn.android.EXTRA_IS_WIDGET", true);

		// Flag - FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent
		// PendingIntent.getService is used because we will be launching a service when user clicks on widget
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Helper method to notify service in case of new widget instance
	 * @param context
	 */
	static void NotifyNewInstance(Context context)
	{
		Intent intent = new Intent();
		intent.setClass(context, VpnService.class);
		// Same action that SmallWidget sends directly from onUpdate and on install complete.
		intent.setAction("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE");
		context.startService(intent);
	}

	/**
	 * Helper method to create pending intent to show connections
	 * @param context
	 * @return
	 */
	static PendingIntent CreateShowConnectionsIntent(Context context)
	{
		Intent intent = new Intent();
		intent.setClass(context, VpnService.class);
		intent.setAction("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_SHOW_CONNECTIONS");
		// Uses the same request code 0 as the other service intents. Its distinct action keeps it
		// a separate PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Helper method to create empty intent - useful for no operation
	 * @param context
	 * @return
	 */
	static PendingIntent CreateEmptyIntent(Context context)
	{
		// Empty Intent
		Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.setAction("com.cisco.anyconnect.vpn.android.widgets.ACTION_NONE");
		// Has no component, and its action matches no service, so it does nothing. It is set during
		// CONNECTING, DISCONNECTING and RECONNECTING in place of the connect/disconnect control.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Helper method to create and Set Active Connection and Immediately start connection
	 * @param context
	 * @param connection
	 * @param id
	 * @return
	 */
	static PendingIntent CreateSetActiveAndConnectIntent(Context context, String connection, String id)
	{
		Intent intent = new Intent();
		intent.setClass(context, VpnService.class);
		// The type takes part in PendingIntent matching, so each id gets its own PendingIntent.
		// Without it, all connections would share one, and FLAG_UPDATE_CURRENT would overwrite
		// "connection_name" with the latest value.
		intent.setType(id);
		intent.setAction("com.cisco.anyconnect.vpn.android.ACTION_CONNECT");
		intent.putExtra("connection_name", connection);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Helper method to create pending intent when app is not initialized and user clicks on widget
	 * This method will launch the app
	 * @param context
	 * @return
	 */
	static PendingIntent CreateIntitializeAnyConnectIntent(Context context)
	{
		Intent intent = new Intent();
		intent.setClass(context, PrimaryActivity.class);
		// Opens PrimaryActivity. Used while no VPN state is known.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Private constructor
	 */
	private Util()
	{
		// Declared private so that this entity cannot be instantiated
	}
}
