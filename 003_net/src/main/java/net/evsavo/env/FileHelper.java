/*
 * Static helpers for output. createTempFile makes an empty, uniquely named file inside a given
 * directory, and createWriter wraps a stream in a CharsetWriter that uses a named character set.
 */
package net.evsavo.env;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * File and writer creation helpers.
 */
public class FileHelper
{
    /**
     * Create an empty File in the given directory. It is up to the user to set this to
     * be deleted at the end of the JVM.
     *
     * @param baseDir base directory for the output file(s).
     * @param pat     pattern for the filename(s), e.g. outfile.
     * @param type    extension for the filename(s), e.g. .txt.
     * @throws IOException if error creating file.
     */
    public static File createTempFile(String baseDir, String pat, String type) throws IOException
    {
        // The directory is made absolute first, so a relative baseDir resolves against the working
        // directory. File.createTempFile needs a prefix of at least three characters and uses
        // ".tmp" when type is null.
        return File.createTempFile(pat, type, new File(baseDir).getAbsoluteFile());
    }


    /**
     * Create a CharSetWriter with an explicit character set.
     *
     * @param outStream   The OutputStream we are writing the output to.
     * @param charsetName the Charset to write out on.
     * @throws UnsupportedEncodingException if the character set is not supported.
     */
    public static CharsetWriter createWriter(OutputStream outStream, String charsetName)
            throws UnsupportedEncodingException
    {
        // An unknown charset name fails here in the constructor with UnsupportedEncodingException,
        // so callers learn of it before anything is written.
        return new CharsetWriter(outStream, charsetName);
    }

}
