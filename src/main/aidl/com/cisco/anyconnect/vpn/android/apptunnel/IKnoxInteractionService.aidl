package com.cisco.anyconnect.vpn.android.apptunnel;

import android.content.Intent;
import com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService;

/** The app's side of the Knox interaction service: per-app tunnel rules and Knox state. */
interface IKnoxInteractionService
{
    boolean isMDMInitiatedConnect();
    Intent prepare();
    List<String> setAppTunnelRule(in List<String> packageNames);
    IKnoxVpnService getKnoxVpnService();
    String getActiveKnoxProfileName();
    void setEdm(String lic);
    void clearAppRules();
    List<String> getManagedMdmApps();
}
