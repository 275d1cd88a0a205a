package stubs.engine;

import com.cisco.anyconnect.vpn.jni.ACLogEntry;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.JniHashMap;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.Preference;
import com.cisco.anyconnect.vpn.jni.PreferenceInfo;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.cisco.anyconnect.vpn.jni.VPNStats;
import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the native VPN engine (the libraries behind com.cisco.anyconnect.vpn.jni.VpnApiImpl,
 * ACLoggerImpl and ACImporterImpl): a plain engine in memory, reached through ShadowVpnApiImpl,
 * ShadowACLoggerImpl and ShadowACImporterImpl by the handle that vpnCreate returns, its environment
 * set through ShadowACAndroidEnv, its translation tables read through ShadowACTranslator.
 *
 * Hosts come from the imported profile, an XML document of HostEntry elements whose children are
 * named like HostEntry's fields (name, host, userGroup, protocol, certificateAuthMode,
 * activateOnImport). The head-ends it reaches are described in engine/headends.properties; a host
 * not described there fails as an unreachable server does. Every event goes back through the
 * IVpnApiCB / IACImporterCB it was given. Localization packages are kept in the data folder, one
 * folder per locale with its gettext catalog (messages.po); a head-end serves the locales it names.
 */
public class VpnEngine {

	static final String PROFILE_FILE_NAME = "profile.xml";
	static final String DEFAULT_LOCALE = "en-us";
	private static final long STATS_PERIOD_MS = 1000;

	/** What the engine keeps across API instances (its files on a device). */
	private static class Store {
		final Map<String, String> profiles = new LinkedHashMap<String, String>();
		String profileName = "";
		final Map<String, byte[]> clientCerts = new LinkedHashMap<String, byte[]>();
		final Map<String, byte[]> serverCerts = new LinkedHashMap<String, byte[]>();
		String automaticVpnPolicy = "false";
		boolean fips;
		final List<ACLogEntry> log = new ArrayList<ACLogEntry>();
	}

	private static Store sStore = new Store();
	/** The SNAK environment: the app's own data folder, which the engine needs to make an API instance. */
	private static volatile File sAppDataDir;
	/** The VPN API environment: the native component's data folder, where the engine keeps its data. */
	private static volatile File sDataDir;
	private static final Map<Long, VpnEngine> sEngines = new HashMap<Long, VpnEngine>();
	private static long sNextHandle = 1;

	static synchronized boolean setAppDataDir(String dir) {
		sAppDataDir = directory(dir);
		return null != sAppDataDir;
	}

	static synchronized boolean setDataDir(String dir) {
		Map<String, String> table = activeTable();
		sDataDir = directory(dir);
		if (null == sDataDir) {
			log("Error", "no data directory " + dir);
		}
		tablesChanged(table);
		return null != sDataDir;
	}

	/** The folder, or null when there is none. */
	private static File directory(String dir) {
		return null != dir && new File(dir).isDirectory() ? new File(dir) : null;
	}

	static synchronized long create(IVpnApiCB cb) {
		if (null == sAppDataDir) {
			return 0;
		}
		long handle = sNextHandle++;
		sEngines.put(handle, new VpnEngine(cb));
		log("Info", "API instance created");
		return handle;
	}

	static synchronized VpnEngine get(long handle) {
		VpnEngine engine = sEngines.get(handle);
		if (null == engine) {
			throw new IllegalStateException("no engine for handle " + handle);
		}
		return engine;
	}

	static synchronized void delete(long handle) {
		VpnEngine engine = sEngines.remove(handle);
		if (null != engine) {
			engine.stopStats();
		}
	}

	/** Forgets every engine and everything stored, as on a fresh device. */
	static synchronized void reset() {
		for (VpnEngine engine : sEngines.values()) {
			engine.stopStats();
		}
		sEngines.clear();
		sStore = new Store();
		sAppDataDir = null;
		sDataDir = null;
		sTranslatorListener = null;
		sTableLocale = null;
	}

	static void log(String severity, String message) {
		ACLogEntry entry = new ACLogEntry();
		entry.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		entry.severity = severity;
		entry.message = message;
		synchronized (sStore.log) {
			sStore.log.add(entry);
		}
	}

	static ACLogEntry[] getLog() {
		synchronized (sStore.log) {
			return sStore.log.toArray(new ACLogEntry[0]);
		}
	}

