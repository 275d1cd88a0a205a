// Build-time program (not part of the app): stands in for the maker's signed native component
// and its signer. It writes, into the folder aapt packages as assets:
//   codeSign.der                                   the signer certificate the app trusts
//   <abi>/bin/busybox, <abi>/bin/busybox.codesign  the busybox stand-in and its signature
//   <abi>/NativeComponentArchives/vpnagentd/anyconnect_native_component[_pie].zip and .sign
//                                                  the component (services.xml, vpnagentd and
//                                                  vpnagentd.sign) and its signature
//   l10n.zip                                       the default localization package
// for the abis armeabi and x86. The key pair comes from a keystore made in the same build step.
// A signature file has the layout that com.cisco.android.filesignerlib.CodeSignTlv reads:
// records of tag (2 bytes) | length (4 bytes) | value, big-endian; tag 1 = certificate (DER),
// tag 2 = file type 100 (2 bytes) + SHA1withRSA signature of the whole file.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SignedAssets {
    private static final short TAG_CERTIFICATE = 1;
    private static final short TAG_SIGNATURE = 2;
    private static final short FILE_TYPE = 100;

    private static PrivateKey sKey;
    private static byte[] sCert;

    /** Arguments: source folder (stubs/build/native), assets folder, keystore, its password, key alias. */
    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]);
        Path assets = Paths.get(args[1]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[2]))) {
            ks.load(in, args[3].toCharArray());
        }
        sKey = (PrivateKey) ks.getKey(args[4], args[3].toCharArray());
        sCert = ks.getCertificate(args[4]).getEncoded();

        write(assets, "codeSign.der", sCert);

        byte[] busybox = Files.readAllBytes(src.resolve("busybox"));
        byte[] agent = Files.readAllBytes(src.resolve("vpnagentd"));
        Map<String, byte[]> component = new LinkedHashMap<String, byte[]>();
        component.put("services.xml", Files.readAllBytes(src.resolve("services.xml")));
        component.put("vpnagentd", agent);
        component.put("vpnagentd.sign", sign(agent));
        byte[] archive = zip(component);

        for (String abi : new String[] {"armeabi", "x86"}) {
            write(assets, abi + "/bin/busybox", busybox);
            write(assets, abi + "/bin/busybox.codesign", sign(busybox));
            for (String name : new String[] {"anyconnect_native_component", "anyconnect_native_component_pie"}) {
                String base = abi + "/NativeComponentArchives/vpnagentd/" + name;
                write(assets, base + ".zip", archive);
                write(assets, base + ".sign", sign(archive));
            }
        }

        Path l10n = src.resolve("l10n");
        Map<String, byte[]> catalogs = new LinkedHashMap<String, byte[]>();
        List<Path> files = new ArrayList<Path>();
        try (Stream<Path> walk = Files.walk(l10n)) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        }
        Collections.sort(files);
        for (Path f : files) {
            catalogs.put(l10n.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
        }
        write(assets, "l10n.zip", zip(catalogs));
    }

    /** The detached signature file of data. */
    private static byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(sKey);
        s.update(data);
        byte[] signature = s.sign();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TAG_CERTIFICATE);
        out.writeInt(sCert.length);
        out.write(sCert);
        out.writeShort(TAG_SIGNATURE);
        out.writeInt(2 + signature.length);
        out.writeShort(FILE_TYPE);
        out.write(signature);
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void write(Path assets, String name, byte[] data) throws IOException {
        Path target = assets.resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, data);
    }
}
