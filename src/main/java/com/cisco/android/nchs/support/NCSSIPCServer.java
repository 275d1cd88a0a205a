/*
 * Serves a local-socket IPC endpoint: the base class decodes a one-byte opcode and a typed
 * argument list, and callServiceMethod sends each request to a helper. Each helper writes typed
 * reply arguments and a result code into an IPCReturnMessage. The helpers wrap the certificate
 * manager, device information, DNS and proxy settings, system properties, app tunnel rules and a
 * VpnBuilderWrapper that builds the tunnel. Some steps block on the base class lock through
 * waitForRequestedEvent until another component signals completion: starting the VPN service,
 * binding the Knox interaction service, and launching a consent screen through NCHSProxyActivity.
 * The builder and the bound mKnoxInteractionService are shared by all requests; the service is
 * bound on first use and released in shutdownServer.
 */
package com.cisco.android.nchs.support;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.LocalSocket;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;

import com.cisco.android.nchs.NCHSProxyActivity;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.exception.NCHSClientInteractionFailedException;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.ipc.IPCReturnMessage;
import com.cisco.android.nchs.ipc.IPCServerBase;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.apptunnel.AndroidPackageMgr;
import com.cisco.anyconnect.vpn.android.apptunnel.AppInfo;
import com.cisco.anyconnect.vpn.android.apptunnel.AppTunnelPolicy;
import com.cisco.anyconnect.vpn.android.apptunnel.AppTunnelRule;
import com.cisco.anyconnect.vpn.android.apptunnel.AppTunnelRuleValidator;
import com.cisco.anyconnect.vpn.android.apptunnel.IKnoxInteractionService;
import com.cisco.anyconnect.vpn.android.apptunnel.IPackageMgr;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.DnsSetterFactory;
import com.cisco.anyconnect.vpn.android.util.NetUtils;
import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/*
 * This class will handle all opcodes related to the NCSS feature as
 * defined by the enum:
 * NCSSOpcode
 * 
 * Messages are received by this class from the IPC communications.
 * 
 * All results from calling the method specified by the opcode are then
 * encoded and sent back over the IPC socket.
 * 
 */
public class NCSSIPCServer extends IPCServerBase
{
    /**
     * Tag used for logging
     */
    private static final String ENTITY_NAME = "NCSSIPCServer";

    /**
     * Substituted when the Wi-Fi MAC or telephone ID lookup returns null, so
     * GET_DEVICE_MAC_ADDRESS and GET_DEVICE_IMEI always reply with exactly one STRING argument.
     */
    public static final String PROPERTY_VALUE_UNKNOWN_STRING = "unknown";

    
    /**
     * Number of elements per managed certificate.
     */
    public static final int ELEMENTS_PER_MANAGED_CERT = 4;

    /**
     * Joined with a suffix to form the group string that addCertToMessage sends with each
     * certificate. For example, KEYSTORE_PREFIX_ANYCONNECT + "client" gives "AC/client", and the
     * same prefix + "root" gives "AC/root".
     */
    public static final String KEYSTORE_PREFIX_ANYCONNECT = "AC/";
    /**
     * Used only by addKeyChainClientCerts, which sends "KEYCHAIN/client" as the group for client
     * certificates read from the system key chain.
     */
    public static final String KEYSTORE_PREFIX_KEYCHAIN = "KEYCHAIN/";
    /**
     * Used as "SYS/System" for both the system certificate list and the verification certificates
     * returned after a host check; in both cases the alias is an empty string.
     */
    public static final String KEYSTORE_PREFIX_SYSTEM = "SYS/";
    
    /**
     * The certificate manager to manage all data related to certificates
     */
    private final CertificateManager mCertMgr;
    
    /**
     * The device info manager
     */
    private final DeviceInfoManager mDevMgr;
    
    /**
     * The current application context
     */
    private final Context mContext;
    
    /**
     * Wrapper for native VpnService API to create a new private
     * tunnel connection.
     */
    private VpnBuilderWrapper mBuilder;

    /**
     * The knox interaction service.  May be null.
     */
    private IKnoxInteractionService mKnoxInteractionService;
    
    /**
     * The connection for the Knox Interaction Service
     */
    private ServiceConnection mKnoxInteractionServiceConnection = new ServiceConnection()
    {

	// The field is assigned before signalRequestedOperationCompleted runs, so the thread blocked
	// in startKnoxInteractionService finds a usable interface once its wait returns.
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
	    mKnoxInteractionService = IKnoxInteractionService.Stub.asInterface(service);
	    signalRequestedOperationCompleted(true);
	}

