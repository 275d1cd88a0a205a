package stubs.engine;

import com.cisco.anyconnect.vpn.android.process.ACAndroidEnv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.cisco.anyconnect.vpn.android.process.ACAndroidEnv: skips the
 * System.loadLibrary block and hands the folders it is given to the in-memory VpnEngine, which
 * refuses a folder that is not there.
 */
@Implements(value = ACAndroidEnv.class, isInAndroidSdk = false)
public class ShadowACAndroidEnv {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static boolean setSNAKEnv(String appDataDir) {
		return VpnEngine.setAppDataDir(appDataDir);
	}

	@Implementation
	protected static boolean setVpnApiEnv(String dataDir) {
		return VpnEngine.setDataDir(dataDir);
	}
}
