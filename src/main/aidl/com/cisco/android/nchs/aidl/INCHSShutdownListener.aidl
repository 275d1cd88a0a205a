package com.cisco.android.nchs.aidl;

/** Told when the host service is asked to shut down; the message says who asked. */
oneway interface INCHSShutdownListener
{
    void NCHSShutdownCB(String caller);
}
