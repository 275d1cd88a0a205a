package com.cisco.anyconnect.vpn.android.service;

import android.content.Intent;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;

interface IPromptHandler {
	void BannerCB(String banner);
	void CertBannerCB(String banner, in byte[] certDer, in String[] confirmReasons, boolean importAllowed);
	void UserPromptCB(in ConnectPromptInfoParcel connectPrompt);
	Intent GetStartIntent();
}
