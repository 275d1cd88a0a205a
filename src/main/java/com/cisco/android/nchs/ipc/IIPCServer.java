package com.cisco.android.nchs.ipc;

/**
 * A local socket server run on its own thread by the host service.
 */
public interface IIPCServer
{
    /** Told once the server listens on its socket. */
    interface IIPCServerCB
    {
        void onIPCServerStarted();
    }

    void start();

    void interrupt();

    void join(long millis) throws InterruptedException;

    void shutdownServer();

    /** Ends a wait for an operation handed to another component (an activity, a service). */
    void signalRequestedOperationCompleted(boolean bCompletedSuccessfully);
}