	private enum Waiting { NOTHING, CERT_BANNER, CREDENTIALS, BANNER }

	private final IVpnApiCB mCB;
	private IACImporter.IACImporterCB mImporterCB;
	private boolean mAttached;

	private VPNState mState = VPNState.DISCONNECTED;
	private Waiting mWaiting = Waiting.NOTHING;
	private HeadEnd mHeadEnd;
	private String mGroup;
	private HashMap<String, String> mPrefill;
	private long mConnectedAt;
	private ScheduledExecutorService mStatsTimer;
	private byte[] mPendingPkcs12;

	private VpnEngine(IVpnApiCB cb) {
		mCB = cb;
	}

	// ---- attach ----

	/** The engine attaches only once it knows where its data is. */
	synchronized boolean attach() {
		if (null == sDataDir) {
			return false;
		}
		mAttached = true;
		log("Info", "attached");
		mCB.StateCB(mState, stateString(mState));
		return true;
	}

	synchronized void detach() {
		mAttached = false;
		stopStats();
		log("Info", "detached");
	}

	synchronized boolean isServiceAvailable() {
		return mAttached;
	}

	synchronized boolean isConnected() {
		return VPNState.CONNECTED == mState;
	}

	// ---- connect ----

	synchronized boolean connect(HostEntry conn, JniHashMap prefill) {
		if (null == conn || null == conn.host || VPNState.DISCONNECTED != mState) {
			return false;
		}
		// the host may carry a tunnel group after a slash
		String address = conn.host;
		mGroup = null;
		int slash = address.indexOf('/');
		if (slash >= 0) {
			mGroup = address.substring(slash + 1);
			address = address.substring(0, slash);
		}
		mPrefill = null == prefill ? new HashMap<String, String>() : prefill.getMap();
		log("Info", "connect to " + address);
		setState(VPNState.CONNECTING);

		mHeadEnd = HeadEnd.find(address);
		if (null == mHeadEnd) {
			fail("The VPN connection failed: " + address + " could not be reached.");
			return true;
		}
		if (null == mGroup && !mHeadEnd.groups.isEmpty()) {
			mGroup = mHeadEnd.groups.get(0);
		}
		if (!mHeadEnd.trusted && !sStore.serverCerts.containsKey(sha1Hex(mHeadEnd.certificate))) {
			mWaiting = Waiting.CERT_BANNER;
			mCB.CertBannerCB("Untrusted VPN Server Certificate! " + mHeadEnd.host, mHeadEnd.certificate,
					new String[] {"Certificate is from an untrusted source."}, true);
			return true;
		}
		authenticateOrPrompt();
		return true;
	}

	synchronized void setCertBannerResponse(boolean accepted, boolean importCert) {
		if (Waiting.CERT_BANNER != mWaiting) {
			return;
		}
		mWaiting = Waiting.NOTHING;
		if (!accepted) {
			fail("The VPN connection failed: the server certificate was not accepted.");
			return;
		}
		if (importCert) {
			sStore.serverCerts.put(sha1Hex(mHeadEnd.certificate), mHeadEnd.certificate);
		}
		authenticateOrPrompt();
	}

	private void authenticateOrPrompt() {
		String user = mPrefill.get(PromptEntry.PROMPT_ENTRY_NAME_USERNAME);
		String password = mPrefill.get(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD);
		mPrefill.clear();
		if (null != user && null != password) {
			authenticate(user, password);
		} else {
			promptCredentials(null, user);
		}
	}

	private void promptCredentials(String error, String user) {
		ConnectPromptInfo prompt = new ConnectPromptInfo();
		prompt.type = ConnectPromptInfo.ConnectPromptType.CREDENTIALS;
		prompt.message = null != error ? error : "Please enter your username and password.";
		prompt.hasAuthenticationError = null != error;
		prompt.submitButtonName = "Connect";

		String[] groups = mHeadEnd.groups.toArray(new String[0]);
		PromptEntry group = entry(PromptEntry.PROMPT_ENTRY_NAME_GROUP_LIST, "Group:", PromptEntry.PromptType.Prompt_Combo,
				null == mGroup ? "" : mGroup);
		group.isEntryGroup = true;
		// a head-end without tunnel groups offers no group list to choose from
		group.isVisible = groups.length != 0;
		group.comboKeys = groups;
		group.comboValues = groups.clone();
		prompt.entries = new PromptEntry[] {
				group,
				entry(PromptEntry.PROMPT_ENTRY_NAME_USERNAME, "Username:", PromptEntry.PromptType.Prompt_Input,
						null == user ? "" : user),
				entry(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD, "Password:", PromptEntry.PromptType.Prompt_Password, "")
		};
		mWaiting = Waiting.CREDENTIALS;
		mCB.UserPromptCB(prompt);
	}

