/*
 * Checks file signatures with FileVerifier and the VerifySignFile reader, using assets shipped
 * with the app after copying them into its files directory. One test verifies the native component
 * archive and the agent unpacked from it, then flips one bit of the archive. Another checks
 * busybox against the signature it carries itself, then appends to the file. A third signs a short
 * shell script with a fresh key and feeds it through VerifySignFile. The last builds a signature
 * file from another key, and also passes the archive as its own catalog.
 */
package com.cisco.anyconnect.vpn.android.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cisco.android.filesignerlib.CodeSignTlv;
import com.cisco.android.nchs.codesign.JavaLogger;
import com.cisco.android.nchs.codesign.VerifySignFile;
import com.cisco.anyconnect.vpn.android.ui.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Code signature checks of the stand-in native component that the build signs (stubs/build), made
 * the way the app makes them: FileVerifier with the signature file as its catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeSignatureTest {
    /**
     * Path under Globals.getNativeAssetsPath(); the tests add .zip for the archive and .sign for
     * its signature.
     */
    private static final String ARCHIVE = "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie";

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates missing parent directories and overwrites an existing destination, so tests can
     * reuse the same file names.
     */
    private File copyAsset(String asset, File dest) throws Exception {
        dest.getParentFile().mkdirs();
        try (InputStream in = mContext.getAssets().open(asset)) {
            Files.copy(in, dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    // As NetworkComponentHostService.isArchiveTrusted and ComponentManifest check a file.
    private static boolean verify(File data, File catalog) throws Exception {
        return new FileVerifier.Builder(data.getAbsolutePath()).setCatalog(catalog).build().verify();
    }

    @Test
    public void signedComponentVerifiesAndTamperedArchiveIsRefused() throws Exception {
        File zip = copyAsset(Globals.getNativeAssetsPath() + ARCHIVE + ".zip", new File(mContext.getFilesDir(), "c.zip"));
        File sign = copyAsset(Globals.getNativeAssetsPath() + ARCHIVE + ".sign", new File(mContext.getFilesDir(), "c.sign"));
        // The unaltered archive must pass against its signature file before it is tampered with.
        assertTrue(verify(zip, sign));

        // The agent inside, against the signature its services.xml names.
        File dir = new File(mContext.getFilesDir(), "component");
        dir.mkdirs();
        // Unpacks every entry flat into dir under its own name; Files.copy without options fails
        // if the target already exists.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                Files.copy(zis, new File(dir, e.getName()).toPath());
            }
        }
        assertTrue(verify(new File(dir, "vpnagentd"), new File(dir, "vpnagentd.sign")));

        // Reads the byte at the middle offset and writes it back with its lowest bit flipped; for
        // a 1000-byte file that is offset 500. The second seek is needed because read() moved the
        // pointer on by one.
        try (RandomAccessFile raf = new RandomAccessFile(zip, "rw")) {
            raf.seek(raf.length() / 2);
            int b = raf.read();
            raf.seek(raf.length() / 2);
            raf.write(b ^ 1);
        }
        assertFalse(verify(zip, sign));
    }

    @Test
    public void busyboxIsCheckedAgainstItsAssetSignature() throws Exception {
        // As BusyBoxProcessKiller and ProcessUtils check the installed busybox.
        String path = Globals.GetBusyboxPath(mContext);
        copyAsset(Globals.getNativeAssetsBinPath() + File.separator + "busybox", new File(path));
        // The signature is carried in the file itself: isFileSigned finds it, and getFileSignature
        // supplies it as the catalog.
        assertTrue(FileVerifier.isFileSigned(path));
        FileVerifier verifier = new FileVerifier.Builder(path).setCatalog(FileVerifier.getFileSignature(path)).build();
        assertTrue(verifier.verify());

        // Append mode leaves the signed bytes in place and adds more after them, and the verifier
        // built earlier must now fail.
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write("rm -rf /\n".getBytes());
        }
        assertFalse(verifier.verify());
    }

    @Test
    public void shortShellScriptIsHashedWhole() throws Exception {
        // A script whose BASH_BASE_SIZE of zero says that the signature covers the whole file, checked
        // in the order FileVerifier takes with a separate signature file.
        File script = new File(mContext.getFilesDir(), "start.sh");
        Files.write(script.toPath(), "#!/bin/sh\nBASH_BASE_SIZE=0x00000000\necho ready\n".getBytes());
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        // The signature covers every byte of the script as written, with a fresh RSA key.
        s.update(Files.readAllBytes(script.toPath()));
        byte[] signature = s.sign();

        VerifySignFile signFile = new VerifySignFile(new JavaLogger());
        signFile.SetTlv(new CodeSignTlv(new JavaLogger()));
        signFile.open(script.getAbsolutePath());
        Signature verify = Signature.getInstance("SHA1withRSA");
        verify.initVerify(keys.getPublic());
        // The Signature object is only fed here; verify(signature) below passes only if the bytes
        // the reader added match the bytes that were signed.
        assertTrue(signFile.addFileContentsToSignatureHash(verify));
        assertTrue(verify.verify(signature));
    }

    @Test
    public void signatureByAnotherSignerOrNoSignatureStructureIsRefused() throws Exception {
        File zip = copyAsset(Globals.getNativeAssetsPath() + ARCHIVE + ".zip", new File(mContext.getFilesDir(), "c.zip"));
        byte[] data = Files.readAllBytes(zip.toPath());

        // A signature that is good for its own certificate, but that certificate is not codeSign.der.
        File store = new File(mContext.getFilesDir(), "other.p12");
        // Runs the JDK's keytool to make a PKCS#12 store holding a one-day RSA-2048 key pair; its
        // output is drained so that the process cannot block on a full pipe, and exit code 0 is
        // required.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "pkcs12", "-storepass", "password", "-alias", "other",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "1", "-dname", "CN=Other signer")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertTrue(keytool.waitFor() == 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "password".toCharArray());
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        // Signs the same archive bytes with this key, so the signer is the only thing that differs
        // from the shipped signature.
        s.initSign((PrivateKey) ks.getKey("other", "password".toCharArray()));
        s.update(data);
        byte[] signature = s.sign();
        byte[] cert = ks.getCertificate("other").getEncoded();

        // The layout that the stand-in signer writes: certificate record, then signature record for type 100.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each record is a short type followed by an int length; the signature record's length
        // counts its 2-byte type as well, so a 256-byte RSA-2048 signature gives 258.
        out.writeShort(1);
        out.writeInt(cert.length);
        out.write(cert);
        out.writeShort(2);
        out.writeInt(2 + signature.length);
        out.writeShort(100);
        out.write(signature);
        File foreign = new File(mContext.getFilesDir(), "foreign.sign");
        Files.write(foreign.toPath(), bytes.toByteArray());
        // The signature matches the data and its own certificate, yet verify must return false.
        assertFalse(verify(zip, foreign));

        // A catalog that is no signature structure at all.
        assertFalse(verify(zip, zip));
    }
}
