package com.cisco.anyconnect.vpn.jni;

/**
 * Kind of a notice sent through IVpnApiCB.NoticeCB.
 */
public enum MessageType {
	MsgType_Error,
	MsgType_Warn,
	MsgType_Info
}
