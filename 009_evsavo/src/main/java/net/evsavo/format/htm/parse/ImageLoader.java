/*
 * Reads image bytes from a path by trying three sources in turn: a URL stream, a resource through
 * SystemWrapper, and finally a base64 data URI parsed in memory. Each failure is swallowed and
 * moves on to the next source, so loadBytes returns null rather than throwing when none of them
 * works. The small public helpers each wrap one of these steps.
 */
package net.evsavo.format.htm.parse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.IoUtils;
import net.evsavo.xmlreport.LoadStream;

/**
 * Loads HTML images from a URL, a resource or a data URI.
 */
class ImageLoader {

	public static byte[] loadBytes(String imagePath) {

		InputStream stream;
		// new URL throws MalformedURLException, a subclass of IOException, for a path with no
		// recognized protocol, so such paths fall through to the resource step.
		try { stream = ImageLoader.openUrlStream(imagePath); }
		catch (IOException e) { stream = null; }

		// Fall back to loading as a resource.
		LoadStream loadStr = null;
		if (stream == null) {
			try {
				loadStr = loadResource(imagePath);
				// Catching Exception also covers a null LoadStream, whose getStream call would
				// raise NullPointerException.
				stream = loadStr.getStream();
			} catch (Exception e) {
				stream = null;
			}
		}

		byte[] image;
		if (stream == null) {
			// Reached only when both stream attempts failed. Paths that are not data URIs give
			// null here.
			image = decodeDataUri(imagePath);
		}
		// Read from the opened stream.
		else {
			try {
				image = readBytes(stream);
			} catch (IOException e) {
				image = null;
			}
		}
		try {
			// When a LoadStream was used, it is closed instead of the bare stream. A failure while
			// closing is ignored, and any bytes already read are still returned.
			if (loadStr != null) {
				Diagnostics.throwIfDebug();
				loadStr.close();
			} else if (stream != null) {
				Diagnostics.throwIfDebug();
				stream.close();
			}
		} catch (IOException e) { }
		return image;
	}

	public static InputStream openUrlStream(String uri) throws IOException { return new URL(uri).openStream(); }

	public static LoadStream loadResource(String uri) throws IOException, NullPointerException {
		return SystemWrapper.loadResource(uri, SystemWrapper.FILE);
	}

	public static byte[] readBytes(InputStream inStream) throws IOException { return IoUtils.readAll(inStream); }

	public static byte[] decodeDataUri(String uri) {
		if (uri == null)
			return null;

		// Must be at least as long as the shortest header.
		if (uri.length() < 22)
			return null;

		// 22 is the length of "data:image/bmp;base64,", the shortest header that can be built from
		// these parts.
		final String prefix = "data:";
		final String[] types = new String[] { "image/bmp", "image/gif", "image/jpeg", "image/png" };
		final String suffix = ";base64,";

	    // Scan for prefix
	    int pos = 0;
	    if (!uri.substring(pos, pos + prefix.length()).equals(prefix)) {
	        return null;
	    }
	    pos += prefix.length();

	    // Determine type.
	    boolean foundType = false;
	    // Types are tried in list order and compared with exact case, so
	    // "data:image/PNG;base64,..." matches none of them and returns null.
	    for (String type : types) {
	        if (uri.substring(pos, pos + type.length()).equals(type)) {
	        	foundType = true;
	        	pos += type.length();
	            break;
	        }
	    }
	    if (!foundType) {
	    	return null;
	    }

	    // Scan for suffix.
	    if (!uri.substring(pos, pos + suffix.length()).equals(suffix)) {
	        return null;
	    }
	    pos += suffix.length();

	    // Decode Base64.
	    return Base64Encoder.decode(uri.substring(pos).getBytes());
	}
}