	// Clearing the field means the next startKnoxInteractionService call starts and binds the
	// service again instead of calling through a disconnected binder.
	@Override
	public void onServiceDisconnected(ComponentName name)
	{

	    mKnoxInteractionService = null;
	}
    };

    /**
     * Constructor
     * 
     * @param DomainSocketAddress
     *            The domain socket address to bind the server to
     * @param certMgr
     *            The certificate manager
     * @param devMgr
     *            The device info manager
     * @param context
     *            The current application context
     * @param ipcCB
     *            The parent IPC interface
     */
    public NCSSIPCServer(String DomainSocketAddress, CertificateManager certMgr,
            DeviceInfoManager devMgr, Context context,
            IIPCServer.IIPCServerCB ipcCB)
    {
        // "NCSS" is this server's name for the base class. The wrapper is given both the context
        // and this server instance.
        super("NCSS", DomainSocketAddress, ipcCB);
        mCertMgr = certMgr;
        mDevMgr = devMgr;
        mContext = context;
        this.mBuilder = new VpnBuilderWrapper(mContext, this);
    }

    /**
     * Lets the base class turn the raw opcode byte read from the socket into an NCSSOpcode.
     */
    @Override
    protected IOpcode getNewOpCodeInterface(byte code)
    {
        return NCSSOpcode.getByCode(code);
    }

    /**
     * Handles one decoded request. parms holds the typed arguments in the order the opcode
     * defines, and socket is the connection the request arrived on. Each branch leaves a result
     * code, and any reply arguments, in returnMessage. Helpers that throw
     * NCHSClientInteractionFailedException set the code first and attach the message to the
     * exception.
     */
    @Override
    protected void callServiceMethod(IOpcode iCode,
            ArrayList<ArgumentMapping> parms, LocalSocket socket,
            IPCReturnMessage returnMessage) throws IOException, NCHSClientInteractionFailedException
    {
        // Looks the opcode up again by its byte so the switch below works on the concrete
        // NCSSOpcode enum.
        NCSSOpcode code = NCSSOpcode.getByCode(iCode.getCode());

        if (null == returnMessage)
        {
            returnMessage = new IPCReturnMessage();
        } else
        {
            // A reused message is emptied so arguments from an earlier reply cannot appear in this
            // one.
            returnMessage.clearArguments();
        }

        NCHSReturnCode ret = NCHSReturnCode.RESULT_OPERATION_COMPLETED;

        // Invoke the method according to the enum
        switch (code)
        {
            case VERIFY_CERT_FOR_HOST:
                // The arguments are the DER length of each certificate, all DER bytes joined into
                // one array, and the host name to check against.
                verifyCertForHost(returnMessage,
                        (int[]) parms.get(0).getObjectData(),
                        (byte[]) parms.get(1).getObjectData(),
                        (String) parms.get(2).getObjectData());
                break;
                
            case IMPORT_TRUSTED_CERT:
                // The single argument is one DER-encoded certificate.
                importTrustedCertificate(returnMessage,
                        (byte[]) parms.get(0).getObjectData());
                break;
                
            case CHANGE_HTTP_PROXY:
                // An empty string clears the proxy setting; see changeHttpProxy.
                changeHttpProxy(returnMessage, (String) parms.get(0)
                        .getObjectData());
                break;
                
            case GET_HTTP_PROXY:
                getHttpProxy(returnMessage);
                break;
                
            case GET_CLIENT_CERTS:
                enumerateClientCertificates(returnMessage);
                break;
                
            case IMPORT_PKCS12:
                // The arguments are the PKCS#12 bytes, the import password and the private key
                // password, in that order.
                importPKCS12(returnMessage,
                        (byte[]) parms.get(0).getObjectData(),
                        (String) parms.get(1).getObjectData(),
                        (String) parms.get(2).getObjectData());
                break;
                
            case SIGN_HASH:
                // The arguments are the private key alias, a password and the hash bytes to sign.
                signHashWithClientCert(returnMessage,
                        (String) parms.get(0).getObjectData(),
                        (String) parms.get(1).getObjectData(),
                        (byte[]) parms.get(2).getObjectData());
                break;
                
            case MODIFY_FORWARDING_RULE:
                // The arguments are the operation ("add" or "delete"), the from and to addresses,
                // the table name and an Integer preference.
                modifyForwardingRule(returnMessage,
                        (String) parms.get(0).getObjectData(),
                        (String) parms.get(1).getObjectData(),
                        (String) parms.get(2).getObjectData(),
                        (String) parms.get(3).getObjectData(),
                        (Integer) parms.get(4).getObjectData());
                break;
                
            case GET_LOCALE:
                getLocale(returnMessage);
                break;
                
            case GET_CERTIFICATES:
                // The Integer selects which certificate group to return: 0, 1 or 2; see
                // getCertificates.
                getCertificates(returnMessage,
                        (Integer) parms.get(0).getObjectData());
                break;
                
            case DELETE_CERTIFICATES:
                deleteCertificates(returnMessage, parms);
                break;
                
            case SET_DNS:
                setDns(returnMessage, parms);
                break;
                
            case RESTORE_DNS:
                restoreDns(returnMessage);
                break;
                
            case GET_DNS_SERVERS:
                getDnsServers(returnMessage, parms);
                break;
                
            case GET_DNS_SEARCH:
                getDnsSearch(returnMessage, parms);
                break;
                
            case START_SERVICE:
                startService(returnMessage, (String)parms.get(0).getObjectData());
                break;
                
            case ICS_ADD_ADDRESS:
                // Each ICS_ADD_* and ICS_SET_* branch turns the builder's boolean result straight
                // into COMPLETED or FAILED and adds no reply arguments.
                returnMessage.setCode(this.mBuilder.addAddress(
                        (String) parms.get(0).getObjectData(),
                        ((Integer) parms.get(1).getObjectData()).intValue()) ?
                                NCHSReturnCode.RESULT_OPERATION_COMPLETED
                                : NCHSReturnCode.RESULT_OPERATION_FAILED);
                break;
                
            case ICS_ADD_DNS_SERVER:
                returnMessage.setCode(this.mBuilder.addDnsServer(
                        (String) parms.get(0).getObjectData()) ?
                                NCHSReturnCode.RESULT_OPERATION_COMPLETED
                                : NCHSReturnCode.RESULT_OPERATION_FAILED);
                break;
                
            case ICS_ADD_ROUTE:
                returnMessage.setCode(this.mBuilder.addRoute(
                        (String)parms.get(0).getObjectData(), 
                        ((Integer) parms.get(1).getObjectData()).intValue()) ?
                                NCHSReturnCode.RESULT_OPERATION_COMPLETED
                                : NCHSReturnCode.RESULT_OPERATION_FAILED);
                break;
                
            case SET_APP_RULES:
                setAppRules(returnMessage, parms);
                break;
                
            case ICS_ADD_SEARCH_DOMAIN:
                returnMessage.setCode(this.mBuilder.addSearchDomain(
                        (String) parms.get(0).getObjectData()) ?
                                NCHSReturnCode.RESULT_OPERATION_COMPLETED
                                : NCHSReturnCode.RESULT_OPERATION_FAILED);
                break;
                
            case ICS_ESTABLISH:
                // When a Knox profile is active, its name is set as the builder session
                // immediately before establish. It is applied after any session set earlier
                // through ICS_SET_SESSION.
                setIcsKnoxSession();
                // A null descriptor here means the builder was not prepared; ICS_PREPARE has to
                // succeed before ICS_ESTABLISH.
                ParcelFileDescriptor pfd = this.mBuilder.establish();
                if (null != pfd)
                {
                    ParcelFileDescriptor[] fds = { pfd };
                    // The tunnel descriptor goes back to the client as ancillary data on the
                    // reply. The reply is flagged to close the descriptor after it has been sent.
                    returnMessage.setFileDesciptorsForSend(fds);
                    returnMessage.setCloseFdsAfterSend(true);
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                } else
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "establish was called when we were not prepared");
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
                }
                break;
                
            case ICS_PREPARE:
                // A false result always ends as RESULT_OPERATION_FAILED here, even when the helper
                // had already written a more specific code into the message.
                if (!startAndPrepareICSVpnService(returnMessage))
                {
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
                } else
                {
                    returnMessage.setCode(ret);
                }
                break;
                
            case ICS_RESTORE:
                // Same pattern as ICS_PREPARE: a false result from restore is always reported as
                // RESULT_OPERATION_FAILED.
                if (!restore(returnMessage))
                {
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
                } else
                {
                    returnMessage.setCode(ret);
                }
                break;
                
            case ICS_SET_MTU:
                returnMessage.setCode(this.mBuilder.setMtu(
                        ((Integer)parms.get(0).getObjectData()).intValue()) ?
                                NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                                    NCHSReturnCode.RESULT_OPERATION_FAILED);
                break;
                
            case ICS_SET_SESSION:
            	returnMessage.setCode(this.mBuilder.setSession(
                      (String)parms.get(0).getObjectData()) ?
                        NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                        NCHSReturnCode.RESULT_OPERATION_FAILED);
            	break;
            	
            case ICS_PROTECT_SOCKET:

                // The sockets to protect arrive as ancillary file descriptors on the same local
                // socket as the request. The client therefore has to attach at least one, or the
                // call fails.
                FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                if (null == fds || 1 > fds.length)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "No FDs passed as part of the call to Protect()");
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
                }
                else
                {
                    boolean protectStatus = true;
                    // Every descriptor is tried, even after an earlier one fails. The call reports
                    // COMPLETED only if every protect call succeeded.
                    for (FileDescriptor fd : fds)
                    {
                        if (!this.mBuilder.protect(fd))
                        {
                            protectStatus = false;
                        }
                    }
                    returnMessage.setCode(
                            protectStatus ?
                                    NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                                    NCHSReturnCode.RESULT_OPERATION_FAILED);
                }
                
                break;
                
            case ICS_CREATE_STREAM_SOCKET:
                // On success the new socket's descriptor is attached to the reply and flagged to
                // close after sending. On failure nothing is attached and the code is FAILED.
                ParcelFileDescriptor streamPfd = this.mBuilder.CreateStreamSocket();
                if (null != streamPfd)
                {
                    returnMessage.setFileDesciptorsForSend(
                            new ParcelFileDescriptor[] {streamPfd});
                    returnMessage.setCloseFdsAfterSend(true);
                }
                returnMessage.setCode(streamPfd != null ?
                        NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                            NCHSReturnCode.RESULT_OPERATION_FAILED);
                break;
                
            case ICS_CREATE_DATAGRAM_SOCKET:
                // Same handling as the stream socket branch, but for a datagram socket.
                ParcelFileDescriptor datagramPfd = this.mBuilder.
                        CreateDatagramSocket();
                if (null != datagramPfd)
                {
                    returnMessage.setFileDesciptorsForSend(
                            new ParcelFileDescriptor[] {datagramPfd});
                    returnMessage.setCloseFdsAfterSend(true);
                }
                returnMessage.setCode(datagramPfd != null ?
                        NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                            NCHSReturnCode.RESULT_OPERATION_FAILED);
                break;
            
            case GET_RUNNING_MODE:
            	// Returns the device's prerequisite level as one BYTE argument, taken from the
            	// Permissions value's code.
            	Prerequisites.Permissions perms = Prerequisites.CheckPrerequisites(mContext);
            	returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.BYTE, perms.getCode()));
            	returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            	break;
            
            case IS_VPN_KNOX_INITIATED:
                isVpnKnoxInitiated(returnMessage);
                break;
                
            case HAS_KNOX_VPN:
                // This branch, and PARSE_KNOX_PACKET_META, USE_AVF, USE_MULTITABLE_ROUTES and
                // USING_NAT464XLAT, each reply with exactly one BOOLEAN argument and always report
                // COMPLETED.
                returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.BOOLEAN, Prerequisites.hasKnoxVpn(mContext)));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case PARSE_KNOX_PACKET_META:
            	// hasKnoxMeta can bind the Knox interaction service through getKnoxProfileName, so
            	// this request may block the first time it runs.
            	returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.BOOLEAN,
            	        hasKnoxMeta()));
            	returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case USE_AVF:
                returnMessage.addArgument(new ArgumentMapping(
                        NCHSArgumentTypeCode.BOOLEAN, shouldUseAvf()));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case USE_MULTITABLE_ROUTES:
                returnMessage.addArgument(new ArgumentMapping(
                        NCHSArgumentTypeCode.BOOLEAN,
                        Prerequisites.useMultitableRoutes(this.mContext)));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case SEND_BROADCAST:
                String action = (String)parms.get(0).getObjectData();
                // The action string comes from the client unchanged. The broadcast carries no
                // extras and names no receiver permission.
                Intent intent = new Intent(action);
                this.mContext.sendBroadcast(intent);
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case SET_KNOX_EDM:
                String lic = (String)parms.get(0).getObjectData();
                // setEdm sets no code when it succeeds, so this line supplies COMPLETED. When Knox
                // VPN is absent, setEdm does nothing and the reply is still COMPLETED.
                this.setEdm(returnMessage, lic);
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case MODIFY_SYSTEM_PROPERTY:
                // The arguments are the property key, then the value.
                modifySystemProperty(returnMessage,
                        (String)parms.get(0).getObjectData(),
                        (String)parms.get(1).getObjectData());
                break;
                
            case GET_SYSTEM_PROPERTY:
                getSystemProperty(returnMessage,
                        (String)parms.get(0).getObjectData());
                break;

            case GET_DEVICE_ID:
                // The device ID, device type and platform version branches each reply with one
                // STRING, exactly as the device info manager returns it.
                returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, mDevMgr.GetDeviceID()));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case GET_DEVICE_TYPE:
                returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, mDevMgr.GetDeviceType()));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case GET_PLATFORM_VERSION:
                returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, mDevMgr.GetPlatformVersion()));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case GET_CERT_CHAIN:
                getCertChain(returnMessage, (String)parms.get(0).getObjectData());
                break;
                
            case GET_PACKAGE_INFO:
            	// PackageInformation writes its own reply argument and result code from the
            	// package name argument.
            	PackageInformation packageInformation = new PackageInformation(this.mContext);
            	packageInformation.GetAppOwnerUserId(returnMessage, (String)(parms.get(0).getObjectData()));
            	break;
            
            case USING_NAT464XLAT:
                returnMessage.addArgument(new ArgumentMapping(
                        NCHSArgumentTypeCode.BOOLEAN, NetUtils.usingNat464(mContext)));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;

            case GET_DEVICE_MAC_ADDRESS:
                String mac = mDevMgr.getCurrentWifiMac();
                if (null == mac)
                {
                    mac = PROPERTY_VALUE_UNKNOWN_STRING;
                }
                returnMessage.addArgument(new ArgumentMapping(
                        NCHSArgumentTypeCode.STRING, mac));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case GET_DEVICE_IMEI:
                String imei = mDevMgr.getCurrentTelephoneID();
                if (null == imei)
                {
                    imei = PROPERTY_VALUE_UNKNOWN_STRING;
                }
                returnMessage.addArgument(new ArgumentMapping(
                        NCHSArgumentTypeCode.STRING, imei));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;
                
            case GET_DEVICE_PHONE_TYPE:
                // The telephone type is sent as one INT and needs no null substitution.
                int phoneType = mDevMgr.getCurrentTelephoneType();
                returnMessage.addArgument(new ArgumentMapping(
                        NCHSArgumentTypeCode.INT, phoneType));
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                break;

            // Any opcode without a branch gets RESULT_OPERATION_ERROR and no reply arguments.
            default:
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                break;
        }
    }

    /**
     * Passes a license string to the Knox interaction service, binding it first if needed. It acts
     * only when Knox VPN is present. A bind failure or a RemoteException sets
     * RESULT_OPERATION_ERROR and throws, which ends the request before the caller sets COMPLETED.
     */
    private void setEdm(IPCReturnMessage returnMessage, String lic) throws NCHSClientInteractionFailedException
    {
    	try
    	{
            if (Prerequisites.hasKnoxVpn(this.mContext))
            {
                boolean stat = this.startKnoxInteractionService();
                if (!stat)
                {
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                    throw new NCHSClientInteractionFailedException(returnMessage,
                            "Failed to start Knox interaction service");
                }
                this.mKnoxInteractionService.setEdm(lic);
        	}
    	}
    	catch (RemoteException e)
    	{
    	    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            throw new NCHSClientInteractionFailedException(returnMessage,
                    "setEdm failed");
    	}
    }

    /**
     * Returns one STRING holding whatever SystemPropertyUtil.get returns for the key. The code is
     * always COMPLETED.
     */
    private void getSystemProperty(IPCReturnMessage returnMessage,
            String key)
    {
        String val = SystemPropertyUtil.get(key);
        returnMessage.addArgument(new ArgumentMapping(
                NCHSArgumentTypeCode.STRING, val));
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    }

    /**
     * The checks stop at the first false one. The profile lookup, and so any service binding, runs
     * only when the device reports packet metadata support.
     */
    private boolean hasKnoxMeta()
    {
    	return Prerequisites.hasKnoxPacketMeta(this.mContext) && this.needsKnoxPacketMeta() && this.mBuilder.isKnoxMetaEnabled();
    }
    
    /**
     * True when the prerequisites report HAVE_AVF_PRIVS. Otherwise it is true when Knox VPN exists
     * and a Knox profile is active. The second test, which may bind the service, runs only if the
     * first is false.
     */
    private boolean shouldUseAvf()
    {
        return Prerequisites.Permissions.HAVE_AVF_PRIVS == Prerequisites.CheckPrerequisites(this.mContext) ||
                (Prerequisites.hasKnoxVpn(this.mContext) && null != this.getKnoxProfileName()); 
    }

    /**
     * Packet metadata is requested only while a Knox profile is active. A null profile name,
     * including one caused by a failed bind or remote call, means false.
     */
    private boolean needsKnoxPacketMeta()
    {
        return null != this.getKnoxProfileName();
    }

    /**
     * Replies with one STRING per DNS server of the named interface; an empty list gives COMPLETED
     * with no arguments. UnsupportedOperationException from NetUtils becomes
     * RESULT_PRECONDITIONS_NOT_MET.
     */
    private void getDnsServers(IPCReturnMessage returnMessage,
            ArrayList<ArgumentMapping> parms)
    {
        String ifaceName = (String) parms.get(0).getObjectData();
        try
        {
            List<String> servers = NetUtils.getDnsServers(this.mContext, ifaceName);
            for (String server : servers)
            {
                returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, server));
            }
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        }
        catch (UnsupportedOperationException e)
        {
            returnMessage.setCode(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET);
        }
    }
    
    /**
     * Replies with zero or one STRING: the search domain of the named interface, left out when it
     * is null. Unsupported platforms get RESULT_PRECONDITIONS_NOT_MET, as in getDnsServers.
     */
    private void getDnsSearch(IPCReturnMessage returnMessage,
            ArrayList<ArgumentMapping> parms)
    {
        String ifaceName = (String) parms.get(0).getObjectData();
        try
        {
            String search =
                    NetUtils.getDnsSearch(this.mContext, ifaceName);
            if (null != search)
            {
                returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, search));
            }
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        }
        catch (UnsupportedOperationException e)
        {
            returnMessage.setCode(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET);
        }
        
    }

    /**
     * Returns null when Knox VPN is absent, when starting or binding the interaction service
     * fails, or when the remote call throws. The first call can block while the service binds.
     */
    private String getKnoxProfileName()
    {
        String s = null;
        try
        {
            if (Prerequisites.hasKnoxVpn(this.mContext)
                    && this.startKnoxInteractionService())
            {
                s = this.mKnoxInteractionService.getActiveKnoxProfileName();
            }
        } catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to get Knox Profile Name", e);
        }
        return s;
    }

    /**
     * Does nothing to the builder when no Knox profile is active, so any session set by
     * ICS_SET_SESSION stays in place.
     */
    private void setIcsKnoxSession()
    {
        String session = this.getKnoxProfileName();
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                "Setting knox session=" + session);
        if (null != session)
        {
            this.mBuilder.setSession(session);
        }
    }

    /**
     * Sets the DNS for the specified adapter.  Requires API level 18 or
     * higher and a system signature.
     * @param returnMessage
     * @param parms interface name, search domain, then the DNS servers
     */
    private void setDns(IPCReturnMessage returnMessage,
            ArrayList<ArgumentMapping> parms)
    {
        // Needs both an API level of at least JELLY_BEAN_MR2 and a system signature. Otherwise the
        // reply is RESULT_PRECONDITIONS_NOT_MET and DNS is not touched.
        if (Build.VERSION.SDK_INT >= Prerequisites.JELLY_BEAN_MR2_API_LEVEL &&
                Prerequisites.hasSystemSign(this.mContext))
        {
            String ifaceName = null;
            String searchDomain = null;
            List<String> dnsServers = new ArrayList<String>();
            int index = 0;

            // Every argument must be a STRING, or the request stops with ERROR before any change.
            // For example, ["tun0", "", "s1", "s2"] gives interface "tun0", no search domain (the
            // empty string stays null) and servers ["s1", "s2"].
            for (index = 0; index < parms.size(); ++index)
            {
                ArgumentMapping arg = parms.get(index);
                if (NCHSArgumentTypeCode.STRING != arg.getType())
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Illegal arg type=" + arg.getType()
                                    + " on argument #" + index);
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                    return;
                }
                String value = (String) arg.getObjectData();
                if (0 == index)
                {
                    ifaceName = value;
                } else if (1 == index)
                {
                    if (!value.equals(""))
                    {
                        searchDomain = value;
                    }
                } else
                {
                    dnsServers.add(value);
                }
            }

            // Reached with a null interface only when parms was empty, because index 0 is always
            // read first otherwise.
            if (null == ifaceName)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "No interface provided for setDns");
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            } else
            {
                // The setter is chosen from the context and whether root access is available. The
                // DNS-configured broadcast goes out only after a successful set, carrying the same
                // servers and search domain.
                boolean result = DnsSetterFactory.getInstance(this.mContext, Prerequisites.haveRootAccess())
                        .setDns(ifaceName, searchDomain, dnsServers);

                if (result)
                {
                    // Broadcast that DNS was configured
                    VpnConfigBroadcast.onConfigDns(this.mContext, dnsServers, searchDomain);
                }

                returnMessage.setCode(result ?
                        NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                        NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
        } else
        {
            returnMessage.setCode(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET);
        }
    }

    /**
     * The return value of startKnoxInteractionService is ignored. If the service is still unbound,
     * the field check below reports false instead of failing the request.
     */
    private void isVpnKnoxInitiated(IPCReturnMessage returnMessage)
    {
        this.startKnoxInteractionService();
        try
        {
            boolean stat = (null == this.mKnoxInteractionService) ? false
                    : this.mKnoxInteractionService.isMDMInitiatedConnect();
            returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.BOOLEAN, stat));
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        } catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "isMDMInitiatedConnect failed", e);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        }
    }
    
    /**
     * Restores the DNS for the active public interface.
     * @param returnMessage
     */
    private void restoreDns(IPCReturnMessage returnMessage)
    {
        // Has the same API level and system signature precondition as setDns.
        if (Build.VERSION.SDK_INT >= Prerequisites.JELLY_BEAN_MR2_API_LEVEL &&
                Prerequisites.hasSystemSign(this.mContext))
        {
            // Only the currently active public interface is restored. With no active interface
            // there is nothing to restore, so the reply is COMPLETED.
            String publicIface = NetUtils.getActiveIface(this.mContext);
            if (null == publicIface)
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                        "No public interface; not restoring DNS.");
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            }
            else
            {
                // The DNS-restored broadcast is sent only when the setter reports success.
                boolean result = DnsSetterFactory.getInstance(this.mContext, Prerequisites.haveRootAccess())
                        .restoreDns(publicIface);
                if (result)
                {
                    // Broadcast that DNS was restored
                    VpnConfigBroadcast.onRestoreDns(this.mContext);
                }
                
                returnMessage.setCode(result ?
                        NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                            NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
        } else
        {
            returnMessage.setCode(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET);
        }
    }

    /**
     * Both the start request and the wait happen inside the base class lock object. If the builder
     * cannot start the service, the result is FAILED. Otherwise it is whatever code
     * waitForRequestedEvent returns once the service signals.
     */
    private NCHSReturnCode startVpnService()
    {
        NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_ERROR;
        // Start the VPN service and wait until it signals completion
        synchronized (this.getLockObject())
        {
            if (this.mBuilder.startVpnService())
            {
                code = this.waitForRequestedEvent();
            } else
            {
                code = NCHSReturnCode.RESULT_OPERATION_FAILED;
            }
        }
        return code;
    }

    /**
     * Starts the Knox interaction service using the Android Service
     * mechanism then binds to it.  Once this method returns true, you can
     * use mKnoxInteractionService safely.
     * @return True if the call completed successfully and
     *  mKnoxInteractionService is valid.
     * 
     */
    private boolean startKnoxInteractionService()
    {
	// Returns true at once when mKnoxInteractionService is already set. Otherwise it reports the
	// result of starting, binding and waiting.
	boolean rval = true;
	NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_ERROR;

	if (null == this.mKnoxInteractionService)
	{
	    synchronized (this.getLockObject())
	    {
		// Limiting the intent to this app's package makes it resolve only to the service inside
		// this application.
		Intent i = new Intent(
		        "com.cisco.anyconnect.vpn.android.KNOX_INTERACTION_BIND_SERVICE");
		i.setPackage(this.mContext.getPackageName());
		// The service is started before it is bound; a null component name means no matching
		// service was found.
		ComponentName name = this.mContext.startService(i);

		if (null == name)
		{
		    AppLog.logDebugMessage(Severity.DBG_ERROR,
		            ENTITY_NAME,
					"could not start knox interaction service");
		    rval = false;
		} else
		{
                    // A flags value of 0 means the bind does not create the service by itself,
                    // which is why startService runs first. A false result means the bind was
                    // refused, and no connection callback will come.
                    if (!this.mContext.bindService(i,
		            this.mKnoxInteractionServiceConnection, 0))
		    {
		        rval = false;
		    } else
		    {
		        // Blocks until onServiceConnected signals. Any code other than COMPLETED makes
		        // this method return false.
		        code = this.waitForRequestedEvent();
		        if (code != NCHSReturnCode.RESULT_OPERATION_COMPLETED)
		        {
		            rval = false;
		        }
		    }
		}
	    }
	}
	return rval;
    }

    /**
     * Starts the VPN service if needed, then restores the builder. After that it clears app rules
     * on the Knox interaction service, but only when that service is already bound; it never binds
     * here. It returns true only when every step succeeds.
     */
    private boolean restore(IPCReturnMessage returnMessage)
    {
    	boolean rval = false;
    	
        NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        
        if (!this.mBuilder.isVpnServiceStarted())
        {
            code = this.startVpnService();
            if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != code)
            {
                returnMessage.setCode(code);
    	        // The code from startVpnService has already been written to the message at this
    	        // point.
    	        return rval;
            }
        }
        
        this.mBuilder.restore();
        
        if(null != this.mKnoxInteractionService)
	{
            try
	    {
	        	// A RemoteException from clearing the rules makes restore report false, even
	        	// though the builder restore has already run.
	        	this.mKnoxInteractionService.clearAppRules();
	    } 
	    catch(RemoteException e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "clearAppRules failed");
			return rval;
		}
	}
    	return !rval;
    }
 
    /**
     * Prepares the ICS VPN service to launch.  If necessary, launches the
     * Android system intent for VPN through the proxy activity.
     * 
     * calls prepare.
     * @param returnMessage
     */
    private boolean startAndPrepareICSVpnService(IPCReturnMessage returnMessage)
    {
        // Starts the VPN service when needed, records the Knox profile and metadata request on the
        // builder, then calls prepare. A null intent from prepare means preparation is already
        // granted. Otherwise the user-facing intent is launched and this method waits for the
        // outcome.
        boolean rval = false;
        NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_COMPLETED;

        if (!this.mBuilder.isVpnServiceStarted())
        {
            code = this.startVpnService();
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != code)
            {
                returnMessage.setCode(code);
                return rval;
            }
        }

        // Checks Knox VPN Stuff
        String knoxProfile = this.getKnoxProfileName();
        // The profile and metadata flag are set on the builder before prepare is called.
        this.mBuilder.setKnoxProfile(knoxProfile);
        this.mBuilder.setRequestKnoxMeta(this.needsKnoxPacketMeta());

        // A non-null intent is the system screen the user must accept before the tunnel can be
        // established.
        Intent i = this.mBuilder.prepare(this.mContext);

        if (null == i)
        {
            AppLog.logDebugMessage(Severity.DBG_INFO,
                    ENTITY_NAME,
                    "do not need to launch system intent, we are already prepared");
            rval = true;
        } else
        {
            AppLog.logDebugMessage(Severity.DBG_INFO,
                    ENTITY_NAME,
                    "Need to launch the Android system intent for VPN");
            // Create intent to pass to Proxy Activity
            Intent intent = new Intent(this.mContext, NCHSProxyActivity.class);
            // These extras tell NCHSProxyActivity to start the wrapped system intent, and
            // KEY_IPC_TARGET_SERVER names this server as the target.
            intent.putExtra("proxy_action", "start_activity");
            intent.putExtra("intent_key", i);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
            // non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.ncss");
            this.mContext.startActivity(intent);
            // Blocks until the proxy flow signals. Any code other than COMPLETED is copied into
            // the reply, and the method returns false.
            code = this.waitForRequestedEvent();
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != code)
            {
                returnMessage.setCode(code);
                rval = false;
            } else
            {
                rval = true;
            }
        }
        
        return rval;
    }

    /**
     * Splits one byte array into DER certificates by the given lengths. With lengths {3, 5} and 8
     * bytes, certificate 0 is bytes 0 to 2 and certificate 1 is bytes 3 to 7, leaving totalRead at
     * 8. An empty length array throws CertificateException; a bad length, an overrun or leftover
     * bytes throw IllegalArgumentException; an unparsable blob throws CertificateParsingException.
     */
    private X509Certificate[] parseBlobsIntoCertificates(int[] lengthArray,
            byte[] bytes) throws CertificateParsingException, CertificateException,
            IllegalArgumentException
    {
        X509Certificate chain[];
        int nCerts = lengthArray.length;
        int totalRead = 0;
        if (nCerts == 0)
        {
            throw new CertificateException(
                    "bad arguments: no certificates provided");
        }

        chain = new X509Certificate[nCerts];
        for (int i = 0; i < nCerts; i++)
        {
            int derLen = lengthArray[i];
            if (derLen <= 0)
            {
                throw new IllegalArgumentException("bad arguments: certificate["
                        + i + "] has bad length=" + derLen);
            }
            // With lengths {3, 6} and 8 bytes, the second check finds 3 + 6 > 8 and throws before
            // any copy past the end.
            if (totalRead + derLen > bytes.length)
            {
                throw new IllegalArgumentException(
                        "bad arguments: total (" + totalRead + ") + next ("
                                + derLen + ") is greater than passed length ("
                                + bytes.length + ")");
            }
            byte[] derBlob = new byte[derLen];
            System.arraycopy(bytes, totalRead, derBlob, 0, derLen);
            totalRead += derLen;

            X509Certificate cert = CertificateManager.derToX509Certificate(derBlob);
            if (cert == null)
            {
                throw new CertificateParsingException(
                        "failed to parse certificate #" + i + " of " + nCerts);
            }
            chain[i] = cert;
        }
        
        // Leftover bytes are rejected too: lengths {3, 5} with 9 bytes throws "only read 8 of 9".
        if (bytes.length > totalRead)
        {
            throw new IllegalArgumentException("bad arguments: only read "
                    + totalRead + " of " + bytes.length + " bytes available");
        }
        return chain;
    }

    /**
     * Sends one INT result from verifyX509ServerCertForHost, then the verification certificates in
     * five-argument groups. If parsing fails, the INT is -1. The result code is COMPLETED for
     * unparsable certificates and FAILED for other certificate errors. For malformed lengths the
     * code is ERROR with no INT, and an exception is thrown.
     */
    private void verifyCertForHost(IPCReturnMessage returnMessage,
            int[] lengthArray, byte[] bytes, String serverName) throws NCHSClientInteractionFailedException
    {
        int rval = -1;
        try
        {

            X509Certificate[] certs = parseBlobsIntoCertificates(lengthArray,
                    bytes);
            // The client's certificates are put into chain order before verification, so the
            // client may send them in any order.
            X509Certificate[] chain = mCertMgr.getSortedChain(certs);
            
            List<X509Certificate> verificationCerts =
                    new ArrayList<X509Certificate>();

            // The verification certificate list is filled by the certificate manager whether the
            // check passes or fails. Those certificates are appended after the result INT.
            rval = mCertMgr.verifyX509ServerCertForHost(chain, serverName, true, verificationCerts);
            returnMessage.addArgument(new ArgumentMapping(
                    NCHSArgumentTypeCode.INT, rval));
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            // If verification succeeded or failed, add the verification certs to the message for the client.
            this.addVerificationCerts(returnMessage, verificationCerts);
        }  catch (CertificateParsingException e)
        {
            // CertificateParsingException is a subclass of CertificateException, so it must be
            // caught first. An unparsable certificate still counts as a completed check whose
            // result is -1.
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "verifyCertForHost: " + e.getMessage());
            returnMessage.addArgument(new ArgumentMapping(
                    NCHSArgumentTypeCode.INT, rval));
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        } catch (CertificateException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "verifyCertForHost: " + e.getMessage());
            returnMessage.addArgument(new ArgumentMapping(
                    NCHSArgumentTypeCode.INT, rval));
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        } catch (IllegalArgumentException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "verifyCertForHost: " + e.getMessage());
            // Malformed length data is treated as a protocol error: the reply carries no INT, and
            // the exception aborts the request.
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            throw new NCHSClientInteractionFailedException(returnMessage, e.getMessage());
        }
    }

    /**
     * A DER blob that cannot be parsed gives FAILED. An import that reports the certificate
     * already exists counts as success, so importing the same certificate twice does not fail.
     */
    private void importTrustedCertificate(IPCReturnMessage returnMessage,
            byte[] derBlob) throws NCHSClientInteractionFailedException
    {
        X509Certificate cert = CertificateManager.derToX509Certificate(derBlob);
        if (cert == null)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "importTrustedCertificate: failed to parse certificate");
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        } else
        {
            NCHSReturnCode ret = mCertMgr.importTrustedCertificate(cert, null, "CERTIFICATE_VPN_TAG");
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret &&
                    NCHSReturnCode.RESULT_CERTIFICATE_ALREADY_EXISTS != ret)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "importTrustedCertificate: failed to import certificate");
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
            else
            {
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            }
        }
    }

    private void changeHttpProxy(IPCReturnMessage returnMessage,
            String httpProxy)
    {
        try
        {
            // An empty string is turned into null so that writing the setting clears the proxy
            // instead of storing an empty value.
            if (httpProxy.equals(""))
            {
                httpProxy = null;
            }
            ContentResolver cr = mContext.getContentResolver();
            boolean stat = Settings.Secure.putString(cr,
                    "http_proxy",
                    httpProxy);
            if (stat)
            {
                // The proxy-change broadcast is sent only after the secure setting was written.
                Intent bcastIntent = new Intent("android.intent.action.PROXY_CHANGE");
                mContext.sendBroadcast(bcastIntent);
            }
            returnMessage.setCode(stat ?
                    NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                NCHSReturnCode.RESULT_OPERATION_FAILED);
        } catch (Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Exception occurred setting proxy", e);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        }
    }

    private void getHttpProxy(IPCReturnMessage returnMessage)
    {
        try
        {
            ContentResolver cr = mContext.getContentResolver();
            String proxy = Settings.Secure.getString(cr,
                    "http_proxy");
            // A null setting is sent as an empty string, the same value changeHttpProxy treats as
            // clearing the proxy.
            if (proxy == null)
            {
                proxy = "";
            }
            returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, proxy));
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        } catch (Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Exception occurred getting proxy", e);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        }
    }

    private void getLocale(IPCReturnMessage returnMessage)
    {
        try
        {
            // Replies with three STRINGs in fixed order: language, country, then the default
            // charset's display name.
            String lang = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            String charset = Charset
                    .defaultCharset().displayName(Locale.getDefault());
            returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, lang));
            returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, country));
            returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, charset));
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        } catch (Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Exception occurred getting proxy", e);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        }
    }

    /**
     * Add the AnyConnect and system client certs to the IPC message.
     * @param returnMessage
     */
    private void enumerateClientCertificates(IPCReturnMessage returnMessage)
    {
        // Merges AnyConnect and system client certificates into one map. Because the system map is
        // added second, its alias wins when the same certificate is in both. Each entry becomes a
        // pair of arguments, the DER bytes and then the alias.
        Map<X509Certificate, String> certMap =
                new HashMap<X509Certificate, String>();
        certMap.putAll(mCertMgr.enumerateClientCertificates());
        certMap.putAll(mCertMgr.enumerateClientCertsFromSystem());

        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        if (certMap == null || certMap.size() == 0)
        {
            return;
        }
        
        for (Entry<X509Certificate, String> entry : certMap.entrySet())
        {
            try
            {
                // A certificate that cannot be encoded is logged and skipped. Encoding happens
                // before either addArgument call, so the pairs stay aligned and the other
                // certificates are still sent.
                byte[] clientCertDer = entry.getKey().getEncoded();
                returnMessage.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, clientCertDer);
                returnMessage.addArgument(NCHSArgumentTypeCode.STRING, entry.getValue());
            } catch (CertificateEncodingException e)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "enumerateClientCertificates: got encoding exception: "
                                + e.getMessage());
            }
        }
    }

    private void importPKCS12(IPCReturnMessage returnMessage, byte[] pkcsBlob,
            String importPassword, String privateKeyPassword)
    {
        try
        {
            // Each imported certificate is answered with a pair of arguments: its DER bytes, then
            // the private key alias found from its certificate alias. A null or empty result gives
            // FAILED, and a key that cannot be recovered gives RESULT_PERMISSION_DENIED.
            X509Certificate[] clientCerts = mCertMgr.importPkcs12ClientCert(
                    pkcsBlob, importPassword, null, "CERTIFICATE_VPN_TAG");
            if (clientCerts != null && clientCerts.length != 0)
            {
                for (X509Certificate clientCert : clientCerts) {
                    String certAlias = mCertMgr.getCertAlias(clientCert);
                    String privKeyAlias = mCertMgr.getKeyAliasForCertAlias(certAlias);
                    byte[] derBlob = clientCert.getEncoded();
                    returnMessage.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, derBlob);
                    returnMessage.addArgument(NCHSArgumentTypeCode.STRING, privKeyAlias);
                }
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            } else
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "importPKCS12: received a NULL cert from cert manager");
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
        } catch (UnrecoverableKeyException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "importPKCS12: UnrecoverableKeyException: "
                            + e.getMessage());
            returnMessage.setCode(NCHSReturnCode.RESULT_PERMISSION_DENIED);
        } catch (CertificateEncodingException e)
        {
            AppLog
                    .logDebugMessage(
                            Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "importPKCS12: failed to encode returned cert: "
                                    + e.getMessage());
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        }
    }

    private void signHashWithClientCert(IPCReturnMessage returnMessage,
            String privKeyAlias, String privKeyPassword, byte[] hash)
    {
        try
        {
            // The signature comes from the key stored under the alias. A null or empty signature
            // gives FAILED with no arguments, and a key that cannot be recovered gives
            // RESULT_PERMISSION_DENIED.
            byte[] signature = mCertMgr.signWithClientCertificate(privKeyAlias,
                    hash);

            if (signature != null && signature.length != 0)
            {
                returnMessage.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, signature);
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            } else
            {
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
        } catch (UnrecoverableKeyException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "importPKCS12: UnrecoverableKeyException: "
                            + e.getMessage());
            returnMessage.setCode(NCHSReturnCode.RESULT_PERMISSION_DENIED);
        }
    }

    private void getCertChain(IPCReturnMessage returnMessage,
            String privateKeyAlias)
    {
        try
        {
            // Sends each certificate in the key's chain as a five-argument group with type 0. The
            // property value is 0 for a certificate that is also an AnyConnect client certificate.
            // Otherwise it is 2 for a self-issued certificate and 1 for one issued by another, and
            // the group is "AC/root".
            X509Certificate[] chain = mCertMgr.getCertChain(privateKeyAlias);
            Map<X509Certificate, String> clientCertMap = mCertMgr.enumerateClientCertificates();
            for (X509Certificate cert : chain)
            {
                String alias = mCertMgr.getCertAlias(cert);
                String group;
                int i;
                if (clientCertMap.containsKey(cert))
                {
                    group = KEYSTORE_PREFIX_ANYCONNECT + "client";
                    i = 0;
                }
                else
                {
                    group = KEYSTORE_PREFIX_ANYCONNECT + "root";
                    // A certificate counts as a root when its issuer and subject names are equal,
                    // meaning it is self-issued.
                    boolean isRoot = (cert.getIssuerDN().equals(cert.getSubjectDN()));
                    i = isRoot ? 2 : 1; 
                }
                this.addCertToMessage(returnMessage, cert, alias, group, 0, i);
                returnMessage
                        .setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            }
        } catch (KeyStoreException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "KeyStoreException", e);
            // A KeyStoreException while reading the chain gives FAILED; any groups already added
            // stay in the message.
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        }
    }

    private void modifyForwardingRule(IPCReturnMessage returnMessage,
            String operation, String from, String to, String table, Integer pref)
    {
        try
        {
            // Loads the platform NetworkUtils class by name so a non-public routing method can be
            // called through reflection.
            Class<?> networkUtil = mContext.getClassLoader().loadClass(
                    "android.net.NetworkUtils");
            String methodName;

            // Only "add" and "delete" are accepted; any other operation stops with ERROR before
            // reflection is attempted.
            if (operation.equals("add"))
            {
                methodName = "addRoutingRule";
            } else if (operation.equals("delete"))
            {
                methodName = "delRoutingRule";
            } else
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR,
                        ENTITY_NAME,
                        "invalid forwarding rule operation \""
                                + operation + "\"");
                // tell the code it was a bad move by the user
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                return;
            }

            if (!table.matches("\\w+") || !from.matches("[\\w\\.]+")
                    || !to.matches("[\\w\\.]+"))
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR,
                        ENTITY_NAME,
                        "invalid forwarding rule arguments \""
                                + from + "\" \"" + to + "\" \"" + table
                                + "\"");
                // tell the code it was a bad move by the user
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                return;
            }

            // The method must take three Strings and an int. If it does not exist,
            // NoSuchMethodException sends the request to PRECONDITIONS_NOT_MET below.
            Method modifyForwardingRuleMethod = networkUtil.getMethod(
                    methodName, String.class, String.class,
                    String.class, int.class);
            int ret = (Integer) modifyForwardingRuleMethod.invoke(networkUtil,
                    from, to, table, pref.intValue());
            // A return value of -1 means the platform call itself failed, which gives FAILED; any
            // other value counts as success.
            if (-1 == ret)
            {
                // failed at the operation --- tell the daemon so that it can
                // send this error to the calling code
                AppLog.logDebugMessage(Severity.DBG_WARN,
                        ENTITY_NAME,
                        "HTC-private API call failed for operation \""
                                + operation + "\"");
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
                return;
            }
        } catch (NoSuchMethodException e)
        {
            // NOT an HTC device -- we don't have this method
            returnMessage
                    .setCode(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET);
            return;
        } catch (Exception e)
        {
            // something else went wrong internally --- tell the daemon so that it can send this error to the calling code
            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                    "exception occurred while invoking HTC-private API: "
                            + e.toString());
            // ClassNotFoundException, reflection errors and null-argument exceptions all land here
            // and give ERROR.
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            return;
        }

        // If we got here, it was successful
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        return;
    }

    /**
     * Appends exactly five arguments per certificate: DER bytes, id, group, type and prop.
     * getEncoded runs before any addArgument, so a certificate that cannot be encoded adds
     * nothing, and the groups stay aligned for the reader.
     */
    private void addCertToMessage(IPCReturnMessage message, X509Certificate cert, String id, String group, int type, int prop)
    {
        try
        {
            byte[] derBlob = cert.getEncoded();
            message.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, derBlob);
            message.addArgument(NCHSArgumentTypeCode.STRING, id);
            message.addArgument(NCHSArgumentTypeCode.STRING, group);
            message.addArgument(NCHSArgumentTypeCode.INT,type);
            message.addArgument(NCHSArgumentTypeCode.INT, prop);
        } catch (CertificateEncodingException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "addAnyConnectClientCerts: failed to encode cert: " + e);
        }
    }
    
    /**
     * Adds the AnyConnect client certificates to the message
     * @param returnMessage The IPC message to add certificates to
     */
    private void addAnyConnectClientCerts(IPCReturnMessage returnMessage)
    {
        // Sends AnyConnect client certificates with type 0 and prop 0, using the alias the
        // certificate manager gives for each one.
        String group = KEYSTORE_PREFIX_ANYCONNECT + "client";
        Map<X509Certificate, String> acClientCerts =
                mCertMgr.enumerateClientCertificates();
        if (acClientCerts != null && !acClientCerts.isEmpty())
        {
            for (X509Certificate cert : acClientCerts.keySet())
            {
                String alias = mCertMgr.getCertAlias(cert);
                this.addCertToMessage(returnMessage, cert, alias, group, 0, 0);
            }
        }
    }
    
    /**
     * Adds the KeyChain client certificates to the message
     * @param returnMessage The IPC message to add certificates to
     */
    private void addKeyChainClientCerts(IPCReturnMessage returnMessage)
    {
        // Unlike the AnyConnect path, the alias comes straight from the map value, not from
        // getCertAlias.
        String group = KEYSTORE_PREFIX_KEYCHAIN + "client";
        Map<X509Certificate, String> keyChainClientCerts =
                mCertMgr.enumerateClientCertsFromSystem();
        if (keyChainClientCerts != null && !keyChainClientCerts.isEmpty())
        {
            for (Entry<X509Certificate, String> entry : keyChainClientCerts.entrySet())
            {
                this.addCertToMessage(returnMessage, entry.getKey(), entry.getValue(), group, 0, 0);
            }
        }
    }
    
    /**
     * Adds the Anyconnect Root Certificates to the IPC message
     * @param returnMessage The IPC message to add certificates to
     */
    private void addAnyConnectNonClientCerts(IPCReturnMessage returnMessage)
    {
        // Sends AnyConnect stored certificates with type 2 and prop 2 for self-issued or 1
        // otherwise. Certificates that are also AnyConnect client certificates are logged and left
        // out, so they appear only under certificate type 0.
        X509Certificate[] acRootCerts =
                mCertMgr.getRootCertificates();
        if (acRootCerts == null || acRootCerts.length == 0)
        {
            return;
        }
        
        Map<X509Certificate, String> acClientCerts =
                mCertMgr.enumerateClientCertificates();
        String group = KEYSTORE_PREFIX_ANYCONNECT + "root";
        
        for(X509Certificate cert : acRootCerts)
        {
            if (acClientCerts == null || !acClientCerts.containsKey(cert))
            {
                boolean isRoot = (cert.getIssuerDN().equals(cert.getSubjectDN()));
                String alias = mCertMgr.getCertAlias(cert);
                this.addCertToMessage(returnMessage, cert, alias, group, 2, isRoot ? 2 : 1);
            }
            else
            {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                        "addAnyConnectNonClientCerts: got client cert="
                                + cert.getSubjectDN());
            }
        }
    }
    
    /**
     * Adds certificates stored in the Android system keystore to the provided
     * IPC message.
     * @param returnMessage The IPC message to add certificates to
     */
    private void addSystemCerts(IPCReturnMessage returnMessage)
    {
        // Sends each system certificate with an empty alias, group "SYS/System", type 1 and prop 2
        // for self-issued or 1 otherwise. An empty or null list adds nothing.
        X509Certificate[] sysCerts = mCertMgr.getSystemCertificates();
        if (sysCerts == null || sysCerts.length == 0)
        {
            return;
        }
        
        String group = KEYSTORE_PREFIX_SYSTEM + "System";
        String alias = "";
        
        for(X509Certificate cert : sysCerts)
        {
            boolean isRoot = (cert.getIssuerDN().equals(cert.getSubjectDN()));
            this.addCertToMessage(returnMessage, cert, alias, group, 1, (isRoot ? 2: 1));
        }        
    }
    
    private void addVerificationCerts(IPCReturnMessage returnMessage,
            List<X509Certificate> verificationCerts)
    {
        // Uses the same group, type and prop encoding as addSystemCerts; a null list adds nothing.
        if (verificationCerts != null)
        {
            String group = KEYSTORE_PREFIX_SYSTEM + "System";
            String alias = "";
            
            for(X509Certificate cert : verificationCerts)
            {
                boolean isRoot = (cert.getIssuerDN().equals(cert.getSubjectDN()));
                this.addCertToMessage(returnMessage, cert, alias, group, 1, (isRoot ? 2: 1));
            }        
        }
    }
    
    /**
     * Retrieves certificates of the requested type and
     * returns them in an IPC message
     * @param returnMessage
     * @param certType
     */
    private void getCertificates(IPCReturnMessage returnMessage, int certType)
    {
        // 0 sends AnyConnect then key chain client certificates, 1 sends system certificates, and
        // 2 sends AnyConnect non-client certificates. Any other value is only logged. In every
        // case, including an unknown type, the code is COMPLETED.
        switch(certType)
        {
            case 0:
                this.addAnyConnectClientCerts(returnMessage);
                this.addKeyChainClientCerts(returnMessage);
                break;

            case 1:
                this.addSystemCerts(returnMessage);
                break;

            case 2:
                this.addAnyConnectNonClientCerts(returnMessage);
                break;

            default:
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected certificate type: " + certType);
                break;
        }
        
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    }
    
    private void setAppRules(IPCReturnMessage returnMessage,
            ArrayList<ArgumentMapping> parms) throws NCHSClientInteractionFailedException
    {
        try
        {
            // Parses the rule list, then applies the unmanaged packages through Knox or AVF. The
            // reply is one BOOLEAN for the policy's allowed flag, then four arguments per app: id,
            // uid, false, false. Any failure sets a code and throws
            // NCHSClientInteractionFailedException.
            AppTunnelRuleValidator validator =
                    this.parseAppRules(returnMessage, parms);
            
            // A policy with no rules is rejected before anything is applied to the device.
            if (validator.getNumRules() == 0)
            {
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                throw new NCHSClientInteractionFailedException(
                        returnMessage,
                        "No apps defined in app tunneling policy");
            }
            
            List<String> inList = new ArrayList<String>();
            inList.addAll(validator.getUnmanagedPackages());
            // When both mechanisms are available, Knox is used first and AVF is not tried.
            if (Prerequisites.hasKnoxVpn(this.mContext))
            {
                this.setAppRulesKnox(inList, returnMessage);
            }
            else if (Prerequisites.hasAvfAppTunnel(this.mContext))
            {
                boolean status = this.setAppRulesAvf(inList);
                if (!status)
                {
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                    throw new NCHSClientInteractionFailedException(returnMessage,
                            "Failed to set app rules for AVF");
                }
            }
            else
            {
                returnMessage.setCode(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET);
                throw new NCHSClientInteractionFailedException(
                        returnMessage,
                        "No method to configure unmanaged app rules");
            }
            
            AppTunnelPolicy policy = validator.getPolicy();
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                    "perapp policy: " + policy);
            returnMessage.addArgument(
                    NCHSArgumentTypeCode.BOOLEAN,
                    policy.getAllowed());
            
            // Each app adds four arguments: appId as STRING, uid as INT, then two constant false
            // BOOLEANs. A reader must step through them in groups of four after the leading flag.
            for (AppInfo appInfo : policy.getAppInfos())
            {
                returnMessage.addArgument(NCHSArgumentTypeCode.STRING,
                        appInfo.appId);
                returnMessage.addArgument(NCHSArgumentTypeCode.INT,
                        appInfo.uid);
                returnMessage.addArgument(
                        NCHSArgumentTypeCode.BOOLEAN,
                        false);
                returnMessage.addArgument(
                        NCHSArgumentTypeCode.BOOLEAN,
                        false);
            }
            // The allowed and blocked app lists are broadcast only after the rules were applied
            // and the reply was built.
            this.reportAppTunnelPolicy(policy);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        }
        catch (NCHSClientInteractionFailedException e)
        {
            // Rethrown unchanged so the specific code already in the message is not replaced by
            // the generic handler below.
            throw e;
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "setAppRules failed", e);
            // Other exceptions, such as a cast or index failure while parsing malformed rule
            // arguments, become ERROR.
            returnMessage.setCode (NCHSReturnCode.RESULT_OPERATION_ERROR);
            throw new NCHSClientInteractionFailedException(returnMessage,
                    e.getMessage());
        }
    }
    
    private boolean setAppRulesAvf(List<String> inList)
    {
        // Starts and waits for the VPN service when needed before passing the package list to the
        // builder. Failure to start returns false without changing any rules.
        if (!this.mBuilder.isVpnServiceStarted())
        {
            NCHSReturnCode ret = this.startVpnService();
            if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to start ICSSupportService");
                return false;
            }
        }
        return this.mBuilder.addAppIds(inList);
    }

    private void reportAppTunnelPolicy(AppTunnelPolicy policy)
    {
        // The broadcast can only be received by holders of the internal VPN state permission. The
        // sets are copied into ArrayLists because putStringArrayListExtra takes only that type.
        Intent bi = new Intent("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ACTION");
        bi.putStringArrayListExtra("com.cisco.anyconnect.vpn.android.PER_APP_APPS_ALLOWED_KEY", new ArrayList<String>(policy.getAllowedAppIds()));
        bi.putStringArrayListExtra("com.cisco.anyconnect.vpn.android.PER_APP_APPS_BLOCKED_KEY", new ArrayList<String>(policy.getBlockedMdmAppIds()));
        this.mContext.sendBroadcast(bi, "com.cisco.anyconnect.vpn.android.permission.INTERNAL_VPN_STATE"); 
    }
    
    private AppTunnelRuleValidator parseAppRules(IPCReturnMessage returnMessage,
            ArrayList<ArgumentMapping> parms)
    {
        // Reads rules one after another. Each rule is package name, version, allow-shared-uid
        // Boolean, cert id count, then that many cert id Strings. For example, ["p", "", true, 2,
        // "AB", "cd"] gives a rule for "p" with no minimum version, shared uid allowed and cert
        // ids ["ab", "cd"], and the next rule starts at index 6.
        IPackageMgr pkgmr = new AndroidPackageMgr(this.mContext);
        List<AppTunnelRule> asaRules = new ArrayList<AppTunnelRule>();
        int index = 0;
        
        while (index < parms.size())
        {
            String packageName = (String)parms.get(index++).getObjectData();
            String version = (String)parms.get(index++).getObjectData();
            boolean allowSharedUid = (Boolean)parms.get(index++).getObjectData();
            int numCertIds = (Integer)parms.get(index++).getObjectData();
            List<String> certIds = new ArrayList<String>();
            // The loop end is fixed from the count before reading. A count larger than the
            // remaining arguments therefore runs past the list and throws, which setAppRules
            // reports as ERROR.
            for (int endIndex = index + numCertIds; index < endIndex; index++)
            {
                String certId = (String)parms.get(index).getObjectData();
                // Cert ids are lowercased so that upper and lower case forms of the same id
                // compare equal.
                certIds.add(certId.toLowerCase());
            }
            
            AppTunnelRule.Builder builder =
                    new AppTunnelRule.Builder(pkgmr, packageName);
            // An empty version string means no minimum version is set on the rule.
            if (version.length() > 0)
            {
                builder.setMinVersion(version);
            }
            builder.setAllowedSharedUid(allowSharedUid);
            if (!certIds.isEmpty())
            {
                builder.setCertIds(certIds);
            }
            AppTunnelRule rule = builder.build();
            asaRules.add(rule);
        }
        // MDM-managed apps are passed to the validator along with the parsed rules; null means
        // there are none.
        List<String> mdmAppRules = this.getManagedMdmAppRules();
        return new AppTunnelRuleValidator(asaRules, mdmAppRules, pkgmr);
    }
    
    private List<String> getManagedMdmAppRules()
    {
        // Returns null unless Knox VPN is present, the interaction service binds, the connection
        // was MDM-initiated and the managed list is not empty. A RemoteException also gives null.
        List<String> list = null;
        
        try
        {
            if(!Prerequisites.hasKnoxVpn(this.mContext))
            {
                return list;
            }
            
            boolean stat = startKnoxInteractionService();
            if (!stat)
            {
                return list;
            }
            
            if (!this.mKnoxInteractionService.isMDMInitiatedConnect())
            {
                return list;
            }
            
            list = mKnoxInteractionService.getManagedMdmApps();
            if (list.isEmpty())
            {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                        "Unexpected empty MDM apps");
                list = null;
            }
        } catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "RemoteException in getManagedMdmAppRules", e);
            list = null;
        }
        
        return list;
    }
    
    private List<String> setAppRulesKnox(List<String> pkgs,
            IPCReturnMessage returnMessage) throws
            NCHSClientInteractionFailedException
    {
        try
        {
            // Returns pkgs unchanged when Knox VPN is absent or the connection was MDM-initiated.
            // Otherwise it returns the list the service gives back after applying the rules.
            if(Prerequisites.hasKnoxVpn(this.mContext))
            {
                boolean stat = startKnoxInteractionService();
                if (!stat)
                {
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                    throw new NCHSClientInteractionFailedException(returnMessage,
                            "Failed to start Knox interaction service");
                }
                
                if (!this.mKnoxInteractionService.isMDMInitiatedConnect())
                {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                            "configuring Knox app tunneling");
                    // A non-null intent means device admin must be granted first. The same
                    // proxy-activity flow as VPN preparation is used, and this call blocks until
                    // it signals.
                    Intent intent = this.mKnoxInteractionService.prepare();
                    if (null != intent)
                    {
                        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                                "Need to request device admin for app tunneling");
                        Intent startIntent = new Intent(mContext,
                                NCHSProxyActivity.class);
                        startIntent.putExtra("proxy_action", "start_activity");
                        startIntent.putExtra("intent_key",
                                intent);
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        startIntent.putExtra("KEY_IPC_TARGET_SERVER",
                                "com.cisco.android.ncss");

                        this.mContext.startActivity(startIntent);
                        NCHSReturnCode ret = this.waitForRequestedEvent();
                        if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret)
                        {
                            AppLog.logDebugMessage(Severity.DBG_ERROR,
                                    ENTITY_NAME,
                                    "failed to request Device Admin for configuring unmanaged Knox connection");
                            returnMessage.setCode(ret);
                            throw new NCHSClientInteractionFailedException(
                                    returnMessage);
                        }
                    }
                    List<String> outList =
                            this.mKnoxInteractionService.setAppTunnelRule(pkgs);
                    // A null list from the service means the rules were not applied. That gives
                    // ERROR and an exception.
                    if (null == outList)
                    {
                        AppLog.logDebugMessage(Severity.DBG_ERROR,
                                ENTITY_NAME, "setAppTunnelRule failed");
                        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                        throw new NCHSClientInteractionFailedException(
                                returnMessage);
                    }
                    pkgs = outList;
                }
            }
            return pkgs;
        } catch (RemoteException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "setAppRulesKnox failed", e);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            // A RemoteException at any step, including the MDM check, becomes ERROR and an
            // exception that carries the message.
            throw new NCHSClientInteractionFailedException(returnMessage);
        }
    }
    
    private void deleteCertificates(IPCReturnMessage returnMessage,
            ArrayList<ArgumentMapping> parms)
            throws NCHSClientInteractionFailedException
    {
        try
        {
            ArrayList<String> aliasList = new ArrayList<String>();
            // Every argument must be a STRING alias. The first non-string one throws before
            // anything is deleted, and the catch below turns that into ERROR. With no arguments,
            // an empty alias array is passed.
            for (int index = 0; index < parms.size(); ++index)
            {
                ArgumentMapping arg = parms.get(index);
                if (NCHSArgumentTypeCode.STRING != arg.getType())
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "Illegal arg type=" + arg.getType()
                                    + " on argument #" + index);
                    throw new IllegalArgumentException();
                }
                String alias = (String) arg.getObjectData();
                aliasList.add(alias);
            }
            String[] aliasArray = aliasList.toArray(new String[aliasList.size()]);
            boolean result = this.mCertMgr.deleteCertificates(
                    aliasArray,
                    "com.cisco.android.nchs.support.CERTIFICATE_DEFAULT_GROUP",
                    "CERTIFICATE_VPN_TAG");
            // The delete result goes back as a BOOLEAN argument, while the code is COMPLETED
            // either way.
            returnMessage.addArgument(NCHSArgumentTypeCode.BOOLEAN, result);
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        }
        catch (IllegalArgumentException e)
        {
            AppLog.logDebugMessage(Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "deleteCertificates: " + e.getMessage());
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            throw new NCHSClientInteractionFailedException(returnMessage, e.getMessage());
        }
    }
    
    private void startService(IPCReturnMessage returnMessage, String action)
    {
        // The intent carries only the client-supplied action. A null component name means no
        // service was started, which gives FAILED.
        Intent intent = new Intent(action);
        ComponentName name = this.mContext.startService(intent);
        if (null == name)
        {
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        }
        else
        {
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        }
    }
    
    private void modifySystemProperty(IPCReturnMessage returnMessage,
            String key, String value)
    {
        // With the system uid the property is set directly. Otherwise the request goes through
        // SystemPrivProxy, and any exception there becomes ERROR.
        if (Prerequisites.hasSystemUid())
        {
            boolean success = SystemPropertyUtil.set(key, value);
            if (!success)
            {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "SystemPropertyUtil.set failed (key = \"" +
                                key + "\" value = \"" +
                                value + "\")");
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            }
            else
            {
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            }
        }
        else
        {
            boolean success;
            SystemPrivProxy systemPrivProxy = new SystemPrivProxy(this.mContext);
            try
            {
                success = systemPrivProxy.SetProperty(key, value);
                if (!success)
                {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "SetProperty failed (key = \"" + key + "\" value = \"" +
                                    value + "\")");
                    returnMessage.setCode (NCHSReturnCode.RESULT_OPERATION_ERROR);
                } else
                {
                    returnMessage
                            .setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
                }
            } catch (Exception ex)
            {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                        "exception occured setting property " + "(key = \"" +
                                key + "\" value = \"" + value + "\")", ex);
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            }
            finally
            {
                // The proxy is destroyed on success, on failure and after an exception.
                systemPrivProxy.Destroy();
            }
        }
    }

    @Override
    public void shutdownServer()
    {
        // The base server is shut down first. Then the builder is destroyed, and the Knox
        // interaction service is unbound and forgotten, so a later use would have to bind again.
        super.shutdownServer();
        if (null != this.mBuilder)
        {
            this.mBuilder.Destroy();
        }
        try
        {
            this.mContext.unbindService(this.mKnoxInteractionServiceConnection);
        } catch (IllegalArgumentException e)
        {
            // The Knox interaction service was never bound.
        }
        this.mKnoxInteractionService = null;
    }
}
