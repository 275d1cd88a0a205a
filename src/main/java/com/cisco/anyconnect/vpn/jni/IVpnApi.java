/*
 * Declares the operations a VPN client front end calls: handle lifecycle, connecting and
 * disconnecting, answering banners and prompts, preferences, profiles, PKCS12 and managed
 * certificates, logging, importing and locale queries. In VpnApiImpl every method forwards to a
 * native call on a handle that Init creates and Destroy clears, so Init comes first and Destroy
 * last.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.ArrayList;
import java.util.List;

public interface IVpnApi
{
	public boolean Init(IVpnApiCB cb);
	public boolean Attach();
	public void Detach();
	public void Destroy();
	public boolean IsConnected();
	public boolean IsVpnServiceAvailable();
	
	public ArrayList<String> GetHostnames();
	public String GetDefaultHostname();
	public boolean Connect(HostEntry conn, JniHashMap prefilledCreds);
	public void Disconnect();
	
	public void SetBannerResponse(boolean bAccepted);
	public void SetCertBannerResponse(boolean bAccepted, boolean bImport);
	public boolean SetFipsMode(boolean bFipsMode);
	public void UserSubmit(ConnectPromptInfo c);
	public PreferenceInfo GetPreferences();
	public boolean SavePreferences(PreferenceInfo prefsInfo);
	
	public void ProcessEvents();
	public void SetNewTunnelGroup(String groupName);
	public boolean GetClientCertificates();
	public HostEntry[] GetHosts();
	public boolean RequestImportPKCS12(byte[] url);
	public byte[] ImportPKCS12WithPassword(byte[] url, String pass);
	public boolean DeleteProfileByName(String filename);
	public String GetProfileContents(String profileName);
	public boolean ImportProfile(String filename, String b64Data);
	/**
	 * type selects a certificate set as a plain int, and DeleteCertificates names the certificates
	 * to remove by SHA-1 hash strings.
	 */
	public List<ManagedCertInfo> EnumerateCertificates(int type);
	public boolean DeleteCertificates(int type, List<String> sha1Hashes);
	public IACLogger GetACLogger();
	/**
	 * The callback given here is handed on to the new importer.
	 */
	public IACImporter CreateACImporter(IACImporter.IACImporterCB c);
    public boolean IsOperatingMode(OperatingMode mode);
    public List<String> GetAvailableLocales();
    public String GetActiveLocale();
}
