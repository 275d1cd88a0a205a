package com.cisco.anyconnect.vpn.jni;

/**
 * Thin wrapper around the native importer. Native code creates it (VpnApiImpl.CreateACImporter)
 * with its handle; every call forwards the handle.
 */
public class ACImporterImpl implements IACImporter
{
	/**
	 * Native handle. Zero after Invalidate.
	 */
	private long m_importerHandle;

	private ACImporterImpl(long handle) {
		m_importerHandle = handle;
	}

	public boolean CanImport() {
		return importerCanImport(m_importerHandle);
	}

	public boolean RequestImportL10nArchive(String archivePath) {
		return importerRequestImportL10nArchive(m_importerHandle, archivePath);
	}

	public boolean RequestImportSGL10nData(String server, String langCode) {
		return importerRequestImportSGL10nData(m_importerHandle, server, langCode);
	}

	public void Invalidate() {
		importerDelete(m_importerHandle);
		m_importerHandle = 0;
	}

	private native boolean importerCanImport(long h);
	private native boolean importerRequestImportL10nArchive(long h, String archivePath);
	private native boolean importerRequestImportSGL10nData(long h, String server, String langCode);
	private native void importerDelete(long h);
}
