package net.evsavo.util.AccessProviders;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Logger;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.LoadStream;

import org.apache.commons.io.IOUtils;

/**
 * an interface for access providers. Code could be duplicated across classes, so we move it here.
 */

public abstract class BaseAccessProvider implements Comparable {

    /**
     * Property names used in connection strings. The createConnectionString implementations write
     * them as Key=value; pairs.
     */
    public static final String ACCESS_PROVIDER_KEY = "AccessProvider";
    public static final String URL_KEY = "Url";
    public static final String DOMAIN_KEY = "Domain";
    public static final String USERNAME_KEY = "Username";
    public static final String PASSWORD_KEY = "Password";
    public static final String HKEY_KEY = "HKey";
    /**
     * Same text as PASSWORD_KEY, so both constants address the same property.
     */
    public static final String PASSWORD_ALT_KEY = "Password";
    public static final String WINDOWS_IDENTITY_KEY = "WindowsIdentity";
    public static final String SERVICE_URL_KEY = "ServiceUrl";
    public static final String CLIENT_ID_KEY = "ClientID";
    public static final String REDIRECT_URL_KEY = "RedirectUrl";
    public static final String AUTHORITY_URL_KEY = "AuthorityUrl";
    public static final String TOKEN_KEY = "Token";
    public static final String TRUST_ALL_CERT_KEY = "TrustAllCert";
    public static final String RESOURCE_KEY = "Resource";
    public static final String ASSEMBLY_FILENAME_KEY = "AssemblyFilename";
    public static final String COMMUNICATION_PROTOCOL_KEY = "CommunicationProtocol";
    public static final String ENCODING_KEY = "Encoding";
    public static final String PRESERVE_WHITESPACE_KEY = "PreserveWhitespace";
    public static final String VERSION_KEY = "Version";
    public static final String HTTP_METHOD_KEY = "HttpMethod";

    /**
     * Prefix for HTTP-specific properties. Header entries start with HTTP_HEADER_PREFIX, i.e.
     * "http.header.".
     */
    public static final String HTTP_PREFIX = "http.";
    public static final String HTTP_HEADER_PREFIX = HTTP_PREFIX + "header.";

    /**
     * Protocol names. Each is what one provider's getName() returns, and the same value is passed
     * to getHttpConnStrProps and createHttpConnStr.
     */
    public static final String ANONYMOUS_PROTOCOL = "Anonymous";
    public static final String BASIC_PROTOCOL = "Basic";
    public static final String DIGEST_PROTOCOL = "Digest";
    public static final String ALL_HTTP_PROTOCOL = "AllHttp";
    public static final String NEGOTIATE_PROTOCOL = "Negotiate";
    public static final String EMBEDDED_RESOURCE_PROTOCOL = "EmbeddedResource";
    public static final String CLAIMS_BASED_PROTOCOL = "ClaimsBased";
    public static final String SHARE_POINT_FBA_PROTOCOL = "SharePointFBA";
    public static final String FILE_SYSTEM_PROTOCOL = "FileSystem";
    public static final String ONE_DRIVE_PROTOCOL = "OneDrive";
    public static final String G_DRIVE_PROTOCOL = "GDrive";
    public static final String DROP_BOX_PROTOCOL = "DropBox";
    public static final String OAUTH2_PROTOCOL = "OAuth2";
    public static final String WS_TRUST_PROTOCOL = "WsTrust";
    public static final String REQUEST_HEADER_PROTOCOL = "RequestHeader";

    /**
     * Type names for access provider kinds.
     */
    public static final String APP_CLASS_TYPE = "app-class";
    public static final String SYSTEM_CLASS_TYPE = "system-class";
    public static final String THREAD_TYPE = "thread";
    public static final String ASSEMBLY_TYPE = "assembly";
    public static final String REST_TYPE = "rest";
    public static final String WEB_TYPE = "web";

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";

    public static final String UTF8_ENCODING = "utf-8";

    private static Logger LOG = Logger.getLogger(BaseAccessProvider.class);

    /**
     * Return the name of this access provider.  This name may either be displayed to the
     * user or used in a connection string.
     *
     * @return the name decsribing the purpose of this access provider
     */
    public abstract String getName();

    /**
     * Return a description of what this access provider does.
     *
     * @return a description what this access provider does
     */
    public abstract String getDescription();

    /**
     * Return the requested content.  The connection string encodes the needed information.
     *
     * @param connectionString that contains a key/value list for the information needed to access the content
     * @param baseDirectory    the current directory, needed if relative paths are passed in
     */
    public Response readImport(String connectionString, String baseDirectory) throws IOException {
        // The connection string goes through TextUtils.maskPassword before it is logged. Any new
        // log line here needs the same treatment.
        if (LOG.isDebugEnabled())
            LOG.debug("readImport(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")");

        // The connection is set up first. Then the Url property is read raw from the same string
        // and handed to openResponse along with the full connection string.
        Connection conn = establishConnection(connectionString, baseDirectory);
        String filename = TextUtils.getProperty(connectionString, URL_KEY);
        return conn.openResponse(filename, connectionString);
    }

    public abstract Connection establishConnection(String connectionString, String baseDirectory) throws IOException;

    /**
     * Return a Hash table of the properties in the connection string.  The list of properties
     * is protocol dependent.
     *
     * @param connectionString to parse
     * @return a map of all properties in the connection string
     */
    public abstract Map<String, String> getConnectionStringProperties(String connectionString);

    /**
     * Given a collection of properties and their values, create a connection string that uniquely identifies
     * the combination.
     *
     * @param properties containing a collection of the value/content to add to the connection string
     * @return a connection string
     */
    public abstract String createConnectionString(Map<String, String> properties);

    /**
     * Orders providers by name, ignoring case. A non-BaseAccessProvider argument throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        // o is expected to be a BaseAccessProvider.
        return getName().compareToIgnoreCase(((BaseAccessProvider) o).getName());
    }


    /**
     * Encapsulates the content of a request-response exchange.
     */
    public static class Response extends LoadStream {
        public Response(InputStream stream, String filename) {
            super(stream, filename);
        }


    }

    /**
     * Base for the connections established by access providers.
     */
    public static abstract class Connection {
        public abstract Response openResponse(String filename, String connectionString) throws IOException;

        public abstract String getSource();

        /**
         * Does nothing by default.
         */
        public void close2() throws IOException {

        }
    }

    /**
     * @param args a connection string
     * @see BaseAccessProvider#readImport
     */
    public static void main(String[] args) throws Exception {
        // Takes exactly one argument, the connection string. Anything else prints usage and exits.
        if (args.length != 1) {
            System.out.println("usage: BaseAccessProvider connection_string");
            return;
        }

        System.out.println("connection string:");
        System.out.println(args[0]);

        // The provider is chosen from the connection string itself, and readImport is given a null
        // base directory.
        BaseAccessProvider provider = AccessProviderFactory.getAccessProvider(args[0]);
        Response response = provider.readImport(args[0], null);
        // The whole response is read into memory and decoded with the platform default charset
        // before the stream is closed.
        String urlContent = new String(IOUtils.toByteArray(response.getStream()));
        response.close();
        System.out.println();
        System.out.println("url content:");
        System.out.println(urlContent);
    }
}
