package com.cisco.android.nchs.io;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for installing and running native programs.
 */
public final class FileUtils
{
    private static final int BUFFER_SIZE = 4096;

    private FileUtils()
    {
    }

    /**
     * Makes the file or directory readable and executable by everyone and writable by the app
     * (chmod 755, with -R when recursive).
     * @throws IOException if chmod cannot be run or fails
     * @throws InterruptedException if interrupted while waiting for chmod
     */
    public static void SetExecutable(String path, boolean recursive) throws IOException, InterruptedException
    {
        String[] cmd = recursive ? new String[] { "chmod", "-R", "755", path }
                                 : new String[] { "chmod", "755", path };
        Process process = Runtime.getRuntime().exec(cmd);
        try
        {
            int exitCode = process.waitFor();
            if (0 != exitCode)
            {
                throw new IOException("chmod of " + path + " failed with " + exitCode);
            }
        }
        finally
        {
            process.destroy();
        }
    }

    /** Copies everything left in the input to the output; neither stream is closed. */
    public static void CopyStreams(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /** Writes the asset to the destination file, replacing it. */
    public static void CopyFileFromAssets(Context context, String assetPath, String destPath) throws IOException
    {
        InputStream in = context.getAssets().open(assetPath);
        try
        {
            OutputStream out = new FileOutputStream(destPath);
            try
            {
                CopyStreams(in, out);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
}
