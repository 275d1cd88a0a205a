package com.cisco.anyconnect.vpn.android.apptunnel;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes and parses JSON formated VPN Profiles.
 *
 * To parse a profile, you can use the KnoxJsonParser
 * to parse and return a profile
 */
public class KnoxJsonConnectionProfile {
    private static final String ENTITY_NAME = "KnoxJsonConnectionProfile";
    private HostEntry mEntry;
    private boolean mKnoxMetaEnabled;

    //This is the root key to pass into the MDM (or other API) as the key
    //to retrieve a PROFILE out of a Profile-File
    public static final String KNOX_VPN_PARAMETERS = "KNOX_VPN_PARAMETERS";

    //The JSON keys for the terms in the profile
    public static final String VPN_TYPE = "vpn_type";
    public static final String VPN_TYPE_IPSEC = "ipsec";
    public static final String VPN_TYPE_SSL = "ssl";

    public static final String VPN_ROUTE_TYPE = "vpn_route_type";
    public static final String VENDOR = "vendor";

    public static final String AnyConnectVPNConnection = "AnyConnectVPNConnection";
    public static final String Authentication = "authentication";
    public static final String Ike_Identity = "ike-identity";
    public static final String UseCert = "usecert"; //This is a boolean
    public static final int VPN_ROUTE_TYPE_SYSTEM = 0;
    public static final int VPN_ROUTE_TYPE_PERAPP = 1;
    public static final int KNOX_VPN_ROUTE_TYPE_SYSTEM = 0;
    public static final int KNOX_VPN_ROUTE_TYPE_APP_TUNNEL = 1;
    public static final String CERTALIAS = "certalias";
    public static final String CertCommonName = "certcommonname";
    public static final String PROFILE_ATTRIBUTE = "profile_attribute";
    public static final String PROFILE_NAME = "profileName";
    public static final String Host = "host";
    public static final String UserGroup = "usergroup";
    public static final String KNOX_SECTION = "knox";
    public static final String KNOX_META_ATTRIBUTE = "uidpid_search_enabled";
    public static final int KNOX_META_ENABLED = 1;
    public static final int JSON_VERSION_KNOX_20 = 6;
    public static final int JSON_VERSION_KNOX_21 = 7;
    public static final int JSON_VERSION_KNOX_22 = 8;


    /**
     * Produce a JSON String formatted profile
     * from the HostEntry API object
     * @param jsonVersion JSON profile version to produce
     * @return the JSON profile
     */
    public String GetJsonProfile(int jsonVersion){

        JSONObject profileJsonObj = new JSONObject();
        JSONObject attributesJsonObj = new JSONObject();
        JSONObject profAttributeJsonObj = new JSONObject();
        String profileName;

        // This removes the " (knox)" suffix that the parser appends, so names survive a round
        // trip. lastIndexOf strips only the last copy, so "A (knox) (knox)" becomes "A (knox)".
        if(mEntry.name.contains(" (knox)")){
          profileName = mEntry.name.substring(0, mEntry.name.lastIndexOf(" (knox)"));
          attributesJsonObj.put(PROFILE_NAME, profileName);
        } else
          attributesJsonObj.put(PROFILE_NAME, mEntry.name);
        attributesJsonObj.put(VPN_TYPE, (mEntry.protocol==ConnectProtocolType.Ipsec)?VPN_TYPE_IPSEC:VPN_TYPE_SSL);
        //For the mEntry get the route_type from another source (or make it configurable via the MDM api) otherwise
        //assume per-app routes
        attributesJsonObj.put(VPN_ROUTE_TYPE, VPN_ROUTE_TYPE_PERAPP);


        // The attributes object is attached before the host is added below. The later put still
        // shows up in the output because the nested object is serialized when toString is called.
        profAttributeJsonObj.put(PROFILE_ATTRIBUTE, attributesJsonObj);
        // Only version 6 uses the old layout with the host under profile_attribute. Every other
        // value, known or not, gets the vendor section.
        if(jsonVersion == JSON_VERSION_KNOX_20){
          //For version 2 json use the host in the profile as before
          attributesJsonObj.put(Host, mEntry.host);
          //Add the KN0X section
          profAttributeJsonObj.put(KNOX_SECTION,  new JSONObject());
        }
        else {
          //Put the AC specific parts into the vendor section of the JSON
          profAttributeJsonObj.put(VENDOR, getVendorJson(mEntry));
          //Add the KN0X section
          profAttributeJsonObj.put(KNOX_SECTION,  getKnoxJson());
        }

        profileJsonObj.put(KNOX_VPN_PARAMETERS, profAttributeJsonObj);

        String jsonProfile = profileJsonObj.toString();
        return jsonProfile;
    }
    
    public KnoxJsonConnectionProfile(HostEntry entry, boolean enableKnoxMeta) {
        mEntry = entry;
        mKnoxMetaEnabled = enableKnoxMeta;
    }

    JSONObject getKnoxJson() {
        JSONObject knoxSection = new JSONObject();
        knoxSection.put(KNOX_META_ATTRIBUTE, mKnoxMetaEnabled? KNOX_META_ENABLED : 0);
        return knoxSection;
    }

