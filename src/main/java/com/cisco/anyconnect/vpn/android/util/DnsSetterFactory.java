/*
 * Shell commands are used when useCLI is set, whatever the API level; otherwise the API level
 * picks the setter. Both reflection-based constructors throw RuntimeException if setup fails.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.os.Build;

import com.cisco.android.nchs.permissions.Prerequisites;

public class DnsSetterFactory {

	static public DnsSetter getInstance(Context context, boolean useCLI) {
		if (useCLI) {
			return new NativeDnsSetter(context);
		} else if (Build.VERSION.SDK_INT >= Prerequisites.L_API_LEVEL) {
			return new Android50DnsSetter(context);
		} else {
			return new NMSDnsSetter(context);
		}
	}
}
