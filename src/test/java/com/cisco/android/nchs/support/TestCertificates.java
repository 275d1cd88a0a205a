/*
 * Builds the RSA keys, X.509 certificates, PKCS12 bundles and DER chains that the tests use as a
 * small private PKI. A test calls newKey for each party, issue with no issuer for a self-signed
 * root, then issue naming that root and its key for each leaf; pkcs12 and chainOf then package the
 * results for the import calls the tests make.
 */
package com.cisco.android.nchs.support;

import com.cisco.android.nchs.aidl.CertificateChain;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

/** Keys and certificates made for a test, valid from yesterday to tomorrow. */
public final class TestCertificates {
    private TestCertificates() {
    }

    public static KeyPair newKey() throws Exception {
        // A fresh 2048-bit RSA pair on every call, so each party in a test has its own key.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    /** A certificate for the host cn signed by issuer's key; with no issuer, a self-signed CA. */
    public static X509Certificate issue(String cn, KeyPair key, X509Certificate issuer, KeyPair issuerKey) throws Exception {
        X500Name subject = new X500Name("CN=" + cn);
        // One clock reading is both the serial number and the centre of the validity window, which
        // runs 86400000 ms (one day) either side of it.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), subject, key.getPublic());
        // A root gets a critical basic-constraints extension marking it a CA; a leaf gets its cn
        // as a non-critical DNS subject alternative name instead.
        if (issuer == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, cn)));
        }
        // The signer is the subject's own key for a root and issuerKey for a leaf, so issuerKey is
        // ignored when issuer is null.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build((issuer == null ? key : issuerKey).getPrivate())));
    }

    /** The key and its chain in a PKCS12 bundle. */
    public static byte[] pkcs12(KeyPair key, X509Certificate[] chain, String password) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // Loading with null input gives an empty store to fill.
        p12.load(null, null);
        // chain[0] must be the certificate for key; one password protects both the entry and the
        // store.
        p12.setKeyEntry("client", key.getPrivate(), password.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password.toCharArray());
        return out.toByteArray();
    }

    public static CertificateChain chainOf(X509Certificate... certs) throws Exception {
        CertificateChain chain = new CertificateChain();
        // Encodings are added in argument order, leaf first as the tests pass them; no arguments
        // give an empty chain.
        for (X509Certificate cert : certs) {
            chain.getDerEncodedCerts().add(cert.getEncoded());
        }
        return chain;
    }
}
