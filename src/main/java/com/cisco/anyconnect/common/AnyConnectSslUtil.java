/*
 * Builds and hands out TLS socket factories for three trust modes: prompting, strict mutual
 * authentication using device-admin client certificates, and server-only strict. Each factory
 * wraps an SSLContext and limits its sockets to two RSA AES-CBC cipher suites and to the supported
 * protocols that match the TLS names. A process-wide singleton binds to the network component host
 * service when it is built, and the connection callback passes the service interface to all three
 * trust managers. The prompt-mode context is built eagerly and set as the HttpsURLConnection
 * default. The two strict contexts are built lazily on first request and dropped by
 * clearSSLContext, and certificate prompt results go to every trust manager.
 */
package com.cisco.anyconnect.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.ByteArrayParcel;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.anyconnect.common.AnyConnectTrustManager.TrustMode;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class AnyConnectSslUtil {
    private static final String ENTITY_NAME = "AnyConnectSslUtil";

    /**
     * Number of random bytes generateRandomPassword draws before they are turned into a hex
     * string.
     */
    private static final int PASSWORD_BYTE_LENGTH = 8;

    /**
     * Every socket from the restricted factory gets exactly these suites enabled, replacing the
     * platform defaults, and the factory also reports this same array as its default and supported
     * lists.
     */
    private static final String TRUSTED_CIPHER_SUITES[] = {"TLS_RSA_WITH_AES_128_CBC_SHA",
                                                           "TLS_RSA_WITH_AES_256_CBC_SHA"};

    /**
     * Preference order for matching against a socket's supported protocols; because matching is by
     * substring, "TLSv1" also matches "TLSv1.1" and "TLSv1.2", while a name such as "SSLv3"
     * matches nothing.
     */
    private static final String[] TRUSTED_PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};
    /**
     * Computed from whichever socket asks first and then reused for every later socket in the
     * process; nothing resets it, not even clearSSLContext.
     */
    private static String[] mEnabledProtocols;
    /**
     * Volatile so the unsynchronized first check in getInstance never sees a partly constructed
     * instance.
     */
    static volatile AnyConnectSslUtil sInstance;
    private static final SecureRandom mRandom = new SecureRandom();

    /**
     * Returns the supported trusted protocols, or empty array if none are supported.
     */
    private static String[] getSupportedTrustedProtocols(final SSLSocket s) {
        // Later calls return the cached array without looking at the socket passed in.
        if (mEnabledProtocols != null) {
            return mEnabledProtocols;
        }

        String[] supported = s.getSupportedProtocols();
        List<String> enabledList = new ArrayList<String>();
        // Supported protocols are matched by substring rather than by exact name.
        for (String trustProtocol: TRUSTED_PROTOCOLS) {
            // The outer loop runs over the trusted names, so the result follows TRUSTED_PROTOCOLS
            // order rather than the socket's order. For supported {TLSv1, TLSv1.1, TLSv1.2} it
            // yields TLSv1.2, TLSv1.1, then TLSv1, TLSv1.1 and TLSv1.2 again from the "TLSv1"
            // pass.
            for (String supp: supported) {
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                        "Supported protocols: " + supp);

                if (supp.contains(trustProtocol)) {
                    enabledList.add(supp);
                    AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                            "Enabling protocols: " + supp);

                }
            }
        }
        // If nothing matches, an empty array is what gets cached and applied to every socket.
        mEnabledProtocols = enabledList.toArray(new String[0]);
        return mEnabledProtocols;
    }

    /**
     * Hands each createSocket overload to the wrapped context's own factory, then narrows the
     * cipher suites and protocols on the socket it returns. The cast to SSLSocket relies on an
     * SSLContext socket factory producing SSL sockets.
     */
    private static class RestrictedCipherSocketFactory extends SSLSocketFactory {
        private SSLContext mSslContext;

        public RestrictedCipherSocketFactory(SSLContext sslContext) {
            mSslContext = sslContext;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            // Layered overload: wraps an already connected socket s in TLS, and autoClose decides
            // whether closing the TLS socket also closes s.
            SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(s, host, port, autoClose);

            // Both settings go on before any handshake can start, so the first handshake already
            // uses the restricted lists.
            sslSocket.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            String[] protocols = getSupportedTrustedProtocols(sslSocket);
            sslSocket.setEnabledProtocols(protocols);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected socket that the caller connects later; the restrictions set here still
            // apply to its eventual handshake.
            SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket();

            sslSocket.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            String[] protocols = getSupportedTrustedProtocols(sslSocket);
            sslSocket.setEnabledProtocols(protocols);
            return sslSocket;
        }

        /**
         * Callers asking the factory see only the restricted suites, matching what the sockets
         * will actually enable.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return TRUSTED_CIPHER_SUITES;
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return TRUSTED_CIPHER_SUITES;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            // Opens the connection to host and port, then restricts the socket exactly as the
            // other overloads do.
            SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(host, port);

            sslSocket.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            String[] protocols = getSupportedTrustedProtocols(sslSocket);
            sslSocket.setEnabledProtocols(protocols);
            return sslSocket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(host, port);

            sslSocket.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            String[] protocols = getSupportedTrustedProtocols(sslSocket);
            sslSocket.setEnabledProtocols(protocols);
            return sslSocket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException, UnknownHostException {

            // Same as the host overload, but binds the local side to localHost and localPort
            // first.
            SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(host, port, localHost,
                    localPort);

            sslSocket.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            String[] protocols = getSupportedTrustedProtocols(sslSocket);
            sslSocket.setEnabledProtocols(protocols);
            return sslSocket;

        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {

            SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(address, port, localAddress,
                    localPort);

            sslSocket.setEnabledCipherSuites(TRUSTED_CIPHER_SUITES);
            String[] protocols = getSupportedTrustedProtocols(sslSocket);
            sslSocket.setEnabledProtocols(protocols);
            return sslSocket;
        }
    };

    /**
     * Prompt-mode factory built by initialize and installed as the HttpsURLConnection default;
     * replaced on every initialize.
     */
    private RestrictedCipherSocketFactory mRestrictedSocketFactory;

    /**
     * Null until getStrictSocketFactory first builds it successfully; it needs the service
     * connection and installed device-admin certificates.
     */
    private RestrictedCipherSocketFactory mStrictRestrictedSocketFactory;

    /**
     * Null until getServerStrictSocketFactory first builds it; unlike the strict factory, it does
     * not depend on the service.
     */
    private RestrictedCipherSocketFactory mServerStrictRestrictedSocketFactory;

    /**
     * Each of the three trust managers is an AnyConnectTrustManager in a different mode, and
     * initialize replaces all three.
     */
    private TrustManager mTrustManager;

    private TrustManager mStrictTrustManager;

    private TrustManager mServerStrictTrustManager;

    /**
     * If creating or initializing this context throws, initialize only logs the error and still
     * wraps whatever this field holds in the factory.
     */
    private SSLContext mSslContext;

    private SSLContext mStrictSslContext;

    private SSLContext mServerStrictSslContext;

    /**
     * Kept so clearSSLContext can run initialize again.
     */
    private Context mContext;

    /**
     * Set and cleared only by the connection callbacks while they hold the instance lock; while it
     * is null, createStrictSslContext throws IllegalStateException.
     */
    private INetworkComponentSupportService mNCSS;

    /**
     * Locking on the outer instance keeps these callbacks from running at the same time as the
     * synchronized getters that read the trust managers and mNCSS.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (AnyConnectSslUtil.this) {
                mNCSS = INetworkComponentSupportService.Stub.asInterface(service);
                setNcss(mNCSS);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (AnyConnectSslUtil.this) {
                mNCSS = null;
                setNcss(null);
            }
        }
    };

    /**
     * Passes the interface, or null after a disconnect, to each trust manager that is an
     * AnyConnectTrustManager so they share the same service handle.
     */
    private void setNcss(INetworkComponentSupportService ncss) {

        if (mTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager)mTrustManager).setSupportServiceInterface(ncss);
        }

        if ((mStrictTrustManager != null) && (mStrictTrustManager instanceof AnyConnectTrustManager)) {
            ((AnyConnectTrustManager)mStrictTrustManager).setSupportServiceInterface(ncss);
        }

        if ((mServerStrictTrustManager != null) && (mServerStrictTrustManager instanceof AnyConnectTrustManager)) {
            ((AnyConnectTrustManager)mServerStrictTrustManager).setSupportServiceInterface(ncss);
        }
    }

    /**
     * bindService only requests the connection, and the interface arrives later through
     * mServiceConnection. The setNcss call at the end of initialize covers the case where it is
     * already present.
     */
    private AnyConnectSslUtil(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("invalid null context passed");
        }

        Intent startIntent = new Intent(context,
                NetworkComponentHostService.class);
        startIntent.setAction(INetworkComponentSupportService.class.getName());
        boolean stat = context.bindService(startIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // A failed bind is only logged. Prompt mode still works, but strict mode will throw
        // IllegalStateException because mNCSS stays null, and getStrictSocketFactory does not
        // catch that exception.
        if (stat == false) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "bindService failed");
        }

        initialize(context);
    }

    private void initialize(Context context) {
        mContext = context;

        // New instances on every call, so earlier trust managers stop receiving setNcss and
        // notifyCertPromptResult updates.
        mTrustManager = new AnyConnectTrustManager(mContext,TrustMode.PROMPT);
        mStrictTrustManager = new AnyConnectTrustManager(mContext,TrustMode.STRICT);
        mServerStrictTrustManager = new AnyConnectTrustManager(mContext,TrustMode.SERVER_ONLY_STRICT);

        // The main context trusts through the prompt manager alone and is given no key managers,
        // so it presents no client certificate; the null SecureRandom means the default one is
        // used.
        TrustManager[] trustManagers = new TrustManager[] { mTrustManager };

        try {
            mSslContext = SSLContext.getInstance("TLS");
            mSslContext.init(null, trustManagers, null);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected NoSuchAlgorithmException when creating SSL context", e);
        } catch (KeyManagementException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected KeyManagementException when initializing SSL context", e);
        }

        mRestrictedSocketFactory = new RestrictedCipherSocketFactory(mSslContext);
        // Process-wide side effect: every later HttpsURLConnection without its own factory uses
        // these restricted prompt-mode sockets.
        HttpsURLConnection.setDefaultSSLSocketFactory(mRestrictedSocketFactory);

        // Gives the newly created trust managers whatever service interface is already connected.
        setNcss(mNCSS);
    }

    /**
     * Asks the service for the device-admin client certificates as a PKCS12 blob, loads it into a
     * keystore and turns it into key managers. These are paired with the strict trust manager, so
     * this context both presents a client certificate and verifies the server strictly. The same
     * password string goes to the service request, the keystore load and the key manager init, so
     * all three must stay in step.
     */
    private void createStrictSslContext() throws KeyStoreException, RemoteException, IOException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
            KeyManagementException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ByteArrayParcel arr = new ByteArrayParcel();
        String password = "";

        if (mNCSS == null) {
            throw new IllegalStateException("Service disconnected");
        }

        NCHSReturnCodeParcel ncssRet = mNCSS.GetDeviceAdminPKCS12ClientCertificates(
                password, arr);

        // Any return code other than completed becomes an IllegalStateException, which escapes the
        // checked-exception handlers in getStrictSocketFactory.
        if (ncssRet.getCode() != NCHSReturnCode.RESULT_OPERATION_COMPLETED) {
            AppLog.logDebugBuildDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Error retrieving device admin certs from NCSS");
            throw new IllegalStateException("No device admin certificates installed when requesting mutual strict auth");
        }

        ks.load(new ByteArrayInputStream(arr.getPayload()), password.toCharArray());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        kmf.init(ks, password.toCharArray());

        TrustManager trustAllCerts[] = new TrustManager[] { mStrictTrustManager };

        mStrictSslContext = SSLContext.getInstance("TLS");
        mStrictSslContext.init(kmf.getKeyManagers(), trustAllCerts, null);

        // The factory is assigned last, after the context has been initialized with both key and
        // trust managers.
        mStrictRestrictedSocketFactory = new RestrictedCipherSocketFactory(mStrictSslContext);
    }

    /**
     * Server-only strict context: it verifies the server through the server-strict trust manager
     * but has no key managers, so it presents no client certificate and makes no service call.
     */
    private void createServerStrictSslContext() throws KeyStoreException, RemoteException,
            IOException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, KeyManagementException {

        TrustManager trustAllCerts[] = new TrustManager[] { mServerStrictTrustManager };

        mServerStrictSslContext = SSLContext.getInstance("TLS");
        mServerStrictSslContext.init(null, trustAllCerts, null);

        mServerStrictRestrictedSocketFactory = new RestrictedCipherSocketFactory(mServerStrictSslContext);
    }

    /**
     * Double-checked locking: only the first successful call uses context. If that call passes
     * null, the constructor throws and sInstance stays null, so a later call can try again.
     */
    public static AnyConnectSslUtil getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (AnyConnectSslUtil.class) {
                if (sInstance == null) {
                    sInstance = new AnyConnectSslUtil(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Because initialize replaces the trust managers, strict contexts rebuilt after this call use
     * the new strict managers and fetch the certificates from the service again.
     */
    public void clearSSLContext() {
        /* Set this to null so that next time strict SSL context needs to be used it'll be retrieved again */
        mStrictSslContext = null;
        mServerStrictSslContext = null;

        /* Recreate the main TLS context */
        initialize(mContext);
    }

    /**
     * Returns the current prompt-mode factory; a caller that holds it across clearSSLContext keeps
     * the old context.
     */
    public SSLSocketFactory getSocketFactory() {
        return mRestrictedSocketFactory;
    }

    /**
     * AnyConnectTrustManager also serves as the HostnameVerifier, so the trust manager for the
     * mode is returned directly; an unknown mode is logged and yields null.
     */
    public synchronized HostnameVerifier getHostnameVerifier(TrustMode mode) {
        AnyConnectTrustManager TrustManager = null;

        switch(mode) {
        case PROMPT:
            TrustManager = (AnyConnectTrustManager) mTrustManager;
            break;

        case SERVER_ONLY_STRICT:
            TrustManager = (AnyConnectTrustManager) mServerStrictTrustManager;
            break;

        case STRICT:
            TrustManager = (AnyConnectTrustManager) mStrictTrustManager;
            break;

        default:
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unknown trust mode");
        }

        return TrustManager;
    }

    /**
     * Builds the strict context on first use. Every checked failure is logged and returns null, so
     * callers must handle null. Failures before the context is assigned leave mStrictSslContext
     * null, so the next call tries again.
     */
    public synchronized SSLSocketFactory getStrictSocketFactory() {
        AppLog.dt("getStrictSocketFactory");
        if (mStrictSslContext == null) {
            try {
                AppLog.dt("getStrictSocketFactory creating new context");
                createStrictSslContext();
            } catch (UnrecoverableKeyException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected UnrecoverableKeyException calling createStrictSslContext", e);
                return null;
            } catch (KeyManagementException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyManagementException calling createStrictSslContext", e);
                return null;
            } catch (KeyStoreException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyStoreException calling createStrictSslContext", e);
                return null;
            } catch (RemoteException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected RemoteException calling createStrictSslContext", e);
                return null;
            } catch (NoSuchAlgorithmException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected NoSuchAlgorithmException calling createStrictSslContext", e);
                return null;
            } catch (CertificateException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected CertificateException calling createStrictSslContext", e);
                return null;
            } catch (IOException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected IOException calling createStrictSslContext", e);
                return null;
            }
        }
        return mStrictRestrictedSocketFactory;
    }

    /**
     * Same lazy pattern as getStrictSocketFactory, but it builds the server-only strict context
     * and returns null on any checked failure.
     */
    public synchronized SSLSocketFactory getServerStrictSocketFactory() {
        if (mServerStrictSslContext == null) {
            try {
                createServerStrictSslContext();
            } catch (UnrecoverableKeyException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected UnrecoverableKeyException calling createStrictSslContext", e);
                return null;
            } catch (KeyManagementException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyManagementException calling createStrictSslContext", e);
                return null;
            } catch (KeyStoreException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected KeyStoreException calling createStrictSslContext", e);
                return null;
            } catch (RemoteException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected RemoteException calling createStrictSslContext", e);
                return null;
            } catch (NoSuchAlgorithmException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected NoSuchAlgorithmException calling createStrictSslContext", e);
                return null;
            } catch (CertificateException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected CertificateException calling createStrictSslContext", e);
                return null;
            } catch (IOException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected IOException calling createStrictSslContext", e);
                return null;
            }
        }
        return mServerStrictRestrictedSocketFactory;
    }

    /**
     * The user's answer goes to all three trust managers, whichever one raised the prompt.
     */
    public void notifyCertPromptResult(boolean userAccepted) {
        if (mTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager)mTrustManager).notifyCertPromptResult(userAccepted);
        }

        if (mStrictTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager)mStrictTrustManager).notifyCertPromptResult(userAccepted);
        }

        if (mServerStrictTrustManager instanceof AnyConnectTrustManager) {
            ((AnyConnectTrustManager)mServerStrictTrustManager).notifyCertPromptResult(userAccepted);
        }
    }

    /**
     * Draws PASSWORD_BYTE_LENGTH bytes from the shared SecureRandom and returns them as a hex
     * string produced by ByteUtils.
     */
    private static String generateRandomPassword() {
        byte[] randomPassword = new byte[PASSWORD_BYTE_LENGTH];
        mRandom.nextBytes(randomPassword);
        String passwordStr = ByteUtils.bytesToHexString(randomPassword);
        return passwordStr;
    }
}
