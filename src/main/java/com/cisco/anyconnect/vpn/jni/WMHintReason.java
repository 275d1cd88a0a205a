package com.cisco.anyconnect.vpn.jni;

/**
 * Reason given with a WMHint. Only logged by its receivers.
 */
public enum WMHintReason {
}
