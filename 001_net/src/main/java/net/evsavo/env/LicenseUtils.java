/*
 * Static helpers that each wrap one standard library call: a temp file in a given directory, a
 * character writer for a stream in a named charset, and a color parsed from trimmed text.
 */
package net.evsavo.env;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helpers for temp files, writers and colors.
 */
public class LicenseUtils {
    public static File createTempFile(String baseDir, String filename, String suffix) throws IOException {
        // The base directory is made absolute first; an unknown directory or write failure
        // surfaces as IOException.
        File hidden = File.createTempFile(filename, suffix, (new File(baseDir)).getAbsoluteFile());
        return hidden;
    }
    
    /**
     * Creates a writer on the stream using the given charset.
     */
    public static Utf8StreamWriter createWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
        return new Utf8StreamWriter(out, charsetName);
    }

    /**
     * Decodes a color, trimming leading and trailing white space first.
     */
    public static Color decodeColor(String text) {
    	// Null text throws NullPointerException at trim, and text that is not a number makes
    	// Color.decode throw.
    	return Color.decode(text.trim());
    }
}
