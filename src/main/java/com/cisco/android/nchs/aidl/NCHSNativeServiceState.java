package com.cisco.android.nchs.aidl;

/**
 * State of one native service process; parcels carry the ordinal.
 */
public enum NCHSNativeServiceState
{
  STOPPED,
  STARTING,
  STARTED
}
