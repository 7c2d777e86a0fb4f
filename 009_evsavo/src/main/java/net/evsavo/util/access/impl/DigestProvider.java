package net.evsavo.util.access.impl;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.evsavo.util.StringUtil;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;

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
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;

/**
 * <p>This AccessProvider gives access to data over http (from intranets or the internet) using HttpWebRequest Digest Authentication.
 * <p>"AccessProvider=Digest;Username=username;Password=password;WindowsIdentity=false;" is used to access streams using HttpWebRequest Digest
 * Authentication using the specified username and password. To use Windows identity instead use "AccessProvider=Digest;WindowsIdentity=true;".
 */
public class DigestProvider extends HttpAccessProvider {
    /**
     * Used for debugging.
     */
    private static Logger LOG = Logger.getLogger(DigestProvider.class);

    /**
     * The name of the AccessProvider, used in AccessProvider.KEY_ACCESS_PROVIDER key.
     *
     * @return the name of the AccessProvider
     */
    public String getName() {
        return DIGEST;
    }

    /**
     * A description of the AccessProvider.
     *
     * @return a description of the access provider (often used as a tool tip).
     */
    public String getDescription() {
        return "Accesses resources using the Digest protocol.";
    }

    /**
     * This is designed to read in any supported AccessEnvWrapper connection string and returns a stream with text from that URL. Note it does NOT close
     * the connection or stream: YOU need to do this. This only returns plain text. See readImport for a general call to get any stream.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @param url      the optional prefix to prepend to the url (if used).
     * @return a HttpConnection that can be used to read off the URL.
     * @throws java.io.IOException if error or "File Not Found" etc.
     */
    public HttpConnection openConnection(String settings, String url) throws IOException {
        if (LOG.isDebugEnabled())
            LOG.debug("establishConnection(" + StringUtil.maskPasswords(settings) + ", " + url + ")");

        // The store holds this cookie, scoped to that domain and the whole path, plus any cookies
        // the server sets, for all requests through this client.
        CookieStore cookieStore = new BasicCookieStore();
        BasicClientCookie cookie = new BasicClientCookie("fake", "fake_value");
        cookie.setDomain("httpbin.org");
        // this cookie works for the whole domain
        cookie.setPath("/");
        cookieStore.addCookie(cookie);

        // Credentials are set up even when Username is absent or empty; there is no anonymous
        // branch here.
        String host = StringUtils2.getStyleValue(settings, AccessProvider.KEY_URL);
        HttpHost target = extractHost(host, url);
        String username = StringUtils2.getStyleValue(settings, AccessProvider.KEY_USERNAME);
        if (username == null)
            username = "";
        String password = StringUtils2.getStyleValue(settings, AccessProvider.KEY_PASSWORD);

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // Credentials are offered only for the target's host and port, so a redirect to another
        // host gets none. LaxRedirectStrategy also follows redirects of POST requests.
        credsProvider.setCredentials(new AuthScope(target.getHostName(), target.getPort()), new UsernamePasswordCredentials(username, password));
        CloseableHttpClient httpclient = HttpClients.custom().setDefaultCookieStore(cookieStore).setDefaultCredentialsProvider(credsProvider).setRedirectStrategy(new LaxRedirectStrategy()).build();

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate DIGEST scheme object, initialize it and add it to the local
        // auth cache
        DigestScheme digestAuth = new DigestScheme();
        // Caching a preset Digest scheme makes the first request to target carry Digest
        // credentials without a 401 round trip. The realm and nonce here are client-chosen.
        digestAuth.overrideParamter("realm", "support@realm.example");
        // A fresh nonce is made for every connection.
        digestAuth.overrideParamter("nonce", generateNonce());

        authCache.put(target, digestAuth);

        // Add AuthCache to the execution context
        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);

        return new HttpAccessProvider.HttpConnection(target, httpclient, localContext, resolveUrl(host, url));
    }

    /**
     * MD5 hex (32 characters) of the local time plus a random int. hh is 12-hour with no AM/PM
     * marker, so the random part keeps nonces apart when the time part repeats.
     */
    private static synchronized String generateNonce() {
        Date d = new Date();
        SimpleDateFormat s = new SimpleDateFormat("yyyy:MM:dd:hh:mm:ss");
        Integer randomInt = new SecureRandom().nextInt();
        String nonce = s.format(d) + randomInt.toString();
        return DigestUtils.md5Hex(nonce);
    }

    /**
     * Parse the settings into a map.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @return the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     */
    public Map<String, String> parse(String settings) {
        // Only non-empty Username, Password and WindowsIdentity values are added to the base map.
        Map<String, String> ret = parseSettings(settings, DIGEST);

        String s = StringUtils2.getStyleValue(settings, AccessProvider.KEY_USERNAME);
        if ((s != null) && (s.length() > 0))
            ret.put(AccessProvider.KEY_USERNAME, s);
        s = StringUtils2.getStyleValue(settings, AccessProvider.KEY_PASSWORD);
        if ((s != null) && (s.length() > 0))
            ret.put(AccessProvider.KEY_PASSWORD, s);
        s = StringUtils2.getStyleValue(settings, AccessProvider.KEY_WINDOWS_IDENTITY);
        if ((s != null) && (s.length() > 0))
            ret.put(AccessProvider.KEY_WINDOWS_IDENTITY, s);

        return ret;
    }

    /**
     * Given a parsed settings, format up a normal string
     *
     * @param parsed the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     * @return the settings in a string.
     */
    public String format(Map<String, String> parsed) {
        StringBuilder ret = new StringBuilder(buildSettings(parsed, DIGEST));
        // Only the exact lower-case "true" writes WindowsIdentity alone. Otherwise Username then
        // Password are written, WindowsIdentity is dropped and Domain is never written.
        if (parsed.containsKey(AccessProvider.KEY_WINDOWS_IDENTITY) && parsed.get(AccessProvider.KEY_WINDOWS_IDENTITY).equals("true"))
            ret.append(AccessProvider.KEY_WINDOWS_IDENTITY + "=" + parsed.get(AccessProvider.KEY_WINDOWS_IDENTITY) + ';');
        else {
            if (parsed.containsKey(AccessProvider.KEY_USERNAME))
                ret.append(AccessProvider.KEY_USERNAME + "=" + parsed.get(AccessProvider.KEY_USERNAME) + ';');
            if (parsed.containsKey(AccessProvider.KEY_PASSWORD))
                ret.append(AccessProvider.KEY_PASSWORD + "=" + parsed.get(AccessProvider.KEY_PASSWORD) + ';');
        }

        return ret.toString();
    }

    /**
     * Opens and connection and returns the AccessProvider.Connection2 that will allow http gets etc.
     *
     * @param connectStr the connection string.
     * @return the Connection2 for that connection...
     * @throws java.io.IOException if a problem
     */
    @Override
    public Connection2 establishConnection(String connectStr, String url) throws IOException {
        return openConnection(connectStr, url);
    }
}
