// Stand-in for the maker's code-signing library (com.cisco.android.filesignerlib), which cannot be had:
// the file reading helpers that the signature checks use.
package com.cisco.android.filesignerlib;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BinaryFile {
    private BinaryFile() {}

    /**
     * Returns the whole file. A file that cannot be opened or read gives FileNotFoundException.
     */
    public static byte[] Read(String path) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = fis.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot read " + path + ": " + e.getMessage());
        } finally {
            close(fis);
        }
    }

    /**
     * Fills buf from the start of the file and returns the number of bytes read; a shorter file
     * leaves the rest of buf as it was.
     */
    public static int Read(String path, byte[] buf) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(path);
        try {
            int n = ReadNextChunk(fis, buf);
            return n < 0 ? 0 : n;
        } finally {
            close(fis);
        }
    }

    public static FileInputStream openFile(String path) throws FileNotFoundException {
        if (path == null) {
            return null;
        }
        return new FileInputStream(path);
    }

    /**
     * Reads until buf is full or the file ends. Returns the number of bytes read, or -1 when the
     * file had ended before any byte was read (a read error counts as the end).
     */
    public static int ReadNextChunk(FileInputStream fis, byte[] buf) {
        int total = 0;
        try {
            while (total < buf.length) {
                int n = fis.read(buf, total, buf.length - total);
                if (n == -1) {
                    break;
                }
                total += n;
            }
        } catch (IOException e) {
            return total > 0 ? total : -1;
        }
        return (total == 0 && buf.length > 0) ? -1 : total;
    }

    /**
     * Returns the bytes from offset to the end of the file, or null if the file cannot be read or
     * the offset lies outside it.
     */
    public static byte[] readFromOffsetToEndOfFile(String path, int offset) {
        try {
            byte[] all = Read(path);
            if (offset < 0 || offset > all.length) {
                return null;
            }
            byte[] tail = new byte[all.length - offset];
            System.arraycopy(all, offset, tail, 0, tail.length);
            return tail;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static void close(FileInputStream fis) {
        try {
            fis.close();
        } catch (IOException ignored) {
        }
    }
}
