package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.cisco.android.nchs.ImportCertToSystemActivity;
import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.CertOpCode;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.security.cert.X509Certificate;

/**
 * The base class for a system certificate manager. Implementations supporting various vendors
 * can be found in subclasses.
 */
public class SystemCertificateManager {

    /**
     * Log tag used for every message from this class.
     */
    private static final String ENTITY_NAME = "SystemCertificateManager";

    /**
     * Keys of the extras passed to {@link ImportCertToSystemActivity} for certificate import.
     */
    public static final String KEY_CERT_IMPORT_RESULT = "com.cisco.android.nchs.KEY_CERT_IMPORT_RESULT";
    public static final String EXTRA_CERT_IMPORT_RESULT_CERT_ALIAS = "cert_alias";
    public static final String EXTRA_CERT_IMPORT_RESULT_CERT_BLOB = "cert_blob";
    public static final String EXTRA_CERT_IMPORT_RESULT_CERT_PASSWORD = "cert_password";
    public static final String EXTRA_CERT_IMPORT_PKCS12 = "cert_pkcs12";

    protected Context mContext = null;
    protected final NetworkComponentHostService mService;

    /**
     * Context and service are stored as given. Subclasses rely on mContext and mService being set
     * here.
     */
    public SystemCertificateManager(Context context, NetworkComponentHostService service) {
        mContext = context;
        mService = service;
    }

    /**
     * Delete a certificate from the system trusted store.
     *
     * @param certAlias Friendly name of the certificate
     * @return CertOpCode.RESULT_CERTIFICATE_OPERATION_NOT_SUPPORTED
     */
    public CertOpCode deleteCertificate(final String certAlias) {
        // This is the behaviour when no vendor store is available. Subclasses that can remove
        // certificates override it.
        return CertOpCode.RESULT_CERTIFICATE_OPERATION_NOT_SUPPORTED;
    }

    /**
     * Import certificate into system certificate store via Android KeyChain. User confirmation is
     * needed to proceed with the import.
     *
     * @param blobType Type of the certificate to import
     * @param certBytes Certificate contents
     * @param password Password for certificate protection.
     * @param certGroupId Group id of the certificate.
     * @param certAlias Alias of the certificate.
     * @param initialIntent Initial intent provided by the launcher.
     * @return Status of the import operation.
     */
    protected CertOpCode importCertificate(final CertificateManager.CertificateBlobType blobType, final byte[] certBytes,
                                                   final String password, final String certGroupId, final String certAlias,
                                                   final Intent initialIntent) {
        // For the supported types, the result only says whether the confirmation activity was
        // launched. The import itself is completed later by that activity.
        CertOpCode retCode;

        switch (blobType) {
            case TYPE_CERTIFICATE:
                // Add a dummy extension to the alias.
                {
                    // The alias gets a ".der" suffix, e.g. "vpn" becomes "vpn.der".
                    final String dummyCertAlias = certAlias + ".der";

                    // Launch external activity.
                    final Intent startIntent = new Intent(mContext,
                            ImportCertToSystemActivity.class);
                    startIntent.putExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_ALIAS, dummyCertAlias);
                    startIntent.putExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_BLOB, certBytes);

                    NCHSReturnCode ncRet = mService.startExternalActivity(null, false,
                            initialIntent, startIntent);

                    if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == ncRet) {
                        retCode = CertOpCode.RESULT_CERTIFICATE_IMPORT_INITIATED_WAITING_ON_USER;
                    } else {

                        retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED;
                    }
                }
                break;
            case TYPE_PKCS12:
                // Add a dummy extension to the alias below API 18.
                {
                    // Example: alias "vpn" becomes "vpn.p12" when SDK_INT is 17 or lower, and
                    // stays "vpn" from 18 on.
                    final String dummyCertAlias = Build.VERSION.SDK_INT < Prerequisites.JELLY_BEAN_MR2_API_LEVEL ? (certAlias + ".p12") : certAlias;

                    // Launch external activity.
                    Intent startIntent = new Intent(mContext, ImportCertToSystemActivity.class);
                    startIntent.putExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_ALIAS, dummyCertAlias);
                    startIntent.putExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_BLOB, certBytes);
                    startIntent.putExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_PASSWORD, password);
                    // The PKCS12 flag and the password extra are set only on this path. A plain
                    // certificate intent carries neither.
                    startIntent.putExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_PKCS12, true);

                    NCHSReturnCode ncRet = mService.startExternalActivity(null, false,
                            initialIntent, startIntent);

                    if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == ncRet) {
                        retCode = CertOpCode.RESULT_CERTIFICATE_IMPORT_INITIATED_WAITING_ON_USER;
                    } else {

                        retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED;
                    }
                }
                break;
            default:
                // Any other blob type is rejected without launching anything.
                retCode = CertOpCode.RESULT_CERTIFICATE_OPERATION_NOT_SUPPORTED;
        }

        return retCode;
    }

    /**
     * Verify if certificate bound to the alias is installed.
     *
     * @param certAlias FriendlyName (Alias) of the certificate to verify
     * @return false if the certificate is not bound to supplied alias, true otherwise
     */
    protected boolean isCertificateInstalled(final String certAlias) {
        // A null chain or an interrupted lookup reports "not installed".
        boolean isInstalled = false;

        try {
            final X509Certificate[] installedChain = KeyChain.getCertificateChain(mContext, certAlias);
            if (null == installedChain) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Certificate is not installed: " + certAlias);
            } else {
                isInstalled = true;
            }
        } catch (KeyChainException e) {
            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Exception getting the certificate chain " + certAlias + " " + e.getCause());
            // A KeyChainException counts as installed. Only its cause is logged.
            isInstalled = true;
        } catch (InterruptedException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Exception getting the certificate chain " + certAlias, e);
        }

        return isInstalled;
    }
}
