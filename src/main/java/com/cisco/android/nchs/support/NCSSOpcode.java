/*
 * Defines the command set of an IPC protocol: each constant pairs a one-byte wire code with a
 * display name, a flag for whether the connection should close, and the ordered argument types a
 * request must carry. getByCode maps a received byte back to a constant, falling back to ERROR.
 * validateArguments checks a parsed argument list against the expected types before a command is
 * handled, and validateCode separates real commands from the ERROR fallback.
 */
package com.cisco.android.nchs.support;

import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.List;

public enum NCSSOpcode implements IOpcode {
    /* For command 0, argument 1 is an int array */
    VERIFY_CERT_FOR_HOST(0, "VerifyServerCert", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.INT_ARRAY,
                NCHSArgumentTypeCode.BYTE_ARRAY,
                NCHSArgumentTypeCode.STRING
            }),
    IMPORT_TRUSTED_CERT(1, "ImportTrustedCert", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.BYTE_ARRAY
            }),
    CHANGE_HTTP_PROXY(2, "ChangeHttpProxy", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.STRING
            }),
    /**
     * An empty array means the command takes no arguments; validateArguments then accepts either a
     * null or an empty list.
     */
    GET_HTTP_PROXY(3, "GetHttpProxy", false, new NCHSArgumentTypeCode[] { }),
    GET_CLIENT_CERTS(4, "GetClientCerts", false, new NCHSArgumentTypeCode[] { }),
    SIGN_HASH(5, "SignHash", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.BYTE_ARRAY
            }),
    IMPORT_PKCS12(6, "ImportPKCS12", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.BYTE_ARRAY,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING
            }),
    MODIFY_FORWARDING_RULE(7, "ModifyForwardingRule", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.STRING,
                NCHSArgumentTypeCode.INT
            }),
    GET_LOCALE(8, "GetLocale", false, new NCHSArgumentTypeCode[] {  }),
    GET_CERTIFICATES(9, "GetCertificates", false,
            new NCHSArgumentTypeCode[] {
                NCHSArgumentTypeCode.INT}),
    /**
     * A null argument array turns off checking in validateArguments, so any list, or none, is
     * accepted; SET_APP_RULES and SET_DNS work the same way.
     */
    DELETE_CERTIFICATES(10, "DeleteCertificates", false, null),
    START_SERVICE(11, "StartServce", false, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),
    ICS_ADD_ADDRESS(12, "AddAddress", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.INT }),
    ICS_ADD_DNS_SERVER(13, "AddDnsServer", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),
    ICS_ADD_ROUTE(14, "AddRoute", false,
            new NCHSArgumentTypeCode[] {
                    NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.INT}),
    ICS_ADD_SEARCH_DOMAIN(15, "AddSearchDomain", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING }),
    ICS_ESTABLISH(16, "Establish", false, new NCHSArgumentTypeCode[] { }),
    ICS_PREPARE(17, "Prepare", false,
            new NCHSArgumentTypeCode[] { }),
    ICS_SET_MTU(18, "SetMtu", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.INT }),
    ICS_SET_SESSION(19, "SetSession", false,
            new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),
    ICS_PROTECT_SOCKET(20, "Protect", false,
            new NCHSArgumentTypeCode[] { }),
    SET_APP_RULES(48, "SetAppRules", false, null),
    IS_VPN_KNOX_INITIATED(49, "IsVpnKnoxInitiated", false,
            new NCHSArgumentTypeCode[] { }),
    HAS_KNOX_VPN(50, "HasKnoxVpn", false,
            new NCHSArgumentTypeCode[] { }),
    PARSE_KNOX_PACKET_META(51, "HasKnoxMeta", false,
            new NCHSArgumentTypeCode[] { }),
    ICS_RESTORE(52, "Restore", false,
            new NCHSArgumentTypeCode[] { }),
    USE_AVF(53, "UseAvf", false,
            new NCHSArgumentTypeCode[] { }),
    /**
     * Declaration order is not code order, since 48 to 53 come before 26, 27 and 21; each code
     * appears once, so getByCode finds at most one match.
     */
    ICS_CREATE_STREAM_SOCKET(26, "CreateStreamSocket", false,
            new NCHSArgumentTypeCode[] { }),
    ICS_CREATE_DATAGRAM_SOCKET(27, "CreateDatagramSocket", false,
            new NCHSArgumentTypeCode[] { }),
    GET_RUNNING_MODE(21, "GetRunningMode", false, new NCHSArgumentTypeCode[] { }),
    MODIFY_SYSTEM_PROPERTY(22, "ModifySystemProperty", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING }),
    GET_DEVICE_ID(23, "GetDeviceId", false, new NCHSArgumentTypeCode[] { }),
    GET_DEVICE_TYPE(24, "GetDeviceType", false, new NCHSArgumentTypeCode[] { }),
    GET_PLATFORM_VERSION(25, "GetPlatformVersion", false, new NCHSArgumentTypeCode[] { }),
    GET_CERT_CHAIN(32,  "GetCertChain", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING}),
    GET_PACKAGE_INFO(33, "GetPackageInfo", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING }),
    SET_DNS(34, "SetDns", false, null),
    RESTORE_DNS(35, "RestoreDns", false, new NCHSArgumentTypeCode[] { }),
    USING_NAT464XLAT(36, "UsingNat464Xlat", false, new NCHSArgumentTypeCode[] { }),
    GET_DNS_SERVERS(37, "GetDnsServers", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING }),
    GET_DNS_SEARCH(38, "GetDnsSearch", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING }),
    GET_DEVICE_MAC_ADDRESS(39, "GetDeviceMacAddress", false, new NCHSArgumentTypeCode[] { }),
    GET_DEVICE_IMEI(40, "GetDeviceImei", false, new NCHSArgumentTypeCode[] { }),
    GET_DEVICE_PHONE_TYPE(41, "GetDevicePhoneType", false, new NCHSArgumentTypeCode[] { }),
    GET_SYSTEM_PROPERTY(54, "GetSystemProperty", false, new NCHSArgumentTypeCode[] {
            NCHSArgumentTypeCode.STRING }),
    USE_MULTITABLE_ROUTES(55, "UseMultitableRoutes", false, new NCHSArgumentTypeCode[] { }),
    SEND_BROADCAST(56, "SendBroadcast", false, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING}),
    SET_KNOX_EDM(57, "SetKnoxEdm", false, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),
    /**
     * Codes above 127 are stored as negative bytes, so 0xFE becomes -2; only DISCONNECT and ERROR
     * set the disconnect flag.
     */
    DISCONNECT(0xFE, "Disconnect", true, new NCHSArgumentTypeCode[] { }),
    /**
     * Also the result of getByCode for any byte no other constant uses.
     */
    ERROR(0xFF, "Error", true, new NCHSArgumentTypeCode[] { }),
    ;

    private static final String ENTITY_NAME = "NCSSOpcode";
    private byte mCode;
    private String mName;
    private boolean mDisconnect;
    /**
     * Expected argument types in wire order; null means arguments are not checked.
     */
    private NCHSArgumentTypeCode[] mArgs;

    private NCSSOpcode(int numCode, String name, boolean disconnect, NCHSArgumentTypeCode[] args) {
        // Masking keeps the low eight bits before the cast, so 0xFF is stored as -1 and equals a
        // received byte of 0xFF in getByCode.
        mCode = (byte) (numCode & 0xFF);
        mName = name;
        mDisconnect = disconnect;
        mArgs = args;
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.codes.IOpcode#getCode()
     */
    @Override
    public byte getCode() {
        return mCode;
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.codes.IOpcode#getName()
     */
    @Override
    public String getName() {
        return mName;
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.codes.IOpcode#shouldDisconnect()
     */
    @Override
    public boolean shouldDisconnect() {
        return mDisconnect;
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.codes.IOpcode#validateArguments(java.util.List)
     */
    @Override
    public boolean validateArguments(List<ArgumentMapping> args) {
        // Three cases: no type list skips checking, a null list passes only when zero arguments
        // are expected, otherwise the count and each type must match in order.
        if (null == mArgs) {
            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                    getName() + " skipping arg checking");
            return true;
        } else if (null == args) {
            if (0 == mArgs.length) {
                // no arguments needed, so return true
                return true;
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    getName() + " no arguments provided");
            return false; // shouldn't receive null arguments and args.length != 0
        } else {
            // Counts are compared first so the loop can index args safely; ICS_ADD_ROUTE expects 2
            // and rejects a list of 1 or 3.
            if (args.size() != mArgs.length) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                        getName() + " different number of args got=" +
                        args.size() + ", expected=" + mArgs.length);
                return false;
            }

            // Stops at the first mismatch: SIGN_HASH given STRING, BYTE_ARRAY, BYTE_ARRAY fails at
            // index 1 and returns false.
            for (int i = 0; i < mArgs.length; ++i) {
                NCHSArgumentTypeCode expectedType = mArgs[i];
                ArgumentMapping arg = args.get(i);
                if (expectedType != arg.getType()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                            getName() + " argument[" + i + "] got=" + arg.getType() +
                            ", and expected=" + expectedType);
                    return false;
                }
            }
            // Also reached for an empty list when no arguments are expected, since the size check
            // passes and the loop does nothing.
            return true;
        }
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.codes.IOpcode#validateCode()
     */
    @Override
    public boolean validateCode() {
        // False only for ERROR, so callers can tell an unknown code from a real command;
        // DISCONNECT still counts as valid.
        return ERROR != this;
    }

    /**
     * Linear scan over all constants; a byte no constant uses, such as 42, gives ERROR rather than
     * null.
     */
    public static NCSSOpcode getByCode(byte opcode) {
        for (NCSSOpcode op : NCSSOpcode.values()) {
            if (op.getCode() == opcode) {
                return op;
            }
        }
        return ERROR;
    };
}
