// Stand-in for Android's KeyChain service (the device's credential storage), which Robolectric lacks.
package stubs.host;

import android.app.Application;
import android.content.Context;
import android.security.KeyChain;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Android's KeyChain service, the device's credential storage, which Robolectric
 * lacks (KeyChain binds a system service and reads keys from the Android keystore). Credentials
 * are kept in memory by alias as the certificate installer (ShadowKeyChainActivities) puts them
 * in; apps read an alias's certificate chain and private key.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

	private static final Map<String, KeyStore.PrivateKeyEntry> sCredentials = new LinkedHashMap<>();
	/** The application whose device holds the credentials; Robolectric makes one per test. */
	private static Application sDevice;

	/** The credentials of the current device (a new device has none). */
	private static synchronized Map<String, KeyStore.PrivateKeyEntry> credentials() {
		if (sDevice != RuntimeEnvironment.getApplication()) {
			sDevice = RuntimeEnvironment.getApplication();
			sCredentials.clear();
		}
		return sCredentials;
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) {
		KeyStore.PrivateKeyEntry entry = credential(alias);
		if (null == entry) {
			return null;
		}
		Certificate[] chain = entry.getCertificateChain();
		return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	@Implementation
	protected static PrivateKey getPrivateKey(Context context, String alias) {
		KeyStore.PrivateKeyEntry entry = credential(alias);
		return null == entry ? null : entry.getPrivateKey();
	}

	private static KeyStore.PrivateKeyEntry credential(String alias) {
		if (null == alias) {
			throw new NullPointerException("alias == null");
		}
		synchronized (ShadowKeyChain.class) {
			return credentials().get(alias);
		}
	}

	/** Called by the installer: the credential replaces any other of the same alias. */
	static void install(String alias, KeyStore.PrivateKeyEntry credential) {
		synchronized (ShadowKeyChain.class) {
			credentials().put(alias, credential);
		}
	}

	/** Aliases of the credentials whose key is of one of keyTypes (any type when null), oldest first. */
	static List<String> aliases(String[] keyTypes) {
		List<String> aliases = new ArrayList<>();
		synchronized (ShadowKeyChain.class) {
			for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : credentials().entrySet()) {
				if (null == keyTypes || Arrays.asList(keyTypes).contains(e.getValue().getPrivateKey().getAlgorithm())) {
					aliases.add(e.getKey());
				}
			}
		}
		return aliases;
	}
}
