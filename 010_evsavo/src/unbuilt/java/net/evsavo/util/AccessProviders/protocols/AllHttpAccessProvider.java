/*
 * Sets up http access in one of two ways, depending on the connection string. With no Username, it
 * builds a plain client that follows lax redirects and passes no context. Otherwise it builds a
 * client that holds a cookie store and the Username/Password credentials for the target host, plus
 * a context whose auth cache is preloaded with a digest scheme. establishConnection puts the host,
 * client, context and resolved URL into an HttpConnection. The other two methods convert between
 * connection strings and property maps, adding credential keys to the shared http ones.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.evsavo.env.Logger;
import net.evsavo.util.TextUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AllHttpAccessProvider extends HttpAccessProvider {
    private static Logger LOG = Logger.getLogger(AllHttpAccessProvider.class);

    @Override
    public String getName() {
        return ALL_HTTP_PROTOCOL;
    }

    @Override
    public String getDescription() {
        return "Accesses resources trying all the standard http authentication protocols.";
    }


    @Override
    public HttpAccessProvider.HttpConnection establishConnection(String connectionString, String baseDirectory) throws IOException {
        // Any IOException or RuntimeException raised while building the connection is logged with
        // the password masked, then rethrown unchanged, so callers still see the original
        // exception type.
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")");

            CloseableHttpClient httpclient;
            String username = TextUtils.getProperty(connectionString, USERNAME_KEY);
            // This path uses getHttpClientBuilder(connectionString) with no credentials, and passes
            // a null context.
            if (username == null || username.length() == 0) {
                httpclient = getHttpClientBuilder(connectionString)
                        .setRedirectStrategy(new LaxRedirectStrategy())
                        .build();
                String url = TextUtils.getProperty(connectionString, URL_KEY);
                HttpHost httpHost = getHttpHost(url, baseDirectory);
                return new HttpAccessProvider.HttpConnection(httpHost, httpclient, null, getUrl(url, baseDirectory));
            }
            CookieStore cookieStore = new BasicCookieStore();
            BasicClientCookie cookie = new BasicClientCookie("fake", "fake_value");
            cookie.setDomain("httpbin.org");
            cookie.setPath("/");
            cookieStore.addCookie(cookie);

            String url = TextUtils.getProperty(connectionString, URL_KEY);
            HttpHost httpHost = getHttpHost(url, baseDirectory);

            String password = TextUtils.getProperty(connectionString, PASSWORD_KEY);
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The credentials are scoped to the host name and port of the resolved target host, so
            // the client supplies them only for that host and port.
            credsProvider.setCredentials(
                    new AuthScope(httpHost.getHostName(), httpHost.getPort()),
                    new UsernamePasswordCredentials(username, password));

            httpclient = getHttpClientBuilder(connectionString)
                    .setDefaultCookieStore(cookieStore)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .build();
            // A DigestScheme in the auth cache for this host lets HttpClient send digest
            // credentials on the first request without waiting for a challenge. Its realm and
            // nonce are set here rather than taken from a server challenge.
            AuthCache authCache = new BasicAuthCache();
            DigestScheme digestAuth = new DigestScheme();
            digestAuth.overrideParamter("realm", "support@vendor.example");
            digestAuth.overrideParamter("nonce", createNonce());
            authCache.put(httpHost, digestAuth);

            // The preloaded auth cache takes effect only through this context, which is why the
            // HttpConnection receives it alongside the client.
            HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);
            return new HttpAccessProvider.HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));

        } catch (IOException | RuntimeException e) {
            LOG.error("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }


    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        // Starts from the shared http properties for this protocol, then adds Username, Password
        // and WindowsIdentity, each only when it is non-null and non-empty.
        Map<String, String> map = getHttpConnStrProps(connectionString, ALL_HTTP_PROTOCOL);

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
        StringBuilder connStr = new StringBuilder(createHttpConnStr(properties, ALL_HTTP_PROTOCOL));

        // A WindowsIdentity of exactly "true" replaces the explicit credentials:
        // {WindowsIdentity=true, Username=u} appends only "WindowsIdentity=true;" and drops
        // Username. Any other value, including "TRUE", takes the else branch, and then
        // WindowsIdentity itself is not written.
        if (properties.containsKey(WINDOWS_IDENTITY_KEY) && properties.get(WINDOWS_IDENTITY_KEY).equals("true")) {
            connStr.append(WINDOWS_IDENTITY_KEY + '=' + properties.get(WINDOWS_IDENTITY_KEY) + ';');
        } else {
            // Domain, Username and Password are each written only if their key is in the map, in
            // that order, as Key=value; with the value inserted as is.
            if (properties.containsKey(DOMAIN_KEY))
                connStr.append(DOMAIN_KEY + '=' + properties.get(DOMAIN_KEY) + ';');
            if (properties.containsKey(USERNAME_KEY))
                connStr.append(USERNAME_KEY + '=' + properties.get(USERNAME_KEY) + ';');
            if (properties.containsKey(PASSWORD_KEY))
                connStr.append(PASSWORD_KEY + '=' + properties.get(PASSWORD_KEY) + ';');
        }

        return connStr.toString();
    }

    // builds a nonce from the current time and a cryptographically strong random number
    private static String createNonce() {
        Date d = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd:hh:mm:ss");
        String fmtDate = f.format(d);
        SecureRandom rand = new SecureRandom();
        Integer randomInt = rand.nextInt();
        // MD5 of the second-resolution timestamp joined with the signed decimal random int,
        // returned as 32 lowercase hex characters, so two calls within the same second still
        // differ through the random part.
        return DigestUtils.md5Hex(fmtDate + randomInt.toString());
    }
}
