package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.VPNStatsParcel;

interface IStatsListener {
	void StatsCB(in VPNStatsParcel stats);
}