    /** Make the AC Vendor section of the JSON profile. */
    JSONObject getVendorJson(HostEntry entry){

        JSONObject profileJsonObj = new JSONObject();
        JSONObject attributesJsonObj = new JSONObject();

        //host
        attributesJsonObj.put(Host, entry.host);
        //Optional User Group
        if(entry.userGroup != null)
            attributesJsonObj.put(UserGroup, entry.userGroup);

        //These keys are used only for IPSec
        if(entry.protocol == ConnectProtocolType.Ipsec){
            //Authentication option
            //NOTE: These are the values required by KNOX and not the similar verbiage used in AC
            String ipsecAuth = null;
            // An auth mode outside this list writes no authentication key and no IKE identity. The
            // parser then reads the profile back as EAP-AnyConnect.
            if (entry.IPsecureAuthMode==IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT )
                ipsecAuth = "EAP-AnyConnect";
            else if (entry.IPsecureAuthMode==IPsecAuthMode.USER_AUTH_IKE_EAP_GTC )
                ipsecAuth = "EAP-GTC";
            else if (entry.IPsecureAuthMode==IPsecAuthMode.USER_AUTH_IKE_EAP_MD5 )
                ipsecAuth = "EAP-MD5";
            else if (entry.IPsecureAuthMode==IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2 )
                ipsecAuth = "EAP-MSCHAPv2";
            else if (entry.IPsecureAuthMode==IPsecAuthMode.USER_AUTH_IKE_RSA )
                ipsecAuth = "IKE-RSA";
            if(ipsecAuth != null){
                attributesJsonObj.put(Authentication, ipsecAuth);

                //IPSec IKE IDentity is used only for some authentication modes
                if( (entry.IPsecureAuthMode == IPsecAuthMode.USER_AUTH_IKE_EAP_GTC) ||
                        (entry.IPsecureAuthMode == IPsecAuthMode.USER_AUTH_IKE_EAP_MD5) ||
                        (entry.IPsecureAuthMode == IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2)
                ){
                    // The parser requires ike-identity for these three modes, so a profile written
                    // with a null identity will not parse back.
                    if(entry.ikeIdentity != null)
                        attributesJsonObj.put(Ike_Identity, entry.ikeIdentity);
                }
            }
        }

        //SSL can have cert_manual "form" which is the use certificate option
        if(entry.certificateAuthMode==CertAuthMode.Manual){
            // When usecert is true the parser also requires certcommonname, so a null common name
            // makes the written profile fail to parse.
            attributesJsonObj.put(UseCert, true);
            //Optional client cert Common name
            if(entry.certCommonName != null)
                attributesJsonObj.put(CertCommonName, entry.certCommonName);
        }

        profileJsonObj.put(AnyConnectVPNConnection, attributesJsonObj);

        return profileJsonObj;
    }

    /**
     * Used to parse JSON profiles into HostEntry
     * API objects to hand off to the VPN API
     * to handle the connection
     */
    public static class KnoxJsonParser {

        /**
         * Each instance parses one profile in its constructor and exposes the results through
         * getters.
         */
        private HostEntry mEntry;
        //We create a HostEntry from JSON formated profiles
        public HostEntry GetHostEntry(){ return mEntry;}
        private boolean mIsAppTunnel;
        public boolean isAppTunnel() {
            return mIsAppTunnel;
        }
        private boolean mKnoxMetaEnabled;
        public boolean IsKnoxMetaEnabled(){return mKnoxMetaEnabled;}
        public KnoxJsonParser(String jsonProfile) throws ParseException {
            //Init the HostEntry
            mIsAppTunnel = true;
            mEntry = new HostEntry();
            //root level
            try{
                JSONObject profileObj = new JSONObject(jsonProfile);
                JSONObject rootObj = profileObj.getJSONObject(KNOX_VPN_PARAMETERS);
                //profile attributes section
                JSONObject profileAttObj = rootObj.getJSONObject(PROFILE_ATTRIBUTE);
                // The suffix marks the entry as Knox-sourced. GetJsonProfile strips it again when
                // writing.
                String profileName = profileAttObj.getString(PROFILE_NAME) + " (knox)";
                mEntry.name = profileName;
                // Any vpn_type other than exactly "ipsec" is treated as SSL.
                if(profileAttObj.getString(VPN_TYPE).equals(VPN_TYPE_IPSEC))
                    mEntry.protocol = ConnectProtocolType.Ipsec;
                else
                    mEntry.protocol = ConnectProtocolType.Ssl;

                //The route type
                int vpnRouteType = profileAttObj.getInt(VPN_ROUTE_TYPE);
                // Only route type 1 means per-app. Any other integer means system-wide.
                if(VPN_ROUTE_TYPE_PERAPP == vpnRouteType){
                    mIsAppTunnel = true;
                }
                else
                    mIsAppTunnel = false;

                //Version 2.1 JSON has Host under "vendor" and version 2.0 under "profile_attribute"
                boolean noVendorSection = false;
                // This fallback catches only a missing vendor or AnyConnectVPNConnection object.
                // Errors inside parseVendorJson throw ParseException and fail the whole parse
                // instead.
                try{
                    JSONObject vendorObj = rootObj.getJSONObject(VENDOR);
                    JSONObject acVendorObj = vendorObj.getJSONObject(AnyConnectVPNConnection);
                    parseVendorJson(acVendorObj);
                }
                catch (JSONException je){
                    noVendorSection = true;
                }

                // If the vendor section and the 2.0 host are both missing, getString throws and
                // the profile is rejected.
                if(noVendorSection == true){
                    //Read the 2.0 version of the Host
                    mEntry.host = profileAttObj.getString(Host);
                }

                // Look for the knox section and uidpid_search_enabled
                try {
                    // A missing knox section or attribute leaves Knox meta disabled, and the parse
                    // still succeeds.
                    JSONObject knoxSection = rootObj.getJSONObject(KNOX_SECTION);
                    knoxSection.getInt(KNOX_META_ATTRIBUTE);
                    mKnoxMetaEnabled = (knoxSection.getInt(KNOX_META_ATTRIBUTE) == KNOX_META_ENABLED);
                } catch (JSONException je) {
                }
            }
            catch(Exception e){
                // Every failure is wrapped, including the ParseException from parseVendorJson. The
                // error offset is always 0.
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Parsing JSON Profile failed", e);
                throw new ParseException("JSON Parsing failure " + e, 0);
            }
        }


