/*
 * Provides http access that sends no credentials. establishConnection builds a client from the
 * connection string's shared http settings with lax redirects, resolves the Url against the base
 * directory into a host and URL, and returns them in an HttpConnection with a null context. Its
 * property map and connection string hold only the shared http entries for the Anonymous protocol.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import net.evsavo.env.Logger;
import net.evsavo.util.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class AnonymousAccessProvider extends HttpAccessProvider {
    private static Logger LOG = Logger.getLogger(AnonymousAccessProvider.class);

    @Override
    public String getName() {
        return ANONYMOUS_PROTOCOL;
    }

    @Override
    public String getDescription() {
        return "Accesses resources using anonymous (ie no) credentials.";
    }

    @Override
    public HttpAccessProvider.HttpConnection establishConnection(String connectionString, String baseDirectory) throws IOException {
        // Failures are logged with the password masked and rethrown as the same exception.
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")");

            // LaxRedirectStrategy lets the client follow redirects for POST requests as well as
            // GET and HEAD.
            CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                    .setRedirectStrategy(new LaxRedirectStrategy())
                    .build();
            String url = TextUtils.getProperty(connectionString, URL_KEY);
            HttpHost httpHost = getHttpHost(url, baseDirectory);
            return new HttpAccessProvider.HttpConnection(httpHost, httpclient, null, getUrl(url, baseDirectory));

        } catch (IOException | RuntimeException e) {
            LOG.error("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")", e);
            throw e;
        }
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        return getHttpConnStrProps(connectionString, ANONYMOUS_PROTOCOL);
    }

    @Override
    public String createConnectionString(Map<String, String> properties) {
        return createHttpConnStr(properties, ANONYMOUS_PROTOCOL);
    }
}
