package stubs.engine;

import com.cisco.anyconnect.vpn.jni.ACImporterImpl;
import com.cisco.anyconnect.vpn.jni.ACLoggerImpl;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.JniHashMap;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.PreferenceInfo;
import com.cisco.anyconnect.vpn.jni.VpnApiImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native side of com.cisco.anyconnect.vpn.jni.VpnApiImpl: skips the
 * System.loadLibrary block and hands every native method to the in-memory VpnEngine of the handle.
 */
@Implements(value = VpnApiImpl.class, isInAndroidSdk = false)
public class ShadowVpnApiImpl {

	/**
	 * Robolectric runs this empty method in place of VpnApiImpl's static initializer, so none of
	 * that initializer's statements run when the class is first used under this shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Resetter
	public static void reset() {
		VpnEngine.reset();
	}

	@Implementation protected long vpnCreate(IVpnApiCB cb) { return null == cb ? 0 : VpnEngine.create(cb); }
	@Implementation protected boolean vpnAttach(long h) { return VpnEngine.get(h).attach(); }
	@Implementation protected void vpnDetach(long h) { VpnEngine.get(h).detach(); }
	@Implementation protected void vpnDelete(long h) { VpnEngine.delete(h); }
	@Implementation protected void vpnDestroy() { }
	@Implementation protected boolean vpnIsConnected(long h) { return VpnEngine.get(h).isConnected(); }
	@Implementation protected boolean vpnIsServiceAvailable(long h) { return VpnEngine.get(h).isServiceAvailable(); }
	@Implementation protected String[] vpnGetHostnames(long h) { return VpnEngine.get(h).getHostnames(); }
	@Implementation protected String vpnGetDefaultHostname(long h) { return VpnEngine.get(h).getDefaultHostname(); }
	@Implementation protected boolean vpnConnect(long h, HostEntry conn, JniHashMap prefilledCreds) { return VpnEngine.get(h).connect(conn, prefilledCreds); }
	@Implementation protected void vpnDisconnect(long h) { VpnEngine.get(h).disconnect(); }
	@Implementation protected void vpnSetBannerResponse(long h, boolean bAccepted) { VpnEngine.get(h).setBannerResponse(bAccepted); }
	@Implementation protected void vpnSetCertBannerResponse(long h, boolean bAccepted, boolean bImport) { VpnEngine.get(h).setCertBannerResponse(bAccepted, bImport); }
	@Implementation protected boolean vpnSetFipsMode(long h, boolean bFipsMode) { return VpnEngine.get(h).setFipsMode(bFipsMode); }
	@Implementation protected void vpnUserSubmit(long h, ConnectPromptInfo c) { VpnEngine.get(h).userSubmit(c); }
	@Implementation protected PreferenceInfo vpnGetPreferences(long h) { return VpnEngine.get(h).getPreferences(); }
	@Implementation protected boolean vpnSavePreferences(long h, PreferenceInfo prefInfo) { return VpnEngine.get(h).savePreferences(prefInfo); }
	@Implementation protected void vpnProcessEvents(long h) { }
	@Implementation protected void vpnSetNewTunnelGroup(long h, String group) { VpnEngine.get(h).setNewTunnelGroup(group); }
	@Implementation protected boolean vpnGetClientCertificates(long h) { return VpnEngine.get(h).getClientCertificates(); }
	@Implementation protected HostEntry[] vpnGetHosts(long h) { return VpnEngine.get(h).getHosts(); }
	@Implementation protected boolean vpnRequestImportPKCS12(long h, byte[] url) { return VpnEngine.get(h).requestImportPkcs12(url); }
	@Implementation protected byte[] vpnImportPKCS12WithPassword(long h, byte[] data, String password) { return VpnEngine.get(h).importPkcs12WithPassword(data, password); }
	@Implementation protected boolean vpnDeleteProfileByName(long h, String filename) { return VpnEngine.get(h).deleteProfile(filename); }
	@Implementation protected String vpnGetProfileContents(long h, String filename) { return VpnEngine.get(h).getProfileContents(filename); }
	@Implementation protected boolean vpnImportProfile(long h, String filename, String b64Data) { return VpnEngine.get(h).importProfile(filename, b64Data); }
	@Implementation protected boolean vpnDeleteCertificates(long h, int type, String[] sha1Hashes) { return VpnEngine.get(h).deleteCertificates(type, sha1Hashes); }
	@Implementation protected ManagedCertInfo[] vpnEnumerateCertificates(long h, int type) { return VpnEngine.get(h).enumerateCertificates(type); }
	@Implementation protected boolean vpnIsOperatingMode(long h, OperatingMode mode) { return VpnEngine.get(h).isOperatingMode(mode); }
	@Implementation protected String[] vpnGetAvailableLocales(long h) { return VpnEngine.get(h).getAvailableLocales(); }
	@Implementation protected String vpnGetActiveLocale(long h) { return VpnEngine.get(h).getActiveLocale(); }

	@Implementation
	protected ACLoggerImpl vpnGetLogger(long h) {
		VpnEngine.get(h);
		return ReflectionHelpers.callConstructor(ACLoggerImpl.class, ClassParameter.from(long.class, h));
	}

	@Implementation
	protected ACImporterImpl vpnCreateImporter(long h, IACImporter.IACImporterCB c) {
		VpnEngine.get(h).setImporterCB(c);
		return ReflectionHelpers.callConstructor(ACImporterImpl.class, ClassParameter.from(long.class, h));
	}
}
