/*
 * Static helpers that forward to JDK calls. Color.decode in parseColor accepts decimal, 0x and #
 * forms, and trimming lets padded input such as " #FF0000 " parse.
 */
package net.evsavo.env;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class EnvUtil {

	public static File createTempFile(String reportsPath, String title, String ext) throws IOException {
		// A relative reportsPath resolves against the working directory, and the file is created
		// inside it.
		return File.createTempFile(title, ext, new File(reportsPath).getAbsoluteFile());
	}

	public static CharsetWriter createWriter(OutputStream os, String charset) throws UnsupportedEncodingException {
		return new CharsetWriter(os, charset);
	}

	public static Color toColor(Color col) {
		return col;
	}

	public static Color parseColor(String bkgColor) {
		return Color.decode(bkgColor.trim());
	}
}
