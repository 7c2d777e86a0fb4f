package net.evsavo.util.access.impl;

import java.io.IOException;
import java.util.Map;

import net.evsavo.util.StringUtil;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;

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
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.log4j.Logger;

/**
 * <p>This AccessProvider gives access to data over http (from intranets or the internet) using HttpWebRequest Basic Authentication.
 * <p>"AccessProvider=Basic;Username=username;Password=password;WindowsIdentity=false;" is used to access streams using HttpWebRequest Basic
 * Authentication using the specified username and password. To use Windows identity instead use "AccessProvider=Basic;WindowsIdentity=true;".
 */
public class BasicProvider extends HttpAccessProvider {
    /**
     * Used for debugging.
     */
    private static Logger LOG = Logger.getLogger(BasicProvider.class);

    /**
     * The name of the AccessProvider, used in AccessProvider.KEY_ACCESS_PROVIDER key.
     *
     * @return the name of the AccessProvider
     */
    public String getName() {
        return BASIC;
    }

    /**
     * A description of the AccessProvider.
     *
     * @return a description of the access provider (often used as a tool tip).
     */
    public String getDescription() {
        return "Accesses resources using the Basic protocol.";
    }

    /**
     * This is designed to read in any supported AccessEnvWrapper connection string and returns a stream with text from that URL. Note it does NOT close
     * the connection or stream: YOU need to do this. This only returns plain text. See readImport for a general call to get any stream.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @param url      the optional prefix to prepend to the url (if used).
     * @return a HttpConnection that can be used to read off the URL.
     * @throws IOException if error or "File Not Found" etc.
     */
    public HttpConnection openConnection(String settings, String url) throws IOException {
        if (LOG.isDebugEnabled())
            LOG.debug("establishConnection(" + StringUtil.maskPasswords(settings) + ", " + url + ")");

        // Url is read from settings; url is only the optional prefix handed to extractHost and
        // resolveUrl.
        String host = StringUtils2.getStyleValue(settings, AccessProvider.KEY_URL);
        HttpHost target = extractHost(host, url);

        // A missing username, as in the Windows identity form, is used as empty.
        String username = StringUtils2.getStyleValue(settings, AccessProvider.KEY_USERNAME);
        if (username == null)
            username = "";
        String password = StringUtils2.getStyleValue(settings, AccessProvider.KEY_PASSWORD);

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The credentials are offered only to the configured host and port, not to redirect targets.
        credsProvider.setCredentials(new AuthScope(target.getHostName(), target.getPort()), new UsernamePasswordCredentials(username, password));
        CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setRedirectStrategy(new LaxRedirectStrategy()).build();

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        // Caching a Basic scheme for target makes the first request to that host carry the
        // Authorization header without waiting for a 401 challenge. Other hosts get credentials
        // only after a challenge.
        authCache.put(target, basicAuth);

        // Add AuthCache to the execution context
        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);

        return new HttpAccessProvider.HttpConnection(target, httpclient, localContext, resolveUrl(host, url));
    }

    /**
     * Parse the settings into a map.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @return the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     */
    public Map<String, String> parse(String settings) {
        // Only non-empty Username, Password and WindowsIdentity values are added to the base map.
        Map<String, String> ret = parseSettings(settings, BASIC);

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
        StringBuilder ret = new StringBuilder(buildSettings(parsed, BASIC));
        // Only the exact lower-case "true" writes WindowsIdentity alone, with no credentials.
        // Otherwise Username and Password are written and WindowsIdentity is dropped. Domain is
        // never written here.
        if (parsed.containsKey(AccessProvider.KEY_WINDOWS_IDENTITY) && parsed.get(AccessProvider.KEY_WINDOWS_IDENTITY).equals("true"))
            ret.append(AccessProvider.KEY_WINDOWS_IDENTITY + "=" + parsed.get(AccessProvider.KEY_WINDOWS_IDENTITY) + ';');
        else {
            if (parsed.containsKey(AccessProvider.KEY_USERNAME))
                ret.append(AccessProvider.KEY_USERNAME + "=" + parsed.get(AccessProvider.KEY_USERNAME) + ';');
            if (parsed.containsKey("Password"))
                ret.append(AccessProvider.KEY_PASSWORD + "=" + parsed.get(AccessProvider.KEY_PASSWORD) + ';');
        }

        return ret.toString();
    }

    @Override
    public Connection2 establishConnection(String connectStr, String url) throws IOException {
        return openConnection(connectStr, url);
    }
}
