package com.cisco.android.nchs.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import com.cisco.android.nchs.ImportCertFromSystemActivity;
import com.cisco.android.nchs.ImportCertToSystemActivity;
import com.cisco.android.nchs.NCHSProxyActivity;
import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.ByteArrayParcel;
import com.cisco.android.nchs.aidl.CertOpCode;
import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.IImportClientCertCB;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSCertStore;
import com.cisco.android.nchs.aidl.NCHSCertStoreParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.anyconnect.common.AnyConnectSslUtil;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificate stores as the app reaches them: NCHS bound with the support service's action.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateStoresTest {
    private static final String HOST = "vpn.example.com";
    private static final NCHSCertStoreParcel SYSTEM = new NCHSCertStoreParcel(NCHSCertStore.SYSTEM);
    private static final String HOST_ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();

    private Application mContext;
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

    private KeyPair mRootKey;
    private X509Certificate mRoot;
    private KeyPair mServerKey;
    private X509Certificate mServer;
    private KeyPair mClientKey;
    private X509Certificate mClient;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(INetworkComponentSupportService.class.getName());
        intent.setClassName(mContext, NetworkComponentHostService.class.getName());
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        idle();

        mRootKey = newKey();
        mRoot = issue("Test Root", mRootKey, null, mRootKey);
        mServerKey = newKey();
        mServer = issue(HOST, mServerKey, mRoot, mRootKey);
        mClientKey = newKey();
        mClient = issue("client.example.com", mClientKey, mRoot, mRootKey);
    }

    @After
    public void tearDown() {
        mContext.unbindService(mConnection);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls NCHS from another thread, as a caller in another process does, while the main looper runs. */
    private <T> T fromOtherThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    /** A certificate for cn signed by issuer (self-signed, a CA, when issuer is null). */
    private static X509Certificate issue(String cn, KeyPair key, X509Certificate issuer, KeyPair signer) throws Exception {
        X500Name subject = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), subject, key.getPublic());
        if (issuer == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, cn)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    }

    private static CertificateChain chainOf(X509Certificate... certs) throws Exception {
        CertificateChain chain = new CertificateChain();
        for (X509Certificate cert : certs) {
            chain.getDerEncodedCerts().add(cert.getEncoded());
        }
        return chain;
    }

    @Test
    public void serverChainVerifiesForItsHostOnceItsRootIsImported() throws Exception {
        CertificateChain chain = chainOf(mServer, mRoot);
        assertEquals(CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE, mNcss.VerifyServerCertificateChainForHostname(chain, HOST));

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, mNcss.ImportServerCertificateChain(
                new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT), chainOf(mRoot), null, CertificateManager.CERTIFICATE_VPN_TAG).getCode());
        assertEquals(CertificateManager.RESULT_GOOD, mNcss.VerifyServerCertificateChainForHostname(chain, HOST));
        assertEquals(CertificateManager.RESULT_CONFIRM_NAME_MISMATCH, mNcss.VerifyServerCertificateChainForHostname(chain, "other.example.com"));
    }

    /** The client's key and the chain in a PKCS12 bundle. */
    private byte[] pkcs12(X509Certificate[] chain, String password) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("client", mClientKey.getPrivate(), password.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A loopback TLS server for mServer that asks for a client certificate issued by mRoot. */
    private SSLServerSocket tlsServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", mServerKey.getPrivate(), new char[0], new X509Certificate[] {mServer, mRoot});
        keys.setCertificateEntry("root", mRoot);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        return server;
    }

    @Test
    public void deviceAdminPkcs12SignsTheStrictTlsHandshakeUntilDeleted() throws Exception {
        final String group = "mdm";
        final String tag = CertificateManager.CERTIFICATE_ADMIN_CLIENT_TAG;
        final NCHSCertStoreParcel anyconnect = new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT);
        byte[] p12 = pkcs12(new X509Certificate[] {mClient, mRoot}, "secret");

        assertEquals(CertOpCode.RESULT_CERTIFICATE_OPERATION_FAILED.ordinal(),
                mNcss.ImportPKCS12ClientCertificates(anyconnect, p12, "wrong", null, null, group, tag));
        assertEquals(CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal(),
                mNcss.ImportPKCS12ClientCertificates(anyconnect, p12, "secret", null, null, group, tag));
        assertArrayEquals(mClient.getEncoded(), mNcss.GetACCerts(true, group, tag).getDerEncodedCerts().get(0));
        mNcss.ImportServerCertificateChain(anyconnect, chainOf(mRoot), null, CertificateManager.CERTIFICATE_VPN_TAG);

        // The TLS helper's strict mode presents the imported key and checks the server through NCHS.
        AnyConnectSslUtil ssl = AnyConnectSslUtil.getInstance(mContext);
        idle();
        final SSLServerSocket server = tlsServer();
        Future<Object> served = Executors.newSingleThreadExecutor().submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(7);
                    return s.getInputStream().read();
                }
            }
        });
        try (Socket socket = ssl.getStrictSocketFactory().createSocket(HOST_ADDRESS, server.getLocalPort())) {
            assertEquals(7, socket.getInputStream().read());
        }
        served.get();
        server.close();

        assertTrue(mNcss.deleteCertificates(group, tag, null, anyconnect));
        assertTrue(mNcss.GetACCerts(true, group, tag).getDerEncodedCerts().isEmpty());
        ssl.clearSSLContext();
        assertThrows(IllegalStateException.class, () -> ssl.getStrictSocketFactory());
    }

    /**
     * Imports a PKCS12 (no password) to the system store as the client with the given name, runs the
     * screens NCHS starts, and returns the reply NCHS hands to the caller's service.
     */
    private Intent importToSystemStore(final byte[] pkcs12, final String name) throws Exception {
        final Intent reply = new Intent("com.example.CERT_IMPORTED").setPackage(mContext.getPackageName())
                .putExtra("KEY_RECEIVER_TYPE", "KEY_RECEIVER_TYPE_SERVICE");
        assertEquals(CertOpCode.RESULT_CERTIFICATE_IMPORT_INITIATED_WAITING_ON_USER.ordinal(), (int) fromOtherThread(
                () -> mNcss.ImportPKCS12ClientCertificates(SYSTEM, pkcs12, "", name, reply, null, CertificateManager.CERTIFICATE_VPN_TAG)));

        // NCHS starts its proxy, which starts the import screen for a result; the system installer answers that screen.
        NCHSProxyActivity proxy = Robolectric.buildActivity(NCHSProxyActivity.class,
                shadowOf(mContext).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult forImport = shadowOf(proxy).getNextStartedActivityForResult();
        ImportCertToSystemActivity screen = Robolectric.buildActivity(ImportCertToSystemActivity.class, forImport.intent).setup().get();
        idle();
        assertTrue(screen.isFinishing());
        shadowOf(proxy).receiveResult(forImport.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();

        for (Intent started; null != (started = shadowOf(mContext).getNextStartedService()); ) {
            if (reply.getAction().equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void systemStoreImportReportsItsResultThroughTheActivity() throws Exception {
        Intent reported = importToSystemStore(pkcs12(new X509Certificate[] {mClient}, ""), "client");

        Intent result = reported.getParcelableExtra("KEY_RETURN_CODE");
        assertTrue(result.getBooleanExtra(SystemCertificateManager.KEY_CERT_IMPORT_RESULT, false));
        assertTrue(mNcss.isCertificateInstalled("client", SYSTEM));
        assertFalse(mNcss.isCertificateInstalled("other", SYSTEM));
    }

    @Test
    public void clientCertificatePickedFromTheSystemStoreReachesTheCallback() throws Exception {
        importToSystemStore(pkcs12(new X509Certificate[] {mClient}, ""), "client");

        final NCHSReturnCodeParcel[] code = new NCHSReturnCodeParcel[1];
        final byte[][] hash = new byte[1][];
        IImportClientCertCB callback = new IImportClientCertCB.Stub() {
            @Override
            public void OnImportCompleted(NCHSReturnCodeParcel result, byte[] certHash) {
                code[0] = result;
                hash[0] = certHash;
            }
        };
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, mNcss.RequestClientCertFromSystem(callback).getCode());
        // The screen NCHS starts asks the system chooser; the user picks the one credential installed.
        Robolectric.buildActivity(ImportCertFromSystemActivity.class,
                shadowOf(mContext).getNextStartedActivity()).setup();
        for (int i = 0; null == code[0] && i < 500; i++) {
            idle();
            Thread.sleep(10);
        }

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code[0].getCode());
        assertArrayEquals(new VpnCertificate(mClient.getEncoded()).GetHash(), hash[0]);
    }

    @Test
    public void safeStoreInstallsAndRemovesWithoutAskingTheUser() throws Exception {
        mNcss.SafeActivated();
        ByteArrayParcel der = new ByteArrayParcel();
        der.setPayload(mRoot.getEncoded());

        assertEquals(CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal(),
                mNcss.ImportServerCertificate(SYSTEM, der, "root", null, null, CertificateManager.CERTIFICATE_VPN_TAG));
        assertNull(shadowOf(mContext).getNextStartedActivity());
        assertTrue(mNcss.isCertificateInstalled("root", SYSTEM));
        assertTrue(mNcss.deleteCertificate(null, null, "root", SYSTEM));
        assertFalse(mNcss.isCertificateInstalled("root", SYSTEM));
    }
}
