package com.cisco.android.nchs.ipc;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Runs an accept loop on a local server socket and hands each accepted client to
 * handleNewConnection on this same thread, one at a time. It also offers a wait and signal pair so
 * a caller can block until a requested operation finishes.
 */
public abstract class IPCServerThread extends Thread implements IIPCServer {
    
    protected static final String ENTITY_NAME = "IPCServerThread";
    
    private final IIPCServerCB mCallback;
    
    
    private final String mServerName;
    /**
     * Used both to bind the listener and to connect the wake-up client. Both sides must resolve in
     * the abstract namespace, which is where LocalServerSocket(String) creates its name.
     */
    private final String mSockAddr;
    
    private final Object mRequestedOperationLock = new Object();
    /**
     * Guarded by mRequestedOperationLock. Subclasses touching it directly should hold
     * getLockObject().
     */
    protected boolean mRequestedOperationCompletedSuccessfully;
    /** Guarded by mRequestedOperationLock: a signal that no wait has taken yet. */
    private boolean mRequestedOperationSignalled;

    protected LocalServerSocket mServerSocket;
    /**
     * Read and written only through the synchronized accessors, under this object's monitor, which
     * is a different monitor from the operation lock.
     */
    protected boolean mQuit;
    

     /**************************************************************************
     * @brief The constructor accepts the server name, socket address and
     * callback as arguments.
     *************************************************************************/
    protected IPCServerThread(String name, String sockAddr, IIPCServerCB callback) {
        mServerName = name;
        mSockAddr = sockAddr;
        mRequestedOperationCompletedSuccessfully = false;
        mCallback = callback;
    }

    /**
     * Exposes the monitor used by signal and wait, so subclasses can update state atomically with
     * them.
     */
    protected Object getLockObject() {
        return mRequestedOperationLock;
    }

    /***************************************************************************
     * @brief Signal that the operation request by the set operation has been completed
     **************************************************************************/
    @Override
    public void signalRequestedOperationCompleted( boolean bCompletedSuccessfully )
    {
        // signal that the requested operation is complete and any waiting threads should resume
        synchronized (mRequestedOperationLock) {
            mRequestedOperationCompletedSuccessfully = bCompletedSuccessfully;
            mRequestedOperationSignalled = true;
            // notify wakes a single waiter, so with several threads waiting only one resumes per
            // signal.
            mRequestedOperationLock.notify();
        }
    }


