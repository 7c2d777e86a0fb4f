/*
 * Fetches image bytes for an img source string by trying three sources in turn: opening it as a
 * URL, loading it as a resource, and decoding it as a base64 data URI of type bmp, gif, jpeg or
 * png. Each failure is swallowed and the next source is tried; null means none worked. Whatever
 * stream was opened is closed before the bytes are returned.
 */
package net.evsavo.format.htm.parse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.FileNames;
import net.evsavo.xmlreport.LoadStream;

class ImageDataLoader {
    public static byte[] loadImageData(String imgSrc) {
      InputStream inputStream;
      try {
        inputStream = openUrlStream(imgSrc);
      }
      catch (IOException e) {
        inputStream = null;
      }
      // Kept so that the resource wrapper, not just its stream, is the thing closed at the end.
      LoadStream ls = null;
      if (inputStream == null) {
        try {
          ls = loadResource(imgSrc);
          inputStream = ls.getStream();
        } catch (Exception e) {
          inputStream = null;
        }
      }
      byte[] imgData;
      if (inputStream == null)
        imgData = decodeDataUri(imgSrc);
      else {
        try {
          imgData = readAllBytes(inputStream);
        } catch (IOException e) {
          // A read failure gives null without trying the data URI, because a source stream was
          // already found.
          imgData = null;
        }
      }

      try {
        // Errors while closing are ignored; bytes already read are still returned.
        if (ls != null) {
          Diagnostics.trap();
          ls.close();
        }
        else if (inputStream != null) {
          Diagnostics.trap();
          inputStream.close();
        }
      } catch (IOException e) {
      }
      return imgData;
    }

    /**
     * Tries to open a stream from the passed URL. It doesn't matter
     * whether it is an actual URL or say a local file, as long as
     * the URL is valid, then a stream is returned.
     *
     * @param url The url to open a stream from.
     * @return Input stream.
     * @throws IOException If the url is formed incorrectly or the stream
     *                     can't be opened.
     */
    public static InputStream openUrlStream(String url)
            throws IOException {
      URL oUrl;
      oUrl = new URL(url);
      return  oUrl.openStream();
    }

  /**
   * Loads a resource.
   * @param file filename to load.
   * @return the stream of the resource.
   */
  public static LoadStream loadResource(String file) throws IOException, NullPointerException {
    return SystemWrapper.loadResource(file, 8);
  }

    public static byte[] readAllBytes(InputStream stream)
            throws IOException {
      return FileNames.readBytes(stream);
    }

    /**
     * Decode a base-64 encoded data URI. If the the data URI is invalid,
     * or if it is not base-64 encoded, then this method returns null.
     *
     * @param dataURI The proposed data URI to decode.
     * @return An array of bytes that contents the decoded data or null if
     * the data URI is invalid or it it is not base-64 encoded.
     */
    public static byte[] decodeDataUri(String dataURI) {
      if (dataURI == null)
        return null;
      // 22 is the length of a header such as 'data:image/png;base64,' with no payload, so shorter
      // strings are rejected at once.
      if (dataURI.length() < 22)
        return null;
      String opener;
      String[] mediatypes = new String[]{"image/bmp","image/gif","image/jpeg","image/png"};
      String base64indicator;
      int pos = 0;
      opener = "data:";
      // The data: prefix is matched case-sensitively at the very start.
      if (!dataURI.substring(pos, pos + opener.length()).equals(opener))
        return null;
      pos += opener.length();
      boolean goodMediatype = false;
      // The first listed media type found at pos wins, and pos moves past it.
      for(String mediatype : mediatypes) {
        if (dataURI.substring(pos, pos + mediatype.length()).equals(mediatype)) {
          goodMediatype = true;
          pos += mediatype.length();
          break;
        }
      }
      if (!goodMediatype)
       return null;
      base64indicator = ";base64,";
      if (!dataURI.substring(pos, pos + base64indicator.length()).equals(base64indicator))
        return null;
      pos += base64indicator.length();
      // Example: for 'data:image/gif;base64,XXXX', pos ends at 22 and only 'XXXX' is decoded.
      return Base64Encoder.decode(dataURI.substring(pos));
    }
  }
