package stubs.engine;

import com.cisco.anyconnect.vpn.jni.ACImporterImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.cisco.anyconnect.vpn.jni.ACImporterImpl: localization
 * imports into the in-memory VpnEngine of the handle.
 */
@Implements(value = ACImporterImpl.class, isInAndroidSdk = false)
public class ShadowACImporterImpl {

	@Implementation
	protected boolean importerCanImport(long h) {
		return VpnEngine.get(h).canImport();
	}

	@Implementation
	protected boolean importerRequestImportL10nArchive(long h, String archivePath) {
		return VpnEngine.get(h).importL10nArchive(archivePath);
	}

	@Implementation
	protected boolean importerRequestImportSGL10nData(long h, String server, String langCode) {
		return VpnEngine.get(h).importServerL10nData(server, langCode);
	}

	@Implementation
	protected void importerDelete(long h) {
		// the engine may already be gone: the service destroys the API before the importer
		try {
			VpnEngine.get(h).invalidateImporter();
		} catch (IllegalStateException e) {
			// nothing left to release
		}
	}
}
