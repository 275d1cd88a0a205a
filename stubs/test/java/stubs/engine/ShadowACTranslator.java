package stubs.engine;

import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.cisco.anyconnect.vpn.jni.localization.ACTranslator: the
 * translation tables that the in-memory VpnEngine stores in its data folder.
 */
@Implements(value = ACTranslator.class, isInAndroidSdk = false)
public class ShadowACTranslator {

	@Implementation
	protected static String translatorTranslate(String text) {
		return VpnEngine.translate(text);
	}

	@Implementation
	protected static void translatorSetListener(ACTranslator.IListener listener) {
		VpnEngine.setTranslatorListener(listener);
	}
}
