package stubs.systemsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemProperties;

import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCode;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCodeParcel;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.ISystemSupportService;

/**
 * Stands in for the separate system-signed support app (package
 * com.cisco.anyconnect.vpn.android.systemsupport), which holds the privilege to set system
 * properties: its service answers ISystemSupportService by setting the property on the host's
 * system properties, and FAILED when the platform refuses the value. install() puts the app on the
 * device, as it is installed beside the VPN app; the service host stand-in calls it when it starts.
 */
public class SystemSupportService extends Service {

	public static final String PACKAGE = "com.cisco.anyconnect.vpn.android.systemsupport";

	private final ISystemSupportService.Stub mBinder = new ISystemSupportService.Stub() {
		@Override
		public AAVKReturnCodeParcel SetSystemProperty(String key, String value) {
			try {
				SystemProperties.set(key, value);
				return new AAVKReturnCodeParcel(AAVKReturnCode.RESULT_OPERATION_COMPLETED);
			} catch (RuntimeException e) {
				return new AAVKReturnCodeParcel(AAVKReturnCode.RESULT_OPERATION_FAILED);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Installs the support app, its service answering the interface's name as action. */
	public static void install(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(PACKAGE, 0);
			return;
		} catch (PackageManager.NameNotFoundException e) {
			// not yet installed
		}
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		shadowOf(pm).installPackage(info);
		ComponentName name = new ComponentName(PACKAGE, SystemSupportService.class.getName());
		shadowOf(pm).addServiceIfNotPresent(name);
		shadowOf(pm).addIntentFilterForService(name, new IntentFilter(ISystemSupportService.class.getName()));
	}
}