    /**************************************************************************
     * @brief Wait until the background thread signals that the requested
     * operation has been completed (success or failure) then returns the
     * appropriate NCHSReturnCode as a return result to the calling function.
     *************************************************************************/
    protected NCHSReturnCode waitForRequestedEvent() {
        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "waiting for requested operation to occur...");
         // now block until operation is done
        try {
            synchronized (mRequestedOperationLock) {
                // A signal given before this call started waiting ends the wait too.
                while (!mRequestedOperationSignalled) {
                    mRequestedOperationLock.wait();
                }
                mRequestedOperationSignalled = false;
            }
        }catch (InterruptedException e) {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "InterruptedException while waiting for package operation to complete");
            // An interrupt yields RESULT_OPERATION_ERROR, distinct from RESULT_OPERATION_FAILED,
            // and leaves the success flag untouched.
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }

        boolean bSuccessfulCompletion = false;
        synchronized( mRequestedOperationLock )
        {
           AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "checking flag");
           bSuccessfulCompletion = mRequestedOperationCompletedSuccessfully;
           // Resetting to false means the next request reports failure unless its own signal says
           // otherwise.
           mRequestedOperationCompletedSuccessfully = false;
        }

        return bSuccessfulCompletion ? NCHSReturnCode.RESULT_OPERATION_COMPLETED :
                                       NCHSReturnCode.RESULT_OPERATION_FAILED;
    }


    /**************************************************************************
     * @brief Signals the server to shutdown.
     *************************************************************************/
    @Override
    public synchronized void shutdownServer() {
        
        // Shutting down server
        
        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down server." );
        
        // set quit flag
        
        setQuitFlag( true );
        // The quit flag is set before the wake-up connection, so when accept returns the loop sees
        // it and exits instead of handling that connection.
        try
        {
            if (null != mServerSocket) {
                mServerSocket.close();
            }
        }
        catch (IOException e) {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException while shutting server down", e);
            // This socket is no longer used. There is no recovery from this condition.
        }
        finally {
            // Runs even if close threw. Nulling the field lets the loop's null check stop a
            // further accept, and the connect below still wakes an accept that is already blocked.
            mServerSocket = null;
            connectToServerSocket();
        }
        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "server shutdown" );
    }
    
    
    /**************************************************************************
     * @brief For clean shutdown, connect once to the named socket.  This will
     * ensure that our blocking ServerSocket.accept() returns so we can clean
     * up java objects.
     *************************************************************************/
    protected void connectToServerSocket() {
        // make a connection to our local socket then close it.  This will ensure
        // that our blocking ServerSocket.accept() call returns, so our loop can
        // exit, cleanup resources and exit.
        LocalSocket clientSocket = new LocalSocket();
        try {
            clientSocket.connect( new LocalSocketAddress( mSockAddr,
                                  LocalSocketAddress.Namespace.ABSTRACT ) );
            clientSocket.close();
        }
        catch (IOException e) {
            // A failed connect, for example when nothing is listening, is ignored.
            try {
                clientSocket.close();
            }
            catch (IOException e2) {
                // nothing more to release
            }
            return;
        }
    }
    
    protected synchronized boolean getQuitFlag() {
        return mQuit;
    }

    protected synchronized void setQuitFlag( boolean bNewVal ) {
        mQuit = bNewVal;
    }
   
    /**************************************************************************
     * @brief Thread main body function.
     * 
     * This function does the following:
     * <br>
     * 1. Creates a new LocalServerSocket object
     * 2. Loops on a accept calling handleNewConnection and waits for
     *    the shutdown flag to be set.
     * 3. Cleans up server resources when signaled to shutdown.
     *************************************************************************/
    @Override
    public void run() {
        
        LocalSocket socket;
        
        // Not cleared here, so a shutdown requested before the thread starts still takes effect;
        // the loop runs until shutdownServer sets it.
        
        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME,  mServerName + ": starting listening on socket=" + mSockAddr );
        
        // A socket already assigned to the protected field is reused instead of binding a new one,
        // and none is bound once a shutdown has been requested.
        if( mServerSocket == null && !getQuitFlag() )
        {
            try {
                mServerSocket = new LocalServerSocket( mSockAddr );
            }
            catch( IOException e ) {

                AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,  mServerName + ": IOException occured while creating localserversocket, attempting to clear socket and try again" );
                
                // A lingering socket with the same name may make the creation fail;
                // connecting once to it and retrying clears that case.
                connectToServerSocket();
                
                try {
                    mServerSocket = new LocalServerSocket( mSockAddr );
                }
                catch( IOException e2 ) {
                    AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,  mServerName + ": IOException occured while creating local server socket=" + mSockAddr, e2);
                    // Returning here skips both onIPCServerStarted and cleanupServerResources.
                    return;
                }
            }
        }
        
        // Called only once the listener exists, so clients reacting to it can connect.
        mCallback.onIPCServerStarted();
        
        // loop here waiting for new connections
        
        while( !getQuitFlag() )
        {
            try
            {
                LocalServerSocket serverSocket = mServerSocket;
                if( ( serverSocket != null ) )
                {
                    // accept a connection - this will block until a connection is made
                    socket = serverSocket.accept();
                    // Reflection sets mFdCreatedInternally to true on the socket's impl, only on
                    // API 19 and later. Any exception, such as the field not existing, is
                    // swallowed and the socket is used unchanged.
                    setCloseable(socket);
                    
                    // Checked again after accept because the wake-up connection from
                    // shutdownServer also arrives here and must not reach handleNewConnection.
                    if ( !getQuitFlag() ) {
                        handleNewConnection( socket );
                    }
                    else {
                        // shutting down so no more connection will be handled.
                        try {
                            socket.close();
                        }
                        catch( IOException eClose ) {
                            // nothing more to release
                        }
                        
                        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME,  mServerName + ": quit requested after accept call returned, quitting." );
                        
                        break;
                    }
                }
                else {
                    AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,  mServerName + ": ServerSocket was null BEFORE accept() call, exiting" );
                    break;
                }
            }
            catch( IOException e )
            {
                AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,  mServerName + ": IOException during accept of localsocket", e );
                // Any accept failure ends the loop; there is no retry.
                break;
            }
        }
        
        // Runs on every exit from the loop, but not when socket creation failed above.
        cleanupServerResources();
        
        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "closing " + mServerName + " listening socket=" + mSockAddr);
        
    }
    
    
    private void setCloseable(LocalSocket socket) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Field implField = socket.getClass().getDeclaredField("impl");
                implField.setAccessible(true);
                Object socketImpl = implField.get(socket);

                Field fdCreatedField = socketImpl.getClass().getDeclaredField(
                        "mFdCreatedInternally");
                fdCreatedField.setAccessible(true);
                fdCreatedField.set(socketImpl, true);
            }
        } catch(Exception e) {

        }
    }
    
    public String getServerName() {
        return mServerName;
    }
    
    protected abstract IOpcode getNewOpCodeInterface(byte bOpCode);

    /**
     * Runs on the accept thread, so the next client is not accepted until it returns.
     */
    protected abstract void handleNewConnection(LocalSocket clientSocket);

    /**
     * Called once, after the accept loop ends.
     */
    protected abstract void cleanupServerResources();


}
