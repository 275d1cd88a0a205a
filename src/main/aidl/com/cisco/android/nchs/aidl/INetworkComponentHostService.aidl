package com.cisco.android.nchs.aidl;

import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.aidl.StringBuilderParcel;

interface INetworkComponentHostService
{
    NCHSReturnCodeParcel GetNetworkComponentProperty(String packageID, String key, out StringBuilderParcel value);
    NCHSReturnCodeParcel InstallNetworkComponent(String packageID, String packageComponentArchivePath, String signaturePath, int uid);
    NCHSReturnCodeParcel IsNativeServiceRunning(String packageID, String serviceName);
    NCHSReturnCodeParcel IsNetworkComponentInstalled(String packageID);
    NCHSReturnCodeParcel SetNetworkComponentProperty(String packageID, String key, String value);
    NCHSReturnCodeParcel StartNativeService(String packageID, String serviceName);
    NCHSReturnCodeParcel StopNativeService(String packageID, String serviceName);
    NCHSReturnCodeParcel UninstallNetworkComponent(String packageID);
    NCHSReturnCodeParcel UpdateComponentState(String packageID, String state, in NCHSStateParcel stateType);
    NCHSReturnCodeParcel SetDisplayNotifications(String packageID, String activity, boolean showNotifications);
    NativeComponentInfo[] GetAllComponentInfo();
    NCHSReturnCodeParcel GetNCHSState(out NCHSStateParcel stateType);
    NCHSReturnCodeParcel GetNativeServiceState(String packageID, String serviceName, out NCHSNativeServiceStateParcel outState);
    NCHSReturnCodeParcel IsDeviceSupported();
    NCHSReturnCodeParcel IsDeviceInfoAvailable();
    NCHSReturnCodeParcel RegisterShutdownListener(String packageID, INCHSShutdownListener cb);
    NCHSReturnCodeParcel UnregisterShutdownListener(String packageID, INCHSShutdownListener cb);
    NCHSReturnCodeParcel ShutdownService(String packageID, String message);
    INetworkComponentSupportService GetNCSS();
}
