/*
 * Keeps the certificates and keys the service uses. There are two password-protected key store
 * files in a configurable directory: a trusted store and a client store. Their passwords are
 * derived from a seed. Chains and keys picked from the Android KeyChain are used as well. Server
 * chains are checked against the platform trust manager and then the local store, giving a
 * bit-flag result, and client keys sign data. Per-category group maps record which aliases each
 * group owns, and a store entry is deleted only when no group lists it. Call setKeystorePath and
 * setPasswordSeed first; loaded stores and trust managers are cached in fields and cleared after
 * writes.
 */
package com.cisco.android.nchs.support;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.CertOpCode;
import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.NCHSCertStore;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class CertificateManager {
    /**
     * Group id that updateCertMap uses when an add names no group, so every added alias lands in
     * some group of its category.
     */
    public static final String CERTIFICATE_DEFAULT_GROUP = "com.cisco.android.nchs.support.CERTIFICATE_DEFAULT_GROUP"; 

    /**
     * The four tags name the categories in mCategoryToCertGroupMap, and each is also the file name
     * of that category's FileCache. Any category passed to updateCertMap, getACCerts or the delete
     * methods must be one of them, because the map returns null for any other key.
     */
    public static final String CERTIFICATE_ADMIN_CLIENT_TAG = "CERTIFICATE_ADMIN_TAG";
    public static final String CERTIFICATE_ADMIN_SERVER_TAG = "CERTIFICATE_MDM_SERVER_TAG";
    public static final String CERTIFICATE_MDM_PROVISIONED_TAG = "CERTIFICATE_MDM_PROVISIONED_TAG";
    public static final String CERTIFICATE_VPN_TAG = "CERTIFICATE_VPN_TAG";

    public static final int KU_ENCIPHER_ONLY = 0x0001;
    public static final int KU_CRL_SIGN = 0x0002;
    public static final int KU_KEY_CERT_SIGN = 0x0004;
    public static final int KU_KEY_AGREEMENT = 0x0008;
    public static final int KU_DATA_ENCIPHERMENT = 0x0010;
    public static final int KU_KEY_ENCIPHERMENT = 0x0020;
    public static final int KU_NON_REPUDIATION = 0x0040;
    public static final int KU_DIGITAL_SIGNATURE = 0x0080;
    public static final int KU_DECIPHER_ONLY = 0x8000;

    // X509 Certificate Verification Result Codes
    public static final int RESULT_GOOD = 0;
    /**
     * RESULT_BAD is tested by equality. -1 has every bit set, so OR-ing flags into it leaves -1,
     * which is why callers test for it before adding flags.
     */
    public static final int RESULT_BAD = -1;
    /**
     * The CONFIRM codes are single bits that callers OR together. For example, an expired chain
     * from an untrusted source yields 4 | 16 = 20, while RESULT_GOOD (0) means no bit is set.
     */
    public static final int RESULT_CONFIRM_UNSPECIFIED = (1 << 0);
    public static final int RESULT_CONFIRM_NAME_MISMATCH = (1 << 1);
    public static final int RESULT_CONFIRM_EXPIRED = (1 << 2);
    public static final int RESULT_CONFIRM_NOT_VALID_YET = (1 << 3);
    public static final int RESULT_CONFIRM_UNTRUSTED_SOURCE = (1 << 4);
    public static final int RESULT_CONFIRM_INVALID_KEY_USE = (1 << 5);

    /**
     * The root store type is whatever KeyStore.getDefaultType() reports on the running platform,
     * so the trusted store file must be readable in that format; the client store is always opened
     * as BKS.
     */
    protected static final String ROOT_KEYSTORE_TYPE = KeyStore.getDefaultType();
    protected static final String CLIENT_KEYSTORE_TYPE = "BKS";

    // Known file names
    private static final String ROOT_KEYSTORE_FILENAME = "anyconnect_certs.bks";
    private static final String CLIENT_KEYSTORE_FILENAME = "anyconnect_client_certs.bks";
    private static final String TRUSTED_KEYSTORE_FILENAME = "anyconnect_trusted_certs.bks";
    private static final String KEYCHAIN_ALIAS_FILENAME = "aliases";

    /**
     * Passed as authType to checkServerTrusted for every chain, whatever key the server
     * certificate holds.
     */
    private static final String AUTH_TYPE = "RSA";
    /**
     * Charset used to turn each "prefix:seed" text into bytes before hashing in setPasswordSeed.
     */
    private static final String PASSWORD_CHARSET = "UTF-8";

    /**
     * Bound on mCertChainCache: removeEldestEntry drops the oldest insertion once an eleventh
     * entry is put.
     */
    private static final int CERT_CHAIN_CACHE_SIZE = 10;

    private static final String TRUST_MANAGER_ALG = "X509";

    /**
     * Mask given to verifyKeyUsage for server certificates. 4 has only bit 2 set, so the loop
     * there checks index 2 of the certificate's getKeyUsage() array and nothing else.
     */
    private static final int SERVER_KEY_USAGE = 4;

    private static final String ENTITY_NAME = "CertificateManager";

    private final Context mContext;

    /**
     * KeyChain aliases, each stored with the alias as both key and value (see
     * importCertFromSystem). Membership here decides whether signing and chain lookup go to the
     * system KeyChain instead of the local client store.
     */
    private final FileCache<String> mKeyChainAliasList;
    /**
     * Delegate for the system certificate store; setSafe replaces it, and the system import,
     * delete and installed checks all go through whichever instance is current.
     */
    private SystemCertificateManager mSystemCertMgr;
    private NetworkComponentHostService mNchs;

    /*
     * Maps each category to its certificate groups; each group identifier maps to the aliases of the
     * certificates in that group.
     */
    private Map<String, FileCache<List<String>>> mCategoryToCertGroupMap;

    private String mKeystorePath;
    /**
     * Built lazily by initializeSystemTrustManager and initializeLocalTrustManager. A null value
     * means "rebuild on next use", which is how writes to the trusted store make the local manager
     * see new entries.
     */
    private X509TrustManager mSystemTrustMgr = null;
    private X509TrustManager mLocalTrustMgr = null;
    private X509HostnameVerifier mHostnameMgr = null;
    private KeyStore mClientKeyStore = null; // User's private keys, likely protected with passwords.
    private KeyStore mTrustedKeyStore = null; // Root CAs and trusted server certificates.
    /**
     * Set by initializeSigningCert or setCodeSigningCertificate; verifyX509CertForSigning returns
     * RESULT_BAD while it is null.
     */
    private X509Certificate mCodeSigningCert = null;

    /**
     * Derived from the seed by setPasswordSeed. All three must be set before any store is opened,
     * created or saved, because createKeyStore, saveKeyStore and key lookups call toCharArray on
     * them.
     */
    private String mRootStorePassword = null;
    private String mClientStorePassword = null;
    private String mClientPrivKeyPassword = null;

    @SuppressWarnings("serial")
    private final HashMap<String, X509Certificate[]> mCertChainCache = new LinkedHashMap<String, X509Certificate[]>() {
        protected boolean removeEldestEntry(Map.Entry<String, X509Certificate[]> eldest) {
            return size() > CERT_CHAIN_CACHE_SIZE;
        }
    };

    /**
     * Each category gets its own FileCache over a file named after its tag in the app files
     * directory, so group ids in different categories never collide. The KeyChain alias list uses
     * the file "aliases". The keystore path and passwords are not set here; callers supply them
     * through setKeystorePath and setPasswordSeed.
     */
    public CertificateManager(Context context, NetworkComponentHostService service) {
        mContext = context;
        File keyChainAliasFile = new File(mContext.getFilesDir(), KEYCHAIN_ALIAS_FILENAME);
        mKeyChainAliasList = new FileCache<String>(keyChainAliasFile);

        mCategoryToCertGroupMap = new HashMap<String, FileCache<List<String>>>();

        File clientMdmFile = new File(mContext.getFilesDir(), CERTIFICATE_ADMIN_CLIENT_TAG);
        mCategoryToCertGroupMap.put(CERTIFICATE_ADMIN_CLIENT_TAG, new FileCache<List<String>>(clientMdmFile));

        File serverMdmFile = new File(mContext.getFilesDir(), CERTIFICATE_ADMIN_SERVER_TAG);
        mCategoryToCertGroupMap.put(CERTIFICATE_ADMIN_SERVER_TAG, new FileCache<List<String>>(serverMdmFile));

        File mdmFile = new File(mContext.getFilesDir(), CERTIFICATE_MDM_PROVISIONED_TAG);
        mCategoryToCertGroupMap.put(CERTIFICATE_MDM_PROVISIONED_TAG, new FileCache<List<String>>(mdmFile));

        File vpnFile = new File(mContext.getFilesDir(), CERTIFICATE_VPN_TAG);
        mCategoryToCertGroupMap.put(CERTIFICATE_VPN_TAG, new FileCache<List<String>>(vpnFile));

        mNchs = service;
        mSystemCertMgr = new SystemCertificateManager(context, service);
    }

    /**
     * Switches the system certificate manager to the "Safe" version, which requires the enterprise policy service.
     */
    public void setSafe() {
        // Looks up the enterprise policy service by name. Without it the current delegate is kept
        // and the caller gets an IllegalStateException.
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
        if(edm == null) {
            throw new IllegalStateException("EnterpriseDeviceManager not found.");
        }

        // From here on deleteCertificate, isCertificateInstalled and the two system import methods
        // use this delegate.
        mSystemCertMgr = new SafeSystemCertificateManager(mContext, mNchs);
    }

    /**
     * The verifier is created once and reused. A Java constructor never returns null, so this
     * returns true after the first call.
     */
    private boolean initializeHostnameVerifier() {
        if (null == mHostnameMgr) {
            mHostnameMgr = new StrictHostnameVerifier();
        }
        return (null != mHostnameMgr);
    }

    /**
     * A null KeyStore makes TrustManagerFactory use the platform's default trust material, so this
     * manager reflects the device's installed CAs. A failure leaves the field null, and the next
     * call tries again.
     */
    private boolean initializeSystemTrustManager() {
        if (null == mSystemTrustMgr) {
            mSystemTrustMgr = createTrustManager(null, "system");
        }
        return (null != mSystemTrustMgr);
    }

    /**
     * Uses mTrustedKeyStore, so it must run after initializeTrustedKeyStore has loaded it;
     * verifyX509Certificate, its only caller, checks that first.
     */
    private boolean initializeLocalTrustManager() {
        if (null == mLocalTrustMgr) {
            mLocalTrustMgr = createTrustManager(mTrustedKeyStore, "local");
        }
        return (null != mLocalTrustMgr);
    }

    /**
     * Loads the trusted store only when its file already exists. A missing file returns false
     * without creating one, so local verification and getRootCertificates just skip it. Once
     * loaded, the store stays cached until a write, a password update or reset clears it.
     */
    private boolean initializeTrustedKeyStore() {
        boolean success = true;
        if (null != mTrustedKeyStore) {
            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "initializeTrustedKeyStore: local KeyStore already initialized");
        }
        else {
            String filename = getRootKeyStoreFile();
            File file = new File(filename);
            if (file.exists() && file.isFile()) {
                String password = getRootKeyStorePassword();
                mTrustedKeyStore = openKeyStoreFile(filename, password, CertificateManager.ROOT_KEYSTORE_TYPE);

                if (null == mTrustedKeyStore) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "initializeTrustedKeyStore: failed to get local KeyStore");
                    success = false;
                }
            }
            else {
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "initializeTrustedKeyStore: no existing file for " + filename);
                success = false;
            }
        }
        return success;
    }

    /**
     * Reads the whole stream into memory and parses it as one certificate. The field is cleared
     * first, so any failure leaves no signing certificate and verifyX509CertForSigning then
     * returns RESULT_BAD. The stream is closed after both a successful read and a failed one.
     */
    public boolean initializeSigningCert(InputStream inStream ) {
        boolean success = false;
        mCodeSigningCert = null;

        if (null == inStream ) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "initializeSigningCert: no input stream provided");
        }
        else {
            try {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop. A zero return would need
                // a zero-length buffer, and this one holds 1024 bytes.
                while (0 < (len = inStream.read(buf))) {
                    outStream.write(buf, 0, len);
                }
                inStream.close();

                // A null from derToX509Certificate means the bytes did not parse; that case is
                // reported below rather than thrown.
                mCodeSigningCert = derToX509Certificate(outStream.toByteArray());
            }
            catch (IOException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "initializeSigningCert: got IOException trying to read cert", e);
                try {
                    inStream.close();
                }
                catch (IOException closeException) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "initializeSigningCert: failed to close input stream: " + closeException);
                }
                return success;
            }

            if (null == mCodeSigningCert) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "initializeSigningCert: failed to parse to a cert!");
            }
            else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "initializeSigningCert: " + mCodeSigningCert.getSubjectDN());
                success = true;
            }
        }
        return success;
    }

    /**
     * The path is mKeystorePath plus a fixed file name. If setKeystorePath was never called,
     * string concatenation makes it start with the text "null".
     */
    protected String getRootKeyStoreFile() {
        return mKeystorePath + File.separator + TRUSTED_KEYSTORE_FILENAME;
    }

    /**
     * Same directory as getRootKeyStoreFile, but with ROOT_KEYSTORE_FILENAME in place of
     * TRUSTED_KEYSTORE_FILENAME.
     */
    protected String getDeprecatedRootKeyStoreFile() {
        return mKeystorePath + File.separator + ROOT_KEYSTORE_FILENAME;
    }

    protected String getRootKeyStorePassword() {
        return mRootStorePassword;
    }

    protected boolean setRootKeyStorePassword(String password) {
        mRootStorePassword = password;
        return true;
    }

    protected String getClientKeyStoreFile() {
        return mKeystorePath + File.separator + CLIENT_KEYSTORE_FILENAME;
    }

    protected String getClientKeyStorePassword() {
        return mClientStorePassword;
    }

    protected boolean setClientKeyStorePassword(String password) {
        mClientStorePassword = password;
        return true;
    }

    protected String getClientPrivateKeyPassword() {
        return mClientPrivKeyPassword;
    }

    protected boolean setClientPrivateKeyPassword(String password) {
        mClientPrivKeyPassword = password;
        return true;
    }

    /**
     * Sets the directory used by all three store file paths. Stores already cached are not
     * reopened, so set it before first use or call reset afterwards.
     */
    public void setKeystorePath(String path) {
        mKeystorePath = path;
    }

    /**
     * Use this instead of initializeSigningCert when the certificate is already parsed; passing
     * null makes every signing check return RESULT_BAD.
     */
    protected boolean setCodeSigningCertificate(X509Certificate codeSignCert) {
        mCodeSigningCert = codeSignCert;
        return true;
    }

    /**
     * Overwrites all three password fields in turn and leaves cached stores alone, so stores
     * already loaded stay usable while new opens use the new passwords. If encoding were to fail
     * partway, the fields set before the failure keep their new values.
     */
    public void setPasswordSeed(String seed) {
        String finalHashString;
        try {
            // Each password is derived from the seed with its own prefix.
            finalHashString = CryptoAlgorithms.hashToHexString(("root:" + seed).getBytes(CertificateManager.PASSWORD_CHARSET));
            setRootKeyStorePassword(finalHashString);
            finalHashString = CryptoAlgorithms.hashToHexString(("client:" + seed).getBytes(CertificateManager.PASSWORD_CHARSET));
            setClientKeyStorePassword(finalHashString);
            finalHashString = CryptoAlgorithms.hashToHexString(("privkey:" + seed).getBytes(CertificateManager.PASSWORD_CHARSET));
            setClientPrivateKeyPassword(finalHashString);
        }
        catch (UnsupportedEncodingException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "setPasswordSeed: got exception: ", e);
        }
    }

    /**
     * Re-protects both store files, root first and then client, changing from the passwords
     * derived from oldSeed to those derived from newSeed. The password fields hold the new-seed
     * values as soon as setPasswordSeed(newSeed) runs, even if a conversion fails later.
     * convertKeystorePasswords tries the new password first, so running this again with the same
     * seeds finishes a half-done update and leaves already converted files alone.
     */
    public boolean updatePasswordSeed(String oldSeed, String newSeed) {
        boolean success = true;
        if (null == newSeed) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "updatePasswordSeed: cannot have null seed");
            success = false;
        }
        else {
            // First, let's hold on to the current values
            setPasswordSeed(oldSeed);
            // The old seed is applied only so its three passwords can be read back here;
            // setPasswordSeed(newSeed) overwrites the fields right after.
            String oldClientStorePass = getClientKeyStorePassword();
            String oldClientPrivatePass = getClientPrivateKeyPassword();
            String oldRootKeyStorePass = getRootKeyStorePassword();

            // Now set to the new ones
            setPasswordSeed(newSeed);

            // Now start the conversion process.
            if (!convertKeystorePasswords(getRootKeyStoreFile(), CertificateManager.ROOT_KEYSTORE_TYPE,
                        oldRootKeyStorePass, null, getRootKeyStorePassword(), null)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "updatePasswordSeed: failed to convert root store");
                success = false;
            }
            else {
                if (!convertKeystorePasswords(getClientKeyStoreFile(), CertificateManager.CLIENT_KEYSTORE_TYPE,
                            oldClientStorePass, oldClientPrivatePass,
                            getClientKeyStorePassword(), getClientPrivateKeyPassword()))
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "updatePasswordSeed: failed to convert client store");
                    success = false;
                }
                else {
                    // Now if we have been successful, we need to reset our freshly converted key store.
                    mTrustedKeyStore = null;
                    // Together with the line above and below, this drops everything that was
                    // opened with the old passwords so the next use reopens the files with the new
                    // ones. mSystemTrustMgr does not depend on these files and is kept.
                    mClientKeyStore = null;
                    mLocalTrustMgr = null;
                }
            }
        }
        return success;
    }

    /**
     * Loading from a null stream creates an empty in-memory store of the given type; nothing
     * reaches disk until saveKeyStore. Returns null on any checked failure. The password must be
     * non-null because toCharArray is called on it.
     */
    protected KeyStore createKeyStore(String password, String keyStoreType) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, password.toCharArray());
        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createKeyStore: KeyStoreException: " + e);
            keyStore = null;
        }
        catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createKeyStore: NoSuchAlgorithmException: " + e);
            keyStore = null;
        }
        catch (CertificateException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createKeyStore: CertificateException: " + e);
            keyStore = null;
        }
        catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createKeyStore: IOException: " + e);
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Opening a FileOutputStream truncates the file, and the return value tells callers whether
     * the write finished. The finally block closes the stream on every path, including after the
     * close already done on success.
     */
    private boolean saveKeyStore(KeyStore keyStore, String filename, String password) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            keyStore.store(out, password.toCharArray());
            out.flush();
            out.close();
            return true;
        }
        catch (FileNotFoundException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "saveKeyStore: FileNotFoundException: " + e);
        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "saveKeyStore: KeyStoreException: " + e);
        }
        catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "saveKeyStore: NoSuchAlgorithmException: " + e);
        }
        catch (CertificateException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "saveKeyStore: CertificateException: " + e);
        }
        catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "saveKeyStore: IOException: " + e);
        }
        finally {
            if (null != out) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "saveKeyStore: failed to close file: " + e);
                }
            }
        }
        return false;
    }


    /**
     * Returns null when the file is missing, the filename is null (the caught
     * NullPointerException), reading fails, or the password does not open the store. Callers use
     * that null to decide whether to create a new store or try another password.
     */
    protected KeyStore openKeyStoreFile(String filename, String password, String keyStoreType) {
        KeyStore keyStore = null;
        try {
            FileInputStream in = new FileInputStream(filename);
            keyStore = openKeyStoreStream(in, password, keyStoreType);
            in.close();
        }
        catch (NullPointerException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "openKeyStoreFile: " + e);
        }
        catch (FileNotFoundException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "openKeyStoreFile: " + e);
        }
        catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "openKeyStoreFile: failed to read " + filename + " for local keystore: " + e);
        }
        return keyStore;
    }

    /**
     * Every exception, including a wrong password reported as IOException, is logged and turned
     * into a null return. Callers such as convertKeystorePasswords can therefore probe passwords
     * without try blocks, and importPkcs12ClientCert uses it for in-memory PKCS#12 blobs.
     */
    private KeyStore openKeyStoreStream(InputStream in, String password, String keyStoreType) {
        KeyStore keyStore = null;
        try {
            KeyStore local = KeyStore.getInstance(keyStoreType);
            local.load(in, password.toCharArray()); // This could throw an exception if the password is bad.
            keyStore = local;
        }
        catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "openKeyStoreStream: bad algorithm for local keystore: " + e);
        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "openKeyStoreStream: keystore error for local keystore: " + e);
        }
        catch (CertificateException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "openKeyStoreStream: certificate error for local keystore: " + e);
        }
        catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "openKeyStoreStream: failed to read stream for local keystore: " + e);
        }
        catch (ClassCastException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "openKeyStoreStream: is this DER/CER format? got exception: " + e);
            keyStore = null;
        }
        catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "openKeyStoreStream: unhandled exception: " + e);
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Returns true only if the alias existed and was removed from the in-memory store; the caller
     * still has to save the store for the change to last.
     */
    private boolean deleteKeyStoreEntry(KeyStore keyStore, String alias, String desc) {
        boolean deleted = false;
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                deleted = true;
            }
        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteKeyStoreEntry: exception deleting alias=" +
                            alias + " from " + desc, e);
        }

        return deleted;
    }

    /**
     * Rewrites a store file so it opens with newStorePass, re-setting each private key under
     * newPrivatePass; certificate-only entries are carried over unchanged. A missing file counts
     * as success. Order: if the new password already opens it, return true; otherwise open with
     * the old password, re-key, and save. Every failure before the save returns false with the
     * file untouched.
     */
    protected boolean convertKeystorePasswords(String filename, String keyStoreType, String oldStorePass, String oldPrivatePass,
                                               String newStorePass, String newPrivatePass)
    {
        boolean success;
        File ksFile = new File(filename);
        if (!ksFile.exists()) {
            success = true;
        }
        else if (null == newStorePass || null == oldStorePass) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "convertKeystorePasswords: cannot have a null password");
            success = false;
        }
        else {
            // Start of the conversion process. First check whether it already opens with the new password
            KeyStore keystore = openKeyStoreFile(filename, newStorePass, keyStoreType);
            if (null != keystore) {
                // It opened with the new password so it's converted, we won't waste the time.
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "convertKeystorePasswords: already converted to new password");
                success = true;
            }
            else {
                // Obviously the conversion has not been done, we have to be able to open
                // the keystore with the old password.
                keystore = openKeyStoreFile(filename, oldStorePass, keyStoreType);
                if (null == keystore) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "convertKeystorePasswords: failed to open keystore=" +
                                filename + " with old password");
                    success = false;
                }
                else {
                    // Private key entries have to be re-stored with the new key password.
                    try {
                        // Gather the aliases.
                        List<String> aliases = Collections.list(keystore.aliases());
                        // The alias names are collected into a list before the loop, which then
                        // rewrites key entries with setKeyEntry.
                        for (String a : aliases) {
                            if (keystore.isKeyEntry(a)) {
                                Certificate[] chain;
                                Key key;
                                // Private key passwords are checked only when a key entry is
                                // found. A store with only certificate entries, such as the
                                // trusted store, which updatePasswordSeed converts with nulls
                                // here, still succeeds.
                                if (null == oldPrivatePass || null == newPrivatePass) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                                "convertKeystorePasswords: null private key password for keystore=" + filename);
                                    return false;
                                }

                                chain = keystore.getCertificateChain(a);
                                key = keystore.getKey(a, oldPrivatePass.toCharArray());
                                if (null == key) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                                "convertKeystorePasswords: failed to update private key for keystore=" + filename);
                                    return false;
                                }
                                else {
                                    // Setting the same alias again replaces the entry; the chain
                                    // read above goes back unchanged, and only the password
                                    // protecting the key differs.
                                    keystore.setKeyEntry(a, key, newPrivatePass.toCharArray(), chain);
                                }
                            }
                        }

                        // Now if we got here we should be good to go with the new password.
                        boolean saved = saveKeyStore(keystore, filename, newStorePass);
                        if (!saved) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                        "convertKeystorePasswords: failed to save updated keystore=" + filename);
                            return false;
                        }

                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                    "convertKeystorePasswords: converted keystore with " + aliases.size() + " entries");
                        return true;
                    }
                    catch (KeyStoreException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "convertKeystorePasswords: KeyStoreException updating keystore=" + filename, e);
                    }
                    catch (NoSuchAlgorithmException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "convertKeystorePasswords: NoSuchAlgorithmException updating keystore=" + filename, e);
                    }
                    catch (UnrecoverableKeyException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "convertKeystorePasswords: UnrecoverableKeyException updating keystore=" + filename, e);
                    }
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Returns the factory's first trust manager if it is an X509TrustManager, otherwise null. With
     * a null keyStore the factory uses the platform default trust source; with a loaded store,
     * only that store's certificates act as trust anchors.
     */
    private X509TrustManager createTrustManager(KeyStore keyStore, String description) {
        String keyalg = CertificateManager.TRUST_MANAGER_ALG;
        X509TrustManager trustMgr = null;
        try {
            TrustManagerFactory mgrFactory = TrustManagerFactory.getInstance(keyalg);
            mgrFactory.init(keyStore);

            TrustManager[] trustMgrs = mgrFactory.getTrustManagers();
            if (null == trustMgrs || 0 == trustMgrs.length || !(trustMgrs[0] instanceof X509TrustManager)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createTrustManager: no " + description +
                                        " TrustManager for " + keyalg + " with key store=" + keyStore);
            }
            else {
                trustMgr = (X509TrustManager)trustMgrs[0];
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "createTrustManager: got first of "
                                        + trustMgrs.length + " " + description + " managers: " + trustMgr);
            }
        }
        catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "createTrustManager: no TrustManagerFactory for algorithm=" + keyalg + ": " + e);
        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createTrustManager: failed to initialize " + description +
                                     " TrustManagerFactory with " + keyalg + " keystore: " + e);
        }

        return trustMgr;
    }

    /**
     * Parses one certificate with an X.509 CertificateFactory, which accepts DER and also PEM
     * text. Returns null instead of throwing when parsing fails, and being static it needs no
     * instance.
     */
    public static X509Certificate derToX509Certificate(byte[] derBlob) {
        X509Certificate cert = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            ByteArrayInputStream inStream = new ByteArrayInputStream(derBlob);
            cert = (X509Certificate) certFactory.generateCertificate(inStream);
            inStream.close();
        }
        catch (CertificateException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "derToX509Certificate: CertificateException while parsing certificate: " + e);
        }
        catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "derToX509Certificate: IOException while parsing certificate: " + e);
            cert = null;
        }
        return cert;
    }

    /**
     * Returns a result code for one trust source. The first step sets EXPIRED or NOT_VALID_YET
     * from the leaf's dates. The second runs the trust manager and, when keyStore is given, a PKIX
     * path validation against it. Success there sets RESULT_GOOD, replacing any date flag. Trust
     * errors add their flag, and encoding, key store or algorithm errors set RESULT_BAD. Example:
     * an expired leaf from an unknown CA gives 4, then 4|16 = 20.
     */
    private int checkTrustManager(X509TrustManager trustManager, X509Certificate[] chain, String description, KeyStore keyStore) {
        int result;
        try {
            // Only chain[0] has its dates checked, and the chain must hold at least one element;
            // verifyX509Certificate ensures that before calling.
            chain[0].checkValidity();
            result = CertificateManager.RESULT_GOOD;
        }
        catch (CertificateExpiredException e) {
            result = CertificateManager.RESULT_CONFIRM_EXPIRED;
        }
        catch (CertificateNotYetValidException e) {
            result = CertificateManager.RESULT_CONFIRM_NOT_VALID_YET;
        }

        try {
            trustManager.checkServerTrusted(chain, CertificateManager.AUTH_TYPE);
            if (null != keyStore) {
                // Additionally validate the certificate path against the given key store.
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Validating certificate path...");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                List<X509Certificate> list = Arrays.asList(chain);
                CertPath cp = cf.generateCertPath(list);

                // Every trusted certificate entry in keyStore becomes a trust anchor.
                // PKIXParameters throws InvalidAlgorithmParameterException when the store holds
                // none, and the catch below turns that into RESULT_BAD.
                PKIXParameters params = new PKIXParameters(keyStore);
                // Revocation checking is switched off, so the validator needs no CRLs for the
                // certificates in the path.
                params.setRevocationEnabled(false);

                CertPathValidator cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
                cpv.validate(cp, params);
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "checkTrustManager (" + description + "): the certificate is trusted");
            result = CertificateManager.RESULT_GOOD;
        }
        catch (CertificateEncodingException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "checkTrustManager (" + description + "): bad certificate encoding: "
                                        + e);
            // An encoding error replaces any date flag with RESULT_BAD instead of adding a flag,
            // so the caller stops at once.
            result = CertificateManager.RESULT_BAD;
        }
        catch (CertificateExpiredException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "checkTrustManager (" + description + "): the certificate has expired: "
                                        + e);
            result |= CertificateManager.RESULT_CONFIRM_EXPIRED;
        }
        catch (CertificateNotYetValidException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "checkTrustManager (" + description + "): the certificate is not valid yet: "
                                        + e);
            result |= CertificateManager.RESULT_CONFIRM_NOT_VALID_YET;
        }
        catch (CertPathValidatorException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "checkTrustManager (" + description + "): the certificate chain cannot be validated: "
                                        + e);
            result |= CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE;
        }
        catch (CertificateException e) {
            // In case checkServerTrusted() gets wrapped in a cert path exception.
            Throwable cause;
            // Walks the cause chain and stops at the first recognised cause. For example, a
            // CertificateException wrapping a CertPathValidatorException adds UNTRUSTED_SOURCE
            // once and ends the loop.
            for (cause = e.getCause(); null != cause; cause = cause.getCause()) {
                if (cause instanceof CertificateExpiredException) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "checkTrustManager (" + description + "): the certificate has expired: "
                                                + e);
                    result |= CertificateManager.RESULT_CONFIRM_EXPIRED;
                    break;
                }
                else if (cause instanceof CertificateNotYetValidException) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "checkTrustManager (" + description + "): the certificate is not valid yet: "
                                                + e);
                    result |= CertificateManager.RESULT_CONFIRM_NOT_VALID_YET;
                    break;
                }
                else if (cause instanceof CertPathValidatorException) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "checkTrustManager (" + description + "): the certificate chain cannot be validated: "
                                                + e);
                    result |= CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE;
                    break;
                }
            } // for()

            // cause is null only when the loop ran out without a match, so any unrecognised
            // certificate failure counts as an untrusted source rather than as RESULT_BAD.
            if (null == cause) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "checkTrustManager (" + description
                                        + "): the certificate chain cannot be validated or is not trusted: " + e);
                result |= CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE;
            }

        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "checkTrustManager (" + description + "): KeyStoreException. " + e);
            result = CertificateManager.RESULT_BAD;
        }
        catch (InvalidAlgorithmParameterException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "checkTrustManager (" + description + "): InvalidAlgorithmParameterException. " + e);
            result = CertificateManager.RESULT_BAD;
        }
        catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "checkTrustManager (" + description + "): NoSuchAlgorithmException. " + e);
            result = CertificateManager.RESULT_BAD;
        }
        return result;
    }


    private boolean isTrustedLeaf(X509Certificate cert) {
        // Returns true if the certificate was found in the local trusted key store. If this is
        // a server or "leaf" certificate for a given host, then this signals acceptance of the certificate.
        try {
            // getCertificateAlias looks for an entry whose certificate equals cert.
            // mTrustedKeyStore must already be loaded, which verifyX509Certificate ensures before
            // it calls this.
            String alias = mTrustedKeyStore.getCertificateAlias(cert);
            if (null != alias && 0 != alias.length()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "isTrustedLeaf: alias='"
                            + alias + "' for cert: " + cert.getSubjectDN());
                return true;
            }
        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "isTrustedLeaf: problem with keystore: ", e);
        }
        return false;
    }


    /**
     * Builds PKIX builder parameters whose anchors are the system trust manager's accepted issuers
     * and whose target is chain[0], matched by both certificate and subject name. The whole
     * presented chain is offered as possible intermediates through a Collection CertStore.
     * mSystemTrustMgr must already be built. Any failure is rethrown as a CertificateException
     * wrapping the cause.
     */
    private PKIXParameters getPKIXParameters(X509Certificate[] chain) throws CertificateException {
        PKIXParameters params;
        try {
            Set<TrustAnchor> anchorSet = new HashSet<TrustAnchor>();
            X509Certificate[] issuers = mSystemTrustMgr.getAcceptedIssuers();
            for (X509Certificate cert : issuers) {
                anchorSet.add(new TrustAnchor(cert, null));
            }
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(chain[0]);
            selector.setSubject(chain[0].getSubjectDN().getName());
            params = new PKIXBuilderParameters(anchorSet, selector);
            Collection<X509Certificate> collection = Arrays.asList(chain);
            CertStore chainCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(collection));
            params.addCertStore(chainCertStore);
        }
        catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getPKIXParameters: failed", e);
            throw new CertificateException(e);
        }
        return params;
    }


    /**
     * Fills verificationCerts with the built path followed by its trust anchor, for example leaf,
     * intermediate, then the system root. If building fails and the list is still empty, the
     * presented chain is copied instead; a list that arrives non-empty gets no fallback. A null
     * list is only logged.
     */
    private void buildVerifyCertChain(X509Certificate[] chain, List<X509Certificate> verificationCerts) {
        if (null == verificationCerts) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "buildVerifyCertChain: null cert list");
        }
        else {
            try {
                // Build a path from the leaf to one of the system trust anchors.
                PKIXParameters params = getPKIXParameters(chain);

                // As in checkTrustManager, no revocation checks are made while building.
                params.setRevocationEnabled(false);

                CertPathBuilder cpBuilder = java.security.cert.CertPathBuilder.getInstance("PKIX");
                PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) cpBuilder.build(params);
                CertPath path = result.getCertPath();
                TrustAnchor anchor = result.getTrustAnchor();
                for (Certificate cert : path.getCertificates()) {
                    verificationCerts.add((X509Certificate) cert);
                }
                verificationCerts.add(anchor.getTrustedCert());
            }
            catch (Exception e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "buildVerifyCertChain: build chain failed", e);
            }

            // Fall back to the presented chain if no path could be built.
            if (verificationCerts.isEmpty()) {
                for (X509Certificate cert : chain) {
                    verificationCerts.add(cert);
                }
            }
        }
    }

    /**
     * Checks the chain against the system trust manager first, and a GOOD or BAD answer there is
     * final. Otherwise, when checkLocal is set and the local store loads, the chain is checked
     * against that store too and the flags are merged. UNTRUSTED_SOURCE is kept only if both
     * stores reject the source. A missing local store leaves the system result unchanged.
     */
    protected int verifyX509Certificate(X509Certificate[] chain, boolean checkLocal, boolean passCheckIfOnlyLeafTrusted) {
        int result;
        if (null == chain || 0 == chain.length) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyX509Certificate: invalid certificate format");
            result = CertificateManager.RESULT_BAD;
        }
        else if (!initializeSystemTrustManager()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyX509Certificate: system TrustManger intialization failed");
            result = CertificateManager.RESULT_BAD;
        }
        else {
            int i = 0;
            // Trace output only; the counter has no effect on the result.
            for (X509Certificate cert : chain) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "Certificate #" + (i));
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "    Subject : " + cert.getSubjectDN());
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "    Issuer  : " + cert.getIssuerDN());
                i++;
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Verifying against the system key store...");
            result = checkTrustManager(mSystemTrustMgr, chain, "system", null);
            if (CertificateManager.RESULT_BAD == result || CertificateManager.RESULT_GOOD == result) {
                // The result is either good or irretrievably bad. In either case, we're done!
            } else {
                if (!checkLocal) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyX509Certificate: not checking local certificate store");
                }
                else if (!initializeTrustedKeyStore()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyX509Certificate: no local key store to try");
                }
                else if (!initializeLocalTrustManager()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyX509Certificate: could not create local trust manager");
                }
                else {
                    // Remember whether the system store already trusted the source.
                    boolean isTrustedByAtLeastOneStore = (0 == (result & RESULT_CONFIRM_UNTRUSTED_SOURCE));
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Verifying against the local key store...");

                    // A GOOD or BAD local result replaces the system one. For example, system 20
                    // (expired, untrusted) and local 0 give 0.
                    final int localResult = checkTrustManager(mLocalTrustMgr, chain, "local", mTrustedKeyStore);
                    if (CertificateManager.RESULT_BAD == localResult || CertificateManager.RESULT_GOOD == localResult) {
                        // The result is either good or irretrievably bad. In either case, we're done!
                        result = localResult;
                    } else {
                        // Combine the conditions of both stores; the source is untrusted only if neither store trusts it.
                        result |= localResult;
                        // Example: system 20 (4|16) and local 4 merge to 20. The untrusted bit is
                        // then cleared because the local store trusted the source, leaving 4
                        // (expired).
                        if (isTrustedByAtLeastOneStore || 0 == (localResult & RESULT_CONFIRM_UNTRUSTED_SOURCE)) {
                            result &= ~RESULT_CONFIRM_UNTRUSTED_SOURCE;
                        }

                        // Optionally accept the chain when its leaf certificate is trusted locally.
                        X509Certificate serverCert = chain[0];
                        // isTrustedLeaf matches only the exact server certificate, so trusting a
                        // CA in the local store does not meet this test. When it matches, expiry
                        // and every other flag are dropped as well.
                        if (passCheckIfOnlyLeafTrusted && isTrustedLeaf(serverCert)) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                    "verifyX509Certificate: " + serverCert.getSubjectDN() + " is trusted");
                            result = 0;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs full verification with the local store but without leaf-only acceptance, then adds
     * INVALID_KEY_USE when the leaf lacks the SERVER_KEY_USAGE bit. The BAD test comes first, so
     * chain[0] is never read for a null or empty chain, which verifyX509Certificate has already
     * reported as BAD.
     */
    public synchronized int verifyX509ServerCert(X509Certificate[] chain) {
        int rval = verifyX509Certificate(chain, true, false);
        if ((CertificateManager.RESULT_BAD != rval) && (!verifyKeyUsage(chain[0], SERVER_KEY_USAGE))) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyX509ServerCertForHost: confirm because missing key usage: 0x"
                                        + Integer.toHexString(SERVER_KEY_USAGE));
            rval |= CertificateManager.RESULT_CONFIRM_INVALID_KEY_USE;
        }
        return rval;
    }

    /**
     * Runs the same verification plus host name matching on the leaf with a strict verifier, which
     * throws SSLException on a mismatch and adds NAME_MISMATCH. verificationCerts is filled
     * whenever the result is not BAD, before the name check, so the caller gets the chain even on
     * a mismatch. Key usage is not checked here.
     */
    public synchronized int verifyX509ServerCertForHost(X509Certificate[] chain, String serverName, boolean passCheckIfLeafTrusted, List<X509Certificate> verificationCerts) {
        int rval = verifyX509Certificate(chain, true, passCheckIfLeafTrusted);
        if (CertificateManager.RESULT_BAD != rval) {
            // Return the chain used for verification to the caller.
            buildVerifyCertChain(chain, verificationCerts);
            try {
                if (!initializeHostnameVerifier()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyX509ServerCertForHost: failed to initialize domain checker");
                    rval |= CertificateManager.RESULT_CONFIRM_UNSPECIFIED;
                }
                else {
                    mHostnameMgr.verify(serverName, chain[0]);
                }
            }
            catch (SSLException e) {
                 AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyX509ServerCertForHost: confirm because certificate did not match server: " + e);
                rval |= CertificateManager.RESULT_CONFIRM_NAME_MISMATCH;
            }
        }
        return rval;
    }

    /**
     * Accepts the chain only when its first certificate equals mCodeSigningCert exactly; no trust
     * store or validity date is consulted. getSortedChain keeps the first element first, so
     * sorted[0] is the presented first certificate. Returns only RESULT_GOOD or RESULT_BAD.
     */
    public synchronized int verifyX509CertForSigning(X509Certificate[] chain) {
        int rval = CertificateManager.RESULT_BAD;

        if (null == chain || 0 == chain.length) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyX509CertForSigning: no chain provided");
        }
        else if (null == mCodeSigningCert) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyX509CertForSigning: signing cert not initialized");
        }
        else {
            X509Certificate[] sorted = getSortedChain(chain);
            if (!mCodeSigningCert.equals(sorted[0])) {     // The leaf certificate should match exactly.
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "verifyX509CertForSigning: presented certificate does not match code signing cert");
            }
            else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "verifyX509CertForSigning: presented valid certificate");
                rval = CertificateManager.RESULT_GOOD;
            }
        }
        return rval;
    }

    /**
     * The alias is the hex string CryptoAlgorithms.hashToHexString makes from the encoded
     * certificate, so a given certificate always maps to the same alias in every store and group
     * list. Returns null when encoding fails.
     */
    protected String getCertAlias(X509Certificate cert) {
        String strHash = null;
        try {
            byte[] hashOut = cert.getEncoded();
            strHash = CryptoAlgorithms.hashToHexString(hashOut);
        }
        catch (CertificateEncodingException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getCertAlias: failed to encode certificate: " + e);
        }
        return strHash;
    }

    /**
     * A private key sits beside its certificate under the certificate alias plus "_key"; for
     * example, alias "ab" gives "ab_key". enumerateClientCertificates, deleteCertificates and
     * enumerateDeviceAdminClientCerts rely on this pairing.
     */
    protected String getKeyAliasForCertAlias(String certAlias) {
        return certAlias + "_key";
    }

    /**
     * Opens the trusted store file directly rather than the cached mTrustedKeyStore. If that
     * fails, it falls back to a new, empty, unsaved in-memory store, and returns null only if
     * creation also fails.
     */
    private KeyStore getACTrustedKeystore() {
        String filename = getRootKeyStoreFile();
        String password = getRootKeyStorePassword();
        KeyStore keyStore = openKeyStoreFile(filename, password, CertificateManager.ROOT_KEYSTORE_TYPE);
        if (null == keyStore) {
            keyStore = createKeyStore(password, CertificateManager.ROOT_KEYSTORE_TYPE);
            if (null == keyStore) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getACTrustedKeystore: failed to create root store!");
                keyStore = null;
            }
        }
        return keyStore;
    }


    /**
     * Same as getACTrustedKeystore but for the client store: the file first, otherwise an empty
     * unsaved BKS store.
     */
    private KeyStore getACClientKeystore() {
        String filename = getClientKeyStoreFile();
        String password = getClientKeyStorePassword();
        KeyStore keyStore = openKeyStoreFile(filename, password, CLIENT_KEYSTORE_TYPE);
        if (null == keyStore) {
            keyStore = createKeyStore(password, CLIENT_KEYSTORE_TYPE);
            if (null == keyStore) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to create client key store");
                keyStore = null;
            }
        }
        return keyStore;
    }


    /**
     * Adds cert as a certificate entry under its hash alias, saves the file and records the alias
     * in certGroupId of category. If the alias is already present, only the group map changes, so
     * one certificate can belong to several groups while the store holds a single copy. Returns
     * OPERATION_FAILED for null input or a failure to create, update or save the store.
     */
    public synchronized NCHSReturnCode importTrustedCertificate(X509Certificate cert, String certGroupId, String category) {
        NCHSReturnCode code;

        if (null == cert) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importTrustedCertificate: null certificate provided!");
            code = NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        else {
            String filename = getRootKeyStoreFile();
            String password = getRootKeyStorePassword();
            KeyStore keyStore = openKeyStoreFile(filename, password, CertificateManager.ROOT_KEYSTORE_TYPE);
            if (null == keyStore) {
                keyStore = createKeyStore(password, CertificateManager.ROOT_KEYSTORE_TYPE);
                if (null == keyStore) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importTrustedCertificate: failed to create root store!");
                    return NCHSReturnCode.RESULT_OPERATION_FAILED;
                }
            }

            String alias = getCertAlias(cert);
            try {
                if (keyStore.containsAlias(alias)) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importTrustedCertificate: certificate already in the store with alias='" + alias + "'!");

                    // Recording the group even for a certificate already stored is what lets
                    // deleteCertificates keep it until its last group is removed.
                    updateCertMap(mCategoryToCertGroupMap, certGroupId, alias, category, NCHSCertStore.ANYCONNECT, true);

                    return NCHSReturnCode.RESULT_CERTIFICATE_ALREADY_EXISTS;
                }
                else {
                    keyStore.setCertificateEntry(alias, cert);
                }
            }
            catch (KeyStoreException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importTrustedCertificate: failed due to KeyStoreException: " + e);
                return NCHSReturnCode.RESULT_OPERATION_FAILED;
            }

            boolean saved = saveKeyStore(keyStore, filename, password);
            if (!saved) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importTrustedCertificate: failed to save root file!");
                code = NCHSReturnCode.RESULT_OPERATION_FAILED;
            }
            else {
                // Record the certificate in its group.
                updateCertMap(mCategoryToCertGroupMap, certGroupId, alias, category, NCHSCertStore.ANYCONNECT, true);

                // Display who we imported and some other details to the log.
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importTrustedCertificate: " + certGroupId);
                // This logs the cached store before it is cleared below.
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importTrustedCertificate: imported " +
                                        cert.getSubjectDN() + " (" + alias + "), local KeyStore=" + mTrustedKeyStore);

                // and force a re-read of the trust store
                mTrustedKeyStore = null;
                // With the cached store cleared just above, the local trust manager is also
                // dropped, so the next verification rebuilds it from the updated file and the new
                // certificate counts.
                mLocalTrustMgr = null;

                code = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
            }
        }

        return code;
    }

    /*
     *  Updates the certificate group dictionary.
     *
     */
    public static void updateCertMap(Map<String, FileCache<List<String>>> certGroupIdToAliasMap,
                                     String certGroupId,
                                     String alias,
                                     String category,
                                     NCHSCertStore store,
                                     boolean add) {
        // Wraps the single alias in a list and hands off to the group-id overload.
        List<String> aliasList = new ArrayList<String>();
        aliasList.add(alias);
        updateCertMap(certGroupIdToAliasMap, certGroupId, aliasList, category, store, add);
    }

    public static void updateCertMap(Map<String, FileCache<List<String>>> certGroupIdToAliasMap,
                                     String certGroupId,
                                     List<String> aliases,
                                     String category,
                                     NCHSCertStore store,
                                     boolean add) {
        // A null group id becomes an empty group list, which the final overload reads as "default
        // group" when adding and as "every group in the category" when removing.
        List<String> groupList = new ArrayList<String>();
        if (certGroupId != null)
            groupList.add(certGroupId);
        updateCertMap(certGroupIdToAliasMap, groupList, aliases, category, store, add);
    }

    public static void updateCertMap(Map<String, FileCache<List<String>>> certGroupIdToAliasMap,
                                     List<String> groupList,
                                     String alias,
                                     String category,
                                     NCHSCertStore store,
                                     boolean add) {
        // Wraps the alias in a list for the list-of-groups form.
        List<String> aliasList = new ArrayList<String>();
        aliasList.add(alias);
        updateCertMap(certGroupIdToAliasMap, groupList, aliasList, category, store, add);
    }

    public static void updateCertMap(Map<String, FileCache<List<String>>> certGroupIdToAliasMap,
                                     List<String> groupList,
                                     List<String> aliases,
                                     String category,
                                     NCHSCertStore store,
                                     boolean add) {
        // category must be one of the four tag keys, since the map returns null for any other.
        // Adding appends aliases to each named group. Removing drops them from the named groups,
        // or from every group when the list is empty, and deletes any group left empty. Example:
        // group g holds [a, b]; removing a stores [b], and removing b then deletes g.
        FileCache<List<String>> certGroupIdToAliasFileCache = certGroupIdToAliasMap.get(category);
        // The whole container is read only by the branch that removes from every group.
        Map<String, List<String>> map = certGroupIdToAliasFileCache.getContainer();

        if (add) {
            if (groupList == null || groupList.isEmpty()) {
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                        "No group id for this cert(s) adding to default group: " +
                                  category + "/" + aliases);
                groupList = new ArrayList<String>();
                groupList.add(CERTIFICATE_DEFAULT_GROUP);
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Updating cert map: Adding certificate(s) to group(s) " + category + "/" + groupList + ": " + aliases);
            for (String key : groupList) {
                List<String> aliasList = certGroupIdToAliasFileCache.getValue(key);
                if (aliasList == null)
                    aliasList = new ArrayList<String>();
                // addAll keeps aliases that are already there, so importing one certificate twice
                // into a group lists it twice; removeAll below drops every copy at once.
                aliasList.addAll(aliases);
                certGroupIdToAliasFileCache.add(key, aliasList);
            }
        } else {
            // groupList must be non-null here because isEmpty is called on it; the overloads above
            // always pass a list.
            if (!groupList.isEmpty()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Updating cert map: Removing certificate(s) from group(s) " + category + "/" + groupList + ": " + aliases);
                for (String key : groupList) {
                    List<String> values = certGroupIdToAliasFileCache.getValue(key);
                    if (values != null) {
                        // The stored list is copied before removeAll, so the cache changes only
                        // through its own add or remove calls.
                        List<String> savedAliasList = new ArrayList<String>(values);
                        if (savedAliasList != null && savedAliasList.removeAll(aliases)) {
                            if (savedAliasList.isEmpty())
                                certGroupIdToAliasFileCache.remove(key);
                            else
                                certGroupIdToAliasFileCache.add(key, savedAliasList);
                        }
                    }
                }
            } else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Removing certificate(s) from all groups: " + aliases);
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    ArrayList<String> savedAliasList = new ArrayList<String>(entry.getValue());
                    if (savedAliasList.removeAll(aliases)) {
                        if (savedAliasList.isEmpty())
                            certGroupIdToAliasFileCache.remove(entry.getKey());
                        else
                            certGroupIdToAliasFileCache.add(entry.getKey(), savedAliasList);
                    }
                }
            }
        }
    }

    /**
     * Returns true when cert has every usage named in requiredUses, or carries no key usage
     * extension at all. Bit i of the mask is checked against index i of getKeyUsage(), and an
     * index beyond the array counts as missing. A null certificate returns false.
     */
    public boolean verifyKeyUsage(X509Certificate cert, int requiredUses) {
        boolean allowed = false;
        if (null == cert) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyKeyUsage: no certficate");
        }
        else if (requiredUses == 0) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyKeyUsage: no required uses");
            allowed = true;
        }
        else {
            boolean[] usages = cert.getKeyUsage();
            if (null == usages) {
                // No key usage extension: any use is allowed.
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyKeyUsage: certificate has no uses specified");
                allowed = true;
            }
            else {
                // Number of bits up to and including the highest required one.
                final int maxIntIndex = 32 - Integer.numberOfLeadingZeros(requiredUses);
                // Example: mask 4 has 29 leading zeros, so the loop runs i = 0..2 and tests only i
                // = 2; mask 0x8000 runs up to i = 15.
                for (int i = 0; i < maxIntIndex; i++) {
                    int use = 1 << i;
                    if (0 != (use & requiredUses)) {
                        if (i >= usages.length || !usages[i]) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyKeyUsage: missing required use #" + i + " (0x" +
                                                        Integer.toHexString(use) + ")");
                            return allowed;
                        }
                    }
                }
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyKeyUsage: certificate has all required uses (0x" +
                                               Integer.toHexString(requiredUses) + ")");
                allowed = true;
            }
        }
        return allowed;
    }


    /**
     * Checks that cert lists every OID in reqEnhUses, comparing them as the strings from getOid().
     * An empty requirement passes, and so does a certificate with no extended key usage extension.
     * A parsing error or a null certificate fails.
     */
    public static boolean verifyExtendedKeyUse(X509Certificate cert, X509EnhancedKeyUse[] reqEnhUses) {
        boolean allowed = false;
        if (null == cert) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyExtendedKeyUse: no certficate");
        }
        else if (null == reqEnhUses || 0 == reqEnhUses.length) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyExtendedKeyUse: no required uses");
            allowed = true;
        }
        else {
            List<String> certEnhUsages;
            try {
                certEnhUsages = cert.getExtendedKeyUsage();
            }
            catch (CertificateParsingException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyExtendedKeyUse: failed to get extended usages:" + e);
                return allowed;
            }
            if (null == certEnhUsages) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyExtendedKeyUse: certificate has no extended key uses specified");
                allowed = true;
            }
            else {
                // If the numbers don't match, not bothering to do extra set manipulations.
                if (reqEnhUses.length > certEnhUsages.size()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyExtendedKeyUse: not enough required elements: required = " +
                                                reqEnhUses.length + ", certificate=" + certEnhUsages.size());
                    return allowed;
                }
                for (X509EnhancedKeyUse extUse : reqEnhUses) {
                    if (!certEnhUsages.contains(extUse.getOid())) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyExtendedKeyUse: missing required use=" + extUse);
                        return allowed;
                    }
                }
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "verifyExtendedKeyUse: got all " + reqEnhUses.length + " required uses");
                allowed = true;
            }
        }
        return allowed;
    }


    /**
     * Reorders a chain into issuer order, taking certArray[0] as the leaf. Each step picks the
     * remaining certificate whose subject equals the current issuer, and stops at a self-signed
     * certificate or when no issuer is found. Certificates never reached are logged and left out.
     * Example: [leaf, root, intermediate] becomes [leaf, intermediate, root]. A one-element array
     * comes back unchanged, and certArray must be non-null.
     */
    public X509Certificate[] getSortedChain(X509Certificate[] certArray) {
        if (1 < certArray.length) {
            List<X509Certificate> sortedChain = new ArrayList<X509Certificate>();
            List<X509Certificate> unsortedList = new ArrayList<X509Certificate>();
            X509Certificate cert = certArray[0];
            sortedChain.add(cert);
            for (int i = 1; i < certArray.length; ++i) {
                unsortedList.add(certArray[i]);
            }

            Principal issuer;
            X509Certificate nextcert;
            do {
                issuer = cert.getIssuerDN();
                nextcert = null;
                for (X509Certificate next : unsortedList) {
                    if (next.getSubjectDN().equals(issuer)) {
                        nextcert = next;
                        break;
                    }
                }
                if (null != nextcert) {
                    sortedChain.add(nextcert);
                    // Each matched certificate is removed so it cannot be picked again, which
                    // makes the loop end even if issuer names form a cycle.
                    unsortedList.remove(nextcert);
                    if (nextcert.getIssuerDN().equals(nextcert.getSubjectDN())) {
                        cert = null; // reached the self-signed root
                    } else {
                        cert = nextcert;
                    }
                } else {
                    cert = null; // ref chain incomplete
                }
            } while (null != cert);

            if (!unsortedList.isEmpty()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getSortedChain: got " +
                              unsortedList.size() + " extra certificates");
                for (X509Certificate unusedCert : unsortedList) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "     " + unusedCert.getSubjectDN());
                }
            }

            X509Certificate sortedArray[] = new X509Certificate[sortedChain.size()];
            certArray = sortedChain.toArray(sortedArray);
        }
        return certArray;
    }

    /**
     * Drops every lazily built object so the next use reloads stores with the current path and
     * passwords. Group maps, the KeyChain alias list and the chain cache are kept.
     */
    protected void reset() {
        mHostnameMgr =  null;
        mTrustedKeyStore = null;
        mSystemTrustMgr = null;
        mLocalTrustMgr = null;
        mClientKeyStore = null;
    }

    /**
     * True when the client store is already cached or now loads from its file. A missing file
     * returns false and nothing is created, unlike importPkcs12ClientCert, which creates a store.
     */
    protected boolean initializeClientCertStore() {
        boolean success = true;
        if (null == mClientKeyStore) {
            String filename = getClientKeyStoreFile();
            String password = getClientKeyStorePassword();
            File clientFile = new File(filename);
            if (!clientFile.exists()) {
                success = false;
            }
            else {
                mClientKeyStore = openKeyStoreFile(filename, password, CLIENT_KEYSTORE_TYPE);
                if (null == mClientKeyStore) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Maps the leaf of each remembered KeyChain alias's chain to that alias. An alias whose chain
     * can no longer be read is treated as removed from the system and dropped from
     * mKeyChainAliasList. On Jelly Bean (API 16) the KeyChain is not queried and the map is empty.
     */
    public synchronized Map<X509Certificate, String> enumerateClientCertsFromSystem() {
        Map<X509Certificate, String> certMap = new HashMap<X509Certificate, String>();

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Skipping device credential store.");
        } else {
            // The values are copied first because the loop removes entries from the same cache.
            // Key and value are the same alias, so remove(certAlias) drops the right entry.
            ArrayList<String> aliasList = new ArrayList<String>(mKeyChainAliasList.getContainer().values());
            for (String certAlias : aliasList) {
                X509Certificate[] certChain = getCertChainFromSystem(mContext, certAlias);
                if (certChain == null || certChain.length == 0) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Removing deleted system client cert.");
                    mKeyChainAliasList.remove(certAlias);
                    continue;
                }
                certMap.put(certChain[0], certAlias);
            }
        }
        return certMap;
    }

    /**
     * Packs the private key and chain of every alias in the admin-client category into a new
     * PKCS#12 store protected by pkcs12Password, and returns its encoding. Returns null when the
     * client store cannot load or no aliases are grouped there. Key store errors and a wrong
     * private key password propagate to the caller.
     */
    public synchronized byte[] enumerateDeviceAdminClientCerts(String pkcs12Password)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        byte[] pkcs12blob = null;
        KeyStore pkcs12keyStore = createKeyStore(pkcs12Password, "PKCS12");
        if (!initializeClientCertStore()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "enumerateDeviceAdminClientCerts: unable to initialize the client certificate store");
        } else {
            ByteArrayOutputStream pkcs12Blob = new ByteArrayOutputStream();
            HashMap<String, List<String>> map = mCategoryToCertGroupMap.get(CERTIFICATE_ADMIN_CLIENT_TAG).getContainer();
            List<String> aliases = new LinkedList<String>();
            // Aliases from all groups are merged. An alias in two groups is written twice under
            // the same key alias, and the second setKeyEntry just replaces the first.
            for (List<String> entry : map.values())
                aliases.addAll(entry);

            // Group lists hold certificate aliases, so each one is turned into its "_key" alias to
            // reach the key entry and its chain.
            for (String alias : aliases) {
                Certificate[] chain = mClientKeyStore.getCertificateChain(getKeyAliasForCertAlias(alias));
                Key key = mClientKeyStore.getKey(getKeyAliasForCertAlias(alias),
                        getClientPrivateKeyPassword().toCharArray());
                pkcs12keyStore.setKeyEntry(getKeyAliasForCertAlias(alias),
                        key, pkcs12Password.toCharArray(), chain);
            }

            if (aliases.size() == 0) {
                String msg = "enumerateDeviceAdminClientCerts: no device admin certificates found";
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, msg);
                pkcs12blob = null;
            } else {
                pkcs12keyStore.store(pkcs12Blob, pkcs12Password.toCharArray());
                pkcs12blob = pkcs12Blob.toByteArray();
            }
        }
        return pkcs12blob;
    }

    /**
     * Lists the client store's certificate entries that have a matching "_key" key entry, mapping
     * each certificate to that key alias for use with signWithClientCertificate and getCertChain.
     * Certificates without such a key are skipped. A key store error returns whatever was
     * collected so far.
     */
    public synchronized Map<X509Certificate, String> enumerateClientCertificates() {
        Map<X509Certificate, String> certMap = new HashMap<X509Certificate, String>();
        if (!initializeClientCertStore()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "enumerateClientCertificates: unable to initialize the client certificate store");
        }
        else {
            try {
                List<String> aliases = Collections.list(mClientKeyStore.aliases());
                for (String alias : aliases) {
                    if (mClientKeyStore.isCertificateEntry(alias)) {
                        Certificate cert = mClientKeyStore.getCertificate(alias);
                        if (null == cert) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "enumerateClientCertificates: NULL certificate");
                        }
                        else if (!(cert instanceof X509Certificate)) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "enumerateClientCertificates: '" +
                                                alias + "' certificate is unhandled type=" + cert.getClass().getName());
                        }
                        else {
                            String privKeyAlias = getKeyAliasForCertAlias(alias);
                            String certName = ((X509Certificate)cert).getSubjectDN().toString();
                            if (!mClientKeyStore.containsAlias(privKeyAlias)) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "enumertateClientCertificate: no private key (" +
                                                        privKeyAlias + ") for certificate=" + certName);
                            }
                            else if (!mClientKeyStore.isKeyEntry(privKeyAlias)) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "enumerateClientCertificates: '" +
                                                privKeyAlias + "' is NOT a private key for certificate=" + certName);
                            }
                            else {
                                certMap.put((X509Certificate)cert, privKeyAlias);
                            }
                        }
                    }
                }
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "enumerateClientCertificates: got " + certMap.size() + " client certificates");
            }
            catch (KeyStoreException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "enumerateClientCertificates: KeyStoreException looking at keystore: " + e.getMessage());
            }
        }
        return certMap;
    }

    /**
     * Signs hash with a KeyChain key when the alias is in mKeyChainAliasList, otherwise with a key
     * from the local client store. EC keys use NONEwithECDSA; other keys use NONEwithRSA, falling
     * back to an RSA PKCS#1 cipher in encrypt mode when that algorithm is missing. NONE algorithms
     * do not hash, so callers pass data already digested. Returns null on failure, but
     * UnrecoverableKeyException from getKey propagates.
     */
    public synchronized byte[] signWithClientCertificate(String privateKeyAlias, byte[] hash) throws UnrecoverableKeyException {
        byte[] outBytes = null;
        if (null == privateKeyAlias || privateKeyAlias.equals("")) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: no client key alias given");
        }
        else if (null == hash) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: null hash given");
        }
        else { // Making progress, set default return code to failure, and only change when the operation was sucessful.
            try {
                Key clientPrivKey;
                // KeyChain aliases are checked first, so an alias that is both a KeyChain alias
                // and a client store alias signs with the system key.
                if (mKeyChainAliasList.containsKey(privateKeyAlias)) { 
                    clientPrivKey = getPrivateKeyFromSystem(privateKeyAlias);        
                    if (clientPrivKey == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get key from system.");
                    	return outBytes;
                    } 
                } else {

                    if (!initializeClientCertStore()) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: failed to initialize client store");
                        return outBytes;
                    } else if (!mClientKeyStore.containsAlias(privateKeyAlias)) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: no key for alias=" + privateKeyAlias);
                        return outBytes;
                    }
                    if (!mClientKeyStore.isKeyEntry(privateKeyAlias)) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: alias='" + privateKeyAlias + "' is NOT a key!");
                        return outBytes;
                    }

                    String keyPassword = getClientPrivateKeyPassword();
                    clientPrivKey = mClientKeyStore.getKey(privateKeyAlias, keyPassword.toCharArray());
                }

                // The cast relies on the stored key being private; the checks above only confirm
                // the alias is a key entry.
                PrivateKey privKey = (PrivateKey)clientPrivKey;

                // Either algorithm name selects the ECDSA path.
                if (clientPrivKey.getAlgorithm().equals("EC") || clientPrivKey.getAlgorithm().equals("ECDSA")) {
                	String alg = "NONEwithECDSA";
                	Signature sig = Signature.getInstance(alg);
                	sig.initSign(privKey);
                    sig.update(hash);
                    outBytes = sig.sign();
                } else {
                try {
                    Signature sig = Signature.getInstance("NONEwithRSA");
                    sig.initSign(privKey);
                    sig.update(hash);
                    outBytes = sig.sign();
                }
                catch (NoSuchAlgorithmException e) {
                    // Fall back to raw PKCS#1 encryption where NONEwithRSA is unavailable.
                    String alg = "RSA/ECB/PKCS1Padding";
                    Cipher cipher = Cipher.getInstance(alg);
                    cipher.init(Cipher.ENCRYPT_MODE, clientPrivKey);
                    outBytes = cipher.doFinal(hash);
                }
                }
            } catch (KeyStoreException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: KeyStoreException:" + e.getMessage());
            } catch (IllegalBlockSizeException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: IllegalBlockSizeException:" + e.getMessage());
            } catch (BadPaddingException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: BadPaddingException:" + e.getMessage());
            } catch (InvalidKeyException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: InvalidKeyException:" + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: NoSuchAlgorithmException:" + e.getMessage());
            } catch (SignatureException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: SignatureException:" + e.getMessage());
            }
            catch (NoSuchPaddingException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "signWithClientCertificate: NoSuchPaddingException:" + e.getMessage());
            }
        }
        return outBytes;
    }

    /*
     *  Import client certificate from a PKCS blob.
     *
     */
    public synchronized  X509Certificate[]  importPkcs12ClientCert( byte[] pkcsBlob, String importPassword, String certGroupId, String category ) throws UnrecoverableKeyException {
        // Opens the blob as PKCS#12 with importPassword. Each alias that has both a key and a
        // certificate is copied into the client store: the certificate under its hash alias, the
        // key under the "_key" alias, protected by the client private key password. The store is
        // saved once, the aliases join certGroupId in category, and the store becomes the cached
        // client store. Returns the imported certificates, or null for an empty blob or a failed
        // open or save.
        X509Certificate[] certificates;

        if ((null == pkcsBlob) || (0 == pkcsBlob.length)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "importPkcs12ClientCert: no PKCS blob to import");
            certificates = null;
        }
        else if (null == importPassword) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "importPkcs12ClientCert: import password cannot be null");
            throw new UnrecoverableKeyException("import password cannot be null");
        }
        else {
            InputStream pkcsStream = new ByteArrayInputStream(pkcsBlob);
            // openKeyStoreStream turns every failure into null, so a wrong password and a corrupt
            // blob both end in the UnrecoverableKeyException below.
            KeyStore pkcsStore = openKeyStoreStream(pkcsStream, importPassword, "PKCS12");
            if (null == pkcsStore) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "importPkcs12ClientCert: failed to open PKCS input");
                throw new UnrecoverableKeyException("failed to open PKCS blob -- probably bad password");
            }
            else {
                List<String> pkcsAliases;
                try {
                    pkcsAliases = Collections.list(pkcsStore.aliases());
                }
                catch (KeyStoreException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importPkcs12ClientCert: KeyStoreException trying to get aliases: "
                                                + e.getMessage());
                    return null;
                }

                if (pkcsAliases.size()  == 0) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "importPkcs12ClientCert: no aliases received");
                    certificates = null;
                }
                else {
                    String filename = getClientKeyStoreFile();
                    String clientFilePassword = getClientKeyStorePassword();

                    File clientFile = new File(filename);
                    KeyStore clientStore;
                    List<X509Certificate> importedClientCerts = new ArrayList<X509Certificate>();
                    // An existing file that will not open with the current password gives null
                    // here and the import fails; a new store is created only when no file exists.
                    if (clientFile.exists()) {
                        clientStore = openKeyStoreFile(filename, clientFilePassword, CertificateManager.CLIENT_KEYSTORE_TYPE);
                    }
                    else {
                        clientStore = createKeyStore(clientFilePassword, CertificateManager.CLIENT_KEYSTORE_TYPE);
                    }

                    if (null == clientStore) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importPkcs12ClientCert: failed to get/create keystore");
                        certificates = null;
                    }
                    else {
                        List<String> aliasList = new ArrayList<String>();
                        int nImportedItems = 0;
                        for (String pkcsAlias : pkcsAliases) {
                            Key clientPrivKey = null;
                            try {
                                // UnrecoverableKeyException from getKey is not caught here, so a
                                // key protected by a different password aborts the whole import
                                // before anything is saved.
                                clientPrivKey = pkcsStore.getKey(pkcsAlias, importPassword.toCharArray());
                            } catch (KeyStoreException e) {
                               AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importPkcs12ClientCert: failed to get private key due to KeyStoreException: "
                                        + e.getMessage());
                            } catch (NoSuchAlgorithmException e) {
                               AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importPkcs12ClientCert: failed to private key due to NoSuchAlgorithmException: "
                                        + e.getMessage());
                            }

                            if (null == clientPrivKey) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "importPkcs12ClientCert: no private key");
                                // Entries with no key, such as CA certificates in the blob, are
                                // skipped and not imported.
                                continue;
                            }

                            Certificate clientCert = null;

                            try {
                                clientCert = pkcsStore.getCertificate(pkcsAlias);
                            }
                            catch (KeyStoreException e) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importPkcs12ClientCert: failed to get client certificate due to KeyStoreException: "
                                            + e.getMessage());
                            }

                            Certificate[] clientChain = null;

                            try {
                                // The chain is stored with the key as given, and the same chain
                                // goes into mCertChainCache so getCertChain can return it without
                                // reopening the store.
                                clientChain = pkcsStore.getCertificateChain(pkcsAlias);
                                if (null == clientChain) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importPkcs12ClientCert: no chain for '" + pkcsAlias + "'");
                                }
                            } catch (KeyStoreException e) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "importPkcs12ClientCert: got KeyStoreException reading chain: ", e);
                            }
                            if (null == clientCert) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "importPkcs12ClientCert: no client cert");
                                continue;
                            }

                            if (!(clientCert instanceof X509Certificate)) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importPkcs12ClientCert: non-X509 certificate class="
                                        + clientCert.getClass().getName());
                            }
                            else {
                                try {
                                    // Now we have the key and the certificate, we can store it in the client certificate store for signing
                                    // and authentication.  Note that we're not using the same password.
                                    String cCertAlias = getCertAlias((X509Certificate)clientCert);
                                    String cKeyAlias = getKeyAliasForCertAlias(cCertAlias);
                                    String privKeyStorePassword = getClientPrivateKeyPassword();
                                    clientStore.setCertificateEntry(cCertAlias, clientCert);
                                    // clientPrivKey is non-null here because of the continue
                                    // above, so each counted item has its key stored.
                                    if (null != clientPrivKey) {
                                        clientStore.setKeyEntry(cKeyAlias, clientPrivKey, privKeyStorePassword.toCharArray(), clientChain);
                                        updateChainCache(cKeyAlias, clientChain);
                                        importedClientCerts.add((X509Certificate)clientCert);
                                        aliasList.add(cCertAlias);
                                    }
                                    ++nImportedItems;
                                }
                                catch (KeyStoreException e) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importPkcs12ClientCert: failed update due to KeyStoreException: ", e);
                                }
                            }
                        }

                        // The save runs only when something was imported. With zero items the else
                        // branch still runs, updates the group map with no new aliases and returns
                        // an empty array.
                        if (0 != nImportedItems && !saveKeyStore(clientStore, filename, clientFilePassword)) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importPkcs12ClientCert: failed to store file");
                            certificates = null;
                        }
                        else {
                            updateCertMap(mCategoryToCertGroupMap, certGroupId, aliasList, category, NCHSCertStore.ANYCONNECT, true);

                            // and use this new stuff on next usage.
                            mClientKeyStore = clientStore;
                            certificates = importedClientCerts.toArray(new X509Certificate[importedClientCerts.size()]);
                        }
                    }
                }
            }
        }

        return certificates;
    }

    /**
     * Casts each certificate to X509Certificate and caches the chain under the key alias;
     * clientChain must be non-null and hold only X.509 certificates. mCertChainCache's ten-entry
     * bound decides what is evicted.
     */
    private void updateChainCache(String cKeyAlias, Certificate[] clientChain) {
        X509Certificate[] x509Chain = new X509Certificate[clientChain.length];
        for (int i = 0; i < clientChain.length; i++)
            x509Chain[i] = (X509Certificate) clientChain[i];
        mCertChainCache.put(cKeyAlias, x509Chain);
    }

    /**
     * Wraps one group in a list. A null group becomes a one-element list holding null, not an
     * empty list, so it does not mean "all groups".
     */
    public synchronized boolean deleteCertificates(String[] aliasArray, String group, String category) {
        List<String> groups = new ArrayList<String>();
        groups.add(group);
        return deleteCertificates(aliasArray, groups, category);
    }

    /**
     * A KeyChain alias is only forgotten from mKeyChainAliasList. Any other alias is first removed
     * from the given groups of category. Its certificate and "_key" entries leave both stores only
     * if no group in any category still lists it. Stores are opened once, saved at the end if
     * changed, and their cached copies cleared. Example: an alias in VPN group g1 and MDM group
     * g2, deleted from g1, stays in both stores.
     */
    public synchronized boolean deleteCertificates(String[] aliasArray, List<String> groups, String category) {
        KeyStore rootKs = null;
        KeyStore clientKs = null;
        boolean overallResult = false;
        boolean rootChanged = false;
        boolean clientChanged = false;

        if (null == aliasArray || 0 ==  aliasArray.length) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: empty or null list provided");
            overallResult = false;
        }
        else {
            // Start by opening the key stores if they exist. If they do not exist, then they don't need
            // to be deleted from.
            File file = new File(getRootKeyStoreFile());
            // A store file that does not exist or will not open leaves its variable null, and
            // deletion from that store is skipped.
            if (file.exists() && file.isFile()) {
                rootKs = openKeyStoreFile(getRootKeyStoreFile(), getRootKeyStorePassword(), ROOT_KEYSTORE_TYPE);
                if (null == rootKs) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "deleteCertificates: failed to open root store");
                }
            }
            else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: no existing root store");
            }

            File clientStoreFile = new File(getClientKeyStoreFile());
            if (clientStoreFile.exists() && clientStoreFile.isFile()) {
                clientKs = openKeyStoreFile(getClientKeyStoreFile(), getClientKeyStorePassword(), CLIENT_KEYSTORE_TYPE);
                if (null == clientKs) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "deleteCertificates: failed to open client store");
                }
            }
            else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: no existing client store");
            }

            for (String alias : aliasArray) {
                boolean certDeleted = false;
                if (null == alias || 0 == alias.length()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "deleteCertificates: given null or empty certificate alias");
                }
                else {
                    if (mKeyChainAliasList.containsKey(alias)) {
                        certDeleted = mKeyChainAliasList.remove(alias);
                        overallResult = certDeleted;
                    } else {
                        // The group map is updated before the reference check below, so
                        // isCertInGroups sees only the groups the alias still belongs to.
                        updateCertMap(mCategoryToCertGroupMap, groups, alias, category, NCHSCertStore.ANYCONNECT, false);
                        if (isCertInGroups(alias)) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: certificate=" + alias + " referenced in other groups");
                        } else {
                            // Root store entries use the same hash alias as the group lists, so
                            // the alias is deleted directly.
                            if (null != rootKs && deleteKeyStoreEntry(rootKs, alias, "root store certificate")) {
                                rootChanged = true;
                                overallResult = certDeleted = true;
                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: deleted cert=" + alias + " from root keystore");
                            }

                            if (null != clientKs) {
                                if (deleteKeyStoreEntry(clientKs, alias, "client store certificate")) {
                                    clientChanged = true;
                                    overallResult = certDeleted = true;
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: deleted cert=" + alias + " from client keystore");
                                }

                                // Also delete the matching private key so no orphaned key stays behind.
                                String keyAlias = getKeyAliasForCertAlias(alias);
                                if (deleteKeyStoreEntry(clientKs, keyAlias, "client store key")) {
                                    clientChanged = true;
                                    overallResult = certDeleted = true;
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: deleted key=" + keyAlias + " from client keystore");
                                }
                            }
                        }

                        // Cache entries are removed even when the alias stays referenced
                        // elsewhere; getCertChain reloads them on demand.
                        if (mCertChainCache.containsKey(alias)) {
                            mCertChainCache.remove(alias);
                        }
                        // Chains are cached under the private key alias.
                        mCertChainCache.remove(getKeyAliasForCertAlias(alias));

                        if (!certDeleted) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "deleteCertificates: did not delete alias=" + alias);
                        }
                    }
                }
            }

            if (rootChanged) {
                boolean saved = saveKeyStore(rootKs, getRootKeyStoreFile(), getRootKeyStorePassword());
                if (!saved) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "deleteCertificates: failed to save root KeyStore");
                }
                // Cached copies are cleared even when the save failed, so the next use rereads
                // whatever the file now holds.
                mTrustedKeyStore = null;
                mLocalTrustMgr = null;
            }

            if (clientChanged) {
                boolean saved = saveKeyStore(clientKs, getClientKeyStoreFile(), getClientKeyStorePassword());
                if (!saved) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "deleteCertificates: failed to save client KeyStore");
                }
                mClientKeyStore = null;
            }
        }
        return overallResult;
    }

    /**
     * True when alias appears in any group of any of the four categories, not just the category
     * being deleted from.
     */
    private boolean isCertInGroups(String alias) {
        for (FileCache<List<String>> certGroupCache : mCategoryToCertGroupMap.values()) {
            HashMap<String,List<String>> map = certGroupCache.getContainer();
            for (List<String> entry : map.values()) {
                if (entry.contains(alias)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the trusted store's certificate entries, skipping key entries and non-X.509
     * certificates. The array is empty when the store file is missing or will not open, or when
     * its aliases cannot be read.
     */
    public synchronized X509Certificate[] getRootCertificates() {
        if (!initializeTrustedKeyStore()) {
            return new X509Certificate[0];
        }

        List<String> aliases = null;
        try {
            aliases = Collections.list(mTrustedKeyStore.aliases());
        }
        catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getRootCertificates: failed to get aliases for keystore");
        }

        if (null == aliases) { // could not open the key store, we're done.
           return new X509Certificate[0];
        }

        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (String a : aliases) {
            Certificate cert;
            try {
                if (mTrustedKeyStore.isKeyEntry(a) || !mTrustedKeyStore.isCertificateEntry(a)) {
                    continue;
                }
                cert = mTrustedKeyStore.getCertificate(a);
                if (null == cert) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getRootCertificates: failed to get certificate for alias=" + a);
                    continue;
                }
            } catch (KeyStoreException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getRootCertificates: exception getting certificate for alias=" + a, e);
                continue;
            }
            if (!(cert instanceof X509Certificate)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getRootCertificates: non-X509 certificate for alias=" + a);
                continue;
            }
            certs.add((X509Certificate) cert);
        }
        X509Certificate[] a = new X509Certificate[certs.size()];
        a = certs.toArray(a);
        return a;
    }

    /**
     * Returns the platform trust manager's accepted issuers, or an empty array if that manager
     * cannot be built.
     */
    public synchronized X509Certificate[] getSystemCertificates() {
        if (!initializeSystemTrustManager()) {
            return new X509Certificate[0];
        }

        X509Certificate[] a = mSystemTrustMgr.getAcceptedIssuers();
        return a;
    }

    /**
     * Looks up the chain for a private key alias in three places: the cache, then the KeyChain for
     * remembered system aliases, then the client store file. A missing alias or chain in the
     * client store throws KeyStoreException. The result is cached, and the cached array itself is
     * returned, so later callers receive the same array.
     */
    public synchronized X509Certificate[] getCertChain(String privateKeyAlias) throws KeyStoreException {
        X509Certificate[] outChain;
        if (mCertChainCache.containsKey(privateKeyAlias)) {
            outChain = mCertChainCache.get(privateKeyAlias);
        } else {

            if (mKeyChainAliasList.containsKey(privateKeyAlias)) {
                outChain = getCertChainFromSystem(mContext, privateKeyAlias);
            } else {
                String filename = getClientKeyStoreFile();
                String password = getClientKeyStorePassword();
                // Opens the file directly rather than using mClientKeyStore. When it will not
                // open, an empty store is created so that the alias check below fails with a clear
                // message.
                KeyStore keyStore = openKeyStoreFile(filename, password, CLIENT_KEYSTORE_TYPE);
                if (null == keyStore) {
                    keyStore = createKeyStore(password, CLIENT_KEYSTORE_TYPE);
                    if (null == keyStore) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to create client key store");
                        throw new KeyStoreException("Failed to create client key store");
                    }
                }
                if (!keyStore.containsAlias(privateKeyAlias)) {
                    throw new KeyStoreException("Specified certificate does not exist in client store.");
                }
                Certificate[] chain = keyStore.getCertificateChain(privateKeyAlias);
                if (null == chain) {
                    throw new KeyStoreException("No chain found for specified client cert.");
                }
                outChain = new X509Certificate[chain.length];
                for (int i = 0; i < chain.length; ++i) {
                    outChain[i] = (X509Certificate) chain[i];
                }
            }
            mCertChainCache.put(privateKeyAlias, outChain);
        }
        return outChain;
    }

    /**
     * Remembers certAlias in mKeyChainAliasList once its chain can be read, and returns what
     * VpnCertificate.GetHash gives for the leaf's encoding. An empty array means no chain was
     * found and nothing was recorded; null means encoding failed after the alias was recorded.
     */
    public synchronized byte[] importCertFromSystem(String certAlias) {
        byte[] out;
        X509Certificate[] certChain = getCertChainFromSystem(mContext, certAlias);
        if (null == certChain || 0 == certChain.length) {
            out = new byte[0];
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get cert chain from system.");
        } else {
            mKeyChainAliasList.add(certAlias, certAlias);
            X509Certificate leafCert = certChain[0];
            try {
                out = new VpnCertificate(leafCert.getEncoded()).GetHash();
            } catch (CertificateEncodingException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get hash.", e);
                out = null;
            }
        }
        return out;
    }

    /**
     * Calls the static KeyChain.getCertificateChain(Context, String) through reflection; invoke
     * ignores the receiver argument for a static method. Any failure, including a missing class or
     * an exception thrown inside the call, returns null.
     */
    public static X509Certificate[] getCertChainFromSystem(Context context, String certAlias) {
        X509Certificate[] out;
        try {
            Class<?> keyChain = Class.forName("android.security.KeyChain");
            Method m = keyChain.getMethod("getCertificateChain", new Class<?>[]{Context.class, String.class});
            out = (X509Certificate[]) m.invoke(keyChain, new Object[]{context, certAlias});
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getCertChainFromSystem failed.", e);
            out = null;
        }
        return out;
    }

    /**
     * Same reflective pattern for KeyChain.getPrivateKey, using this manager's context. Returns
     * null on any failure, which signWithClientCertificate reports.
     */
    private PrivateKey getPrivateKeyFromSystem(String certAlias) {
        PrivateKey out;
        try {
            Class<?> keyChain = Class.forName("android.security.KeyChain");
            Method m = keyChain.getMethod("getPrivateKey", new Class<?>[]{Context.class, String.class});
            out = (PrivateKey) m.invoke(keyChain, new Object[]{mContext, certAlias});
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getPrivateKeyFromSystem failed.", e);
            out = null;
        }
        return out;
    }

    /**
     * Only the system store is handled. SYSTEM or ALL goes to mSystemCertMgr and returns true only
     * for RESULT_CERTIFICATE_OPERATION_SUCCESS; for ALL the local part is just logged. ANYCONNECT
     * returns false.
     */
    public boolean deleteCertificate(String name, NCHSCertStore store) {
        boolean deleted = false;
        if ((NCHSCertStore.SYSTEM == store) || (NCHSCertStore.ALL == store)) {
            if (NCHSCertStore.ALL == store) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot delete one certificate from local store: Not implemented");
            }
            CertOpCode systemResult = mSystemCertMgr.deleteCertificate(name);
            deleted = (CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS == systemResult);
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Not implemented");
        }
        return deleted;
    }

    /**
     * The group version of deleteCertificate with the roles swapped. ANYCONNECT or ALL deletes
     * from the local stores, and for ALL the system part is logged as skipped; SYSTEM returns
     * false.
     */
    public boolean deleteGroupOfCertificates(String groupId, String tag, NCHSCertStore store) {
        boolean deleted = false;
        if ((NCHSCertStore.ANYCONNECT == store) || (NCHSCertStore.ALL == store)) {
            if (NCHSCertStore.ALL == store) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot delete group of certificates from system store: Not implemented");
            }
            deleted = deleteGroupOfCertificatesFromLocalStore(groupId, tag);
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Not implemented");
        }
        return deleted;
    }

    /**
     * With a group id, deletes that group's aliases; with a null or empty id, deletes every alias
     * of every group in tag. Returns false when the group is unknown, otherwise the result of
     * deleteCertificates, which still keeps aliases listed in other categories. tag must be one of
     * the four category keys.
     */
    public synchronized boolean deleteGroupOfCertificatesFromLocalStore(String groupId, String tag) {
        List<String> certlist = null;
        List<String> keys = new ArrayList<String>();
        if (!TextUtils.isEmpty(groupId)) {
            keys.add(groupId);
            certlist = mCategoryToCertGroupMap.get(tag).getValue(groupId);

            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Deleting certificate(s) with id: " + groupId  + " in " + tag + ": " + certlist);
        } else {
            certlist = new ArrayList<String>();
            HashMap<String,List<String>> map = mCategoryToCertGroupMap.get(tag).getContainer();
            for (List<String> entry : map.values()) {
                certlist.addAll(entry);
            }
            keys.addAll(map.keySet());
        }

        boolean deleted = false;
        // Only the named-group path can give null. The all-groups path always builds a list,
        // possibly empty, and deleteCertificates returns false for an empty one.
        if (certlist == null) {

            if (groupId != null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unable to find certificates for given ID " + groupId + " & tag " + tag);
            } else{
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unable to find certificates for given tag " + tag);
            }
        } else {
            Object[] objArray = certlist.toArray();
            // Arrays.copyOf with String[].class turns the Object[] from toArray into the String[]
            // that deleteCertificates takes.
            String[] aliasList = Arrays.copyOf(objArray, objArray.length, String[].class);

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Deleting certificate(s) from groups: " + tag + "/" + keys + " certs: " + certlist);

            deleted = deleteCertificates(aliasList, keys, tag);
        }
        return deleted;
    }

    /**
     * Local-store queries always return false. ALL matches the first branch, so only SYSTEM
     * reaches mSystemCertMgr.
     */
    public synchronized boolean isCertificateInstalled(String name, NCHSCertStore store) {
        boolean installed = false;
        if ((NCHSCertStore.ANYCONNECT == store) || (NCHSCertStore.ALL == store)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Not implemented");
        } else if ((NCHSCertStore.SYSTEM == store) || (NCHSCertStore.ALL == store)) {
            installed = mSystemCertMgr.isCertificateInstalled(name);
        }
        return installed;
    }

    /**
     * Flattens every group of category into one alias list; an alias in several groups appears
     * once per group.
     */
    public List<String> getAliasListFromID(String category) {
        HashMap<String, List<String>> map = mCategoryToCertGroupMap.get(category).getContainer();
        List<String> certlist = new ArrayList<String>();
        for (List<String> entry : map.values())
            certlist.addAll(entry);
        return certlist;
    }

    /**
     * Hands a single DER certificate to the system store delegate with no password.
     */
    public CertOpCode importServerCertificateToSystemStore(byte[] derBlob, String certGroupId, String certName, Intent resultIntent) {
        return mSystemCertMgr.importCertificate(CertificateBlobType.TYPE_CERTIFICATE, derBlob, null, certGroupId, certName, resultIntent);
    }

    /**
     * Hands a PKCS#12 blob and its password to the same delegate.
     */
    public CertOpCode importClientCertificatesToSystemStore(byte[] pkcs12blob, String password, String certGroupId, String certName, Intent resultIntent) {
        return mSystemCertMgr.importCertificate(CertificateBlobType.TYPE_PKCS12, pkcs12blob, password, certGroupId, certName, resultIntent);
    }


    /**
     * Returns the DER encodings of the certificates listed under certGroupId in category. They
     * come from the client store when isClient is set, and from the trusted store otherwise.
     * Aliases missing from that store, or failing to encode, are skipped, and an unknown or empty
     * group gives an empty chain.
     */
    public CertificateChain getACCerts(boolean isClient, String certGroupId, String category) {
        CertificateChain outChain = new CertificateChain();
        KeyStore acClientKeystore;
        List<String> aliasList = mCategoryToCertGroupMap.get(category).getValue(certGroupId);
        if (aliasList == null || aliasList.isEmpty()) {
            return outChain;
        }

        if (isClient) {
            acClientKeystore = getACClientKeystore();
        } else {
            acClientKeystore = getACTrustedKeystore();
        }

        for (String alias : aliasList) {
            try {
                if (acClientKeystore.containsAlias(alias)) {
                    Certificate cert = acClientKeystore.getCertificate(alias);
                    if (cert != null) {
                        outChain.getDerEncodedCerts().add(cert.getEncoded());
                    }
                }
            } catch (Exception e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected Exception", e);
            }
        }
        return outChain;
    }

    /**
     * Tells the system store delegate whether the blob it receives is one certificate or a PKCS#12
     * bundle.
     */
    public enum CertificateBlobType {
        TYPE_CERTIFICATE,
        TYPE_PKCS12
    }
}
