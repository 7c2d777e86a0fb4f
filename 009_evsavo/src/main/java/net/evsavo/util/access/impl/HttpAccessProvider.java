/*
 * Shared base for providers that fetch resources over HTTP GET with Apache HttpClient, where
 * subclasses supply the client. The static helpers convert between a connection string and a
 * settings map (parseSettings, buildSettings) and work out the target host and URL (extractHost,
 * resolveUrl). HttpConnection holds the client, host, optional context and base URL, and resolves
 * each requested name to a full URL. It adds custom headers from the connection string through
 * addHeaders and returns the body as an HttpResponseStream, which owns the response and closes it
 * together with the body stream.
 */
package net.evsavo.util.access.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.IoUtils;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

/**
 * Base class for HTTP providers.
 * <p/>
 * <b>Settings:</b><br>
 * <lu><li>Url: base url of the web page<br>
 * <li>Domain: n/a<br>
 * <li>Username: n/a<br>
 * <li>Password: n/a<br>
 */
public abstract class HttpAccessProvider extends AccessProvider {
    private static Logger LOG = Logger.getLogger(HttpAccessProvider.class);

    /**
     * Add relevant headers.
     *
     * @param method           the method that headers will be added too.
     * @param connectionString the connection string.
     */
    protected void addHeaders(HttpGet method, String dataFilename, String connectionString) throws IOException {
        "rest".equals(StringUtils2.getStyleValue(connectionString, "CommunicationProtocol"));
        // add in any custom headers.
        String extension = "";

        // Determine extension from path (filename)
        if (dataFilename != null) {
            // The extension is the text after the last dot, but only when that dot follows the
            // last slash or backslash: "a/b.json" gives "json", while "v1.2/data" gives none.
            final int extensionPart = dataFilename.lastIndexOf('.');
            final int pathPart = Math.max(dataFilename.lastIndexOf('\\'), dataFilename.lastIndexOf('/'));
            // the dot must come after the last path separator
            if (extensionPart != -1 && extensionPart > pathPart)
                extension = dataFilename.substring(extensionPart + 1);
        }
        // Only tokens of the form http.header.Name=value become headers. The prefix is stripped
        // from the name and the value is taken after the first '=', so "http.header.X=a=b" sends
        // header X with value "a=b".
        StringTokenizer st = new StringTokenizer(connectionString, ";");
        while (st.hasMoreTokens()) {
            String val = st.nextToken();
            if (!val.startsWith("http.header."))
                continue;
            int j = val.indexOf('=');
            if (j == -1)
                continue;
            String key = val.substring("http.header.".length(), j);
            String value = val.substring(j + 1);
            // Accept and Content-Type values are passed with the extension to IoUtils.mimeType
            // before being sent; every other header goes out unchanged.
            if (key.equals("Accept") || key.equals("Content-Type")) {
                value = IoUtils.mimeType(value, extension);
            } else if (Diagnostics.isDebug()) {
                // do not change the value
            }
            method.addHeader(key, value);
        }
    }

    /**
     * Parse from the settings the HTTP settings.
     *
     * @param connection     the connection string
     * @param providerString The name of the specific provider, e.g., "Http/Get" or "Http/Post"
     * @return a map of the keys/values
     */
    protected static Map<String, String> parseSettings(String connection, String providerString) {
        // The result always contains AccessProvider. Url is kept when non-empty, and
        // CommunicationProtocol only when it is "rest" or "web".
        Map<String, String> s = new HashMap<String, String>();
        s.put("AccessProvider", providerString);
        String val = StringUtils2.getStyleValue(connection, "Url");
        if (val != null && val.length() > 0)
            s.put("Url", val);
        val = StringUtils2.getStyleValue(connection, "CommunicationProtocol");
        if (val != null && val.length() > 0 && (val.equals("rest") || val.equals("web")))
            s.put("CommunicationProtocol", val);
        // Every token starting with "http." is copied with its full key, so
        // "http.header.Accept=xml" is stored under "http.header.Accept", the form that addHeaders
        // and buildSettings expect. Values cannot contain ';' because tokens are split on it.
        StringTokenizer st = new StringTokenizer(connection, ";");
        while (st.hasMoreTokens()) {
            val = st.nextToken();
            if (!val.startsWith("http."))
                continue;
            int j = val.indexOf('=');
            if (j == -1)
                continue;
            String key = val.substring(0, j);
            String value = val.substring(j + 1);
            s.put(key, value);
        }
        return s;
    }

