/*
 * Static helpers: one creates a temp file in a directory given as a possibly relative path, one
 * wraps a stream in a CharsetWriter for a named encoding, and one decodes a color string after
 * trimming it.
 */
package net.evsavo.env;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class EngineUtils {
    public static File createTempFile(String tempPath, String tempName, String extension) throws IOException {
        return File.createTempFile(tempName, extension, new File(tempPath).getAbsoluteFile());
    }

    public static CharsetWriter createWriter(OutputStream out, String encoding) throws UnsupportedEncodingException {
        return new CharsetWriter(out, encoding);
    }
    
    public static Color toColor(Color c) {
        return (Color) c;
    }

    public static Color parseColor(String value) {
        // Color.decode reads decimal, octal or hex forms, so " #FF0000 " gives red once trimmed.
        return Color.decode(value.trim());
    }


}
