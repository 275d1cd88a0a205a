package com.cisco.anyconnect.common;

/**
 * One attribute of a distinguished name, e.g. key "CN" and its value.
 */
public class X509CertificateDNMapping {
    private final String mKey;
    private final String mValue;

    public X509CertificateDNMapping(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
