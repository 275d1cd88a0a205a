package com.cisco.anyconnect.vpn.android.service.helpers;

/**
 * Told by NativeComponentInstaller when an install of the native components starts and ends.
 */
public interface IInstallNativeComponentsCB
{
    void InstallStartCB(String message);

    void InstallEndCB(NativeComponentInstaller.ReturnCode result);
}
