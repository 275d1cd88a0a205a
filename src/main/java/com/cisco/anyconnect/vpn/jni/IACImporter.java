package com.cisco.anyconnect.vpn.jni;

/**
 * Imports localization data into the native layer. Results come back through IACImporterCB.
 */
public interface IACImporter
{
	public interface IACImporterCB
	{
		public void ImportL10nArchiveCB(boolean result);
		public void ImportSGL10nDataCB(boolean result);
	}

	public boolean CanImport();
	public boolean RequestImportL10nArchive(String archivePath);
	public boolean RequestImportSGL10nData(String server, String langCode);
	public void Invalidate();
}
