package com.cisco.android.nchs;

import android.net.Credentials;
import android.net.LocalSocket;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.codes.NCHSOpcodeEnum;
import com.cisco.android.nchs.codes.NCHSOpcodeImpl;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.ipc.IPCReturnMessage;
import com.cisco.android.nchs.ipc.IPCServerBase;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class handles Incoming IPC connections from Network Components.  It provides a functional
 * interface that disconnects the lower level IPC functions from the NCHS methods.  It is also
 * used to wait for requested operations to return.  This is accomplished via the
 * signalRequestedOperationCompleted/waitForRequestedEvent methods.
 */
public class NCHSIPCServer extends IPCServerBase
{

    /*************************************************************************************
     * constants
     */
    private static final String ENTITY_NAME = "NCHSIPCServer";


    /*************************************************************************************
     * member variables
     */

    private final NetworkComponentHostService mService;


    /*************************************************************************************
     * methods
     */

    /**
     * Creates the NCHSIPCServer object.
     * @param service Service object that provides the actual method implementations.
     * @param name Socket address of the IPC server.
     * @param cb callback back interface used for the IPCServerBase server.
     */
    public NCHSIPCServer (NetworkComponentHostService service, String name, IIPCServer.IIPCServerCB cb)
    {
        super("NCHS", name, cb);

        mService = service;
    }


    /**
     * This is the primary method required for subclasses of the IPCServerBase.  It acts as the
     * interface for functional methods.  It provides a clean way of implementing raw opcodes into
     * functional method calls.
     *
     * @param iCode Opcode that specifies the functional call to be made.
     * @param args List containing passed arguments.  The order of this list matters.
     * @param socket Socket on which the call originated.  Note that this socket can be used to get
     *               the pid/uid of the caller.
     * @param returnMessage Return message that is built as part of this function.
     * @throws IOException IOExceptions can be thrown by called methods.
     */
    @Override
    protected void callServiceMethod(IOpcode iCode, ArrayList<ArgumentMapping> args,
                                                  LocalSocket socket,
                                                  IPCReturnMessage returnMessage)
            throws IOException
    {
        NCHSReturnCode stat;
        final NCHSOpcodeEnum code = NCHSOpcodeEnum.getOpCodeForCode(iCode.getCode());
        AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE,
                ENTITY_NAME,
                "CallServiceMethod(): " + code.name() +
                " with " + args.size() + " arguments.");
        if (null == returnMessage)
        {
            // No return message was passed, so a new one is constructed.
            returnMessage = new IPCReturnMessage();
        }
        else
        {
            // Clear any arguments left over in the passed return message.
            returnMessage.clearArguments();
        }

        Credentials creds = socket.getPeerCredentials();
        NCHSReturnCode defaultCode = NCHSReturnCode.RESULT_OPERATION_ERROR;

        // Set up arguments and push them through to the actual NCHS implementation.  Note that we
        // pass through all return codes from the method call that services the operation out to the
        // caller.
        switch (code)
        {
            case INSTALL_NETWORK_COMPONENT:
            {
                stat = mService.installNetworkComponent(creds,
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData(),
                        (String) args.get(2).getObjectData(),
                        (Integer) args.get(3).getObjectData() , false);

                returnMessage.setCode(stat);
            }
            break;

            case UNINSTALL_NETWORK_COMPONENT:
            {
                stat = mService.uninstallNetworkComponent(creds,
                        (String) args.get(0).getObjectData(), true, false);

                returnMessage.setCode(stat);
            }
            break;

            case START_NATIVE_SERVICE:
            {
                stat = mService.startNativeService(creds,
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData(),
                        false);

                returnMessage.setCode(stat);
            }
            break;

            case STOP_NATIVE_SERVICE:
            {
                stat = mService.stopNativeService(creds,
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData(),
                        false);

                returnMessage.setCode(stat);
            }
            break;

            case IS_NATIVE_SERVICE_RUNNING:
            {
                stat = mService.isNativeServiceRunning(creds,
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData(),
                        false);

                returnMessage.setCode(stat);
            }
            break;

            case IS_NETWORK_COMPONENT_INSTALLED:
            {
                stat = mService.isNetworkComponentInstalled(creds,
                        (String) args.get(0).getObjectData(),
                        false);

                returnMessage.setCode(stat);
            }
            break;

            case SET_NETWORK_SERVICE_PROPERTY:
            {
                stat = mService.setNetworkComponentProperty(creds,
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData(),
                        (String) args.get(2).getObjectData(),
                        false);

                returnMessage.setCode(stat);
            }
            break;

            case GET_NETWORK_SERVICE_PROPERTY:
            {
                StringBuilderParcel prop = new StringBuilderParcel();
                stat = mService.getNetworkComponentProperty(creds,
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData(),
                        prop, false);
                // If the prop is empty (property not available) there is nothing to add to the
                // return message.
                if ((null != prop) &&
                    (prop.getStringBuilder().length() > 0))
                {
                    if (false == returnMessage.addArgument(
                        NCHSArgumentTypeCode.STRING, prop.getStringBuilder().toString()))
                    {
                        // If we have a valid property, but this fails, we need to bail.  So
                        // set up the error code, clear any arguments, and break out.
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                ENTITY_NAME,
                                "Failed to add property to argument list.  failing");
                        returnMessage.clearArguments();
                        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                        break;
                    }
                }
                returnMessage.setCode(stat);
            }
            break;

