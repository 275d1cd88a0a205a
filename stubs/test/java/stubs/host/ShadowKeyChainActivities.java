// Stand-in for Android's certificate installer and KeyChain chooser screens (system apps), which Robolectric lacks.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for two screens of system apps that Robolectric only records as started: the
 * certificate installer (KeyChain.createInstallIntent) and the KeyChain's chooser
 * (KeyChain.choosePrivateKeyAlias). The user confirms what they show. The installer puts a PKCS#12
 * bundle into the KeyChain stand-in under the name the app gives; the user types no password, so a
 * bundle that needs one is cancelled; a lone certificate is accepted if it parses. The chooser
 * picks the alias the app suggests if it is installed, else the first credential with a key of the
 * asked types, and denies when there is none. The installer's result and the chooser's answer
 * come back on the main looper.
 */
@Implements(Instrumentation.class)
public class ShadowKeyChainActivities extends ShadowInstrumentation {

	private static final String ACTION_INSTALL = "android.credentials.INSTALL";
	private static final String ACTION_CHOOSER = "com.android.keychain.CHOOSER";

	@Implementation
	@Override
	protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
			final Activity target, final Intent intent, final int requestCode, Bundle options) {
		Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token, target, intent,
				requestCode, options);
		if (ACTION_INSTALL.equals(intent.getAction())) {
			post(new Runnable() {
				@Override
				public void run() {
					int resultCode = install(intent);
					if (null != target && requestCode >= 0) {
						shadowOf(target).receiveResult(intent, resultCode, null);
					}
				}
			});
		}
		else if (ACTION_CHOOSER.equals(intent.getAction())) {
			post(new Runnable() {
				@Override
				public void run() {
					choose(intent);
				}
			});
		}
		return result;
	}

	private static int install(Intent intent) {
		try {
			byte[] pkcs12 = intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12);
			byte[] certificate = intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
			if (null != pkcs12) {
				KeyStore bundle = KeyStore.getInstance("PKCS12");
				bundle.load(new ByteArrayInputStream(pkcs12), new char[0]);
				for (String entry : Collections.list(bundle.aliases())) {
					if (bundle.isKeyEntry(entry)) {
						String name = intent.getStringExtra(KeyChain.EXTRA_NAME);
						ShadowKeyChain.install(null == name ? entry : name, (KeyStore.PrivateKeyEntry) bundle.getEntry(
								entry, new KeyStore.PasswordProtection(new char[0])));
						return Activity.RESULT_OK;
					}
				}
			}
			else if (null != certificate) {
				CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
				return Activity.RESULT_OK;
			}
		}
		catch (Exception e) {
			// a bundle that needs a password, or nothing the installer can read
		}
		return Activity.RESULT_CANCELED;
	}

	private static void choose(Intent intent) {
		String suggested = intent.getStringExtra(KeyChain.EXTRA_ALIAS);
		List<String> offered = ShadowKeyChain.aliases(intent.getStringArrayExtra(KeyChain.EXTRA_KEY_TYPES));
		String alias = offered.contains(suggested) ? suggested : (offered.isEmpty() ? null : offered.get(0));
		try {
			IKeyChainAliasCallback.Stub.asInterface(intent.getExtras().getBinder(KeyChain.EXTRA_RESPONSE)).alias(alias);
		}
		catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
