/*
 * Gives access to local files. The connection-string helpers round-trip Url, Domain, Username,
 * Password and WindowsIdentity between a semicolon-separated string and a map. establishConnection
 * returns a connection that remembers only the base directory. Each open call resolves a path
 * against that directory, canonicalises it and opens a stream on the file; the credential entries
 * are carried through the strings but are not read when opening files.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Checks;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * A FileSystem IAccessProvider is one that uses the file system to access files.
 */
public class FileSystemAccessProvider extends BaseAccessProvider
{
    private static Logger log = Logger.getLogger(FileSystemAccessProvider.class);

    @Override
    public String getName()
    {
        return "FileSystem";
    }


    @Override
    public String getDescription()
    {
        return "Accesses resources using the file system.";
    }


    /**
     * Only these five keys are copied, and empty or missing values are dropped, so the map never
     * holds an empty credential.
     */
    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccessProvider", "FileSystem");
        String str = StringUtil.getConnectionProperty(connectionString, "Url");
         if ((str != null) && (str.length() > 0))
            map.put("Url", str);
        str = StringUtil.getConnectionProperty(connectionString, "Domain");
        if ((str != null) && (str.length() > 0))
            map.put("Domain", str);
        str = StringUtil.getConnectionProperty(connectionString, "Username");
        if ((str != null) && (str.length() > 0))
            map.put("Username", str);
        str = StringUtil.getConnectionProperty(connectionString, "Password");
        if ((str != null) && (str.length() > 0))
            map.put("Password", str);
        str = StringUtil.getConnectionProperty(connectionString, "WindowsIdentity");
        if ((str != null) && (str.length() > 0))
            map.put("WindowsIdentity", str);
        return map;
    }


    /**
     * WindowsIdentity and the explicit credentials exclude each other: when WindowsIdentity is
     * exactly "true", only it is written and Domain, Username and Password are skipped. Any other
     * value, such as "TRUE" or "false", drops WindowsIdentity and writes whichever credentials are
     * present.
     */
    @Override
    public String createConnectionString(Map<String, String> properties)
    {
        StringBuilder buf = new StringBuilder("AccessProvider=FileSystem;");
        if (properties.containsKey("Url"))
            buf.append("Url=" + properties.get("Url") + ';');
        if (properties.containsKey("WindowsIdentity") && properties.get("WindowsIdentity").equals("true"))
            buf.append("WindowsIdentity=" + properties.get("WindowsIdentity") + ';');
        else
        {
            if (properties.containsKey("Domain"))
                buf.append("Domain=" + properties.get("Domain") + ';');
            if (properties.containsKey("Username"))
                buf.append("Username=" + properties.get("Username") + ';');
            if (properties.containsKey("Password"))
                buf.append("Password=" + properties.get("Password") + ';');
        }
        return buf.toString();
    }


    @Override
    public FileSystemConnectionUrl establishConnection(String connectionString, String baseDirectory) throws IOException
    {
        // Passwords are masked before logging because the connection string may carry them.
        if (log.isDebugEnabled()) log.debug("establishConnection(" + StringUtil.maskPasswords(connectionString) + ", " + baseDirectory + ")");
        return new FileSystemConnectionUrl(baseDirectory);
    }


    private class FileSystemConnectionUrl extends Connection
    {
        /**
         * May be null, in which case relative paths resolve against the process working directory,
         * as java.io.File does.
         */
        private String baseDirectory;
        
        public FileSystemConnectionUrl(String baseDirectory)
        {
            this.baseDirectory = baseDirectory;
        }

        /**
         * Opens the file at the url (relative paths are resolved against the base directory) and returns its stream.
         *
         * @param url The URL of the file to get.
         * @param requestParams Type of request this is and any parameters.
         */
        @Override
        public Response open(String url, String requestParams) throws IOException
        {
            if (log.isDebugEnabled()) log.debug("request(" + url + ", " + StringUtil.maskPasswords(requestParams) + ")");
            File file = new File(url);
            // Absolute paths ignore the base directory: with base "/data", "in/a.txt" becomes
            // "/data/in/a.txt", while "/etc/x" stays as it is.
            if ((baseDirectory != null) && (!file.isAbsolute()))
                file = new File(baseDirectory, url);
            // The canonical path removes "." and ".." segments and is both the path that is opened
            // and the name reported in the Response, so "/data/in/../a.txt" becomes "/data/a.txt";
            // a missing file makes FileInputStream throw FileNotFoundException.
            url = file.getCanonicalPath();
            return new Response(new FileInputStream(url), url);
        }


        @Override
        public String describe()
        {
            Checks.trace();
            return baseDirectory;
        }
    }
}
