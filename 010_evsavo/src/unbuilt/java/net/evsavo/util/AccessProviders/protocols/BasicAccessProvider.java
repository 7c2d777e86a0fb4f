/*
 * Builds HTTP connections that send Basic credentials on the first request, and converts between a
 * connection string and its property map. establishConnection reads the URL, username and password
 * from the connection string and resolves the target host against baseDirectory. It returns an
 * HttpConnection holding that host, a client from the inherited builder, a context whose auth
 * cache holds a BasicScheme, and the resolved URL. getConnectionStringProperties and
 * createConnectionString map the same credential keys in the two directions, on top of the shared
 * HTTP helpers.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import net.evsavo.env.Logger;
import net.evsavo.util.TextUtils;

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

/**
 * Sends Basic credentials preemptively to the target host.
 */
public class BasicAccessProvider extends HttpAccessProvider {
    private static Logger LOG = Logger.getLogger(BasicAccessProvider.class);

    @Override
    public String getName() {
        return BASIC_PROTOCOL;
    }

    @Override
    public String getDescription() {
        return "Accesses resources using the Basic protocol.";
    }

    @Override
    public HttpAccessProvider.HttpConnection establishConnection(String connectionString, String baseDirectory) throws IOException {
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")");

            String url = TextUtils.getProperty(connectionString, URL_KEY);
            HttpHost httpHost = getHttpHost(url, baseDirectory);
            String username = TextUtils.getProperty(connectionString, USERNAME_KEY);
            // UsernamePasswordCredentials rejects a null username, so a missing key becomes an
            // empty name. The password is passed on as read.
            if (username == null)
                username = "";
            String password = TextUtils.getProperty(connectionString, PASSWORD_KEY);
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The credentials are offered only to the configured host and port, as the Digest
            // providers do, not to redirect targets.
            credsProvider.setCredentials(
                    new AuthScope(httpHost.getHostName(), httpHost.getPort()),
                    new UsernamePasswordCredentials(username, password));
            // LaxRedirectStrategy also follows redirects of POST and DELETE requests, not only GET
            // and HEAD.
            CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .build();
            // A BasicScheme cached for httpHost makes the client send the Basic header on the
            // first request rather than after a 401.
            AuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, new BasicScheme());
            HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);
            return new HttpAccessProvider.HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));

        } catch (IOException | RuntimeException e) {
            // The failure is logged with the password masked and rethrown unchanged, so callers
            // still receive the original IOException or RuntimeException.
            LOG.error("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        // Starts from the map that getHttpConnStrProps builds for BASIC_PROTOCOL; only the three
        // keys below are added here.
        Map<String, String> map = getHttpConnStrProps(connectionString, BASIC_PROTOCOL);

        // Empty values are left out, so an empty value and a missing one are treated alike.
        String str = TextUtils.getProperty(connectionString, USERNAME_KEY);
        if (str != null && str.length() > 0)
            map.put(USERNAME_KEY, str);

        str = TextUtils.getProperty(connectionString, PASSWORD_KEY);
        if (str != null && str.length() > 0)
            map.put(PASSWORD_KEY, str);

        str = TextUtils.getProperty(connectionString, WINDOWS_IDENTITY_KEY);
        if (str != null && str.length() > 0)
            map.put(WINDOWS_IDENTITY_KEY, str);

        return map;
    }

    @Override
    public String createConnectionString(Map<String, String> properties) {
        // Each pair is appended after the shared prefix as KEY=value; with a trailing semicolon,
        // and values are written exactly as given.
        StringBuilder connStr = new StringBuilder(createHttpConnStr(properties, BASIC_PROTOCOL));

        // WindowsIdentity=true replaces Username and Password. Unlike AllHttp, Domain is never
        // written.
        if (properties.containsKey(WINDOWS_IDENTITY_KEY) && properties.get(WINDOWS_IDENTITY_KEY).equals("true")) {
            connStr.append(WINDOWS_IDENTITY_KEY + '=' + properties.get(WINDOWS_IDENTITY_KEY) + ';');
        } else {
            if (properties.containsKey(USERNAME_KEY))
                connStr.append(USERNAME_KEY + '=' + properties.get(USERNAME_KEY) + ';');
            if (properties.containsKey(PASSWORD_KEY))
                connStr.append(PASSWORD_KEY + '=' + properties.get(PASSWORD_KEY) + ';');
        }

        return connStr.toString();
    }
}
