/*
 * Runs a request/reply protocol over local sockets: handleNewConnection records the socket and
 * starts a thread that runs serveClient for it. serveClient reads frames of one opcode byte, a
 * big-endian int length and that many payload bytes. handleRequest decodes the payload, validates
 * it against the opcode and calls callServiceMethod, and sendReply writes the resulting
 * IPCReturnMessage with any file descriptors attached. The shared client list lets
 * cleanupServerResources close every socket still being served, while each client thread removes
 * its own socket when its loop ends.
 */
package com.cisco.android.nchs.ipc;

import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.exception.NCHSClientInteractionFailedException;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A request/reply server: each accepted client is served on a thread of its own, one request at a
 * time, until it closes the connection or sends a code that asks for the disconnect. Requests and
 * replies are framed as ArgumentMapping describes. A request whose code or arguments do not
 * validate gets RESULT_OPERATION_ERROR without reaching callServiceMethod.
 */
public abstract class IPCServerBase extends IPCServerThread
{
    private static final String ENTITY_NAME = "IPCServerBase";

    /**
     * Sockets of clients whose threads are still running; guarded by its own lock because client
     * threads and cleanup change it from different threads.
     */
    private final List<LocalSocket> mClients = new ArrayList<LocalSocket>();

    protected IPCServerBase(String name, String sockAddr, IIPCServer.IIPCServerCB cb)
    {
        super(name, sockAddr, cb);
    }

    /**
     * Serves one request. The reply is built in returnMessage; a handler that cannot serve the
     * request may instead throw NCHSClientInteractionFailedException, whose message is sent.
     */
    protected abstract void callServiceMethod(IOpcode code, ArrayList<ArgumentMapping> args,
                                              LocalSocket socket, IPCReturnMessage returnMessage)
            throws IOException, NCHSClientInteractionFailedException;

    @Override
    protected void handleNewConnection(final LocalSocket clientSocket)
    {
        synchronized (mClients)
        {
            mClients.add(clientSocket);
        }
        Thread clientThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                serveClient(clientSocket);
            }
        }, getServerName() + " client");
        clientThread.start();
    }

    private void serveClient(LocalSocket socket)
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int opcode;
            // A -1 from read means the client closed the stream between frames, which is the
            // normal end of the loop. A stream that ends inside a header or payload throws
            // EOFException instead, and the catch below treats that as the end of the connection.
            while ((opcode = in.read()) != -1)
            {
                int length = in.readInt();
                // A length with its top bit set reads as negative, e.g. bytes FF FF FF FF give -1;
                // it is refused and ends the connection rather than being used as a size.
                if (length < 0)
                {
                    throw new IOException("negative request length " + length);
                }
                byte[] payload = readPayload(in, length);

                // read returned 0 to 255 and the cast gives the signed byte, so 200 becomes -56. A
                // null result is treated as an unknown code: it still gets an error reply rather
                // than ending the connection.
                IOpcode code = getNewOpCodeInterface((byte) opcode);
                // A disconnect request gets no reply; breaking out lets the finally block remove
                // and close the socket.
                if (null != code && code.shouldDisconnect())
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                            getServerName() + ": client asked to disconnect (" + code.getName() + ")");
                    break;
                }
                sendReply(socket, out, handleRequest(code, payload, socket));
            }
        }
        catch (IOException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    getServerName() + ": client connection ended: " + e.getMessage());
        }
        finally
        {
            synchronized (mClients)
            {
                mClients.remove(socket);
            }
            closeQuietly(socket);
        }
    }

    /**
     * Reads in 4096-byte chunks instead of allocating length bytes up front, so memory grows only
     * as data arrives. For length 10000 the reads ask for 4096, 4096, then 1808 bytes, or fewer
     * when read returns less.
     */
    private static byte[] readPayload(DataInputStream in, int length) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (remaining > 0)
        {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
            {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    private IPCReturnMessage handleRequest(IOpcode code, byte[] payload, LocalSocket socket) throws IOException
    {
        IPCReturnMessage reply = new IPCReturnMessage();
        ArrayList<ArgumentMapping> args;
        try
        {
            // Arguments are parsed before the code is checked, so a malformed payload gets the
            // default RESULT_OPERATION_ERROR reply even when the code is unknown.
            args = ArgumentMapping.convertByteArrayToArgumentMappingList(payload);
        }
        catch (IOException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    getServerName() + ": malformed arguments: " + e.getMessage());
            return reply;
        }
        if (null == code || !code.validateCode() || !code.validateArguments(args))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    getServerName() + ": invalid request " + ((null == code) ? "(unknown code)" : code.getName()));
            return reply;
        }
        try
        {
            callServiceMethod(code, args, socket, reply);
        }
        catch (NCHSClientInteractionFailedException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    getServerName() + ": " + code.getName() + " failed: " + e.getMessage());
            // The exception's own reply replaces the one the handler was building, together with
            // any code, arguments or descriptors already put into it.
            reply = e.getReturnMessage();
        }
        catch (RuntimeException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    getServerName() + ": " + code.getName() + " threw", e);
            // Keeps the connection alive after a handler throws; arguments added before the throw
            // are dropped, so the error reply carries none.
            reply.clearArguments();
            reply.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        }
        return reply;
    }

    private void sendReply(LocalSocket socket, OutputStream out, IPCReturnMessage reply) throws IOException
    {
        ParcelFileDescriptor[] pfds = reply.getFileDescriptorsForSend();
        try
        {
            if (null != pfds)
            {
                FileDescriptor[] fds = new FileDescriptor[pfds.length];
                for (int i = 0; i < pfds.length; i++)
                {
                    fds[i] = pfds[i].getFileDescriptor();
                }
                // Descriptors are set on the socket before the write so that they travel as
                // ancillary data with the reply bytes.
                socket.setFileDescriptorsForSend(fds);
            }
            out.write(reply.getMessageBytes());
            out.flush();
        }
        finally
        {
            if (null != pfds)
            {
                // Runs even when the write fails. Clearing the socket's descriptors keeps them
                // from going out with a later reply, and descriptors the reply owns are closed
                // either way. A failed close is only logged, so the remaining descriptors still
                // get closed.
                socket.setFileDescriptorsForSend(null);
                if (reply.getCloseFdsAfterSend())
                {
                    for (ParcelFileDescriptor pfd : pfds)
                    {
                        try
                        {
                            pfd.close();
                        }
                        catch (IOException e)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "failed to close sent descriptor", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void cleanupServerResources()
    {
        synchronized (mClients)
        {
            for (LocalSocket client : mClients)
            {
                closeQuietly(client);
            }
            mClients.clear();
        }
    }

    /**
     * Also used by the broadcast server; an IOException from close is ignored.
     */
    static void closeQuietly(LocalSocket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