    /**
     * Build the string to pass in to Report.setDataFile from the setting map.
     *
     * @param settings       map of all the settings.
     * @param providerString The name of the specific provider, e.g., "Http/Get" or "Http/Post"
     * @return a string that can be passed in
     */
    protected static String buildSettings(Map<String, String> settings, String providerString) {
        // Rebuilds the string that parseSettings reads: AccessProvider, then Url, then a valid
        // CommunicationProtocol, then every http.* entry in the map's iteration order.
        StringBuilder sb = new StringBuilder("AccessProvider=" + providerString + ';');
        if (settings.containsKey("Url"))
            sb.append("Url=").append(settings.get("Url")).append(';');
        if (settings.containsKey("CommunicationProtocol")) {
            String v = settings.get("CommunicationProtocol");
            if (v.equals("rest") || v.equals("web"))
                sb.append("CommunicationProtocol=").append(v).append(';');
        }
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            if (!entry.getKey().startsWith("http."))
                continue;
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
        }
        return sb.toString();
    }

    /**
     * Extract the host from the url.
     *
     * @param host the host for the url (if it is a domain)
     * @param url  the url used to get the connection.
     * @return the extracted host.
     * @throws java.io.IOException
     */
    static protected HttpHost extractHost(String host, String url) throws IOException {
        if (host == null || host.length() == 0)
            throw new IOException("You must provide a Url");

        try {
            if (!IoUtils.isUrl(host) && url != null && IoUtils.isUrl(url))
                return URIUtils.extractHost(new URI(url));
            return URIUtils.extractHost(new URI(host));
        } catch (URISyntaxException use) {
            throw new IOException("Could not parse url " + host, use);
        }
    }

    /**
     * Convert the filePath (could be relative to baseUrl) to a URL.
     *
     * @param baseUrl  If filePath is relative, this it relative to that url.
     * @param filePath Either a full url or a path relative to url.
     * @return the full url for this filePath.
     * @throws java.net.MalformedURLException - if the baseUrl is relative and is not a real URL.
     */
    protected static URL resolveUrl(String baseUrl, String filePath) throws IOException {
        // An empty path selects the base URL itself and a full URL is used as given; anything else
        // is joined to baseUrl by IoUtils.normalizeSlashes. A malformed result throws
        // MalformedURLException, which is an IOException.
        if (filePath == null || filePath.length() == 0)
            return new URL(baseUrl);
        if (IoUtils.isUrl(filePath))
            return new URL(filePath);
        return new URL(IoUtils.normalizeSlashes(baseUrl, filePath));
    }


    /**
     * A connection to a web page (URL).
     */
    protected class HttpConnection extends Connection2 {
        protected CloseableHttpClient client;
        protected HttpHost host;
        /**
         * When null, requests are executed with the client alone; otherwise they go to host with
         * this context.
         */
        protected HttpClientContext context;
        /**
         * The base url the report was run from.
         */
        protected URL url;

        public HttpConnection(HttpHost host, CloseableHttpClient client, HttpClientContext context, URL url) {
            this.host = host;
            this.client = client;
            this.context = context;
            this.url = url;
        }

        @Override
        public AccessStream request(final String urlStr, String connectionString) throws IOException {
            // the connection string may hold credentials in its headers, so it is not logged
            if (LOG.isDebugEnabled())
                LOG.debug("HttpConnection.connection(" + urlStr + ")");
            String urlString = urlStr;
            CloseableHttpResponse response = null;

            // If the path is absolute, it is the host. If the path is a url, this is the url.
            if (!IoUtils.isUrl(urlString))
                urlString = IoUtils.normalizeSlashes(url.toString(), urlString);
            if (!IoUtils.isUrl(urlString)) {
                if (this.host == null) {
                    throw new IOException("The url '" + urlString + "' does not include a domain.");
                }
                urlString = IoUtils.resolvePath(this.host.toURI(), urlString);
            }
            try {
                if (context == null) {
                    HttpGet method = null;
                    method = new HttpGet(urlString);
                    // addHeaders derives the extension for Accept and Content-Type from the
                    // resolved URL, not from a file name.
                    addHeaders(method, urlString, connectionString);
                    response = client.execute(method);
                    // Any status other than 200, including 204 or a redirect that was not
                    // followed, throws.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("Error: " + response.getStatusLine() + ". Reading url " + urlString);
                    }
                    HttpEntity entity = response.getEntity();
                    // On success the returned stream takes ownership of the response and must be
                    // closed to release it.
                    return new HttpResponseStream(response, entity.getContent(), urlString);
                } else {
                    HttpGet method = null;
                    method = new HttpGet(urlString);
                    addHeaders(method, urlString, connectionString);
                    response = client.execute(host, method, context);
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("Error: " + response.getStatusLine() + ". Reading url " + urlString);
                    }
                    HttpEntity entity = response.getEntity();
                    return new HttpResponseStream(response, entity.getContent(), urlString);
                }
            } catch (IOException e) {
                // The response is closed on the failure paths, including the
                // UnsupportedOperationException that getContent can throw, so a failed request
                // does not keep its connection.
                if (response != null) {
                    response.close();
                }
                throw e;
            } catch (UnsupportedOperationException e) {
                if (response != null) {
                    response.close();
                }
                throw e;
            }
        }

        @Override
        public String getName() {
            return url.toString();
        }

        @Override
        public void close() throws IOException {
            // Closes the client shared by every stream this connection returned.
            client.close();
        }
    }

    protected class HttpResponseStream extends AccessStream {
        private CloseableHttpResponse response;

        /**
         * Main constructor
         *
         * @param contentStream data for request. Caller is responsible for caching this and calling close()!
         * @param filename      name of the file (relative to this source).
         */
        public HttpResponseStream(CloseableHttpResponse response, InputStream contentStream, String filename) {
            super(contentStream, filename);
            this.response = response;
        }

        @Override
        public void close() {
            // The body stream is closed before the response. An IOException here is logged as a
            // warning and not rethrown, so close never fails for the caller.
            try {
                super.close();
                response.close();
            } catch (IOException e) {
                if (Diagnostics.isDebug()) {
                    // default handling is OK
                }
                LOG.warn("Error closing HttpClient response", e);
            }
        }

    }

}
