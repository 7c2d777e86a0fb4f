/*
 * Opens an import named by a template, trying sources in order. First it tries an authenticated
 * URL connection when credentials are given. Next it calls SystemWrapper.loadResource, limited by
 * a bit mask built from the "source" property. Last it tries a file resolved against the
 * template's directory. Each successful path returns a LoadStream that pairs the open stream with
 * the name it was found under; when nothing matches, the method returns null instead of throwing.
 */
package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.xmlreport.IImportFile;
import net.evsavo.xmlreport.LoadStream;

import org.apache.log4j.Logger;

/**
 * The Java implementation of IImportFile. This uses standard Java methods (such as resources, File etc) to
 * load the file. If that returns null, then this attempts to load the file relative to the root directory.
 */

public class StandardImportFile implements IImportFile {
    private static Logger log = Logger.getLogger(StandardImportFile.class);

   /**
     * Reads the import file and returns it, opened for reading.
     *
     * @param importFile The name/URL of the file to be imported.
     * @param importProperties - options for loading the file ("source" and "credentials").
     * @param rootDirectory    - the directory the template sits in. This is used to convert relative paths into absolute ones.
     * @return the opened file, or null if it could not be found*/
	@SuppressWarnings({"ReuseOfLocalVariable"})
	@Override
	public LoadStream readImport(String importFile, Map importProperties, String rootDirectory) throws java.io.IOException {
		if (importProperties == null) importProperties = new HashMap();
		if (importFile == null) importFile = "";
		// One bit per source: THREAD 1, APP-CLASS 2, SYSTEM-CLASS 4, FILE 8, URL 16. A source
		// value not in this list leaves all five bits set.
		int flags = 31; // all sources
		if (importProperties.containsKey("source")) {
			String src = getStringOrEmpty(importProperties, "source");
			if (src.equals("THREAD")) flags = 1;
			else if (src.equals("APP-CLASS")) flags = 2;
			else if (src.equals("SYSTEM-CLASS")) flags = 4;
			else if (src.equals("FILE")) flags = 8;
			else if (src.equals("URL")) flags = 16;
			else if (src.equals("ASSEMBLY") || src.equals("SHAREPOINT")) throw new IOException("Java engine does not support the protocol: " + src);
		}

		String user = null, pwd = null;
		if (importProperties.containsKey("credentials")) {
			String credentials = getStringOrEmpty(importProperties, "credentials");
			// Splits at the first colon and trims both sides, so "u : p:q" gives user "u" and
			// password "p:q". Text with no colon yields no credentials and skips the authenticated
			// attempt.
			int pos = credentials.indexOf(':');
			if (pos != -1) {
				user = credentials.substring(0, pos).trim();
				pwd = credentials.substring(pos + 1).trim();
			}
		}

		// if provide user/pwd, then try hard to use that (URL source only), on this connection alone.
		if (user != null && (flags & 0x10) != 0) {
			// Only a malformed URL falls through to the other sources; any other IOException from
			// opening the stream goes to the caller.
			try {
				URL url = new URL(importFile);
				URLConnection conn = url.openConnection();
				if (conn instanceof HttpURLConnection)
					((HttpURLConnection) conn).setAuthenticator(new MyAuthenticator(user, pwd));
				return new LoadStream(conn.getInputStream(), url.toExternalForm());
			}
			catch (MalformedURLException ex) {                    // press on to then do default one below
			}
		}

		// The same flag mask is passed on, and any non-null result is returned as it is.
		LoadStream ret = SystemWrapper.loadResource(importFile, flags);
		if (ret != null) return ret;

		/*** fall into "java file" implementation if still not loaded */
		if (!importProperties.containsKey("source") || getStringOrEmpty(importProperties, "source").equals("FILE")) {
			{
				File sfile = new File(importFile);
				// Only relative names with a known root directory are tried here. Root "/t" with
				// "img/a.png" resolves to the canonical path "/t/img/a.png", which must exist;
				// absolute names or a null root go straight to returning null.
				if (rootDirectory != null && !sfile.isAbsolute()) {
					// importFile is replaced by the resolved path, so the log line below then
					// shows that path instead of the name that was passed in.
					importFile = new File(rootDirectory, importFile).getCanonicalPath();
					if (new File(importFile).exists())
						return new LoadStream(new FileInputStream(importFile), importFile);
				}
			}
		}

		// if we can't resolve the file, log what we tried
		if (log.isDebugEnabled())
			log.info("Could not import path: " + rootDirectory + ", file: " + importFile);

		return null;
	}

	/**
	 * An absent key gives an empty string; a present value is cast to String.
	 */
	private static String getStringOrEmpty(Map importProperties, String src) {
		if (!importProperties.containsKey(src)) return "";
		return (String) importProperties.get(src);
	}

	/**
	 * Answers every authentication challenge on the connection it is attached to with the same
	 * user and password.
	 */
	private class MyAuthenticator extends Authenticator {
		private String user;
		private char[] pwdc;

		public MyAuthenticator(String user, String pwd) {
			this.user = user;
			// The password is kept as a char array because PasswordAuthentication takes it in that
			// form.
			pwdc = pwd.toCharArray();
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, pwdc);
		}
	}

}
