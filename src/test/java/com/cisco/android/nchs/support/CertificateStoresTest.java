/*
 * Robolectric tests that bind NetworkComponentHostService with the INetworkComponentSupportService
 * action and drive its certificate calls. They cover chain checks against the AnyConnect store,
 * imports grouped by tag and group name, and system-store imports and picks that run through
 * activities. setUp binds and idles the main looper so the connection callback sets mNcss before
 * any test runs, then issues a fresh root and a client certificate signed by it. Calls that wait
 * on screens go through fromOtherThread while the test pumps the looper. importToSystemStore plays
 * by hand each screen NCHS starts and feeds the import screen's result back to the proxy.
 */
package com.cisco.android.nchs.support;

import static com.cisco.android.nchs.support.TestCertificates.chainOf;
import static com.cisco.android.nchs.support.TestCertificates.issue;
import static com.cisco.android.nchs.support.TestCertificates.newKey;
import static com.cisco.android.nchs.support.TestCertificates.pkcs12;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The certificate stores as the app reaches them: NCHS bound with the support service's action.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateStoresTest {
    /**
     * The subject name of the server certificates issued in the tests, so verifying for this name
     * passes once the root is trusted, and verifying for any other name is a mismatch.
     */
    private static final String HOST = "vpn.example.com";
    /**
     * Store selectors reused across tests; ANYCONNECT is the app's own store, SYSTEM is the
     * platform store that normally needs the user's approval.
     */
    private static final NCHSCertStoreParcel ANYCONNECT = new NCHSCertStoreParcel(NCHSCertStore.ANYCONNECT);
    private static final NCHSCertStoreParcel SYSTEM = new NCHSCertStoreParcel(NCHSCertStore.SYSTEM);

    private Application mContext;
    private INetworkComponentSupportService mNcss;

    /**
     * mNcss is set only when the main looper delivers this callback, so it stays null until setUp
     * has idled once after bindService.
     */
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

    /**
     * Issued anew in each setUp: mRoot is self-signed (no issuer passed) and mClient is signed by
     * mRootKey, so mRoot is the anchor of the client's chain.
     */
    private KeyPair mRootKey;
    private X509Certificate mRoot;
    private KeyPair mClientKey;
    private X509Certificate mClient;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The action names the support interface while the class names the host service; the tests
        // rely on that action making the host service return the support binder.
        Intent intent = new Intent(INetworkComponentSupportService.class.getName());
        intent.setClassName(mContext, NetworkComponentHostService.class.getName());
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Without this idle the bind is not delivered and mNcss would still be null in the first
        // test step.
        idle();

        mRootKey = newKey();
        mRoot = issue("Test Root", mRootKey, null, null);
        mClientKey = newKey();
        mClient = issue("client.example.com", mClientKey, mRoot, mRootKey);
    }

    @After
    public void tearDown() {
        // Idling after unbinding lets the unbind reach the service before the next test binds a
        // new connection.
        mContext.unbindService(mConnection);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls NCHS from another thread, as a caller in another process does, while the main looper runs. */
    private <T> T fromOtherThread(Callable<T> call) throws Exception {
        // The main looper only runs when the test thread idles it, so a call that waits for work
        // posted to that looper could never return if made on the test thread itself.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // No timeout: the loop pumps every 10 ms until the call ends; an exception thrown by the
        // call is rethrown by task.get wrapped in an ExecutionException.
        while (!task.isDone()) {
            idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    /**
     * Imports the client's PKCS12 (no password) to the system store under the given name, runs the
     * screens NCHS starts, and returns the reply NCHS hands to the caller's service.
     */
    private Intent importToSystemStore(String name) throws Exception {
        // An empty password, the case the later system import and the safe-store test both pass.
        final byte[] pkcs12 = pkcs12(mClientKey, new X509Certificate[] {mClient}, "");
        // The package is set to this app and the receiver type marks it as a service intent, so
        // NCHS's reply shows up among started services, where the loop below finds it by action.
        final Intent reply = new Intent("com.example.CERT_IMPORTED").setPackage(mContext.getPackageName())
                .putExtra("KEY_RECEIVER_TYPE", "KEY_RECEIVER_TYPE_SERVICE");
        // The result is boxed by fromOtherThread, hence the int cast; the call returns at once
        // with the waiting-on-user code because the import still needs the screens started below.
        assertEquals(CertOpCode.RESULT_CERTIFICATE_IMPORT_INITIATED_WAITING_ON_USER.ordinal(), (int) fromOtherThread(
                () -> mNcss.ImportPKCS12ClientCertificates(SYSTEM, pkcs12, "", name, reply, null, CertificateManager.CERTIFICATE_VPN_TAG)));

        // NCHS starts its proxy, which starts the import screen for a result; the system installer answers that screen.
        NCHSProxyActivity proxy = Robolectric.buildActivity(NCHSProxyActivity.class,
                shadowOf(mContext).getNextStartedActivity()).setup().get();
        // The proxy does not import itself; it starts the import screen for a result and waits for
        // it.
        ShadowActivity.IntentForResult forImport = shadowOf(proxy).getNextStartedActivityForResult();
        ImportCertToSystemActivity screen = Robolectric.buildActivity(ImportCertToSystemActivity.class, forImport.intent).setup().get();
        idle();
        // The screen finishes on its own once the system installer has answered, which is what
        // lets its result code and intent be read.
        assertTrue(screen.isFinishing());
        // Handing the screen's result to the proxy is what makes NCHS send the reply intent to the
        // caller.
        shadowOf(proxy).receiveResult(forImport.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();

        // Each call to getNextStartedService removes one intent, so this scan drains the queue and
        // returns the first intent whose action matches the reply's; other started services are
        // skipped.
        for (Intent started; null != (started = shadowOf(mContext).getNextStartedService()); ) {
            if (reply.getAction().equals(started.getAction())) {
                return started;
            }
        }
        // Null when NCHS never started the reply, which makes the callers' next read fail.
        return null;
    }

    @Test
    public void serverChainVerifiesForItsHostOnceItsRootIsImported() throws Exception {
        // The chain is the server certificate followed by mRoot; before the import mRoot is in no
        // store, hence untrusted.
        CertificateChain chain = chainOf(issue(HOST, newKey(), mRoot, mRootKey), mRoot);
        assertEquals(CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE, mNcss.VerifyServerCertificateChainForHostname(chain, HOST));

        // Only the root is imported, with a null group, and that alone is enough to make the whole
        // chain verify.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED,
                mNcss.ImportServerCertificateChain(ANYCONNECT, chainOf(mRoot), null, CertificateManager.CERTIFICATE_VPN_TAG).getCode());
        assertEquals(CertificateManager.RESULT_GOOD, mNcss.VerifyServerCertificateChainForHostname(chain, HOST));
        assertEquals(CertificateManager.RESULT_CONFIRM_NAME_MISMATCH, mNcss.VerifyServerCertificateChainForHostname(chain, "other.example.com"));
    }

    /**
     * The same root imported under two group names: the second import reports that it already
     * exists yet still records the certificate for knox_b, as the later lookups show.
     */
    @Test
    public void certificateOfTwoGroupsStaysUntilBothAreDeleted() throws Exception {
        String tag = CertificateManager.CERTIFICATE_MDM_PROVISIONED_TAG;
        mNcss.ImportServerCertificateChain(ANYCONNECT, chainOf(mRoot), "knox_a", tag);
        assertEquals(NCHSReturnCode.RESULT_CERTIFICATE_ALREADY_EXISTS,
                mNcss.ImportServerCertificateChain(ANYCONNECT, chainOf(mRoot), "knox_b", tag).getCode());

        // Leaving one group removes nothing from the store while the other still lists it.
        assertFalse(mNcss.deleteCertificates("knox_a", tag, null, ANYCONNECT));
        // Per-group listing: knox_a no longer lists the root while knox_b still returns its DER
        // bytes.
        assertTrue(mNcss.GetACCerts(false, "knox_a", tag).getDerEncodedCerts().isEmpty());
        assertArrayEquals(mRoot.getEncoded(), mNcss.GetACCerts(false, "knox_b", tag).getDerEncodedCerts().get(0));

        // True only now, when the last group that listed the certificate lets go of it and it
        // leaves the store.
        assertTrue(mNcss.deleteCertificates("knox_b", tag, null, ANYCONNECT));
        assertTrue(mNcss.GetAliasList(tag).isEmpty());
        // The check after removal uses a newly issued leaf under the same root and is untrusted
        // again, showing the root itself is gone.
        assertEquals(CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE,
                mNcss.VerifyServerCertificateChainForHostname(chainOf(issue(HOST, newKey(), mRoot, mRootKey), mRoot), HOST));
    }

    @Test
    public void systemStoreImportReportsItsResultThroughTheActivity() throws Exception {
        // The reply's KEY_RETURN_CODE extra is itself an Intent carrying the boolean import
        // result.
        Intent reported = importToSystemStore("client");

        Intent result = reported.getParcelableExtra("KEY_RETURN_CODE");
        assertTrue(result.getBooleanExtra(SystemCertificateManager.KEY_CERT_IMPORT_RESULT, false));
        assertTrue(mNcss.isCertificateInstalled("client", SYSTEM));
        assertFalse(mNcss.isCertificateInstalled("other", SYSTEM));
    }

    @Test
    public void clientCertificatePickedFromTheSystemStoreReachesTheCallback() throws Exception {
        importToSystemStore("client");
        // One-element arrays because the anonymous callback can only write to effectively final
        // locals; it runs on a binder call, not on the test thread.
        final NCHSReturnCodeParcel[] code = new NCHSReturnCodeParcel[1];
        final byte[][] hash = new byte[1][];
        IImportClientCertCB callback = new IImportClientCertCB.Stub() {
            @Override
            public void OnImportCompleted(NCHSReturnCodeParcel result, byte[] certHash) {
                code[0] = result;
                hash[0] = certHash;
            }
        };

        // The call only starts the pick and returns completed; the certificate's hash arrives
        // later through the callback.
        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, mNcss.RequestClientCertFromSystem(callback).getCode());
        // The screen NCHS starts asks the system chooser; the user picks the one credential installed.
        Robolectric.buildActivity(ImportCertFromSystemActivity.class, shadowOf(mContext).getNextStartedActivity()).setup();
        // At most 500 rounds of 10 ms, about five seconds, pumping the looper so the chooser's
        // answer is delivered; code[0] stays null on timeout and the next assert fails.
        for (int i = 0; null == code[0] && i < 500; i++) {
            idle();
            Thread.sleep(10);
        }

        assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code[0].getCode());
        // The hash handed back is VpnCertificate's hash of the picked certificate's DER, the
        // client imported above.
        assertArrayEquals(new VpnCertificate(mClient.getEncoded()).GetHash(), hash[0]);
    }

    @Test
    public void safeStoreInstallsAndRemovesWithoutAskingTheUser() throws Exception {
        // With the safe store active, system-store imports and deletes go through without any
        // screen, unlike importToSystemStore.
        mNcss.SafeActivated();
        ByteArrayParcel der = new ByteArrayParcel();
        der.setPayload(mRoot.getEncoded());

        assertEquals(CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal(),
                mNcss.ImportServerCertificate(SYSTEM, der, "root", null, null, CertificateManager.CERTIFICATE_VPN_TAG));
        // No activity was started, so the import needed no user answer.
        assertNull(shadowOf(mContext).getNextStartedActivity());
        assertTrue(mNcss.isCertificateInstalled("root", SYSTEM));
        assertTrue(mNcss.deleteCertificate(null, null, "root", SYSTEM));
        assertFalse(mNcss.isCertificateInstalled("root", SYSTEM));
    }

    @Test
    public void safeStoreInstallsAClientBundleThatHasNoPassword() throws Exception {
        // Same empty-password bundle as importToSystemStore, but the password is passed as null
        // here and the import still succeeds.
        mNcss.SafeActivated();
        byte[] pkcs12 = pkcs12(mClientKey, new X509Certificate[] {mClient}, "");

        assertEquals(CertOpCode.RESULT_CERTIFICATE_OPERATION_SUCCESS.ordinal(),
                mNcss.ImportPKCS12ClientCertificates(SYSTEM, pkcs12, null, "client", null, null, CertificateManager.CERTIFICATE_VPN_TAG));
        assertTrue(mNcss.isCertificateInstalled("client", SYSTEM));
    }
}
