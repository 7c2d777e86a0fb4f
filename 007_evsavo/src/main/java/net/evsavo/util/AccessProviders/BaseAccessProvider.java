/*
 * Defines the shared contract for access providers, which fetch a resource named in a connection
 * string of Key=value; entries. A subclass turns the connection string into a Connection, and
 * readImport then asks that Connection to open the resource named by the Url entry, returning a
 * Response that wraps the stream. getConnectionStringProperties and createConnectionString convert
 * between the string form and a property map. The constants name the connection string keys and
 * the provider names. Providers sort by name, and main reads one connection string from the
 * command line as a manual check.
 */
package net.evsavo.util.AccessProviders;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.evsavo.env.AccessProviderFactory;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.LoadStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Base class to retrieve a file using a connection string from a type of server defined by its access provider.
 * Each access provider has its own type of connection string.
 */
public abstract class BaseAccessProvider implements Comparable{

    public static final String PROVIDER_KEY = "AccessProvider";

    public static final String URL_KEY = "Url";

    public static final String DOMAIN_KEY = "Domain";

    public static final String USERNAME_KEY = "Username";

    public static final String PASSWORD_KEY = "Password";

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

    public static final String HTTP_PREFIX = "http.";

    public static final String HTTP_HEADER_PREFIX = "http.header.";

    public static final String ANONYMOUS = "Anonymous";

    public static final String BASIC = "Basic";

    public static final String DIGEST = "Digest";

    public static final String ALL_HTTP = "AllHttp";

    public static final String NEGOTIATE = "Negotiate";

    public static final String EMBEDDED_RESOURCE = "EmbeddedResource";

    public static final String CLAIMS_BASED = "ClaimsBased";

    public static final String SHARE_POINT_FBA = "SharePointFBA";

    public static final String FILE_SYSTEM = "FileSystem";

    public static final String ONE_DRIVE = "OneDrive";

    public static final String G_DRIVE = "GDrive";

    public static final String DROP_BOX = "DropBox";

    public static final String OAUTH2 = "OAuth2";
    
    public static final String WS_TRUST = "WsTrust";

    public static final String APP_CLASS = "app-class";

    public static final String SYSTEM_CLASS = "system-class";

    public static final String THREAD = "thread";

    public static final String ASSEMBLY = "assembly";

    public static final String REST = "rest";

    public static final String WEB = "web";

    public static final String GET = "GET";

    public static final String POST = "POST";

    public static final String UTF8_ENCODING = "utf-8";

    private static Logger LOGGER = Logger.getLogger(BaseAccessProvider.class);

    public BaseAccessProvider() {
    }

    public abstract String getName();

    public abstract String getDescription();

    /**
     * Gets the stream in two steps: the subclass builds a Connection from the whole string, then
     * the Url entry names what that connection opens. The full string is passed to open as well,
     * so the connection can read any other entries it needs.
     */
    public Response readImport(String connectionString, String baseDirectory) throws IOException {

        // The debug message goes through maskPasswords because connection strings can carry a
        // Password entry.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("readImport(" + StringUtil.maskPasswords(connectionString) + ", " + baseDirectory + ")");

        Connection conn = establishConnection(connectionString, baseDirectory);
        // The resource name comes from the Url entry inside the connection string, not from a
        // separate argument.
        String filename = StringUtil.getConnectionProperty(connectionString, URL_KEY);
        return conn.open(filename, connectionString);
    }

    /**
     * main calls this path with a null baseDirectory, so implementations get null when no base
     * directory is given.
     */
    public abstract Connection establishConnection(String connectionString, String baseDirectory) throws IOException;

    public abstract Map<String, String> getConnectionStringProperties(String connectionString);

    public abstract String createConnectionString(Map<String, String> properties);


    @Override
    public int compareTo(Object o) {
        // Orders providers by name, ignoring case, so "Anonymous" sorts before "basic". Passing an
        // object that is not a BaseAccessProvider throws ClassCastException from the cast.
        return getName().compareToIgnoreCase(((BaseAccessProvider) o).getName());
    }


    /**
     * Pairs the opened stream with its filename through LoadStream. Whoever receives it is
     * responsible for closing it.
     */
    public static class Response extends LoadStream {
    
        public Response(InputStream stream, String filename) {
            super(stream, filename);
        }
    }
    
    /**
     * One Connection can serve several open calls. close does nothing by default, so subclasses
     * that hold resources override it.
     */
    public static abstract class Connection {

        public Connection() {
        }
    
        public abstract Response open(String filename, String connectionString) throws IOException;
    
        public abstract String describe();
    
        public void close() throws IOException {
        }
    }
    
    /**
     * Command-line check: it needs exactly one argument, the connection string, and prints that
     * string and then the fetched content.
     */
    public static void main(String[] args) throws Exception {
        if(args.length != 1){
        	System.out.println("usage: BaseAccessProvider connection_string");
        	return;
        }
        
    	System.out.println("connection string:");
    	System.out.println(args[0]);
    	// The factory chooses the provider from the same connection string that is then read.
    	BaseAccessProvider provider = AccessProviderFactory.getAccessProvider(args[0]);
    	Response response = provider.readImport(args[0], null);
    	// The whole stream is read into memory and decoded with the platform default charset,
    	// whatever encoding the content actually uses.
    	String urlContent = new String(IOUtils.toByteArray(response.getStream()));
    	response.close();
    	System.out.println();
    	System.out.println("url content:");
    	System.out.println(urlContent);
    }
}
