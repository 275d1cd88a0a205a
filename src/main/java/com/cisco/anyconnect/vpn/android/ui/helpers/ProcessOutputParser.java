package com.cisco.anyconnect.vpn.android.ui.helpers;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a command on its own thread and hands its output over in batches of the lines that
 * includeLine accepts: when the output pauses, and at least every interval milliseconds while it
 * keeps coming (0: each line as it comes). onComplete follows when the command has ended, was
 * destroyed, or could not be started.
 */
public abstract class ProcessOutputParser extends Thread
{
    private static final String ENTITY_NAME = "ProcessOutputParser";

    private final String[] mCommand;
    private final int mInterval;
    private Process mProcess;
    private boolean mDestroyed;

    public ProcessOutputParser(String[] command, int interval)
    {
        mCommand = command;
        mInterval = interval;
    }

    public abstract void onNewContent(ArrayList<String> content);

    public abstract boolean includeLine(String line);

    public abstract void onComplete();

    @Override
    public void run()
    {
        try
        {
            Process process;
            synchronized (this)
            {
                if (mDestroyed)
                {
                    return;
                }
                process = mProcess = Runtime.getRuntime().exec(mCommand);
            }
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> batch = new ArrayList<String>();
            long batchStart = System.currentTimeMillis();
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (includeLine(line))
                {
                    batch.add(line);
                }
                if (!batch.isEmpty()
                        && (!reader.ready() || System.currentTimeMillis() - batchStart >= mInterval))
                {
                    onNewContent(batch);
                    batch = new ArrayList<String>();
                    batchStart = System.currentTimeMillis();
                }
            }
            if (!batch.isEmpty())
            {
                onNewContent(batch);
            }
            process.waitFor();
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to run " + mCommand[0], e);
        }
        finally
        {
            if (mProcess != null)
            {
                closeQuietly(mProcess.getInputStream());
                closeQuietly(mProcess.getErrorStream());
                closeQuietly(mProcess.getOutputStream());
            }
            onComplete();
        }
    }

    private static void closeQuietly(Closeable stream)
    {
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            // nothing more to release
        }
    }

    /**
     * Ends the command, so that the thread ends once the output read so far is handed over.
     */
    public synchronized void destroy()
    {
        mDestroyed = true;
        if (mProcess != null)
        {
            mProcess.destroy();
        }
    }
}