	synchronized void setNewTunnelGroup(String group) {
		if (Waiting.CREDENTIALS == mWaiting) {
			mGroup = group;
			promptCredentials(null, null);
		}
	}

	synchronized void userSubmit(ConnectPromptInfo info) {
		if (null == info || null == info.type) {
			// answers a prompt that the caller no longer shows; a disconnect follows
			mWaiting = Waiting.NOTHING;
			return;
		}
		if (ConnectPromptInfo.ConnectPromptType.MANUAL_IMPORT_PKCS12 == info.type) {
			submitPkcs12Password(info);
			return;
		}
		if (Waiting.CREDENTIALS != mWaiting) {
			return;
		}
		mWaiting = Waiting.NOTHING;
		if (info.isCancelled || null == info.entries) {
			log("Info", "credentials prompt cancelled");
			setState(VPNState.DISCONNECTED);
			return;
		}
		String group = value(info, PromptEntry.PROMPT_ENTRY_NAME_GROUP_LIST);
		if (null != group) {
			mGroup = group;
		}
		authenticate(value(info, PromptEntry.PROMPT_ENTRY_NAME_USERNAME), value(info, PromptEntry.PROMPT_ENTRY_NAME_PASSWORD));
	}

	private void authenticate(String user, String password) {
		if (!mHeadEnd.user.equals(user) || !mHeadEnd.password.equals(password)) {
			log("Warning", "login failed for " + user + " at " + mHeadEnd.host);
			promptCredentials("Login failed.", user);
			return;
		}
		if (null != mHeadEnd.banner) {
			mWaiting = Waiting.BANNER;
			mCB.BannerCB(mHeadEnd.banner);
			return;
		}
		establish();
	}

	synchronized void setBannerResponse(boolean accepted) {
		if (Waiting.BANNER != mWaiting) {
			return;
		}
		mWaiting = Waiting.NOTHING;
		if (accepted) {
			establish();
		} else {
			log("Info", "login banner declined");
			setState(VPNState.DISCONNECTED);
		}
	}

