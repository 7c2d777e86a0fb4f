/*
 * Builds an HTTP connection that sends no credentials. The client comes from the shared builder,
 * configured by the connection string, and follows redirects leniently. The property-map methods
 * use only the common HTTP entries under the Anonymous name.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import net.evsavo.util.StringUtil;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.log4j.Logger;

/**
 * An anonymous request. No username/password is sent with the request.
 */

public class AnonymousAccessProvider extends HttpAccessProvider {

    private static Logger LOGGER = Logger.getLogger(AnonymousAccessProvider.class);

    public AnonymousAccessProvider(){
    }

    @Override
    public String getName(){
        return ANONYMOUS;
    }

    @Override
    public String getDescription() {
        return "Accesses resources using anonymous (ie no) credentials.";
    }

    @Override
    public HttpAccessProvider.HttpConnection establishConnection(String connectionString, String baseDirectory) throws IOException {

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("establishConnection(" + StringUtil.maskPasswords(connectionString) + ", " + baseDirectory + ")");

        // LaxRedirectStrategy follows redirects for POST as well as GET and HEAD.
        CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build();

        String url = StringUtil.getConnectionProperty(connectionString, URL_KEY);
        HttpHost httpHost = getHttpHost(url, baseDirectory);

        // The null context means requests use no auth cache or credentials.
        return new HttpConnection(httpHost, httpclient, null, getUrl(url, baseDirectory));
    }

    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        // No credential entries are read here, so any Username or Password in the string is left
        // out of the map.
        return getHttpConnStrProps(connectionString, ANONYMOUS);
    }

    @Override
    public String createConnectionString(Map<String, String> properties) {
        return createHttpConnStr(properties,ANONYMOUS);
    }
}
