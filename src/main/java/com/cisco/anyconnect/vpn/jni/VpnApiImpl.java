/*
 * Implements IVpnApi by forwarding every call to a private native method, passing the handle that
 * vpnCreate returned as the first argument. The static block loads eight native libraries when the
 * class is initialized, before any native method can run. Init stores the handle, Destroy releases
 * and zeroes it, and the methods called between them rely on that handle; a few wrappers turn
 * returned arrays into lists or a list into an array.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnApiImpl implements IVpnApi
{
	/**
	 * Native handle: 0 before Init, after Destroy, and when creation failed; every other method
	 * passes it to native code without checking it.
	 */
	private long m_vpnHandle;
	
    static {
        // Loaded one by one in this order; if any library cannot be found, System.loadLibrary
        // throws UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("acciscocrypto");
        System.loadLibrary("acciscossl");
        System.loadLibrary("vpncommon");
        System.loadLibrary("vpncommoncrypt");
        System.loadLibrary("vpnapi");
        System.loadLibrary("vpnagentutilities");
        System.loadLibrary("acjni");
    }

	public boolean Init(IVpnApiCB cb) {
	    // A zero handle from vpnCreate means creation failed and makes Init return false.
	    m_vpnHandle = vpnCreate(cb);
	    return (m_vpnHandle != 0);
	}

	public boolean Attach() {
		return vpnAttach(m_vpnHandle);
	}
	
	public void Detach() {
	    vpnDetach(m_vpnHandle);
	}
	
    public void Destroy() {
        // The handle is deleted first and then zeroed, so later calls here pass 0 rather than a
        // released handle.
        vpnDelete(m_vpnHandle);
        m_vpnHandle = 0;
    }
    
	public boolean IsConnected() {
		return vpnIsConnected(m_vpnHandle);
	}

	public boolean IsVpnServiceAvailable() {
		return vpnIsServiceAvailable(m_vpnHandle);
	}
	
    public ArrayList<String> GetHostnames() {
	    String[] hostNames = vpnGetHostnames(m_vpnHandle);
	    // Copies the native array into a new ArrayList, so callers get a list they can add to or
	    // remove from.
	    return new ArrayList<String>(Arrays.asList(hostNames));
	}
	
	public String GetDefaultHostname() {
		return vpnGetDefaultHostname(m_vpnHandle);
	}

    public boolean Connect(HostEntry conn, JniHashMap prefilledCreds) {
	    return vpnConnect(m_vpnHandle, conn, prefilledCreds);
	}
	
	public void Disconnect() {
		vpnDisconnect(m_vpnHandle);
	}

	public void SetBannerResponse(boolean bAccepted) {
		vpnSetBannerResponse(m_vpnHandle, bAccepted);
	}
	
	public void SetCertBannerResponse(boolean bAccepted, boolean bImport) {
		vpnSetCertBannerResponse(m_vpnHandle, bAccepted, bImport);
	}
	
	public boolean SetFipsMode(boolean bFipsMode) {
		return vpnSetFipsMode(m_vpnHandle, bFipsMode); 
	}
	
	public void UserSubmit(ConnectPromptInfo c) {
		// The whole prompt object, with the entries the user filled in, goes to native code in one
		// call.
		vpnUserSubmit(m_vpnHandle, c);
	}
	
    public PreferenceInfo GetPreferences() {
	    return vpnGetPreferences(m_vpnHandle);
	}
	
    public boolean SavePreferences(PreferenceInfo prefInfo) {
	    return vpnSavePreferences(m_vpnHandle, prefInfo);
	}
	
    public void ProcessEvents() {
	    vpnProcessEvents(m_vpnHandle);
	}
	
    public void SetNewTunnelGroup(String group) {
	    vpnSetNewTunnelGroup(m_vpnHandle, group);
	}
	
    public boolean GetClientCertificates() {
	    return vpnGetClientCertificates(m_vpnHandle);
	}
	
    public HostEntry[] GetHosts() {
	    return vpnGetHosts(m_vpnHandle);
	}
	
	public boolean RequestImportPKCS12(byte[] url) {
		return vpnRequestImportPKCS12(m_vpnHandle, url);
	}
	
	public byte[] ImportPKCS12WithPassword(byte[] data, String password) {
		return vpnImportPKCS12WithPassword(m_vpnHandle, data, password);
	}
	
	public boolean DeleteProfileByName(String filename) {
		return vpnDeleteProfileByName(m_vpnHandle, filename);
	}
	
	public String GetProfileContents(String filename) {
		return vpnGetProfileContents(m_vpnHandle, filename);
	}
	
	public boolean ImportProfile(String filename, String b64Data) {
		return vpnImportProfile(m_vpnHandle, filename, b64Data);
	}
	
    public List<ManagedCertInfo> EnumerateCertificates(int type) {
    	ManagedCertInfo[] certInfos = vpnEnumerateCertificates(m_vpnHandle, type);
    	// Arrays.asList returns a fixed-size view over the native array, unlike GetHostnames, so
    	// add or remove on the result throws UnsupportedOperationException while set writes
    	// through to the array.
    	return Arrays.asList(certInfos);
	}
	
	public boolean DeleteCertificates(int type, List<String> sha1Hashes) {
		// Sizing the target array to the list lets toArray fill it in place; an empty list gives a
		// zero-length array, which is still passed to native code.
		String[] hashes = sha1Hashes.toArray(new String[sha1Hashes.size()]);
		return vpnDeleteCertificates(m_vpnHandle, type, hashes);
	}
	
	public IACLogger GetACLogger() {
		// The native side returns ACLoggerImpl, which the declared IACLogger return type accepts
		// as the interface.
		return vpnGetLogger(m_vpnHandle);
	}
	
	public IACImporter CreateACImporter(IACImporter.IACImporterCB c) {
		return vpnCreateImporter(m_vpnHandle, c);
	}
	
	public boolean IsOperatingMode(OperatingMode mode) {
		return vpnIsOperatingMode(m_vpnHandle, mode);
	}
	
    public List<String> GetAvailableLocales() {
	    String[] locales = vpnGetAvailableLocales(m_vpnHandle);
	    // Copied into a mutable ArrayList, the same way as GetHostnames.
	    return new ArrayList<String>(Arrays.asList(locales));
	}
	
	public String GetActiveLocale() {
		return vpnGetActiveLocale(m_vpnHandle);
	}

	/**
	 * Each native method takes the handle as its first argument except vpnCreate, which makes it,
	 * and vpnDestroy, which takes no arguments.
	 */
	private native long vpnCreate(IVpnApiCB cb);
	private native boolean vpnAttach(long h);
	private native void vpnDetach(long h);
	private native void vpnDelete(long h);
	private native void vpnDestroy();
	private native boolean vpnIsConnected(long h);
	private native boolean vpnIsServiceAvailable(long h);
	private native String[] vpnGetHostnames(long h);
	private native String vpnGetDefaultHostname(long h);
	private native boolean vpnConnect(long h, HostEntry conn, JniHashMap prefilledCreds);
	private native void vpnDisconnect(long h);
	private native void vpnSetBannerResponse(long h, boolean bAccepted);
	private native void vpnSetCertBannerResponse(long h, boolean bAccepted, boolean bImport);
	private native boolean vpnSetFipsMode(long h, boolean bFipsMode);
	private native void vpnUserSubmit(long h, ConnectPromptInfo c);
	private native PreferenceInfo vpnGetPreferences(long h);
	private native boolean vpnSavePreferences(long h, PreferenceInfo prefInfo);
	private native void vpnProcessEvents(long h);
	private native void vpnSetNewTunnelGroup(long h, String group);
	private native boolean vpnGetClientCertificates(long h);
	private native HostEntry[] vpnGetHosts(long h);
	private native boolean vpnRequestImportPKCS12(long h, byte[] url);
	private native byte[] vpnImportPKCS12WithPassword(long h, byte[] data, String password);
	private native boolean vpnDeleteProfileByName(long h, String filename);
	private native String vpnGetProfileContents(long h, String filename);
	private native boolean vpnImportProfile(long h, String filename, String b64Data);
	private native boolean vpnDeleteCertificates(long h, int type, String[] sha1Hashes);
	private native ManagedCertInfo[] vpnEnumerateCertificates(long h, int type);
	private native ACLoggerImpl vpnGetLogger(long h);
	private native ACImporterImpl vpnCreateImporter(long h, IACImporter.IACImporterCB c);
	private native boolean vpnIsOperatingMode(long h, OperatingMode mode);
	private native String[] vpnGetAvailableLocales(long h);
	private native String vpnGetActiveLocale(long h);
}