	private void establish() {
		mConnectedAt = System.currentTimeMillis();
		setState(VPNState.CONNECTED);
		mCB.NoticeCB("Connected to " + mHeadEnd.host + ".", MessageType.MsgType_Info);
		mCB.StatsCB(stats());
		stopStats();
		mStatsTimer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "engine-stats");
			t.setDaemon(true);
			return t;
		});
		mStatsTimer.scheduleAtFixedRate(this::sendStats, STATS_PERIOD_MS, STATS_PERIOD_MS, TimeUnit.MILLISECONDS);
	}

	private synchronized void sendStats() {
		if (VPNState.CONNECTED == mState) {
			mCB.StatsCB(stats());
		}
	}

	synchronized void disconnect() {
		stopStats();
		mWaiting = Waiting.NOTHING;
		if (VPNState.DISCONNECTED != mState) {
			setState(VPNState.DISCONNECTING);
		}
		setState(VPNState.DISCONNECTED);
	}

	private void fail(String notice) {
		log("Error", notice);
		mCB.NoticeCB(notice, MessageType.MsgType_Error);
		// a failed connect winds down as a disconnect does
		setState(VPNState.DISCONNECTING);
		setState(VPNState.DISCONNECTED);
	}

	private void setState(VPNState state) {
		mState = state;
		log("Info", "state " + state);
		mCB.StateCB(state, stateString(state));
	}

	private void stopStats() {
		if (null != mStatsTimer) {
			mStatsTimer.shutdownNow();
			mStatsTimer = null;
		}
	}

	private static String stateString(VPNState state) {
		String name = state.name().toLowerCase(Locale.US);
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private VPNStats stats() {
		VPNStats stats = new VPNStats();
		try {
			for (Field field : VPNStats.class.getFields()) {
				if (String.class == field.getType()) {
					field.set(stats, "");
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		long seconds = (System.currentTimeMillis() - mConnectedAt) / 1000;
		stats.state = stateString(mState);
		stats.timeConnected = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		stats.serverHostName = mHeadEnd.host;
		stats.serverAddress = mHeadEnd.host;
		stats.tunnelingMode = "Tunnel All Traffic";
		stats.fipsMode = sStore.fips ? "Enabled" : "Disabled";
		stats.trustedNetworkDetectionMode = "Disabled";
		for (String counter : new String[] {"bytesSent", "bytesReceived", "packetsSent", "packetsReceived",
				"controlPacketsSent", "controlPacketsReceived"}) {
			try {
				VPNStats.class.getField(counter).set(stats, "0");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		RouteInfo all = new RouteInfo();
		all.network = "0.0.0.0";
		all.subnet = "0.0.0.0";
		stats.secureRoutes = new RouteInfo[] {all};
		stats.nonSecureRoutes = new RouteInfo[0];
		stats.tunneledApps = new String[0];
		stats.blockedApps = new String[0];
		ProtocolInfo protocol = new ProtocolInfo();
		protocol.isActive = true;
		protocol.protocol = "TLS";
		protocol.cipher = "AES-256-GCM";
		protocol.compression = "None";
		stats.protocolInfo = new ProtocolInfo[] {protocol};
		return stats;
	}

	// ---- profile and hosts ----

	synchronized boolean importProfile(String name, String data) {
		if (null == name || null == data) {
			return false;
		}
		String xml = data.trim();
		if (!xml.startsWith("<")) {
			try {
				xml = new String(Base64.getMimeDecoder().decode(xml), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		try {
			parseHosts(xml, name);
		} catch (Exception e) {
			log("Error", "profile " + name + " rejected: " + e.getMessage());
			return false;
		}
		sStore.profiles.put(PROFILE_FILE_NAME, xml);
		sStore.profileName = name;
		log("Info", "profile " + name + " imported");
		profileChanged();
		return true;
	}

	synchronized String getProfileContents(String fileName) {
		String xml = sStore.profiles.get(fileName);
		return null == xml ? "" : xml;
	}

	synchronized boolean deleteProfile(String fileName) {
		boolean deleted = null != sStore.profiles.remove(fileName);
		if (deleted) {
			log("Info", "profile " + fileName + " deleted");
			profileChanged();
		}
		return deleted;
	}

	private void profileChanged() {
		// the client applies the profile's hosts when it is told the state
		if (VPNState.DISCONNECTED == mState) {
			mCB.StateCB(mState, stateString(mState));
		}
	}

	synchronized HostEntry[] getHosts() {
		String xml = sStore.profiles.get(PROFILE_FILE_NAME);
		if (null == xml) {
			return new HostEntry[0];
		}
		try {
			return parseHosts(xml, sStore.profileName);
		} catch (Exception e) {
			return new HostEntry[0];
		}
	}

	synchronized String[] getHostnames() {
		HostEntry[] hosts = getHosts();
		String[] names = new String[hosts.length];
		for (int i = 0; i < hosts.length; i++) {
			names[i] = hosts[i].name;
		}
		return names;
	}

	synchronized String getDefaultHostname() {
		HostEntry[] hosts = getHosts();
		return hosts.length == 0 ? "" : hosts[0].name;
	}

	private static HostEntry[] parseHosts(String xml, String profileName) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		NodeList nodes = root.getElementsByTagName("HostEntry");
		HostEntry[] hosts = new HostEntry[nodes.getLength()];
		for (int i = 0; i < hosts.length; i++) {
			Element e = (Element) nodes.item(i);
			HostEntry host = new HostEntry();
			host.host = child(e, "host", null);
			if (null == host.host || host.host.isEmpty()) {
				throw new IllegalArgumentException("HostEntry without host");
			}
			host.name = child(e, "name", host.host);
			host.userGroup = child(e, "userGroup", "");
			host.profileName = profileName;
			host.certHash = "";
			host.certCommonName = "";
			host.ikeIdentity = "";
			host.certificateAuthMode = CertAuthMode.valueOf(child(e, "certificateAuthMode", CertAuthMode.Automatic.name()));
			host.protocol = ConnectProtocolType.valueOf(child(e, "protocol", ConnectProtocolType.Ssl.name()));
			host.activateOnImport = Boolean.parseBoolean(child(e, "activateOnImport", "false"));
			host.isProfileImported = true;
			hosts[i] = host;
		}
		return hosts;
	}

	private static String child(Element e, String tag, String def) {
		NodeList list = e.getElementsByTagName(tag);
		return list.getLength() == 0 ? def : list.item(0).getTextContent().trim();
	}

	// ---- certificates ----

	synchronized boolean requestImportPkcs12(byte[] blob) {
		if (null == blob) {
			return false;
		}
		mPendingPkcs12 = blob;
		ConnectPromptInfo prompt = new ConnectPromptInfo();
		prompt.type = ConnectPromptInfo.ConnectPromptType.MANUAL_IMPORT_PKCS12;
		prompt.message = "Enter the password of the certificate file.";
		prompt.submitButtonName = "Import";
		prompt.entries = new PromptEntry[] {
				entry(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD, "Password:", PromptEntry.PromptType.Prompt_Password, "")
		};
		mCB.UserPromptCB(prompt);
		return true;
	}

	private void submitPkcs12Password(ConnectPromptInfo info) {
		byte[] blob = mPendingPkcs12;
		mPendingPkcs12 = null;
		if (null == blob) {
			return;
		}
		if (info.isCancelled) {
			mCB.ImportPKCS12ResultCB(new byte[0], "Certificate import cancelled.");
			return;
		}
		try {
			mCB.ImportPKCS12ResultCB(importPkcs12(blob, value(info, PromptEntry.PROMPT_ENTRY_NAME_PASSWORD)), null);
		} catch (Exception e) {
			mCB.ImportPKCS12ResultCB(new byte[0], "Certificate import failed: " + e.getMessage());
		}
	}

	synchronized byte[] importPkcs12WithPassword(byte[] blob, String password) {
		try {
			return importPkcs12(blob, password);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** Keeps the certificate of the file's key and returns its SHA-1. */
	private static byte[] importPkcs12(byte[] blob, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(blob), null == password ? new char[0] : password.toCharArray());
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			Certificate cert = store.getCertificate(alias);
			if (store.isKeyEntry(alias) && null != cert) {
				byte[] der = cert.getEncoded();
				synchronized (VpnEngine.class) {
					sStore.clientCerts.put(sha1Hex(der), der);
				}
				log("Info", "client certificate imported");
				return sha1(der);
			}
		}
		throw new IllegalArgumentException("no client certificate in the file");
	}

	synchronized boolean getClientCertificates() {
		mCB.ClientCertificateCB(sStore.clientCerts.values().toArray(new byte[0][]));
		return true;
	}

	synchronized ManagedCertInfo[] enumerateCertificates(int type) {
		List<ManagedCertInfo> list = new ArrayList<ManagedCertInfo>();
		Map<String, byte[]> certs = certStore(type);
		if (null != certs) {
			for (Map.Entry<String, byte[]> cert : certs.entrySet()) {
				ManagedCertInfo info = new ManagedCertInfo();
				info.derBlob = cert.getValue();
				info.id = cert.getKey();
				info.certType = type;
				list.add(info);
			}
		}
		return list.toArray(new ManagedCertInfo[0]);
	}

	synchronized boolean deleteCertificates(int type, String[] ids) {
		Map<String, byte[]> certs = certStore(type);
		boolean all = null != certs;
		for (String id : ids) {
			all &= null != certs && null != certs.remove(id.toLowerCase(Locale.US));
		}
		return all;
	}

	/** The client (0) and server (2) stores; the device's own trusted store (1) is not held here. */
	private static Map<String, byte[]> certStore(int type) {
		if (ManagedCertInfo.CERT_TYPE_CLIENT == type) {
			return sStore.clientCerts;
		}
		if (ManagedCertInfo.CERT_TYPE_SERVER == type) {
			return sStore.serverCerts;
		}
		return null;
	}

	// ---- preferences and modes ----

	synchronized PreferenceInfo getPreferences() {
		Preference pref = new Preference();
		pref.id = Preference.PreferenceId.AutomaticVPNPolicy;
		pref.promptEntry = entry(Preference.PreferenceId.AutomaticVPNPolicy.name(), "Automatic VPN Policy",
				PromptEntry.PromptType.Prompt_CheckBox, sStore.automaticVpnPolicy);
		PreferenceInfo info = new PreferenceInfo();
		info.prefs = new Preference[] {pref};
		return info;
	}

	synchronized boolean savePreferences(PreferenceInfo info) {
		if (null == info || null == info.prefs) {
			return false;
		}
		for (Preference pref : info.prefs) {
			if (Preference.PreferenceId.AutomaticVPNPolicy == pref.id && null != pref.promptEntry) {
				sStore.automaticVpnPolicy = "true".equals(pref.promptEntry.value) ? "true" : "false";
			}
		}
		return true;
	}

	synchronized boolean setFipsMode(boolean fips) {
		sStore.fips = fips;
		log("Info", "FIPS mode " + (fips ? "enabled" : "disabled"));
		return true;
	}

	synchronized boolean isOperatingMode(OperatingMode mode) {
		return OperatingMode.FIPS == mode && sStore.fips;
	}

	// ---- localization ----

	/** Told when the table in use changes. */
	private static ACTranslator.IListener sTranslatorListener;
	/** The table in use (msgid to msgstr) and its locale, read from the stored package. */
	private static String sTableLocale;
	private static Map<String, String> sTable;

	/** The stored packages: a folder per locale in the data folder, each with its messages.po. */
	private static File l10nDir() {
		if (null == sDataDir) {
			throw new IllegalStateException("no data folder");
		}
		return new File(sDataDir, "l10n");
	}

	synchronized String[] getAvailableLocales() {
		String[] locales = l10nDir().list();
		return null == locales ? new String[0] : locales;
	}

	synchronized String getActiveLocale() {
		return activeLocale();
	}

	/** The device's locale when its package is stored, else the default. */
	private static synchronized String activeLocale() {
		Locale locale = Locale.getDefault();
		String tag = (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.US);
		return null != sDataDir && new File(l10nDir(), tag).isDirectory() ? tag : DEFAULT_LOCALE;
	}

	static synchronized void setTranslatorListener(ACTranslator.IListener listener) {
		sTranslatorListener = listener;
	}

	static synchronized String translate(String text) {
		return activeTable().get(text);
	}

	private static synchronized Map<String, String> activeTable() {
		String locale = activeLocale();
		if (!locale.equals(sTableLocale)) {
			sTable = null == sDataDir ? new HashMap<String, String>()
					: readCatalog(new File(l10nDir(), locale + File.separator + "messages.po"));
			sTableLocale = locale;
		}
		return sTable;
	}

	/** Tells the listener when the table in use is no longer the one it was. */
	private static void tablesChanged(Map<String, String> before) {
		sTableLocale = null;
		if (!before.equals(activeTable()) && null != sTranslatorListener) {
			sTranslatorListener.OnTranslationTableChanged();
		}
	}

	/** The translated texts of a gettext catalog; the header and untranslated texts are left out. */
	private static Map<String, String> readCatalog(File file) {
		Map<String, String> table = new HashMap<String, String>();
		if (!file.isFile()) {
			return table;
		}
		StringBuilder id = new StringBuilder();
		StringBuilder str = new StringBuilder();
		StringBuilder into = null;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.startsWith("msgid ")) {
					addMessage(table, id, str);
					into = id;
					line = line.substring(6).trim();
				} else if (line.startsWith("msgstr ")) {
					into = str;
					line = line.substring(7).trim();
				}
				if (null != into && line.length() > 1 && line.startsWith("\"") && line.endsWith("\"")) {
					into.append(unquote(line));
				}
			}
		} catch (IOException e) {
			log("Error", "localization " + file + " not read: " + e.getMessage());
		}
		addMessage(table, id, str);
		return table;
	}

	private static void addMessage(Map<String, String> table, StringBuilder id, StringBuilder str) {
		if (id.length() > 0 && str.length() > 0) {
			table.put(id.toString(), str.toString());
		}
		id.setLength(0);
		str.setLength(0);
	}

	private static String unquote(String quoted) {
		StringBuilder out = new StringBuilder();
		for (int i = 1; i < quoted.length() - 1; i++) {
			char c = quoted.charAt(i);
			if ('\\' == c && i + 1 < quoted.length() - 1) {
				c = quoted.charAt(++i);
				c = 'n' == c ? '\n' : 't' == c ? '\t' : c;
			}
			out.append(c);
		}
		return out.toString();
	}

	synchronized void setImporterCB(IACImporter.IACImporterCB cb) {
		mImporterCB = cb;
	}

	synchronized boolean canImport() {
		return null != mImporterCB;
	}

	/** Replaces the stored packages with the archive's: a folder per locale with its messages.po. */
	synchronized boolean importL10nArchive(String path) {
		if (null == path || null == mImporterCB) {
			return false;
		}
		mImporterCB.ImportL10nArchiveCB(storeArchive(path));
		return true;
	}

	private static synchronized boolean storeArchive(String path) {
		Map<String, String> table = activeTable();
		boolean ok;
		try (ZipFile zip = new ZipFile(path)) {
			deleteTree(l10nDir());
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File file = new File(l10nDir(), entry.getName());
				if (!entry.isDirectory()) {
					Files.createDirectories(file.getParentFile().toPath());
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, file.toPath());
					}
				}
			}
			ok = true;
		} catch (Exception e) {
			log("Error", "localization archive " + path + " not imported: " + e.getMessage());
			ok = false;
		}
		tablesChanged(table);
		return ok;
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; null != children && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	/** A head-end serves the packages of the locales it names; the one imported is stored with the others. */
	synchronized boolean importServerL10nData(String server, String langCode) {
		if (null == server || null == langCode || null == mImporterCB) {
			return false;
		}
		HeadEnd headEnd = HeadEnd.find(server);
		String locale = langCode.trim().toLowerCase(Locale.US);
		boolean ok = null != headEnd && headEnd.locales.contains(locale) && storePackage(locale);
		if (!ok) {
			log("Error", "localization " + locale + " not imported from " + server);
		}
		mImporterCB.ImportSGL10nDataCB(ok);
		return true;
	}

	private static synchronized boolean storePackage(String locale) {
		Map<String, String> table = activeTable();
		try (InputStream in = VpnEngine.class.getResourceAsStream("/engine/l10n/" + locale + "/messages.po")) {
			File file = new File(l10nDir(), locale + File.separator + "messages.po");
			Files.createDirectories(file.getParentFile().toPath());
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log("Error", "localization " + locale + " not stored: " + e.getMessage());
			return false;
		}
		tablesChanged(table);
		return true;
	}

	synchronized void invalidateImporter() {
		mImporterCB = null;
	}

	// ---- helpers ----

	private static PromptEntry entry(String name, String label, PromptEntry.PromptType type, String value) {
		PromptEntry entry = new PromptEntry();
		entry.name = name;
		entry.label = label;
		entry.type = type;
		entry.value = value;
		entry.isEnabled = true;
		entry.isVisible = true;
		return entry;
	}

	private static String value(ConnectPromptInfo info, String name) {
		if (null != info.entries) {
			for (PromptEntry entry : info.entries) {
				if (null != entry && name.equals(entry.name)) {
					return entry.value;
				}
			}
		}
		return null;
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha1Hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : sha1(data)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** One head-end described in engine/headends.properties. */
	private static class HeadEnd {
		String host;
		String user;
		String password;
		String banner;
		boolean trusted;
		byte[] certificate;
		List<String> groups = new ArrayList<String>();
		List<String> locales = new ArrayList<String>();

		static HeadEnd find(String address) {
			Properties props = new Properties();
			// Each lookup reads the bundled engine/headends.properties resource again and opens no
			// network connection. A real VPN client would have to reach the server over the
			// network instead. An address with no ".user" key gives null, which connect reports as
			// an unreachable server.
			try (InputStream in = VpnEngine.class.getResourceAsStream("/engine/headends.properties")) {
				props.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("head-end data not found", e);
			}
			String host = address.trim().toLowerCase(Locale.US);
			if (null == props.getProperty(host + ".user")) {
				return null;
			}
			HeadEnd headEnd = new HeadEnd();
			headEnd.host = host;
			headEnd.user = props.getProperty(host + ".user");
			headEnd.password = props.getProperty(host + ".password", "");
			headEnd.banner = props.getProperty(host + ".banner");
			headEnd.trusted = !"false".equals(props.getProperty(host + ".trusted"));
			String cert = props.getProperty(host + ".certificate");
			headEnd.certificate = null == cert ? new byte[0] : Base64.getDecoder().decode(cert);
			String groups = props.getProperty(host + ".groups", "");
			for (String group : groups.split(",")) {
				if (!group.trim().isEmpty()) {
					headEnd.groups.add(group.trim());
				}
			}
			for (String locale : props.getProperty(host + ".locales", "").split(",")) {
				if (!locale.trim().isEmpty()) {
					headEnd.locales.add(locale.trim().toLowerCase(Locale.US));
				}
			}
			return headEnd;
		}
	}
}
