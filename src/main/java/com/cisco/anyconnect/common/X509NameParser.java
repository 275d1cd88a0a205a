/*
 * Splits a certificate name string, as returned by Principal.getName, into an ordered list of key
 * and value pairs, and picks a short display name from them. The constructor parses once;
 * getPairs, getPairsWithKey and getShortName only read the stored list, and each returns null when
 * the principal was null. DN_KEYS maps attribute keys to label string resources.
 */
package com.cisco.anyconnect.common;

import com.cisco.anyconnect.vpn.android.R;

import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class X509NameParser {
    private ArrayList<X509CertificateDNMapping> mPairs;
    private final Principal mPrincipal;

    public static final String OID_COMMON_NAME = "CN";
    public static final String OID_STATE = "S";
    public static final String OID_STATE1 = "ST";
    public static final String OID_COUNTRY = "C";
    public static final String OID_LOCALITY = "L";
    public static final String OID_STREET = "STREET";
    public static final String OID_EMAIL_ADDRESS = "E";
    public static final String OID_EMAIL_ADDRESS_2 = "1.2.840.113549.1.9.1";
    public static final String OID_EMAIL_ADDRESS_3 = "EMAIL";
    public static final String OID_EMAIL_ADDRESS_4 = "EA";
    public static final String OID_EMAIL_ADDRESS_5 = "MAIL";
    public static final String OID_EMAIL_ADDRESS_6 = "EMAILADDRESS";
    public static final String OID_ORG_NAME = "O";
    public static final String OID_ORG_UNIT = "OU";
    public static final String OID_DOMAIN_COMPONENT = "DC";
    public static final String OID_USER_ID = "UID";
    public static final String OID_POSTAL_ADDRESS = "POSTALADDRESS";
    public static final String OID_POSTAL_CODE = "POSTALCODE";

    /**
     * The LinkedHashMap keeps the insertion order below when iterated. Keys are uppercase to match
     * the uppercased keys that parsePrincipal stores, and aliases such as S and ST, or the email
     * variants, share one label.
     */
    public static final LinkedHashMap<String, Integer> DN_KEYS = new LinkedHashMap<String, Integer>();
    static
    {
        DN_KEYS.put(OID_COMMON_NAME, R.string.cert_cn_label);
        DN_KEYS.put(OID_STATE, R.string.cert_state_label);
        DN_KEYS.put(OID_STATE1, R.string.cert_state_label);
        DN_KEYS.put(OID_COUNTRY, R.string.cert_country_label);
        DN_KEYS.put(OID_LOCALITY, R.string.cert_locality_label);
        DN_KEYS.put(OID_STREET, R.string.cert_street_label);

        DN_KEYS.put(OID_EMAIL_ADDRESS, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_2, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_3, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_4, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_5, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_6, R.string.cert_email_address_label);
        
        DN_KEYS.put(OID_ORG_NAME, R.string.cert_org_name_label);
        DN_KEYS.put(OID_ORG_UNIT, R.string.cert_org_unit_label);
        DN_KEYS.put(OID_DOMAIN_COMPONENT, R.string.cert_domain_component_label);
        DN_KEYS.put(OID_USER_ID, R.string.cert_user_id_label);
        DN_KEYS.put(OID_POSTAL_ADDRESS, R.string.cert_postal_address_label);
        DN_KEYS.put(OID_POSTAL_CODE, R.string.cert_postal_code_label);
    }
    
    public X509NameParser(Principal principal) {
        mPrincipal = principal;
        parsePrincipal();
    }

    private void parsePrincipal() {
        if (mPrincipal != null) {
            String dn = mPrincipal.getName();
            mPairs = new ArrayList<X509CertificateDNMapping>();
            List<String> values = splitOnCommas(dn);
            for (String s : values) {
                String[] ops = s.split("=");
                // A piece is kept only if it splits into exactly two parts, so a value containing
                // '=' or a piece with no '=' is dropped.
                if (2 == ops.length) {
                    String key = ops[0].trim().toUpperCase();
                    String value = ops[1].trim();
                    // A value starting with '#' is hex-decoded, and the pair is skipped when
                    // decoding returns null.
                    if (value.startsWith("#")) {
                        value = decodeHexString(value.substring(1));
                        if (value == null) {
                            continue;
                        }
                    }
                    mPairs.add(new X509CertificateDNMapping(key, value));
                }
            }
        }
    }

    /**
     * Returns null for null, empty, odd-length or non-hex input. Otherwise the second byte is read
     * as a length: below 0x80 the header is two bytes, otherwise two plus its low seven bits. Only
     * byte values 32 to 127 after the header are kept; for example, 0C03616263 has length 3 and
     * header 2, and yields abc.
     */
    public static String decodeHexString(String value) {
        String ret = null;
        try {
            if (value != null && value.length() > 0 && value.length() % 2 == 0) {
                final int maxSize = (value.length() / 2);
                StringBuffer finalString = new StringBuffer(maxSize);
                int startIndex = 0;
                // skip the encoded tag and length bytes ahead of the value
                int headerSize = 0;
                if (maxSize >= 2) {
                    int len = Integer.parseInt(value.substring(2, 4), 16);
                    headerSize = 2 + ((len & 0x80) != 0 ? (len & 0x7F) : 0);
                }
                for (int x = 0; x < maxSize; ++x) {
                    String sub = value.substring(startIndex, startIndex + 2);
                    startIndex += 2;
                    char c = (char) Integer.parseInt(sub, 16);
                    if (x >= headerSize && c >= 32 && c < 128) {
                        finalString.append(c);
                    }
                }
                ret = finalString.toString();
            }
        } catch (NumberFormatException e) {
            // need to return a null value in this case
        }
        return ret;
    }

    public ArrayList<X509CertificateDNMapping> getPairs() {
        return mPairs;
    }

    /**
     * Matching is exact and case-sensitive; since stored keys are uppercase, pass keys such as
     * OID_COMMON_NAME. Returns an empty list when nothing matches and null only when there was no
     * principal.
     */
    public ArrayList<X509CertificateDNMapping> getPairsWithKey(String key) {
        ArrayList<X509CertificateDNMapping> results;
        if (mPairs == null) {
            results= null;
        } else {
            results = new ArrayList<X509CertificateDNMapping>();
            for (X509CertificateDNMapping pair : mPairs) {
                if (pair.getKey().equals(key)) {
                    results.add(pair);
                }
            }
        }
        return results;
    }

    /**
     * Rejoins tokens split at an escaped comma. For CN=a\, b,O=c the tokens CN=a\ and " b" are
     * joined back into CN=a\, b, keeping the backslash, and then O=c follows. A final piece ending
     * in a backslash with nothing after it is dropped, and empty pieces never appear because
     * StringTokenizer skips them.
     */
    private List<String> splitOnCommas(String input) {
        List<String> result = new LinkedList<String>();

        final StringTokenizer st = new StringTokenizer(input, ",");
        while (st.hasMoreTokens()) {
            String curr = st.nextToken();
            while (curr.endsWith("\\")) {
                if (st.hasMoreTokens()) {
                    curr += "," + st.nextToken();
                } else {
                    curr = null;
                    break;
                }
            }
            if (curr != null) {
                result.add(curr);
            }
        }
        return result;
    }
    
    /**
     * A CN wins wherever it appears and ends the scan. Without one, the first OU is used,
     * replacing an earlier O, and later OUs are ignored; an O counts only if nothing has been
     * chosen yet. For O=x, OU=y, OU=z the result is y.
     */
    public String getShortName() {
        String commonName = null;
        if (mPairs != null) {
            String lastUniqueNameFound = "";
            for (X509CertificateDNMapping item : mPairs) {
                String key = item.getKey();
                if (X509NameParser.OID_COMMON_NAME.equals(key)) {
                    commonName = item.getValue();
                    break;
                } else if (X509NameParser.OID_ORG_UNIT.equals(key) && !X509NameParser.OID_ORG_UNIT.equals(lastUniqueNameFound) ) {
                    commonName = item.getValue();
                    lastUniqueNameFound = X509NameParser.OID_ORG_UNIT;
                } else if (X509NameParser.OID_ORG_NAME.equals(key) && commonName == null) {
                    commonName = item.getValue();
                    lastUniqueNameFound = X509NameParser.OID_ORG_NAME;
                }
            }
        } 
        return commonName;
    }
}
