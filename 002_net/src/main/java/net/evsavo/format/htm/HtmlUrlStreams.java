/*
 * Opens a stream for a URL string. A malformed path raises MalformedURLException, which is an
 * IOException, and the caller must close the returned stream.
 */
package net.evsavo.format.htm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class HtmlUrlStreams
{
	public static InputStream openStream2(final String path) throws IOException
	{
		URL url = new URL(path);
		return url.openStream();
	}
}
