/*
 * Static helpers that turn plain strings into ready objects: a directory path into a new temporary
 * file, an output stream and charset name into a CharsetWriter, and a color string into a Color.
 * Each method delegates once to the standard library, so failures surface as that library's
 * exceptions.
 */
package net.evsavo.env;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Set of helper methods for files, writers and colors.
 */
public class EnvUtils {

  /**
   * Creates a temporary file in dir, adjusting the path to absolute path if necessary.
   * 
   * @param dir Directory for the new temporary file to be created in
   * @param prefix Prefix for the name of the new temporary file
   * @param suffix Suffix for the name of the new temporary file (e.g. ".tmp")
   * @return Java File object pointing to the new temporary file.
   * @throws IOException If the file could not be created.
   */
  public static File createTempFileIn(String dir, String prefix, String suffix) throws IOException {
    // The directory is made absolute first, so a relative dir resolves against the process working
    // directory; File.createTempFile throws IOException if that directory does not exist.
    return File.createTempFile(prefix, suffix, new File(dir).getAbsoluteFile());
  }
  
  /** creates a writer with the given character set from the given Output Stream. 
   * 
   * @param out Destination Output Stream
   * @param charsetName Character set encoding method
   * @return Writer 
   */
  public static CharsetWriter createWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {

    // An unknown charsetName fails here with UnsupportedEncodingException rather than on the first
    // write.
    return new CharsetWriter(out, charsetName);
  }

  /** Converts a color String to a Color object - same as Color.decode(text.trim())
   *
   * @param text String representation of the color.
   * @return Color representing text.
   */
  static public Color parseColor(String text) {
    // Trimming first lets padded input such as " #FF0000 " decode; a null text throws
    // NullPointerException from trim, and unparsable text makes Color.decode throw
    // NumberFormatException.
    return Color.decode(text.trim());
  }
}
