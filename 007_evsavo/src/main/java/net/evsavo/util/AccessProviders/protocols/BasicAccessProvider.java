/*
 * Builds an HTTP connection that sends Basic credentials. The username and password from the
 * connection string are registered for the target host and port, and a BasicScheme is put in the
 * auth cache so the first request to that host already carries the Basic header. The
 * HttpConnection returned holds the host, the client, that context and the resolved URL. The
 * property-map methods add Username, Password and WindowsIdentity to the common HTTP entries.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import net.evsavo.util.StringUtil;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.log4j.Logger;

/**
 * An http basic protocol request. Username and password are sent with the request.
 */

public class BasicAccessProvider extends HttpAccessProvider {

    private static Logger LOGGER = Logger.getLogger(BasicAccessProvider.class);

    public BasicAccessProvider(){
    }

    @Override
    public String getName(){
        return BASIC;
    }

    @Override
    public String getDescription() {
        return "Accesses resources using the Basic protocol.";
    }

    @Override
    public HttpAccessProvider.HttpConnection establishConnection(String connectionString, String baseDirectory) throws IOException {

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("establishConnection(" + StringUtil.maskPasswords(connectionString) + ", " + baseDirectory + ")");

        String url = StringUtil.getConnectionProperty(connectionString, URL_KEY);
        HttpHost httpHost = getHttpHost(url, baseDirectory);

        // A missing Username becomes an empty string, so a credentials object can always be built.
        // The password is left as returned and can be null.
        String username = StringUtil.getConnectionProperty(connectionString, USERNAME_KEY);
        if (username == null)
            username = "";
        String password = StringUtil.getConnectionProperty(connectionString, PASSWORD_KEY);

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The credentials are offered only to the configured host, not to one reached through a
        // redirect.
        credsProvider.setCredentials(new AuthScope(httpHost.getHostName(), httpHost.getPort()),new UsernamePasswordCredentials(username, password));

        CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                .setDefaultCredentialsProvider(credsProvider)
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build();

        // Putting a BasicScheme in the cache for this host makes the client send credentials up
        // front instead of waiting for a 401 challenge.
        AuthCache authCache = new BasicAuthCache();
        authCache.put(httpHost, new BasicScheme());

        // The cache applies only through this context, so the connection must use it for its
        // requests.
        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);

        return new HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        Map<String, String> map;
        String str;

        // Credential entries are copied only when they are present and non-empty. An empty
        // Password is therefore left out of the map.
        map = getHttpConnStrProps(connectionString, BASIC);

        str = StringUtil.getConnectionProperty(connectionString, USERNAME_KEY);
        if (str != null && str.length() > 0)
            map.put(USERNAME_KEY, str);

        str = StringUtil.getConnectionProperty(connectionString, PASSWORD_KEY);
        if (str != null && str.length() > 0)
            map.put(PASSWORD_KEY, str);

        str = StringUtil.getConnectionProperty(connectionString, WINDOWS_IDENTITY_KEY);
        if (str != null && str.length() > 0)
            map.put(WINDOWS_IDENTITY_KEY, str);

        return map;

    }

    @Override
    public String createConnectionString(Map<String, String> properties) {
        StringBuilder connStr;

        // If WindowsIdentity is exactly "true", only that entry is written and any Username or
        // Password is dropped. Unlike the AllHttp provider, Domain is never written here, even
        // when the map has it.
        connStr = new StringBuilder(createHttpConnStr(properties,BASIC));
        if(properties.containsKey(WINDOWS_IDENTITY_KEY) && properties.get(WINDOWS_IDENTITY_KEY).equals("true")){
            connStr.append(WINDOWS_IDENTITY_KEY + "=" + properties.get(WINDOWS_IDENTITY_KEY) + ';');
        }
        else{
            if (properties.containsKey(USERNAME_KEY))
                connStr.append(USERNAME_KEY + "=" + properties.get(USERNAME_KEY) + ';');
            if (properties.containsKey(PASSWORD_KEY))
                connStr.append(PASSWORD_KEY + "=" + properties.get(PASSWORD_KEY) + ';');
        }

        return connStr.toString();
    }
}
