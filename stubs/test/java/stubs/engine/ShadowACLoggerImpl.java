package stubs.engine;

import com.cisco.anyconnect.vpn.jni.ACLogEntry;
import com.cisco.anyconnect.vpn.jni.ACLoggerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.cisco.anyconnect.vpn.jni.ACLoggerImpl: the entries the
 * in-memory VpnEngine recorded.
 */
@Implements(value = ACLoggerImpl.class, isInAndroidSdk = false)
public class ShadowACLoggerImpl {

	@Implementation
	protected ACLogEntry[] loggerGetAllMessages(long h) {
		if (0 == h) {
			throw new IllegalStateException("logger invalidated");
		}
		return VpnEngine.getLog();
	}

	@Implementation
	protected void loggerDelete(long h) {
	}
}
