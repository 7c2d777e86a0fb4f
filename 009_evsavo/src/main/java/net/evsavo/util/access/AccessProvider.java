package net.evsavo.util.access;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.evsavo.env.AccessProviderFactory;
import net.evsavo.util.StringUtil;
import net.evsavo.util.StringUtils2;
import net.evsavo.xmlreport.LoadStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * <p>An AccessProvider gives access to a stream thru a URL or other string reference to it. AccessProvider is extensible so you can override it to
 * provide access to many things. To use an AccessProvider with a DataSource etc, you need to use the '\@@' identifier which creates the string
 * "@@AccessProvider=[provider];[provider settings];Url=[url];" that is parsed by the AccessProvider. To access embedded resources (eg images) use
 * "Url=PIC1" (as an example) as your URL and the report engine will pull the image from the embedded resources.</p>
 *
 * <p>"AccessProvider=Anonymous;" is used to access streams anonymously ie with no credentials. This is the simplest.</p>
 *
 * <p>"AccessProvider=Basic;Username=username;Password=password;WindowsIdentity=false;" is used to access streams using HttpWebRequest Basic
 * Authentication using the specified username and password. To use Windows identity instead use "AccessProvider=Basic;WindowsIdentity=true;".</p>
 *
 * <p>"AccessProvider=Digest;Username=username;Password=password;WindowsIdentity=false;" is used to access streams using HttpWebRequest Digest Authentication using
 * the specified username and password. To use Windows identity instead use "AccessProvider=Digest;WindowsIdentity=true;".</p>
 *
 * <p>"AccessProvider=AllHttp;Username=username;Password=password;WindowsIdentity=false;" is used to access streams using "all" of the http methods
 * available within reason to give you access. To use Windows identity instead use "AccessProvider=AllHttp;WindowsIdentity=true;".</p>
 *
 * <p>"AccessProvider=Negotiate;Username=username;Password=password;Domain=domain;WindowsIdentity=false;" is used to access streams using
 * HttpWebRequest Negotiate Authentication using the specified username, password, and domain. To use Windows identity instead use
 * "AccessProvider=Negotiate;WindowsIdentity=true;"</p>
 *
 * <p>"AccessProvider=EmbeddedResource;Resource=thread/app-class/system-class" is used to access streams embedded as resources in the compiled
 * JAR file. If Resource=thread then the resources are searched for in
 * Thread.currentThread().getContextClassLoader(), for system-class they are searched for in the ClassLoader.getSystemClassLoader(), etc. This
 * should be used if you are running the report engine in a Java Web Start etc environment where thread would fail.</p>
 *
 * <p>"AccessProvider=ClaimsBased;Username=username;Password=password;Token=o365;" is used to access background responses on SharePoint
 * using O365 / adfs connection.</p>
 *
 * <p>"AccessProvider=SharePointFba;Username=username;Password=password;" is used to access background responses on SharePoint
 * using FBA (custom name/password) connection.</p>
 *
 * <p>"AccessProvider=FileSystem" is used to access streams from the file system on the server.</p>
 *
 * <p>"AccessProvider=OneDrive;AuthenticationToken=Bearer auth_token; AuthenticationTokenSilent=Bearer auth_token" is used to access streams from
 * Microsoft OneDrive service online. Tokens are obtained from OAuth 2.0 interface.</p>
 *
 * <p>"AccessProvider=GDrive" is used to retrieve streams from Google Drive online.</p>
 *
 * <p>"AccessProvider=DropBox" is used to retrieve streams from DropBox online.</p>
 *
 * @see net.evsavo.env.AccessProviderFactory
 */
