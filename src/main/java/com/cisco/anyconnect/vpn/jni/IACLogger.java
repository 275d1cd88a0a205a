/*
 * Lists the native log's entries; Invalidate releases its handle.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.List;

/**
 * The native log.
 */
public interface IACLogger
{
	public List<ACLogEntry> GetAllMessages();
	public void Invalidate();
}
