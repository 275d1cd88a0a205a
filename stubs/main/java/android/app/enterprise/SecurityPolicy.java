// Stand-in for the Samsung enterprise SDK's SecurityPolicy, which cannot be had: the device's
// credential store, kept in memory. CA certificates ("CERT") are stored under the prefix "CACERT_",
// user certificates ("PKCS12", with their key) under "USRCERT_".
package android.app.enterprise;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecurityPolicy {
    private static final String CA_PREFIX = "CACERT_";
    private static final String USER_PREFIX = "USRCERT_";
    /** getCredentialStorageStatus: the store is unlocked and usable. */
    private static final int STORAGE_UNLOCKED = 1;

    private final Map<String, Certificate> mInstalled = new LinkedHashMap<String, Certificate>();

    public synchronized int getCredentialStorageStatus() {
        return STORAGE_UNLOCKED;
    }

    public synchronized boolean installCertificate(String type, byte[] blob, String alias, String password) {
        try {
            if ("CERT".equals(type)) {
                Certificate cert = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(blob));
                mInstalled.put(CA_PREFIX + alias, cert);
                return true;
            }
            if ("PKCS12".equals(type)) {
                KeyStore p12 = KeyStore.getInstance("PKCS12");
                p12.load(new ByteArrayInputStream(blob), password == null ? null : password.toCharArray());
                Enumeration<String> aliases = p12.aliases();
                while (aliases.hasMoreElements()) {
                    String entry = aliases.nextElement();
                    if (p12.isKeyEntry(entry) && p12.getCertificate(entry) != null) {
                        mInstalled.put(USER_PREFIX + alias, p12.getCertificate(entry));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // unreadable blob or wrong password
        }
        return false;
    }

    public synchronized boolean removeCertificate(String alias, String typePrefix) {
        return mInstalled.remove(typePrefix + alias) != null;
    }

    /** The certificate installed under the alias, CA store first; null if none. */
    public synchronized CertificateInfo getInstalledCertificate(String alias) {
        Certificate cert = mInstalled.get(CA_PREFIX + alias);
        if (cert == null) {
            cert = mInstalled.get(USER_PREFIX + alias);
        }
        return cert == null ? null : new CertificateInfo(cert);
    }

    public synchronized List<String> getInstalledCertificateNames(String typePrefix) {
        List<String> names = new ArrayList<String>();
        for (String key : mInstalled.keySet()) {
            if (key.startsWith(typePrefix)) {
                names.add(key.substring(typePrefix.length()));
            }
        }
        return names;
    }
}
