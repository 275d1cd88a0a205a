package stubs.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stands in for the package manager's signature check between two uids, which Robolectric answers
 * as a match for any pair: here the packages that hold each uid are compared as
 * checkSignatures(String, String) compares them; a uid that holds no package is unknown. One uid
 * matches itself (its packages share a signer), and the app's own uid holds the app's package.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowUidSignatures extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected int checkSignatures(int uid1, int uid2) {
		if (uid1 == uid2) {
			return PackageManager.SIGNATURE_MATCH;
		}
		String first = packageOf(uid1);
		String second = packageOf(uid2);
		if (null == first || null == second) {
			return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
		}
		return checkSignatures(first, second);
	}

	private String packageOf(int uid) {
		String[] packages = getPackagesForUid(uid);
		if (null != packages && packages.length > 0) {
			return packages[0];
		}
		return android.os.Process.myUid() == uid ? RuntimeEnvironment.getApplication().getPackageName() : null;
	}
}
