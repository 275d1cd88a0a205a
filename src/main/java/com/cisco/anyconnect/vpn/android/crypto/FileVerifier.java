/*
 * Checks that a data file is signed by one fixed code-signing certificate loaded from the app
 * assets. initStaticData must succeed first, because building a FileVerifier throws a
 * RuntimeException while the certificate is unset. Builder confirms that the data file exists and
 * can attach a signature catalog; without a catalog, the signature data is read from the data file
 * itself. verify requires the certificate in that signature data to equal the trusted one, then
 * checks an SHA1withRSA signature over the file's contents. The static map links file paths to
 * signature assets for isFileSigned and getFileSignature.
 */
package com.cisco.anyconnect.vpn.android.crypto;

import android.content.Context;

import com.cisco.android.filesignerlib.BinaryFile;
import com.cisco.android.filesignerlib.CodeSignException;
import com.cisco.android.filesignerlib.CodeSignTlv;
import com.cisco.android.filesignerlib.LogInterface;
import com.cisco.android.nchs.codesign.JavaLogger;
import com.cisco.android.nchs.codesign.VerifySignFile;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class FileVerifier {
    private static final String ENTITY_NAME = "FileVerifier";

    private static final String ANYCONNECT_CODE_SIGNING_CERT = "codeSign.der";
    private final File mDataFile;
    private LogInterface mLogger = new JavaLogger();
    private final byte[] mCatalog;
    /**
     * Static fields shared by all instances and guarded by the class lock through the synchronized
     * static methods.
     */
    private static X509Certificate sTrustedSigningCert;
    private static Map<String, byte[]> sFileAssetSignatureMap;

    public static class Builder {
        private final File mDataFile;
        private byte[] mCatalog;

        public Builder(String dataFilePath) throws FileVerifierException {
            if (dataFilePath == null) {
                throw new FileVerifierException("Unexpected null data file.");
            }
            mDataFile = new File(dataFilePath);

            if (!mDataFile.exists()) {
                throw new FileVerifierException("Data file does not exist: " + dataFilePath);
            }
        }

        public Builder(File dataFile) throws FileVerifierException {
            if (dataFile == null) {
                throw new FileVerifierException("Unexpected null data file.");
            }

            if (!dataFile.exists()) {
                throw new FileVerifierException("Data file does not exist: " + dataFile);
            }

            mDataFile = dataFile;
        }

        /**
         * Rejects a null or empty array, so a set catalog always has at least one byte.
         */
        public Builder setCatalog(byte[] catalog) throws FileVerifierException {
            if (catalog == null || catalog.length == 0) {
                throw new FileVerifierException("Invalid catalog.");
            }

            mCatalog = catalog;
            return this;
        }

        /**
         * FileNotFoundException from the read is wrapped, so callers see only
         * FileVerifierException.
         */
        public Builder setCatalog(File catalog) throws FileVerifierException {
            try {
                 if (catalog == null) {
                     throw new FileVerifierException("Unexpected null catalog file.");
                 }

                 if (!catalog.exists()) {
                     throw new FileVerifierException("Catalog file does not exist: " + catalog);
                 }

                 mCatalog = BinaryFile.Read(catalog.getAbsolutePath());
                 return this;
             } catch (FileNotFoundException fnfe) {
                 throw new FileVerifierException("setCatalog failed", fnfe);
             }
         }

        /**
         * Without a setCatalog call, mCatalog stays null and verify reads the signature data from
         * the data file.
         */
        public FileVerifier build() {
            return new FileVerifier(this);
        }
    }

    @SuppressWarnings("serial")
    public static class FileVerifierException extends Exception {
        public FileVerifierException(String msg) {
            super(msg);
        }

        public FileVerifierException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private FileVerifier(Builder builder) {
        if (getTrustedSigningCert() == null)
            throw new RuntimeException("Static data is not initialized");

        mDataFile = builder.mDataFile;
        mCatalog = builder.mCatalog;
    }

    /**
     * Each static field is loaded only while it is null, so repeated calls do no work again. If
     * the certificate loads but the map fails, the certificate stays set. Any failure is rethrown
     * wrapped.
     */
    public synchronized static void initStaticData(Context context) throws FileVerifierException {
        InputStream inStream;
        try {
            if (sTrustedSigningCert == null) {
                inStream = context.getAssets().open(ANYCONNECT_CODE_SIGNING_CERT);
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                sTrustedSigningCert = (X509Certificate) certFactory.generateCertificate(inStream);
                inStream.close();
            }

            if (sFileAssetSignatureMap == null) {
                sFileAssetSignatureMap = new HashMap<String, byte[]>();
                // Only the busybox path is mapped, to the bytes of its companion signature asset.
                sFileAssetSignatureMap.put(Globals.GetBusyboxPath(context),
                        getAssetBytes(context, Globals.getNativeAssetsBinPath() + File.separator + "busybox.codesign"));
            }
        } catch (Exception e) {
            throw new FileVerifierException("Failed to init static data", e);
        }
    }

    /**
     * The buffer is sized from available() and filled by one read call.
     */
    private static byte[] getAssetBytes(Context context, String assetKey) throws IOException {
        byte[] outBytes;
        InputStream is = null;
        try {
            is = context.getAssets().open(assetKey);
            outBytes = new byte[is.available()];
            is.read(outBytes);
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return outBytes;
    }

    /**
     * Synchronized so the constructor and validateSigningCert read the static certificate under
     * the class lock.
     */
    private static synchronized X509Certificate getTrustedSigningCert() {
        return sTrustedSigningCert;
    }

    //
    // Check to see whether the file with the given path needs
    // to be signature checked before being used.
    //
    public static synchronized boolean isFileSigned(String filePath) throws FileVerifierException {
        // Without initStaticData this throws rather than reporting the file as unsigned.
        if (sFileAssetSignatureMap == null) {
            throw new FileVerifierException("FileVerifier is not initialized");
        }

        // If we have a signature attached to this particular
        // file, then we return true.
        byte[] fileSignature = sFileAssetSignatureMap.get(filePath);
        if (fileSignature != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns null for a path that has no signature entry.
     */
    public static synchronized byte[] getFileSignature(String filePath) throws FileVerifierException {
        if (sFileAssetSignatureMap == null) {
            throw new FileVerifierException("FileVerifier is not initialized");
        }

        // Signature attached to this particular file, or null if none
        return sFileAssetSignatureMap.get(filePath);
    }

    /**
     * Returns false rather than throwing on every failure: invalid signature structure, a
     * certificate mismatch, a wrong signature, or any exception.
     */
    public boolean verify() {
        try {
            VerifySignFile signFile = new VerifySignFile(mLogger);
            CodeSignTlv csTlv;
            // A catalog supplied through the Builder takes priority over signature data inside the
            // data file.
            if (mCatalog != null) {
                csTlv = new CodeSignTlv(new JavaLogger());
                csTlv.SetCodeSignTlv(mCatalog);
                signFile.SetTlv(csTlv);
            }
            else {
                signFile.open(mDataFile.getAbsolutePath());
                csTlv = signFile.GetTlv();
            }

            if (!csTlv.IsValid()) {
                mLogger.log("Invalid signature structure attached to file");
                return false;
            }

            // The signature is taken for file type code 100, together with the certificate that
            // signed it.
            byte[] signatureBytes = csTlv.GetSignatureForFileType((short) 100);
            byte[] certBytes = csTlv.GetCert();

            Certificate certFromCatalog = generateCertificate(certBytes);
            boolean certValidated = validateSigningCert(certFromCatalog);
            if (!certValidated) {
                mLogger.log("Certificate did not pass validation, file is untrusted");
                return false;
            }

            // Open the file for signature verification
            signFile.open(mDataFile.getAbsolutePath());
            Signature secVerify = Signature.getInstance("Sha1withRSA");
            secVerify.initVerify(certFromCatalog.getPublicKey());
            signFile.addFileContentsToSignatureHash(secVerify);

            // This succeeds only if the signature bytes match the hash of the file contents under
            // the public key of the checked certificate.
            boolean verified = secVerify.verify(signatureBytes);
            if (!verified) {
                mLogger.log(mDataFile + " failed code signature validation");
                return false;
            }

            return true;
        } catch(CodeSignException csEx) {
            mLogger.log("When validating signature a CodeSignException occurred " + csEx);
            return false;
        } catch(Exception ex) {
            mLogger.log("Failed to validate " + mDataFile + " " + ex);
            return false;
        }
    }

    private java.security.cert.Certificate generateCertificate(byte[] certBytes)
            throws CertificateException {
        if (certBytes == null)
            throw new IllegalArgumentException("Cert byte array must not be null");
        ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        java.security.cert.Certificate cert = cf.generateCertificate(bis);
        return cert;
    }

    private boolean validateSigningCert(Certificate certToVerify) {
        // Certificate.equals compares encoded forms, so only the exact trusted certificate passes,
        // not another one with the same key.
        if (!getTrustedSigningCert().equals(certToVerify)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ValidateCertificate failed.");
            return false;
        }

        return true;
    }

}
