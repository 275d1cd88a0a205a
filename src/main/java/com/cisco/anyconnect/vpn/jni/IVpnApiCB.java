package com.cisco.anyconnect.vpn.jni;

/**
 * Events that the native layer reports back to Java. The object handed to IVpnApi.Init receives
 * them; every method returns nothing, so a caller may post them to another thread.
 */
public interface IVpnApiCB
{
	public void BannerCB(String banner);
	public void CertBannerCB(String certBannerSummary, byte[] certDer, String[] confirmReasons, boolean importAllowed);
	public void UserPromptCB(ConnectPromptInfo connectPrompt);
	public void DeliverWebLaunchHostCB(String activeHost);
	public void WMHintCB(WMHint hint, WMHintReason reason);
	public void ExitNoticeCB(String notice, int returnCode);
	public void NoticeCB(String notice, MessageType type);
	public void ServiceReadyCB();
	public void StateCB(VPNState state, String stateString);
	public void StatsCB(VPNStats stats);
	public void EventAvailable();
	public void ClientCertificateCB(byte[][] certList);
	public void AgentDetachedCB();
	public void ImportPKCS12ResultCB(byte[] certHash, String error);
	public void SCEPEnrollStartCB();
	public void SCEPEnrollExitCB();
}