            // This case is asynchronous.  We wait on the requested event and return its result
            // code to the caller.
            case INSTALL_APPLICATION_APK:
            {
                String[] installAPKArgs = new String[]{
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData()
                };

                stat = mService.installApplicationAPK(
                        creds, installAPKArgs[0], installAPKArgs[1], false);
                if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
                {
                    // The request could not be started, so release the wait below with a
                    // failure.
                    signalRequestedOperationCompleted(false);
                }
                stat = waitForRequestedEvent();
                returnMessage.setCode(stat);
            }
            break;

            // This case is asynchronous.  We wait on the requested event and return its result
            // code to the caller.
            case UNINSTALL_APPLICATION_APK:
            {
                String[] uninstallAPKArgs = new String[]{
                        (String) args.get(0).getObjectData()
                };
                stat = mService.uninstallApplicationAPK(creds, uninstallAPKArgs[0], false);
                if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
                {
                    // The request could not be started, so release the wait below with a
                    // failure.
                    signalRequestedOperationCompleted(false);
                }
                stat = waitForRequestedEvent();
                returnMessage.setCode(stat);
            }
            break;

            // This case is asynchronous.  The install is waited on first, then the external
            // activity is started and waited on.  The final result code is returned to the caller.
            case UPGRADE_APPLICATION_APK:
            {
                String[] upgradeAPKArgs = new String[]{
                        (String) args.get(0).getObjectData(),
                        (String) args.get(1).getObjectData(),
                        (String) args.get(2).getObjectData()
                };
                stat = mService.installApplicationAPK(creds,
                        upgradeAPKArgs[0], upgradeAPKArgs[1], false);
                if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
                {
                    // The request could not be started, so release the wait below with a
                    // failure.
                    signalRequestedOperationCompleted(false);
                }
                stat = waitForRequestedEvent();

                if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "Install operation failed, not continuing to firing intent");
                    returnMessage.setCode(stat);
                    break;
                }

                stat = mService.startExternalActivity(upgradeAPKArgs[2], false, null, null);
                if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
                {
                    // The request could not be started, so release the wait below with a
                    // failure.
                    signalRequestedOperationCompleted(false);
                }
                stat = waitForRequestedEvent();
                returnMessage.setCode(stat);
            }
            break;

            // This command allows children of the NCHS service to distribute state update
            // notifications to the NCHS.
            case UPDATE_COMPONENT_STATE:
            {
                String packageName = (String) args.get(0).getObjectData();
                String stateString = (String) args.get(1).getObjectData();
                byte stateOrdinal = (Byte) args.get(2).getObjectData();
                NCHSState[] ordinals = NCHSState.values();
                if ((stateOrdinal < 0) || (stateOrdinal >= ordinals.length))
                {
                    // If the ordinal of the state is invalid we want to raise an error and not
                    // propagate the call.
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "UPDATE_COMPONENT_STATE failed due to invalid state: " + stateOrdinal);
                    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
                    break;
                }
                final NCHSState state = ordinals[stateOrdinal];
                stat = mService.updateComponentState(creds, packageName, stateString,
                        new NCHSStateParcel(state), false);
                returnMessage.setCode(stat);
            }
            break;

            // Tells the Network Component Host Service that a component's service is ready.
            // We always return RESULT_OPERATION_COMPLETED.
            case SERVICE_READY:
            {
                String packageId = (String) args.get(0).getObjectData();
                String serviceId = (String) args.get(1).getObjectData();
                mService.onServiceReady(packageId, serviceId, false);
                returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
            }
            break;

            default:
            {
                returnMessage.setCode(defaultCode);
            }
            break;
        }
    }


    /*************************************************************************************
     * Overridden methods
     */

    /**
     * Creates the opcode interface for a raw opcode code received by the server.
     * @param code The opcode code that will be used to create the interface.
     * @return IOpcode interface that can be used to implement functionality.
     */
    @Override
    protected IOpcode getNewOpCodeInterface(byte code)
    {
        return new NCHSOpcodeImpl(code);
    }

}
