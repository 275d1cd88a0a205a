/*
 * Turns X.509 Key Usage bit positions and Extended Key Usage OIDs into display names through two
 * static lookup tables, falling back to the raw input when no entry exists. It also reports
 * whether a certificate marks its Key Usage or Extended Key Usage extension as critical. Both
 * tables are filled once in static initializers when the class loads and are only read afterward.
 */
package com.cisco.android.nchs.support;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Set;

/**
 * Mapping logic from Key Usage index and Extended Key Usage OID to String
 */
public class X509KeyUsage {

    /**
     * Positions follow the order of the boolean array returned by X509Certificate.getKeyUsage,
     * where index 0 is digital signature and index 8 is decipher only.
     */
    private final static int KU_DIGITAL_SIGNATURE = 0;
    private final static int KU_NON_REPUDIATION = 1;
    private final static int KU_KEY_ENCIPHERMENT = 2;
    private final static int KU_DATA_ENCIPHERMENT = 3;
    private final static int KU_KEY_AGREEMENT = 4;
    private final static int KU_KEY_CERT_SIGN = 5;
    private final static int KU_CRL_SIGN = 6;
    private final static int KU_ENCIPHER_ONLY = 7;
    private final static int KU_DECIPHER_ONLY = 8;

    private final static HashMap<Integer, String> kuMapper = new HashMap<Integer, String>();

    /**
     * Keys are dotted OID strings in the form returned by X509Certificate.getExtendedKeyUsage.
     */
    private  final static HashMap<String, String> ekuMapper;
    static
    {
        kuMapper.put(KU_DIGITAL_SIGNATURE, "Digital Signature");
        kuMapper.put(KU_NON_REPUDIATION, "Non Repudiation");
        kuMapper.put(KU_KEY_ENCIPHERMENT, "Key Encipherment");
        kuMapper.put(KU_DATA_ENCIPHERMENT, "Data Encipherment");
        kuMapper.put(KU_KEY_AGREEMENT, "Key Agreement");
        kuMapper.put(KU_KEY_CERT_SIGN, "Certificate Sign");
        kuMapper.put(KU_CRL_SIGN, "CRL Sign");
        kuMapper.put(KU_ENCIPHER_ONLY, "Encipher Only");
        kuMapper.put(KU_DECIPHER_ONLY, "Decipher Only");
    }

    static
    {
        ekuMapper = new HashMap<String, String>();
        ekuMapper.put("1.3.6.1.5.5.7.3.1", "TLS Web Server Authentication");
        ekuMapper.put("1.3.6.1.5.5.7.3.2", "TLS Web Client Authentication");
        ekuMapper.put("1.3.6.1.5.5.7.3.3", "Code Signing");
        ekuMapper.put("1.3.6.1.5.5.7.3.4", "E-mail protection");
        ekuMapper.put("1.3.6.1.5.5.7.3.5", "IP Security End System");
        ekuMapper.put("1.3.6.1.5.5.7.3.6", "IP Security Tunnel Termination");
        ekuMapper.put("1.3.6.1.5.5.7.3.7", "IP Security User");
        ekuMapper.put("1.3.6.1.5.5.7.3.8", "Time Stamping");
        ekuMapper.put("1.3.6.1.5.5.7.3.9", "OCSP Signing  ");
        ekuMapper.put("1.3.6.1.5.5.7.3.10", "DVCS");
        ekuMapper.put("1.3.6.1.4.1.311.10.3.4", "Encrypted File System");
        ekuMapper.put("1.3.6.1.4.1.311.10.3.4.1", "Encrypted File System Recovery");
    }

    /**
     * @param inOID an OID string
     * @return the string representing the passed in OID
     */
    public static String ekuFromOIDtoString(String inOID)
    {
        // An unknown OID comes back as itself, so "1.2.3" yields "1.2.3". A null input finds no
        // entry and returns null.
        String retVal = ekuMapper.get(inOID);
        if (retVal == null) {
            retVal = inOID;
        }

        return retVal;
    }

    /**
     * @param index the number of the index in the bitmap
     * @return the string representing the index (i.e., bit) passed in, or the toString input
     */
    public static String kuFromIndextoString(Integer index)
    {
        // Index 5 yields "Certificate Sign", while index 9 has no entry and yields "9". A null
        // index reaches toString and throws.
        String retVal = kuMapper.get(index);
        if (retVal == null) {
            retVal = index.toString();
        }

        return retVal;
    }

    /**
     * Returns false for a null certificate, for one with no critical extensions, and when Key
     * Usage is present but not critical.
     */
    public static boolean kuIsCritical(X509Certificate inCert)
    {
        boolean retVal = false;

        if (inCert == null)
        {
            return retVal;
        }


        // getCriticalExtensionOIDs returns null when the certificate has no extensions, hence the
        // check below.
        Set<String> criticalSet = inCert.getCriticalExtensionOIDs();
        if (criticalSet != null)
        {
            retVal = criticalSet.contains("2.5.29.15");
        }

        return retVal;
    }

    public static boolean ekuIsCritical(X509Certificate inCert)
    {
        boolean retVal = false;

        if (inCert == null)
        {
            return retVal;
        }


        Set<String> criticalSet = inCert.getCriticalExtensionOIDs();
        if (criticalSet != null)
        {
            retVal = criticalSet.contains("2.5.29.37");
        }

        return retVal;
    }


}
