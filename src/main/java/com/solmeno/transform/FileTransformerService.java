/*
 * Adds File-based entry points to the transform service: the input's mime type, and for a target
 * file the output's as well, is picked from the file name, and the files are opened as buffered
 * streams and handed to the inherited stream-based transform. An IOException from opening a file
 * or finishing the output, such as FileNotFoundException for a missing input, is rethrown as
 * ExportException. Import and export exceptions from the transform itself pass through, and
 * streams opened here are closed on the way out.
 */
package com.solmeno.transform;

import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.util.mime.MimeType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extension of the StandardTransformerService that has
 * added methods for dealing with files.
 */
public class FileTransformerService extends StandardTransformerService
{
    /**
     * Close errors are swallowed so that cleanup in a finally block cannot replace the exception
     * already in flight.
     */
    private void closeQuietly(Closeable c) {
        if(c != null) {
            try {
                c.close();
            }
            catch(Exception e) {
                // We can't even report this.
            }
        }
    }

    /**
     * Writes in the service's default output format; the caller's stream is left open and only the
     * input file is closed here.
     */
    public void transform(File inputFile, OutputStream outputStream) throws ImportException, ImportVersionException, ExportException
    {
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(inputFile));
            transform(inputStream, MimeType.getByFileName(inputFile.getName()), outputStream);
        }
        catch(IOException e) {
            throw new ExportException(e);
        }
        finally {
            closeQuietly(inputStream);
        }

    }

    public void transform(File inputFile, File outputFile) throws ImportException, ImportVersionException, ExportException
    {
        InputStream inputStream  = null;
        OutputStream outputStream = null;
        try {
            inputStream  = new BufferedInputStream(new FileInputStream(inputFile));
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            transform(
                inputStream,
                MimeType.getByFileName(inputFile.getName()),
                outputStream,
                MimeType.getByFileName(outputFile.getName()));
            // Closed explicitly inside the try so that a failure to flush buffered bytes surfaces
            // as an ExportException instead of being swallowed by closeQuietly below.
            outputStream.close();
        }
        catch(IOException e) {
            throw new ExportException(inputFile.getName() + " failed to transform.", e);
        }
        finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }
}
