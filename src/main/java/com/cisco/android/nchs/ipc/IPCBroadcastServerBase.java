/*
 * Keeps every accepted client socket in a list and, for each broadcast, frames the message once
 * and writes the same bytes to each client in turn. handleNewConnection, broadcastMessageToClients
 * and cleanupServerResources all take the lock on that list. A client that connects during a
 * broadcast therefore waits until the broadcast ends and does not receive that message.
 */
package com.cisco.android.nchs.ipc;

import android.net.LocalSocket;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A push server: accepted clients stay connected and receive every broadcast message, framed as
 * ArgumentMapping describes. A client whose socket fails on write is dropped.
 */
public abstract class IPCBroadcastServerBase extends IPCServerThread
{
    private static final String ENTITY_NAME = "IPCBroadcastServerBase";

    /**
     * Owned sockets: each is closed either when a write to it fails or when the server cleans up.
     */
    private final List<LocalSocket> mClients = new ArrayList<LocalSocket>();

    protected IPCBroadcastServerBase(String name, String sockAddr, IIPCServer.IIPCServerCB cb)
    {
        super(name, sockAddr, cb);
    }

    @Override
    protected void handleNewConnection(LocalSocket clientSocket)
    {
        synchronized (mClients)
        {
            mClients.add(clientSocket);
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, getServerName() + ": client connected");
    }

    protected void broadcastMessageToClients(IIPCBroadcastMessage message)
    {
        byte[] bytes = ArgumentMapping.frameMessage(message.getOpCode().getCode(), message.getMessageBytes());
        synchronized (mClients)
        {
            // The iterator, not the list, removes a failed client, because removing through the
            // list inside this loop would break the iteration.
            Iterator<LocalSocket> it = mClients.iterator();
            while (it.hasNext())
            {
                LocalSocket client = it.next();
                try
                {
                    client.getOutputStream().write(bytes);
                    client.getOutputStream().flush();
                }
                catch (IOException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, getServerName() + ": dropping client: " + e.getMessage());
                    IPCServerBase.closeQuietly(client);
                    it.remove();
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
                IPCServerBase.closeQuietly(client);
            }
            // Cleared after closing so that a later broadcast finds no clients to write to.
            mClients.clear();
        }
    }
}
