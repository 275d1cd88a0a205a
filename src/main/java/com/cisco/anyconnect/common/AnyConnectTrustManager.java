/*
 * Decides whether a TLS server's certificate chain is accepted, serving as both the trust manager
 * and the hostname verifier for the same connections. checkServerTrusted DER-encodes the chain and
 * asks the support service set through setSupportServiceInterface for a result code. verify checks
 * the name with a strict matcher and reports a mismatch as code 2. Both hand a nonzero,
 * recoverable result to onServerUntrusted. In the strict modes it fails at once; in prompt mode it
 * starts a banner activity and blocks until notifyCertPromptResult supplies the user's answer or
 * five minutes pass. setSupportServiceInterface must be called before any server check, or
 * checkServerTrusted fails.
 */
package com.cisco.anyconnect.common;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class AnyConnectTrustManager implements X509TrustManager, HostnameVerifier {
    private static final String ENTITY_NAME = "AnyConnectTrustManager";
    /**
     * 300000 ms is five minutes, and it bounds the total wait in onServerUntrusted, not each
     * single wait call.
     */
    private static final long MAX_USER_CERT_PROMPT_TIMEOUT_MILLIS = 300000;
    /**
     * Guards mIsPausedForPrompt and mIsTrustedByUser, and is the monitor that the prompting thread
     * waits on and notifyCertPromptResult notifies.
     */
    private Object mPromptLock = new Object();
    /**
     * True while a checking thread waits for the user; only notifyCertPromptResult clears it, so
     * an answer that arrives while it is false is dropped.
     */
    private boolean mIsPausedForPrompt = false;
    private boolean mIsTrustedByUser = false;
    private INetworkComponentSupportService mNCSS;
    private Context mContext;
    private TrustMode mTrustMode;
    private StrictHostnameVerifier mHostnameVerifier = new StrictHostnameVerifier();
    /**
     * Leaf certificates the user accepted, consulted only while mRememberUserTrustedCerts is true;
     * entries match by certificate equality, which compares the encoded forms.
     */
    private Set<X509Certificate> mTemporarilyTrustedCerts = new HashSet<X509Certificate>();
    private boolean mRememberUserTrustedCerts = false;

    /**
     * onServerUntrusted handles STRICT and SERVER_ONLY_STRICT the same way, rejecting any
     * recoverable problem without asking; PROMPT and any other value lead to a user prompt.
     */
    public enum TrustMode {
        PROMPT,
        SERVER_ONLY_STRICT,
        STRICT
    }

    public AnyConnectTrustManager(Context context, TrustMode trustMode) {
        mContext = context;
        mTrustMode = trustMode;
        // Remembering starts off, so in prompt mode every recoverable problem prompts until
        // setRememberUserTrust(true) is called.
        mRememberUserTrustedCerts = false;
    }

    public void setRememberUserTrust(boolean rememberUserTrustedCerts) {
        mRememberUserTrustedCerts = rememberUserTrustedCerts;
        // Turning remembering off also forgets earlier acceptances, so switching it back on later
        // starts from an empty set.
        if (!rememberUserTrustedCerts) {
            mTemporarilyTrustedCerts.clear();
        }
    }

    /*
     * Client certificate verification over TLS is not supported.
     */
    @Override
    public synchronized void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "unexpected CustomTrustManager.checkClientTrusted call.");
        throw new CertificateException("Client certificate verification not supported");
    }

    /**
     * Holds this object's monitor for the whole check, including any prompt wait, so a second
     * check on the same instance blocks until the first finishes; notifyCertPromptResult takes
     * only mPromptLock and can still run. A getEncoded failure propagates as a
     * CertificateEncodingException.
     */
    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                "CheckServer trusted called: " + chain[0].getSubjectDN().getName());
        // Code -1 lets callers see this failure as unrecoverable through
        // CertVerifyException.isUnrecoverable.
        if (mNCSS == null) {
            throw new CertVerifyException("Could not verify certificate: support service not initialized.", chain, -1);
        }

        CertificateChain serverCertChain = new CertificateChain();
        int trustResult = -1;

        // The service receives the chain in the order given, each certificate as its DER bytes.
        for (X509Certificate x509cert : chain) {
            byte[] encodedRepresenation;
            encodedRepresenation = x509cert.getEncoded();
            serverCertChain.getDerEncodedCerts().add(encodedRepresenation);
        }

        try {
            trustResult = mNCSS.VerifyServerCertificateChain(serverCertChain);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception verifying certificate", e);
            // Wrapped as a plain CertificateException rather than CertVerifyException, so callers
            // get no chain or warning list for a service failure.
            throw new CertificateException("An error occured while verifying certificates", e);
        }

        // 0 means trusted, -1 means the chain cannot be verified at all
        if (trustResult != 0) {
            if (trustResult == -1) {
                throw new CertVerifyException("Certificate verification failed", chain, trustResult);
            } else {
                // Any other nonzero code, for example 5, is treated as recoverable warnings and
                // routed by mode; a normal return from onServerUntrusted means the chain is
                // accepted.
                onServerUntrusted(chain, trustResult);
            }
        }
    }

    /**
     * Either returns, which means the chain is accepted, or throws CertVerifyException carrying
     * trustResult or RESULT_CONFIRM_CANCELLED.
     */
    private void onServerUntrusted(X509Certificate[] chain, int trustResult) throws CertVerifyException,
            CertificateEncodingException {
        switch (mTrustMode) {
        case STRICT:
        case SERVER_ONLY_STRICT:
            throw new CertVerifyException("Certificate could not be verified without warnings in strict mode", chain,
                    trustResult);
        case PROMPT:
        default:
            synchronized (mPromptLock) {
                // The flags are set before the prompt starts so that an immediate answer is not
                // dropped by the paused check in notifyCertPromptResult.
                mIsPausedForPrompt = true;
                mIsTrustedByUser = false;
            }

            // A remembered leaf skips the prompt and the method returns, accepting the chain; only
            // the leaf is compared, not the rest of the chain.
            if (mRememberUserTrustedCerts && mTemporarilyTrustedCerts.contains(chain[0])) {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "User already trusted this server");
            } else {
                promptUserForTrust(chain, CertVerifyException.getWarningsFromCode(trustResult));

                // Wait for prompt to return
                synchronized (mPromptLock) {
                    long startTimeMillis = System.currentTimeMillis();
                    // Looping on the flag covers spurious wakeups, and the remaining time is
                    // recomputed from the start: a wakeup at 120000 ms that is still paused waits
                    // at most 180000 ms more.
                    while (mIsPausedForPrompt) {
                        // Still paused once the full prompt period has elapsed is treated as a timeout.
                        long remainingMillis = MAX_USER_CERT_PROMPT_TIMEOUT_MILLIS
                                - (System.currentTimeMillis() - startTimeMillis);
                        if (remainingMillis <= 0) {
                            throw new CertVerifyException("Timeout waiting for user to respond to trust prompt",
                                    chain, CertVerifyException.RESULT_CONFIRM_CANCELLED);
                        }
                        try {
                            mPromptLock.wait(remainingMillis);
                        } catch (InterruptedException e) {
                            // Restores the interrupt status so code further up the stack can still
                            // see it.
                            Thread.currentThread().interrupt();
                            throw new CertVerifyException("Interrupted waiting for user to respond to trust prompt",
                                    chain, CertVerifyException.RESULT_CONFIRM_CANCELLED);
                        }
                    }

                    if (!mIsTrustedByUser) {
                        throw new CertVerifyException("User rejected certificate", chain,
                                CertVerifyException.RESULT_CONFIRM_CANCELLED);
                    } else if (mRememberUserTrustedCerts) {
                        // An accepted leaf is remembered only while remembering is on.
                        mTemporarilyTrustedCerts.add(chain[0]);
                    }
                }
            }
        }
    }

    /**
     * Called with the user's answer; it acts only while a check is waiting, so a second answer to
     * the same prompt finds the flag cleared and is ignored.
     */
    public void notifyCertPromptResult(boolean isTrustedByUser) {
        synchronized (mPromptLock) {
            if (mIsPausedForPrompt) {
                mIsPausedForPrompt = false;
                mIsTrustedByUser = isTrustedByUser;
                mPromptLock.notifyAll();
            }
        }
    }

    private void promptUserForTrust(X509Certificate[] chain, ArrayList<String> warnings)
            throws CertificateEncodingException {
        // The banner screen's generic variant shows the certificate and its warnings and hands the
        // user's answer to AnyConnectSslUtil.notifyCertPromptResult.
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT");
        // Android needs this flag to start an activity from a context that is not itself an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("KEY_BANNER_STRING", chain[0].getSubjectDN().getName());
        i.putExtra("KEY_BANNER_CERTIFICATE", new VpnCertificate(chain[0].getEncoded()));
        i.putExtra("CONFIRM_REASONS", warnings.toArray(new String[warnings.size()]));
        i.putExtra("GENERIC_USAGE", true);
        mContext.startActivity(i);
    }

    @Override
    public synchronized X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Must be set before checkServerTrusted; it is synchronized on the same monitor the checking
     * thread holds, so that thread sees the new reference.
     */
    public synchronized void setSupportServiceInterface(INetworkComponentSupportService NCSS) {
        mNCSS = NCSS;
    }

    /*
     * Checks that we are trusting the hostname that we think we are trusting.
     */
    @Override
    public synchronized boolean verify(String hostname, SSLSession session) {
        // Returns true only if the name matches or if onServerUntrusted returns after a mismatch;
        // the CertVerifyException it throws is a CertificateException and is caught below, which
        // leaves false. Like checkServerTrusted, it holds this monitor through any prompt wait.
        AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Verify called: " + hostname);
        boolean result = false;

        try {
            X509Certificate[] x509Chain;
            final Certificate[] chain = session.getPeerCertificates();
            x509Chain = new X509Certificate[chain.length];

            // Each peer certificate is re-parsed from its encoding into an X509Certificate so the
            // chain can be passed to onServerUntrusted and on into the prompt intent.
            for (int idx = 0; idx < chain.length; ++idx) {
                final Certificate cert = session.getPeerCertificates()[idx];
                final byte[] encoded = cert.getEncoded();
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                final ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
                x509Chain[idx] = (X509Certificate) cf.generateCertificate(bais);
            }
            AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                    "Verifying hostname: " + hostname + " " + x509Chain[0].getSubjectDN().getName());
            if (mHostnameVerifier.verify(hostname, session)) {
                result = true;
            } else {
                // 2: certificate does not match the server name
                onServerUntrusted(x509Chain, 2);
                result = true;
            }

        } catch (CertificateException e) {
            // Both exceptions are only logged and leave result false, so the name check fails.
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "CertificateException", e);
        } catch (SSLPeerUnverifiedException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "SSLPeerUnverifiedException", e);
        }
        return result;
    }
}
