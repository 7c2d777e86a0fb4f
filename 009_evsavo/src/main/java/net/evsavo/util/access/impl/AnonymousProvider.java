package net.evsavo.util.access.impl;

import java.io.IOException;
import java.util.Map;

import net.evsavo.util.StringUtil;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.log4j.Logger;

/**
 * <p>This AccessProvider gives access to data over http (from intranets or the internet) without any useridentification.
 * <p>"AccessProvider=Anonymous;" is used to access streams anonymously ie with no credentials. This is the simplest.
 */
public class AnonymousProvider extends HttpAccessProvider {
    /**
     * Used for debugging.
     */
    private static Logger LOG = Logger.getLogger(AnonymousProvider.class);

    /**
     * The name of the AccessProvider, used in AccessProvider.KEY_ACCESS_PROVIDER key.
     *
     * @return the name of the AccessProvider
     */
    public String getName() {
        return ANONYMOUS;
    }

    /**
     * A description of the AccessProvider.
     *
     * @return a description of the access provider (often used as a tool tip).
     */
    public String getDescription() {
        return "Accesses resources using anonymous (ie no) credentials.";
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
        // No credentials provider or cookie store is set. LaxRedirectStrategy also follows
        // redirects of POST requests.
        CloseableHttpClient httpClient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
        String host = StringUtils2.getStyleValue(settings, AccessProvider.KEY_URL);
        HttpHost target = extractHost(host, url);
        // A null context means nothing is sent preemptively.
        return new HttpAccessProvider.HttpConnection(target, httpClient, null, resolveUrl(host, url));
    }

    /**
     * Parse the settings into a map.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @return the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     */
    public Map<String, String> parse(String settings) {
        // Only the base keys are kept. Any Username or Password in settings is dropped, and
        // format writes none back.
        return parseSettings(settings, ANONYMOUS);
    }

    /**
     * Given a parsed settings, format up a normal string
     *
     * @param parsed the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     * @return the settings in a string.
     */
    public String format(Map<String, String> parsed) {
        return buildSettings(parsed, ANONYMOUS);
    }

    @Override
    public Connection2 establishConnection(String connectStr, String url) throws IOException {
        return openConnection(connectStr, url);
    }
}