        /**
         * Stays null when the profile has no certalias key, as with version 2.0 profiles.
         */
        private String certalias;
        public String GetCertalias(){ return certalias;}
        /**
         * This relies on mEntry.protocol already being set by the constructor, because the
         * IPsec-only keys are read only when the protocol is IPsec.
         */
        void parseVendorJson(JSONObject acVendorObj) throws ParseException{
            try {
                String host = acVendorObj.getString(Host);
                mEntry.host = host;

                //Optional User Group
                if(acVendorObj.has(UserGroup)){
                    String group = acVendorObj.getString(UserGroup);
                    mEntry.userGroup = group;
                }

                //Cert Alias does not exist in version 2.0
                if(acVendorObj.has(CERTALIAS)){
                    String alias = acVendorObj.getString(CERTALIAS);
                    this.certalias = alias;
                }

                //These keys are used only for IPSec
                if(mEntry.protocol == ConnectProtocolType.Ipsec){
                    //Authentication mode used only for IPSec
                    if(acVendorObj.has(Authentication)){
                        String ikeAuth = acVendorObj.getString(Authentication);
                        //NOTE: These are the values required by KNOX and not the similar verbiage used in AC
                        if(ikeAuth.equals("EAP-AnyConnect"))
                            mEntry.IPsecureAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
                        else if(ikeAuth.equals("EAP-GTC"))
                            mEntry.IPsecureAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_GTC;
                        else if(ikeAuth.equals("EAP-MD5"))
                            mEntry.IPsecureAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_MD5;
                        else if(ikeAuth.equals("EAP-MSCHAPv2"))
                            mEntry.IPsecureAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2;
                        else if(ikeAuth.equals("IKE-RSA"))
                            mEntry.IPsecureAuthMode = IPsecAuthMode.USER_AUTH_IKE_RSA;
                        else{
                            // An unrecognized authentication name rejects the whole profile
                            // instead of falling back to a default.
                            throw new ParseException("JSON Parsing failure unknown authentication type", 0);
                        }

                        //IPSec IKE IDentity is used only for some authentication modes
                        if( (mEntry.IPsecureAuthMode== IPsecAuthMode.USER_AUTH_IKE_EAP_GTC) ||
                                (mEntry.IPsecureAuthMode==IPsecAuthMode.USER_AUTH_IKE_EAP_MD5) ||
                                (mEntry.IPsecureAuthMode==IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2)
                        ){
                            // For these three modes the identity is mandatory, and a missing key
                            // throws.
                            String ikeID = acVendorObj.getString(Ike_Identity);
                            mEntry.ikeIdentity = ikeID;
                        }
                    }
                    else{
                        //If there is no "authentication" field, assume EAP-AnyConnect
                        mEntry.IPsecureAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
                    }
                }


                // If usecert is absent or false, the entry's certificate mode is left unchanged.
                if(acVendorObj.has(UseCert)){
                    if(acVendorObj.getBoolean(UseCert)) {
                        //Client cert common name is required when usecert is set
                        String certCN = acVendorObj.getString(CertCommonName);
                        // certcommonname is required when usecert is true, and getString above
                        // throws if it is missing.
                        mEntry.certCommonName = certCN;
                        mEntry.certificateAuthMode = CertAuthMode.Manual;
                    }
                }
            }
            catch(Exception je){
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "JSON parsing failure", je);
                // The outer constructor wraps this exception again, so the final message nests
                // both failure texts.
                throw new ParseException("JSON parsing failure " + je, 0);
            }
        }
    }
}
