/*
 * Resolves resource names against a base directory on the local disk and opens them as input
 * streams. The provider converts between a semicolon-separated settings string and a map through
 * parse and format. establishConnection returns a FileConnection whose only state is the base
 * directory, taken from the connection argument. Each request on that connection resolves a name
 * against the directory, canonicalizes it, and opens a FileInputStream wrapped in an AccessStream.
 */
package net.evsavo.util.access.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtil;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;

import org.apache.log4j.Logger;

/**
 * Use the file system to access files (file names). The access is always relative. If the filename passed
 * includes a "\" or "/" then that is relative to the dataFilename. If includes "C:" then it is a URL.
 * <p/>
 * <b>Settings:</b><br>
 * <lu><li>Url: base directory (directory of data filename).<br>
 * <li>Domain: n/a<br>
 * <li>Username: n/a<br>
 * <li>Password: n/a<br>
 */
public class FileAccessProvider extends AccessProvider {
    private static Logger LOG = Logger.getLogger(FileAccessProvider.class);

    @Override
    public String getName() {
        return "FileSystem";
    }

    @Override
    public String getDescription() {
        return "Accesses resources using the file system.";
    }

    @Override
    public Map<String, String> parse(String connection) {
        // Only settings with a non-empty value go into the map, so an absent or blank Url leaves
        // no Url key rather than an empty one; AccessProvider is always present.
        Map<String, String> s = new HashMap<String, String>();
        s.put("AccessProvider", "FileSystem");
        String val = StringUtils2.getStyleValue(connection, "Url");
        if (val != null && val.length() > 0)
            s.put("Url", val);
        val = StringUtils2.getStyleValue(connection, "Domain");
        if (val != null && val.length() > 0)
            s.put("Domain", val);
        val = StringUtils2.getStyleValue(connection, "Username");
        if (val != null && val.length() > 0)
            s.put("Username", val);
        val = StringUtils2.getStyleValue(connection, "Password");
        if (val != null && val.length() > 0)
            s.put("Password", val);
        val = StringUtils2.getStyleValue(connection, "WindowsIdentity");
        if (val != null && val.length() > 0)
            s.put("WindowsIdentity", val);
        return s;
    }

    @Override
    public String format(Map<String, String> settings) {
        // Url is written first. WindowsIdentity set to exactly "true" replaces the credentials, so
        // {Url=/data, WindowsIdentity=true, Username=x} becomes
        // "AccessProvider=FileSystem;Url=/data;WindowsIdentity=true;" and the Username is dropped;
        // any other WindowsIdentity value is never written.
        StringBuilder sb = new StringBuilder("AccessProvider=FileSystem;");
        if (settings.containsKey("Url"))
            sb.append("Url=" + settings.get("Url") + ';');
        if (settings.containsKey("WindowsIdentity") && settings.get("WindowsIdentity").equals("true"))
            sb.append("WindowsIdentity=" + settings.get("WindowsIdentity") + ';');
        else {
            if (settings.containsKey("Domain"))
                sb.append("Domain=" + settings.get("Domain") + ';');
            if (settings.containsKey("Username"))
                sb.append("Username=" + settings.get("Username") + ';');
            if (settings.containsKey("Password"))
                sb.append("Password=" + settings.get("Password") + ';');
        }
        return sb.toString();
    }

    /**
     * Open a connection to the file that returns resources from that directory/filename.
     *
     * @param connection the base directory that relative file names are resolved against.
     * @return the connection.
     * @throws IOException if error encountered trying to access the file/resource.
     */
    public FileConnection openConnection(String dataFilename, String connection) throws IOException {
        // dataFilename is used only for this log line; the connection argument alone becomes the
        // base directory.
        if (LOG.isDebugEnabled())
            LOG.debug("establishConnection(" + StringUtil.maskPasswords(dataFilename) + ", " + connection + ")");

        return new FileConnection(connection);
    }

    @Override
    public Connection2 establishConnection(String dataFilename, String connection) throws IOException {
        return openConnection(dataFilename, connection);
    }

    /**
     * A connection to a directory on the file system.
     */
    private class FileConnection extends Connection2 {

        /**
         * May be null, in which case java.io.File resolves relative names against the process
         * working directory.
         */
        private String baseDir;

        public FileConnection(String baseDir) {
            this.baseDir = baseDir;
        }

        @Override
        public AccessStream request(String filename, String connectionString) throws IOException {
            // the connection string may hold a password, so it is not logged
            if (LOG.isDebugEnabled())
                LOG.debug("request(" + filename + ")");

            File f = new File(filename);
            // Absolute names ignore the base directory. With baseDir "/reports", "img/a.png"
            // becomes "/reports/img/a.png", while "../x.png" canonicalizes to "/x.png".
            if (baseDir != null && !f.isAbsolute())
                f = new File(baseDir, filename);
            filename = f.getCanonicalPath();

            // The canonical path doubles as the stream's name. A missing file makes
            // FileInputStream throw FileNotFoundException, an IOException, before any stream is
            // handed out.
            return new AccessStream(new FileInputStream(filename), filename);
        }

        @Override
        public String getName() {
            Diagnostics.isDebug();
            return baseDir;
        }

    }
}
