package com.cisco.anyconnect.vpn.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thin wrapper around the native log. Native code creates it (VpnApiImpl.GetACLogger) with its
 * handle; every call forwards the handle.
 */
public class ACLoggerImpl implements IACLogger
{
	/**
	 * Native handle. Zero after Invalidate.
	 */
	private long m_loggerHandle;

	private ACLoggerImpl(long handle) {
		m_loggerHandle = handle;
	}

	public List<ACLogEntry> GetAllMessages() {
		ACLogEntry[] entries = loggerGetAllMessages(m_loggerHandle);
		return new ArrayList<ACLogEntry>(Arrays.asList(entries));
	}

	public void Invalidate() {
		loggerDelete(m_loggerHandle);
		m_loggerHandle = 0;
	}

	private native ACLogEntry[] loggerGetAllMessages(long h);
	private native void loggerDelete(long h);
}
