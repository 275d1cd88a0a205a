package com.cisco.android.nchs.support;

/**
 * Extended key usages a certificate can be required to carry, by their OIDs.
 */
public enum X509EnhancedKeyUse
{
    SERVER_AUTHENTICATION("1.3.6.1.5.5.7.3.1"),
    CLIENT_AUTHENTICATION("1.3.6.1.5.5.7.3.2"),
    CODE_SIGNING("1.3.6.1.5.5.7.3.3"),
    IPSEC_END_SYSTEM("1.3.6.1.5.5.7.3.5"),
    IPSEC_TUNNEL("1.3.6.1.5.5.7.3.6"),
    IPSEC_USER("1.3.6.1.5.5.7.3.7");

    private final String mOid;

    private X509EnhancedKeyUse(String oid)
    {
        mOid = oid;
    }

    public String getOid()
    {
        return mOid;
    }
}