public abstract class AccessProvider implements Comparable {
    /**
     * The key for the name of the AccessProvider.
     */
    static public final String KEY_ACCESS_PROVIDER = "AccessProvider";
    /**
     * The key for the getProperties2 for the url of the connection if it is http, ftp, etc.
     */
    static public final String KEY_URL = "Url";
    /**
     * The key for the getProperties2 for the domain of the connection if it is ntlm.
     */
    static public final String KEY_DOMAIN = "Domain";
    /**
     * The key for the getProperties2 for the username of the connection, if used.
     */
    static public final String KEY_USERNAME = "Username";
    /**
     * The key for the getProperties2 for the password of the connection, if used.
     */
    static public final String KEY_PASSWORD = "Password";
    /**
     * The key for the getProperties2 for the WindowsIdentity of the connection (true means to use the current windows identity), if used.
     */
    static public final String KEY_WINDOWS_IDENTITY = "WindowsIdentity";
    /**
     * The key for the getProperties2 for the OAuth 2.0 Token of the connection, if used.
     */
    static public final String KEY_TOKEN = "Token";
    /**
     * The key for the getProperties2 string for where the resource is a resource (ie embedded in the jar) if it is resource.
     */
    static public final String KEY_RESOURCE = "Resource";
    /**
     * The key for the getProperties2 string for where the resource is a resource (ie embedded in the jar) if it is resource. This is used for
     * .NET for the filename of the DLL containing the resources.
     */
    static public final String KEY_ASSEMBLY_FILENAME = "AssemblyFilename";
    /**
     * The key for the getProperties2 for the communication protocol of the connection, if used.
     */
    static public final String KEY_COMMUNICATION_PROTOCOL = "CommunicationProtocol";
    /**
     * The key for the getProperties2 for the encoding used in the returned text, if used.
     */
    static public final String KEY_ENCODING = "Encoding";
    /**
     * The key for the getProperties2 for whether the data preserves whitespace when parsed.
     */
    static public final String KEY_PRESERVE_WHITESPACE = "PreserveWhitespace";
    /**
     * The key for the getProperties2 for the version of http to use (either 1.0 or 1.1).
     */
    static public final String KEY_VERSION = "Version";
    /**
     * The key for the getProperties2 for the http method to use (either GET or POST).
     */
    static public final String KEY_HTTP_METHOD = "HttpMethod";

    /**
     * An getProperties2 key prefix value used by http-based requests. Any getProperties2 key starting with this value are sent as query
     * headers.
     */
    static public final String HTTP_HEADER_PREFIX = "http.header.";
    /**
     * The standard prefix to all the http keys. See, for example, HTTP_HEADER_PREFIX.
     */
    static public final String HTTP_PREFIX = "http.";

    /**
     * A AccessProvider setting that specifies no credentials.
     */
    static public final String ANONYMOUS = "Anonymous";
    /**
     * A AccessProvider setting that specifies HttpWebRequest Basic Authentication.
     */
    static public final String BASIC = "Basic";
    /**
     * A AccessProvider setting that specifies HttpWebRequest Digest Authentication.
     */
    static public final String DIGEST = "Digest";
    /**
     * A AccessProvider setting that specifies to use all the http methods available within reason to give you access.
     */
    static public final String ALL_HTTP = "AllHttp";
    /**
     * A AccessProvider setting that specifies HttpWebRequest Negotiate Authentication.
     */
    static public final String NEGOTIATE = "Negotiate";
    /**
     * A AccessProvider setting that specifies getting streams from resources embedded in this JAR file.
     */
    static public final String EMBEDDED_RESOURCE = "EmbeddedResource";
    /**
     * A AccessProvider setting that specifies a ClaimsBased connection (used for Sharepoint bg responses using O365 / adfs).
     */
    static public final String CLAIMS_BASED = "ClaimsBased";
    /**
     * A AccessProvider setting that specifies a SharepointFBA connection (used for Sharepoint bg responses using custom name/password).
     */
    static public final String SHARE_POINT_FBA = "SharePointFBA";
    /**
     * A AccessProvider setting that specifies accessing/saving files on the local filesystem.
     */
    static public final String FILE_SYSTEM = "FileSystem";
    /**
     * A AccessProvider setting that specifies accessing/saving files on the OneDrive.
     */
    static public final String ONE_DRIVE = "OneDrive";
    /**
     * A AccessProvider setting that specifies accessing/saving files on the Google Drive.
     */
    static public final String G_DRIVE = "GDrive";
    /**
     * A AccessProvider setting that specifies accessing/saving files on the DropBox.
     */
    static public final String DROP_BOX = "DropBox";

    /**
     * A AccessProvider.Resource key that specifies Java ClassLoader.getResourceAsStream(url) should be used.
     */
    static public final String APP_CLASS = "app-class";
    /**
     * A AccessProvider.Resource key that specifies Java ClassLoader.getSystemResourceAsStream(url) should be used.
     */
    static public final String SYSTEM_CLASS = "system-class";
    /**
     * A AccessProvider.Resource key that specifies Java Thread.currentThread().getContextClassLoader().getResourceAsStream(url) should be used.
     */
    static public final String THREAD = "thread";
    /**
     * A AccessProvider.Resource key that specifies .NET Assembly.GetCallingAssembly().GetManifestResourceStream(url) should be used.
     */
    static public final String ASSEMBLY = "assembly";

    /**
     * A AccessProvider setting that specifies get streams from generic Rest APIs.
     */
    static public final String REST = "rest";
    /**
     * A AccessProvider setting that specifies accessing streams from the internet using various access techniques.
     */
    static public final String WEB = "web";

