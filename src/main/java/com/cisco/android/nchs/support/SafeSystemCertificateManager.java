/*
 * Manages certificates through the device's enterprise policy service and its SecurityPolicy,
 * instead of the user-confirmed KeyChain flow of the base class. The constructor looks up the
 * EnterpriseDeviceManager once, and each operation then asks it for a SecurityPolicy. Delete and
 * import first pass the credential storage status through getKeyStoreStatus and stop on any
 * non-success code. Import may re-wrap a password-less PKCS12 blob before calling
 * installCertificate. The installed check looks the alias up directly and falls back to scanning
 * the CA and user certificate name lists.
 */
package com.cisco.android.nchs.support;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.CertOpCode;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Certificate Manager for Samsung devices supported by SAFE framework.
 */
public class SafeSystemCertificateManager extends SystemCertificateManager {

    private static final String ENTITY_NAME = "SafeSystemCertificateManager";

    // Samsung EnterprisePolicy
    private EnterpriseDeviceManager mEdm = null;

    public SafeSystemCertificateManager(Context context, NetworkComponentHostService service) {
        super(context, service);

        // A null service means the policy framework is absent; failing here keeps every later
        // method from dereferencing a null mEdm, since none of them check it.
        mEdm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
        if (null == mEdm) {
            throw new IllegalStateException("Enterprise device manager is null");
        }
    }

