package com.cisco.android.nchs.aidl;

/**
 * Which certificate store an operation is for: the app's own, Android's, or both.
 */
public enum NCHSCertStore
{
  ANYCONNECT,
  SYSTEM,
  ALL
}
