/*
 * Drives the strict TLS socket factory end to end against a loopback server that demands a client
 * certificate. setUp binds the NCHS support service and idles the main looper so mNcss is set
 * before each test, and tearDown unbinds after it. The test imports a client PKCS12 and a root
 * into that service, completes a handshake through the strict factory, then deletes the
 * certificate and clears the SSL context to show the strict factory is refused afterwards.
 */
package com.cisco.anyconnect.common;

import static com.cisco.android.nchs.support.TestCertificates.chainOf;
import static com.cisco.android.nchs.support.TestCertificates.issue;
import static com.cisco.android.nchs.support.TestCertificates.newKey;
import static com.cisco.android.nchs.support.TestCertificates.pkcs12;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.CertOpCode;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSCertStore;
import com.cisco.android.nchs.aidl.NCHSCertStoreParcel;
import com.cisco.android.nchs.support.CertificateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS helper's strict mode against a loopback server: the device-admin client certificate
 * comes from NCHS's client store and the server is checked by NCHS.
 */
@RunWith(RobolectricTestRunner.class)
public class AnyConnectSslUtilTest {
    private static final String HOST = "vpn.example.com";

    private Application mContext;
    /**
     * Set by mConnection when the bind completes and cleared on disconnect; null until setUp's
     * looper idle delivers the callback.
     */
    private INetworkComponentSupportService mNcss;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mNcss = INetworkComponentSupportService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mNcss = null;
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(INetworkComponentSupportService.class.getName());
        intent.setClassName(mContext, NetworkComponentHostService.class.getName());
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // bindService only queues the connection; idling the main looper runs onServiceConnected
        // so the test body can use mNcss.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        mContext.unbindService(mConnection);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A loopback TLS server with the given key and chain that asks for a client certificate issued by root. */
    private static SSLServerSocket tlsServer(KeyPair key, X509Certificate[] chain, X509Certificate root) throws Exception {
        // One in-memory store feeds both managers: its key entry gives the server's identity and
        // its root certificate entry gives the trust manager that checks client chains.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", key.getPrivate(), new char[0], chain);
        keys.setCertificateEntry("root", root);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 picks any free port, read back later with getLocalPort; a backlog of 1 fits the
        // single connection the test makes, and binding to loopback keeps it off other interfaces.
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // With client authentication required, the handshake cannot complete unless the strict
        // factory supplies the client certificate from the imported PKCS12.
        server.setNeedClientAuth(true);
        return server;
    }

    @Test
    public void deviceAdminPkcs12SignsTheStrictHandshakeUntilDeleted() throws Exception {
        final String group = "mdm";
        final String tag = CertificateManager.CERTIFICATE_ADMIN_CLIENT_TAG;
        final NCHSCertStoreParcel anyconnect = new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT);
        KeyPair rootKey = newKey();
        X509Certificate root = issue("Test Root", rootKey, null, null);
        KeyPair serverKey = newKey();
        X509Certificate server = issue(HOST, serverKey, root, rootKey);
        KeyPair clientKey = newKey();
        X509Certificate client = issue("client.example.com", clientKey, root, rootKey);
        // The bundle holds the client key with the chain client then root, under the password
        // secret.
        byte[] p12 = pkcs12(clientKey, new X509Certificate[] {client, root}, "secret");

        // Results come back as CertOpCode ordinals; the wrong password must fail before the right
        // one succeeds with the same bytes, group and tag.
        assertEquals(CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal(),
                mNcss.ImportPKCS12ClientCertificates(anyconnect, p12, "wrong", null, null, group, tag));
        assertEquals(CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal(),
                mNcss.ImportPKCS12ClientCertificates(anyconnect, p12, "secret", null, null, group, tag));
        // The first DER certificate returned for the group and tag must be the client leaf, not
        // the root.
        assertArrayEquals(client.getEncoded(), mNcss.GetACCerts(true, group, tag).getDerEncodedCerts().get(0));
        // Gives NCHS the root that issued the server's certificate, under the VPN tag; the result
        // is not checked.
        mNcss.ImportServerCertificateChain(anyconnect, chainOf(root), null, CertificateManager.CERTIFICATE_VPN_TAG);

        final AnyConnectSslUtil ssl = AnyConnectSslUtil.getInstance(mContext);
        // Lets anything getInstance posted to the main looper run before the strict factory is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        final SSLServerSocket listener = tlsServer(serverKey, new X509Certificate[] {server, root}, root);
        // The server writes one byte, 7, then reads one back; a handshake or IO error there is
        // held by the task.
        FutureTask<Integer> served = new FutureTask<Integer>(() -> {
            try (Socket s = listener.accept()) {
                s.getOutputStream().write(7);
                return s.getInputStream().read();
            }
        });
        new Thread(served).start();
        try (Socket socket = ssl.getStrictSocketFactory().createSocket(
                InetAddress.getLoopbackAddress().getHostAddress(), listener.getLocalPort())) {
            assertEquals(7, socket.getInputStream().read());
        }
        // get rethrows a server-side failure, so a handshake the server rejected also fails the
        // test.
        served.get();
        listener.close();

        assertTrue(mNcss.deleteCertificates(group, tag, null, anyconnect));
        assertTrue(mNcss.GetACCerts(true, group, tag).getDerEncodedCerts().isEmpty());
        // Once the certificate is deleted and the context cleared, asking for the strict factory
        // must throw IllegalStateException.
        ssl.clearSSLContext();
        assertThrows(IllegalStateException.class, () -> ssl.getStrictSocketFactory());
    }
}