    /**
     * SecurityPolicy (KeyStore) status.
     *
     * @param sp SecurityPolicy object
     * @return CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS for success
     *         CertOpCode.RESULT_CERTIFICATE_IMPORT_ERROR_KEYSTORE_UNINITIALIZED if no password is set
     *         CertOpCode.RESULT_CERTIFICATE_IMPORT_ERROR_KEYSTORE_ERROR otherwise
     */
    public static CertOpCode getKeyStoreStatus(final SecurityPolicy sp) {

        // Only status 1 counts as success and only 3 has its own code; 2, 4 and 6 to 10 get a name
        // but keep KEYSTORE_ERROR. Any other value, such as 5, logs "Unknown" and also returns
        // KEYSTORE_ERROR.
        int status = sp.getCredentialStorageStatus();
        String errorString = "Unknown";

        CertOpCode retCode = CertOpCode.RESULT_CERTIFICATE_IMPORT_ERROR_KEYSTORE_ERROR;

        switch (status) {
            case 1:
                errorString = "Success";
                retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS;
                break;
            case 2:
                errorString = "KEYSTORE_LOCKED";
                break;
            case 3:
                errorString = "KEYSTORE_UNINITIALIZED : password not yet set";
                retCode = CertOpCode.RESULT_CERTIFICATE_IMPORT_ERROR_KEYSTORE_UNINITIALIZED;
                break;
            case 4:
                errorString = "KEYSTORE_SYSTEM_ERROR";
                break;
            case 6:
                errorString = "KEYSTORE_PERMISSION_DENIED";
                break;
            case 7:
                errorString = "KEYSTORE_KEY_NOT_FOUND";
                break;
            case 8:
                errorString = "KEYSTORE_VALUE_CORRUPTED";
                break;
            case 9:
                errorString = "KEYSTORE_UNDEFINED_ACTION";
                break;
            case 10:
                errorString = "KEYSTORE_WRONG_PASSWORD";
                break;
            default:
                break;
        }

        // Logged here for every non-success status, so callers only add context such as the alias.
        if (1 != status) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "KeyStore error " + status + " " + errorString);
        }

        return retCode;
    }

    /**
     * Delete a certificate from the system trusted store.
     *
     * @param certAlias Friendly name of the certificate
     * @return Operation status.
     */
    @Override
    public CertOpCode deleteCertificate(final String certAlias) {

        CertOpCode retCode;

        try {
            SecurityPolicy securityPolicy = mEdm.getSecurityPolicy();

            // An unusable store aborts before any removal is tried, and the caller gets the
            // specific status code, for example KEYSTORE_UNINITIALIZED, not a generic failure.
            retCode = getKeyStoreStatus(securityPolicy);
            if (CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS != retCode) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "KeyStore error deleting certificate " + certAlias + " " + retCode);
                return retCode;
            }

            // Both the CA and the user removal run even if the first succeeds, and either one
            // alone is enough for success. For example, an alias present only as a user
            // certificate fails the CA call, passes the user call, and returns SUCCESS.
            boolean certDeleted = false;

            /**
             * Attempt to delete both, CA and User certificates.
             */

            if (securityPolicy.removeCertificate(certAlias, "CACERT_")) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Certificate removed (ca): " + certAlias);
                certDeleted = true;
            }

            if (securityPolicy.removeCertificate(certAlias, "USRCERT_")) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Certificate removed (user): " + certAlias);
                certDeleted = true;
            }

            if (certDeleted) {
                retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS;
            } else {

                retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED;

                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to remove the certificate: " + certAlias);
            }
        } catch (SecurityException e) {
            // A SecurityException from the policy calls becomes OPERATION_FAILED rather than
            // escaping to the caller.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SecurityException: ", e);
            retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED;
        }

        return retCode;
    }

    /**
     * Import certificate into system certificate store via Samsung SAFE framework.
     *
     * @param blobType Type of the certificate to import
     * @param certBytes Certificate contents
     * @param password Password for certificate protection.
     * @param certGroupId Group id of the certificate.
     * @param certAlias Alias of the certificate.
     * @param initialIntent Initial intent provided by the launcher.
     * @return Status of the import operation.
     */
    @Override
    protected CertOpCode importCertificate(CertificateManager.CertificateBlobType blobType, byte[] certBytes, String password, String certGroupId, String certAlias,
                                         Intent initialIntent) {

        AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "Importing certificate to system store via SAFE: " + certAlias);

        SecurityPolicy securityPolicy = mEdm.getSecurityPolicy();

        // This value is what each early return in the re-wrapping step below sends back, so a blob
        // that cannot be loaded or stored reports OPERATION_FAILED.
        CertOpCode retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED;

        // A PKCS12 blob without a password is converted via KeyStore to a PKCS12 blob
        // protected with a fixed password before it is installed.

        byte[] finalCertBlob = certBytes;
        // These start as the caller's values and are replaced only when a PKCS12 blob with a null
        // or empty password is re-stored below.
        String finalCertPassword = password;

        // TextUtils.isEmpty covers both null and "", so a password-less PKCS12 is loaded with an
        // empty char array and written back under a fixed password before installation.
        if ( CertificateManager.CertificateBlobType.TYPE_PKCS12 == blobType
                && TextUtils.isEmpty(password)) {
            try {
                KeyStore keystore = KeyStore.getInstance("PKCS12");

                // A null password is turned into an empty char array, so load always gets a
                // non-null array.
                KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(
                        null == password ? new char[0] : password.toCharArray());
                try {
                    // The load fails with one of the caught exceptions if the blob is not readable
                    // PKCS12 under an empty password. Each of them aborts the import without
                    // touching the store.
                    keystore.load(new ByteArrayInputStream(certBytes), keyPassword.getPassword());

                    // Re-store the blob with the password "temp"
                    ByteArrayOutputStream pkcs12Out = new ByteArrayOutputStream();
                    // The same fixed password is passed to installCertificate with the re-stored
                    // blob, so the two must stay in step.
                    finalCertPassword = "temp";
                    keystore.store(pkcs12Out, finalCertPassword.toCharArray());
                    finalCertBlob = pkcs12Out.toByteArray();

                } catch (NoSuchAlgorithmException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "NoSuchAlgorithmException", e);
                    return retCode;
                } catch (CertificateException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "CertificateException", e);
                    return retCode;
                } catch (IOException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IOException", e);
                    return retCode;
                }
            } catch (KeyStoreException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "KeyStoreException", e);
                return retCode;
            }
        }

        // Maps the blob type to the type string that installCertificate is given.
        String samsungType = certTypeToSamsungType(blobType);

        try {
            // The store status is checked only after any re-wrapping, so a locked or uninitialised
            // store returns its status code without an install attempt.
            retCode = getKeyStoreStatus(securityPolicy);
            if (CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS != retCode) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "KeyStore error importing certificate " + certAlias + " " + retCode);
            } else if (securityPolicy.installCertificate(samsungType, finalCertBlob, certAlias,
                    finalCertPassword)) {

                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                        "Certificate installed: " + certAlias);

                retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS;
            } else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to install certificate: " + certAlias + " " + samsungType);

                retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED;
            }
        } catch (SecurityException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SecurityException", e);
            retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED;
        }

        return retCode;
    }

    /**
     * TYPE_CERTIFICATE maps to "CERT" and TYPE_PKCS12 to "PKCS12". Any other type is logged and
     * null is returned.
     */
    private static String certTypeToSamsungType(CertificateManager.CertificateBlobType certType) {

        String retType = null;

        switch (certType) {
            case TYPE_CERTIFICATE:
                retType = "CERT";
                break;
            case TYPE_PKCS12:
                retType = "PKCS12";
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unknown certificate type: " + certType);
                break;
        }
        return retType;
    }

    /**
     * Verify if the certificate installed.
     *
     * @param certAlias FriendlyName (Alias) of the certificate to verify
     * @return false if the certificate is not bound to supplied alias, true otherwise
     */
    @Override
    protected boolean isCertificateInstalled(String certAlias) {
        // Starts true so that the early returns from the name-list loops below report the
        // certificate as installed.
        boolean isInstalled = true;

        AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Verifying certificate via SAFE: " + certAlias);

        SecurityPolicy securityPolicy = mEdm.getSecurityPolicy();

        // A direct lookup by alias. A null result does not settle the answer and sends the check
        // through the name lists.
        CertificateInfo ci = securityPolicy.getInstalledCertificate(certAlias);
        if (null == ci) {

            /**
             * Fall back to the aliases listed by getInstalledCertificateNames to determine
             * the status of the certificate.
             */

            List<String> caCertsAliases = securityPolicy.getInstalledCertificateNames("CACERT_");
            // Matching is exact and case-sensitive via equals, checking CA names first and user
            // names second.
            for (String name : caCertsAliases) {
                if (name.equals(certAlias)) {
                    return isInstalled;
                }
            }

            List<String> userCertsAliases = securityPolicy.getInstalledCertificateNames("USRCERT_");
            for (String name : userCertsAliases) {
                if (name.equals(certAlias)) {
                    return isInstalled;
                }
            }

            // Reached only when the direct lookup and both name lists miss the alias.
            isInstalled = false;

            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Certificate is not installed: " + certAlias);
        } else {

            // A CertificateInfo whose certificate is null is treated the same as no entry.
            if (null == ci.getCertificate()) {
                isInstalled = false;

                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Certificate is not installed (null): " + certAlias);
            } else {
                AppLog.logDebugBuildDebugMessage(
                        AppLog.Severity.DBG_INFO,
                        ENTITY_NAME,
                        "Certificate is installed: "
                                + ci.getCertificate().toString());
            }
        }
        return isInstalled;
    }
}
