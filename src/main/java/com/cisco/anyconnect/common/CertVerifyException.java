/*
 * Carries the certificate chain and numeric result of a failed server certificate check, and turns
 * a result code's bit flags into user-facing warning strings. The trust manager throws this type
 * when it rejects a chain and passes the strings to its prompt.
 */
package com.cisco.anyconnect.common;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertVerifyException extends CertificateException {
    
    /**
     * Evaluates to 1024, one bit above those tested by getWarningsFromCode, so getWarnings on a
     * cancelled exception returns an empty list.
     */
    public static final int RESULT_CONFIRM_CANCELLED = Integer.MIN_VALUE >>> 21;  // User rejected the certificate.
    private static final long serialVersionUID = 1L;

    private int mVerifyCode;
    private X509Certificate[] mCertChain;
    
    public CertVerifyException(String reason, X509Certificate[] certChain, int verifyCode) {
        super(reason);
        mCertChain = certChain;
        mVerifyCode = verifyCode;
    }
    
    public boolean isCancelled() {
        return mVerifyCode == RESULT_CONFIRM_CANCELLED;
    }
    
    /*
     * If this method returns true do not allow the certificate to be trusted
     */
    public boolean isUnrecoverable() {
        return mVerifyCode == -1;
    }
    
    public X509Certificate[] getCertChain() {
        return mCertChain;
    }
    
    
    public List<String> getWarnings() {
        return getWarningsFromCode(mVerifyCode);
    }
    
    // trustResultCode is a bit mask of verification problems
    public static ArrayList<String> getWarningsFromCode(int trustResultCode) {
        // Code 5 (bits 1 and 4) yields the untrusted-source and expired messages in that order; -1
        // has every bit set and yields all five.
        ArrayList<String> warnings = new ArrayList<String>();
        
        if ((trustResultCode & 1) != 0
                || (trustResultCode & 0x10) != 0) {
            warnings.add("Certificate is from an untrusted source");
        }

        if ((trustResultCode & 4) != 0) {
            warnings.add("Certificate has expired.");
        }
            
        if ((trustResultCode & 0x20) != 0) {
            warnings.add("Certificate is not identified for this purpose.");
        }

        if ((trustResultCode & 2) != 0) {
            warnings.add("Certificate does not match the server name.");
        }
        
        if ((trustResultCode & 8) != 0) {
            warnings.add("Certificate is not yet valid.");
        }

        return warnings;
    }
}
