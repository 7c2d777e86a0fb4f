/*
 * Opens an import resource as a LoadStream that pairs the stream with its resolved location: an
 * absolute file path or the URL's external form. The lookups run in order: the name as a file,
 * then as a URL, then as a file under baseDir. The "source" param limits which lookups run, and
 * with no "source" key all of them run.
 */
package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * <p>Class to load external files - image, body template, etc.</p>
 */
public class SampleImportFile
	implements IImportFile
{
	/**
	 * Loads a file from an outside source, generally pictures or tags templates, either by
	 * resolving a local filename or by downloading from a URL. URL or File  indicated by
	 * params "source" parameter. If not defined, will try both.
	 *
	 * @param filenameUrl (The full URL or filename)
	 * @param params The map of params - its "source" entry, if any, selects "FILE" or "URL".
	 * @param baseDir Directory relative filenames are resolved against.
	 */
	public LoadStream readImport(String filenameUrl, Map params, String baseDir)
		throws IOException
	{
		InputStream stream;

		boolean any = !params.containsKey("source");
		String lower = filenameUrl.toLowerCase();
		boolean look4file = false; // gave us url - do it that way
		// Names starting with "http:" or "ftp:", in any case, skip the first file check.
		if (lower.startsWith("http:") || lower.startsWith("ftp:"))
			look4file = false;
		else if (any || getParamOrEmpty(params, "source").equals("FILE"))
			look4file = true;

		if (look4file)
		{
			// first check to see if its a filename
			File file = new File(filenameUrl);
            if (file.exists())
                return new LoadStream(new FileInputStream(file), file.getAbsolutePath());
		}
		if (any || getParamOrEmpty(params, "source").equals("URL"))
		{
			try
			{
				// Only a MalformedURLException falls through to the baseDir lookup; an IOException
				// from openStream propagates to the caller.
				URL url = new URL(filenameUrl);
				stream = url.openStream();
				return new LoadStream(stream, url.toExternalForm());
			}
			catch (MalformedURLException e)
			{
				// not a URL
			}
		}
		if (any || getParamOrEmpty(params, "source").equals("FILE"))
		{
			// relative filename - resolve it against the base directory
			File file = new File(filenameUrl);
			// Absolute names and a null baseDir get no second lookup.
			if (baseDir != null && !file.isAbsolute())
			{
				file = new File(baseDir, filenameUrl);
				if (file.exists())
					return new LoadStream(new FileInputStream(file), file.getAbsolutePath());
			}
		}

		// Null means no lookup found the resource, so callers must check for it.
		return null;
	}

	private static String getParamOrEmpty(Map hash, String key)
	{
		// A missing key gives an empty string, which matches neither "FILE" nor "URL".
		if (!hash.containsKey(key))
			return "";
		return (String) hash.get(key);
	}
}
