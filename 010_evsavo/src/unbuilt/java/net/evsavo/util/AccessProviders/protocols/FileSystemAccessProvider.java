/*
 * Reads files from local disk, resolving relative paths against a base directory fixed when the
 * connection is made. The connection string may hold Url, Domain, Username, Password and
 * WindowsIdentity, but only the map and string conversions use them; opening a file looks only at
 * the path and the base directory. createConnectionString drops the credential fields whenever
 * WindowsIdentity is "true".
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;

/**
 * An access provider for resources accessible through the file system.
 */
public class FileSystemAccessProvider extends BaseAccessProvider {
    /** The log to send logging message to. */
    private static Logger log = Logger.getLogger(FileSystemAccessProvider.class);

    @Override
    public String getName() {
        return "FileSystem";
    }

    @Override
    public String getDescription() {
        return "Accesses resources using the file system.";
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        // Each key is copied only when present and non-empty, so an empty Password never appears
        // in the map.
        Map<String, String> map = new HashMap<String, String>();

        map.put("AccessProvider", "FileSystem");

        String str = TextUtils.getProperty(connectionString, "Url");
        if (str != null && str.length() > 0)
            map.put("Url", str);

        str = TextUtils.getProperty(connectionString, "Domain");
        if (str != null && str.length() > 0)
            map.put("Domain", str);

        str = TextUtils.getProperty(connectionString, "Username");
        if (str != null && str.length() > 0)
            map.put("Username", str);

        str = TextUtils.getProperty(connectionString, "Password");
        if (str != null && str.length() > 0)
            map.put("Password", str);

        str = TextUtils.getProperty(connectionString, "WindowsIdentity");
        if (str != null && str.length() > 0)
            map.put("WindowsIdentity", str);

        return map;
    }

    @Override
    public String createConnectionString(Map<String, String> properties) {
        StringBuilder buf = new StringBuilder("AccessProvider=FileSystem;");
        if (properties.containsKey("Url")) {
            buf.append("Url=" + properties.get("Url") + ';');
        }

        // Only exactly "true" selects this form and leaves out Domain, Username and Password;
        // "TRUE" or "yes" fall to the else branch, where WindowsIdentity itself is not written at
        // all.
        if (properties.containsKey("WindowsIdentity") && properties.get("WindowsIdentity").equals("true")) {
            buf.append("WindowsIdentity=" + properties.get("WindowsIdentity") + ';');
        } else {
            if (properties.containsKey("Domain")) {
                buf.append("Domain=" + properties.get("Domain") + ';');
            }

            if (properties.containsKey("Username")) {
                buf.append("Username=" + properties.get("Username") + ';');
            }

            if (properties.containsKey("Password")) {
                buf.append("Password=" + properties.get("Password") + ';');
            }
        }

        return buf.toString();
    }

    @Override
    public FileSystemConnectionUrl establishConnection(String connectionString, String baseDirectory) throws IOException {
        if (log.isDebugEnabled())
        	log.debug("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")");

        // The connection string is used only for logging; baseDirectory is the only value the
        // connection keeps.
        return new FileSystemConnectionUrl(baseDirectory);
    }

    /**
     * Represents a connection using the file system.
     */
    private class FileSystemConnectionUrl extends Connection {
        /** The base directory for relative urls. */
        private String baseDirectory = null;

        /**
		 * Constructs a new FileSystemConnectionUrl
		 * 
		 * @param baseDirectory
		 *            The base directory for relative urls.
		 */
        public FileSystemConnectionUrl(String baseDirectory) {
            // Null or empty disables relative resolution in openResponse.
            this.baseDirectory = baseDirectory;
        }

        @Override
        public Response openResponse(String url, String requestParams) throws IOException {
            try {
                if (log.isDebugEnabled())
                    log.debug("request(" + url + ", " + TextUtils.maskPassword(requestParams) + ")");

                File file = new File(url);
                // An absolute url is used as given; a relative one is joined to baseDirectory when
                // that is set, so base "/data" with url "in/a.csv" gives "/data/in/a.csv", and
                // otherwise stays relative to the working directory.
                if (!TextUtils.isNullOrEmpty(baseDirectory) && !file.isAbsolute())
                    file = new File(baseDirectory, url);

                // The canonical path replaces url, with "." and ".." resolved, so the Response and
                // any error log carry the resolved name; this call throws IOException when the
                // path cannot be resolved.
                url = file.getCanonicalPath();
                // The returned Response owns the stream; a missing file makes FileInputStream
                // throw FileNotFoundException, which is an IOException.
                return new Response(new FileInputStream(url), url);

            } catch (IOException | RuntimeException e) {
                // url here is the canonical path if resolution succeeded, otherwise the argument
                // as passed in.
                log.error("request(" + url + ", " + requestParams + ")", e);
                throw e;
            }
        }

        @Override
        public String getSource() {
            Assertions.trap();
            return baseDirectory;
        }
    }

}
