/*
 * Picks an HTTP client setup from whether the connection string has a non-empty Username. With no
 * username it builds the same client as the anonymous provider and uses no request context. With a
 * username it registers the credentials for the target host and port, adds a placeholder cookie,
 * and seeds an auth cache with a Digest scheme whose realm and nonce are set locally. The result
 * is an HttpConnection that holds the host, the client, the optional context and the resolved URL.
 * The property-map methods add Username, Password and WindowsIdentity to the common HTTP entries.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import net.evsavo.util.StringUtil;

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
import org.apache.log4j.Logger;

/**
 * Will try various http protocols to access the page; Basic, Digest, etc.
 */

public class AllHttpAccessProvider extends HttpAccessProvider {

    private static Logger LOGGER = Logger.getLogger(AllHttpAccessProvider.class);

    public AllHttpAccessProvider(){
    }

    @Override
    public String getName() {
        return ALL_HTTP;
    }

    @Override
    public String getDescription() {
        return "Accesses resources trying all the standard http authentication protocols.";
    }

    @Override
    public HttpAccessProvider.HttpConnection establishConnection(String connectionString, String baseDirectory) throws IOException {

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("establishConnection(" + StringUtil.maskPasswords(connectionString) + ", " + baseDirectory + ")");

        String username = StringUtil.getConnectionProperty(connectionString, USERNAME_KEY);
        // A missing Username and an empty one are treated alike; both take the anonymous path.
        if (username == null || username.length() == 0) {

            // As for anonymous access, the client settings come from the connection string.
            CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .build();

            String url = StringUtil.getConnectionProperty(connectionString, URL_KEY);
            HttpHost httpHost = getHttpHost(url, baseDirectory);

            // The context is null here, so requests run without an auth cache. The URL passed in
            // is resolved against baseDirectory by getUrl.
            return new HttpConnection(httpHost, httpclient, null, getUrl(url, baseDirectory));
        }
        else {

            // The cookie store holds one placeholder cookie. Its domain is fixed, so it is sent
            // only to requests whose host matches that domain.
            CookieStore cookieStore = new BasicCookieStore();
            BasicClientCookie cookie = new BasicClientCookie("fake", "fake_value");
            cookie.setDomain("httpbin.org");
            cookie.setPath("/");
            cookieStore.addCookie(cookie);

            String url = StringUtil.getConnectionProperty(connectionString, URL_KEY);
            HttpHost httpHost = getHttpHost(url, baseDirectory);
            String password = StringUtil.getConnectionProperty(connectionString, PASSWORD_KEY);

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The AuthScope ties the credentials to exactly this host name and port. The password
            // can be null when the string has no Password entry.
            credsProvider.setCredentials(new AuthScope(httpHost.getHostName(), httpHost.getPort()),new UsernamePasswordCredentials(username, password));

            CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setDefaultCookieStore(cookieStore)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .build();

            // Putting a Digest scheme in the auth cache lets the client answer for this host
            // without waiting for a server challenge. The realm is a fixed value and the nonce is
            // generated locally.
            AuthCache authCache = new BasicAuthCache();
            DigestScheme digestAuth = new DigestScheme();
            digestAuth.overrideParamter("realm", "support@vendor.example");
            digestAuth.overrideParamter("nonce", createDigestNonce());
            authCache.put(httpHost, digestAuth);

            // The auth cache takes effect only through this context, which the connection carries
            // alongside the client.
            HttpClientContext localContext = HttpClientContext.create();
            localContext.setAuthCache(authCache);

            return new HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        Map<String, String> map;
        String str;

        // Starts from the common HTTP entries and then adds each credential entry only when it is
        // present and non-empty.
        map = getHttpConnStrProps(connectionString, ALL_HTTP);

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

        // If WindowsIdentity is exactly "true", only that entry is written and Domain, Username
        // and Password are dropped. For example {WindowsIdentity:"true", Username:"u"} gives the
        // base string followed by "WindowsIdentity=true;". Any other WindowsIdentity value, such
        // as "TRUE" or "false", is not written at all, and the credential entries are written
        // instead.
        connStr = new StringBuilder(createHttpConnStr(properties,ALL_HTTP));
        if(properties.containsKey(WINDOWS_IDENTITY_KEY) && properties.get(WINDOWS_IDENTITY_KEY).equals("true")){
            connStr.append(WINDOWS_IDENTITY_KEY + "=" + properties.get(WINDOWS_IDENTITY_KEY) + ';');
        }
        else{
            if (properties.containsKey(DOMAIN_KEY))
                connStr.append(DOMAIN_KEY + "=" + properties.get(DOMAIN_KEY) + ';');
            if (properties.containsKey(USERNAME_KEY))
                connStr.append(USERNAME_KEY + "=" + properties.get(USERNAME_KEY) + ';');
            if (properties.containsKey(PASSWORD_KEY))
                connStr.append(PASSWORD_KEY + "=" + properties.get(PASSWORD_KEY) + ';');
        }

        return connStr.toString();
    }

    /**
     * Returns the MD5 digest, as 32 hex characters, of the current time formatted to the second
     * joined with an integer taken from Random.
     */
    private static String createDigestNonce() {

        Date d = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd:hh:mm:ss");
        String fmtDate = f.format(d);

        Random rand = new Random(100000);
        Integer randomInt = rand.nextInt();

        return DigestUtils.md5Hex(fmtDate + randomInt.toString()) ;
    }
}
