package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.NoticeInfo;

interface ILogUpdateListener {
	void AppMessageCB(in NoticeInfo noticeInfo);
}
