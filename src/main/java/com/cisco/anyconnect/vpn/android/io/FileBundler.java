package com.cisco.anyconnect.vpn.android.io;

import com.cisco.android.nchs.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *
 * A class for creating a bundle that consists of zipped files. Some facilities are provided
 * for working with files that need to be done in textual format, in which case this class will do the
 * following actions:
 *
 *  1.  Copy the input into a temporary folder
 *  2.  Create an additional file containing expanded output: e.g. a text file type will have a header,
 *      which would have the file name etc, to make it easier to understand and display on a Desktop OS.
 *
 *  The final output can be retrieved via the {@link #createBundle} method, which will close all of the
 *  internally accumulated streams and write the sources files to disk into a .zip format.
 *
 */
public class FileBundler
{
    /**
     * Managed directory. Copies and text files are written here, and entry names in the zip are
     * relative to it.
     */
    private final File mTempDir;
    /**
     * Every file that createBundle will zip. Each listed file is deleted afterwards, including
     * caller files added with alreadyCopied set to true.
     */
    private final List<File> mFileList;

    /**
     * Joins the temp dir path and the name as given. No subdirectory is created for a name that
     * contains a separator.
     */
    private File getTempFile(String fileName)
    {
        return new File(this.mTempDir.getAbsolutePath() + File.separator+fileName);
    }

    /**
     * Creates a new bundler facility with a placeholder for all the temporary files to live in.
     * The directory provided is expected to be valid. Files will be added to that temp directory
     * and it's the resposibility of this class to keep the directory clean.
     *
     * @param tempDir       the directory where all accumulated files will be placed and any later
     *                      nesting will be generated relative to that dir.
     * @throws IllegalArgumentException
     */
    public FileBundler(File tempDir)
    {
        if (tempDir == null)
        {
            throw new IllegalArgumentException("null temp dir");
        }

        if (!tempDir.exists() || !tempDir.isDirectory())
        {
            throw new IllegalArgumentException("invalid temp dir specified- either does not exist or is not a directory");
        }

        mTempDir = tempDir;
        mFileList = new ArrayList<>();
    }

    /**
     * Used to keep data for written text files.
     */
    public static class TextFile
    {
        /**
         * The file name for the new file. Valid and same as OS-supported extensions are permitted.
         */
        public final CharSequence fileName;

        /**
         * Any file header- this can be null. It will be added as-is to the top of the written file
         * and will be separated from the rest of it with an extra 'new line' character.
         */
        public final CharSequence header;

        /**
         * The bulk of the file.
         */
        public final CharSequence content;

        /**
         *
         * @param fileName      same as {@link TextFile#fileName}
         * @param header        See {@link TextFile#header}
         * @param content       See {@link TextFile#content}
         * @throws IllegalArgumentException
         */
        public TextFile(CharSequence fileName, CharSequence header, CharSequence content)
        {
            if ((content == null) || (fileName == null))
            {
                throw new IllegalArgumentException("Unexpected null input");
            }

            this.content = content;
            this.fileName = fileName;
            this.header = header;
        }
    }

    /**
     * An API to add a text file as part of the eventual .zip output.
     * @param textFile          the content of the file.
     * @throws IOException
     */
    public void addTextFile(TextFile textFile) throws IOException
    {
        if (textFile == null)
        {
            throw new IllegalArgumentException("unexpected null TextFile");
        }

        // Create the target file and write the header (if any) and the content into it.
        File tempFile = getTempFile(textFile.fileName.toString() + ".txt");
        // FileWriter truncates any earlier file with the same name, e.g. fileName "config" becomes
        // "config.txt" in the temp dir. If a write throws, the file is not added to the list.
        FileWriter writer = new FileWriter(tempFile);

        try
        {
            if (textFile.header != null)
            {
                // The header is followed by exactly one newline, and then the content starts.
                writer.write(textFile.header.toString());
                writer.write("\n");
            }

            writer.write(textFile.content.toString());
            writer.flush();
        }
        finally
        {
            writer.close();
        }

       // We're good- add the file to the list.
        mFileList.add(tempFile);
    }

    /**
     * An API used for adding files 'as-is'. By default the file is copied into the temp
     * directory hence the same parameter is used to indicate if the file has been copied.
     * NOTE: when a file is marked as 'already copied', it must guarantee not to be modified
     * otherwise results might be unexpected!
     *
     * @param inputFile     the file to add. When copied, the file is placed in the
     *                      temp directory provided in the constructor.
     * @param alreadyCopied true if the contents of the provided file are already copied into Temp dir.
     *
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public void addExistingFile(File inputFile, boolean alreadyCopied) throws IOException
    {
        if (inputFile == null)
        {
            throw new IllegalArgumentException("unexpected null input");
        }

        if (!inputFile.exists())
        {
            throw new IOException("input file does not exist");
        }

        if (!inputFile.canRead())
        {
            throw new IOException("no permissions to read input file");
        }

        if (!inputFile.isFile())
        {
            throw new IOException("input is not a file!");
        }

        InputStream inputStream = null;
        OutputStream targetStream = null;

        try
        {
            // EXTRA CHECK: we don't need to re-copy a file from Temp dir into Temp dir- accumulate instead
            File fileToAdd = inputFile;

            // When the file is already copied, the caller's own file is listed as is. createBundle
            // will zip it and then delete it.
            if (!alreadyCopied)
            {
                inputStream = new FileInputStream(inputFile.getAbsoluteFile());
                // The copy keeps the source's base name. Two inputs with the same name overwrite
                // each other here, and both list entries then point at the same path.
                fileToAdd = getTempFile(inputFile.getName());
                targetStream = new FileOutputStream(fileToAdd.getAbsoluteFile());
                FileUtils.CopyStreams(inputStream, targetStream);
            }

            mFileList.add(fileToAdd);
        }
        finally
        {
            // Both streams are closed whether the copy succeeded or not. On failure nothing is
            // added to the list.
            if (inputStream != null)
            {
                inputStream.close();
            }

            if (targetStream != null)
            {
                targetStream.close();
            }
        }
    }

    /**
     * Same as {@link FileBundler#addExistingFile(File, boolean)}, but assumes the file will be copied
     * into managed directory-
     */
    public void addExistingFile(File inputFile) throws IOException
    {
        addExistingFile(inputFile, false);
    }


    /**
     * Dumps all the in-memory files into the specified output stream. This method will close any
     * open streams and will remove any temporary files from the internal set.
     *
     * @param outStream         the output stream where the .zip bundle will be written to.
     * @throws IOException
     */
    public void createBundle(OutputStream outStream) throws IOException
    {
        if (outStream == null)
        {
            throw new IOException("unexpected null input");
        }

        // Keep track of all streams and close them at the end.
        FileInputStream in = null;
        // Closing this stream at the end also closes the caller's outStream.
        ZipOutputStream out = new ZipOutputStream(outStream);
        // With DEFLATED, sizes and CRC are computed while writing. STORED would require them on
        // each entry beforehand.
        out.setMethod(ZipOutputStream.DEFLATED);

        try
        {
            for (File f : mFileList)
            {
                in = new FileInputStream(f.getAbsolutePath());
                // The entry name is the path relative to the temp dir, e.g. "/data/tmp/logs.txt"
                // with temp dir "/data/tmp" becomes "logs.txt". A file outside the temp dir keeps
                // its full path.
                String zipFileName = f.getAbsolutePath().replace(mTempDir.getAbsolutePath() + File.separator, "");
                out.putNextEntry(new ZipEntry(zipFileName));
                FileUtils.CopyStreams(in, out);
                out.closeEntry();
                // Closing again in the finally block has no further effect on a stream that is
                // already closed.
                in.close();
            }
        }
        finally
        {
            // .. but always close the streams
            if (in != null)
            {
                in.close();
            }

            out.close();

            // This runs even when zipping fails, so the listed files are deleted and the list is
            // emptied either way. The bundler can then be reused.
            clearTempFiles();
        }
    }

    /**
     * Helper method for removing all temporary files created as part of the current generation operation.
     */
    private void clearTempFiles()
    {
        // Cleanup our File List-
        for (File file : mFileList)
        {
            // The result of delete is ignored. A file that cannot be deleted stays on disk, but it
            // is no longer listed.
            file.delete();
        }

        mFileList.clear();
    }
}