    /**
     * An http method which is used in AccessProvider.KEY_HTTP_METHOD to specify to use GET method (ie data is embedded on URL/Headers).
     */
    static public final String GET = "GET";
    /**
     * An http method which is used in AccessProvider.KEY_HTTP_METHOD to specify to use POST method (ie POST data read in from stream).
     */
    static public final String POST = "POST";
    /**
     * The encoding used in the returned stream unless overridden by AccessProvider.KEY_ENCODING.
     */
    static public final String UTF_8 = "utf-8";

    /**
     * Used for debugging.
     */
    private static Logger LOG = Logger.getLogger(AccessProvider.class);

    /**
     * This is designed to read in any supported AccessEnvWrapper connection string and returns a stream with text from that URL. Note it does NOT close
     * the connection or stream: YOU need to do this.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @param url      the optional prefix to prepend to the url (if used).
     * @return the stream.
     * @throws IOException if error or "File Not Found" etc.
     */
    public AccessStream readImport(String settings, String url) throws IOException {
        // Guarded so the message string is only built when debug logging is on.
        if (LOG.isDebugEnabled())
            LOG.debug("readImport(" + StringUtil.maskPasswords(settings) + ", " + url + ")");
        // The url argument reaches only the subclass's connection setup. The address actually
        // requested below comes from the Url key inside settings.
        Connection2 con2 = establishConnection(settings, url);
        // Read from settings itself, not from the url argument.
        String url2 = StringUtils2.getStyleValue(settings, AccessProvider.KEY_URL);
        // The full settings string is passed as the request string so the connection can read its
        // own keys from it, eg Resource for embedded resources.
        AccessProvider.AccessStream as = con2.request(url2, settings);
        // Neither the stream nor con2 is closed here; the caller owns the returned stream and must
        // close it.
        return as;
    }

    /**
     * Called by readImport before the Url key is read. Implementations return a connection ready
     * for request. The url argument may be null, as main passes it.
     */
    public abstract Connection2 establishConnection(String settings, String url) throws IOException;

    /**
     * Parse the settings into a map.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @return the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     */
    public abstract Map<String, String> parse(String settings);

    /**
     * Given a parsed settings, format up a normal string
     *
     * @param parsed the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     * @return the settings in a string.
     */
    public abstract String format(Map<String, String> parsed);

    /**
     * The name of the AccessProvider, used in AccessProvider.KEY_ACCESS_PROVIDER key.
     *
     * @return the name of the AccessProvider
     */
    public abstract String getName();

    /**
     * A description of the AccessProvider.
     *
     * @return a description of the access provider (often used as a tool tip).
     */
    public abstract String getDescription();

    /**
     * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object.
     *
     * @param o the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Object o) {
        // A non-AccessProvider argument throws ClassCastException, and null throws
        // NullPointerException.
        AccessProvider ap2 = (AccessProvider) o;
        // Ordering is by getName() ignoring case. Two providers whose names differ only in case
        // compare as equal, so a sorted set keeps only one of them.
        return getName().compareToIgnoreCase(ap2.getName());
    }

    //  Static Methods  -----------------------------------------------

    public static void main(String[] args)
            throws Exception {
        // Expects exactly one argument: a full connection string that includes the AccessProvider
        // key.
        if (args.length != 1) {
            System.out.println("usage: BaseAccessProvider connection_string");
            return;
        }
        System.out.println("connection string:");
        System.out.println(args[0]);
        // The same string both selects the provider through the factory and serves as its
        // settings; no url prefix is passed.
        LoadStream as = AccessProviderFactory.getAccessProvider(args[0]).readImport(args[0], null);
        InputStream is = as.getStream();
        // Reads the whole stream into memory and decodes it with the platform default charset, not
        // the Encoding setting.
        String url = new String(IOUtils.toByteArray(is));
        // The stream is closed only after the whole body has been read.
        as.close();
        System.out.println();
        System.out.println("url content:");
        System.out.println(url);
    }

    // === STATIC CLASS ==============================================

    public static class AccessStream extends LoadStream {
        /**
         * Adds no behavior to LoadStream; it gives the access code its own stream type carrying
         * the stream and its name.
         */
        public AccessStream(InputStream is, String filename) {
            super(is, filename);
        }
    }

    // === STATIC CLASS ==============================================

    public static abstract class Connection2 {
        /**
         * Requests a stream using that connection.
         *
         * @param requestUrl    the url to request the stream for.
         * @param requestString for web connections, this is the extra "get"/"post" data in the format "parameterName1=value1;parameterName2=value2;...".
         * @return the stream.
         * @throws IOException if error or "File Not Found" etc.
         */
        public abstract AccessStream request(String requestUrl, String requestString) throws IOException;

        /**
         * Returns the credential string to show the tooltip when the key status is update.
         *
         * @return the tooltip string for the key.
         */
        public abstract String getName();

        /**
         * Closes this connection
         */
        public void close() throws IOException {
        }
    }
}
