package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;

interface IInfoListener {
	void NoticeCB(in NoticeInfo noticeInfo);
	void StateCB(in StateInfo stateInfo);
	void ConnectInProgressCB(in ConnectProgressState state);
}
