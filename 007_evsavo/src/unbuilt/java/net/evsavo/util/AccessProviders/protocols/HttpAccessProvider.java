/*
 * Shared base for providers that fetch files over HTTP with Apache HttpClient. Static helpers
 * convert the Url, CommunicationProtocol and any http.* entries between a connection string and a
 * map. They also resolve the host and root URL from a url and base directory, which together with
 * the client from getHttpClientBuilder are what HttpConnection takes in its constructor. Each
 * request issues a GET whose headers come from http.header.* entries. The returned HttpResponse
 * owns the HTTP response until it is closed, while the client stays open until the connection is
 * closed.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.FileNames;
import net.evsavo.util.StringUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.log4j.Logger;

/**
 * An HTTP IAccessProvider is one that uses the HTTP protocol (web or REST) to access files.
 */
public abstract class HttpAccessProvider extends BaseAccessProvider
{
    private static Logger log = Logger.getLogger(HttpAccessProvider.class);


    /**
     * Adds one header per "http.header.<name>=<value>" token of the connection string, so
     * "http.header.Accept=x" adds header Accept with value x; tokens without '=' are skipped. The
     * file extension is the text after the last '.' of the url, taken only when that dot follows
     * the last '/' or '\': "docs/report.json" gives "json", while "v1.2/items" gives none.
     */
    protected void setHeader(HttpGet httpGet, String url, String connectionString) throws IOException
    {
        boolean isRest = "rest".equals(StringUtil.getConnectionProperty(connectionString, "CommunicationProtocol"));
        String fileExtension = "";
        if (url != null)
        {
            int posPeriod = url.lastIndexOf('.');
            int posSlash = Math.max(url.lastIndexOf('\\'), url.lastIndexOf('/'));
            if ((posPeriod != -1) && (posPeriod > posSlash))
                fileExtension = url.substring(posPeriod+1);
        }
        StringTokenizer tok = new StringTokenizer(connectionString, ";");
        while (tok.hasMoreTokens())
        {
            String prop = tok.nextToken();
            if (!prop.startsWith("http.header."))
                continue;
            int i = prop.indexOf('=');
            if (i == -1)
                continue;
            String headerKey = prop.substring("http.header.".length(), i);
            String headerValue = prop.substring(i+1);
            // Only Accept and Content-Type values are passed through FileNames.resolveHeaderValue
            // with that extension; other headers are added exactly as written.
            if (!headerKey.equals("Accept") && !headerKey.equals("Content-Type"))
                Diagnostics.trace();
            else
                headerValue = FileNames.resolveHeaderValue(headerValue, fileExtension);
            httpGet.addHeader(headerKey, headerValue);
        }
    }


    /**
     * Every token starting with "http." is kept under its full key, with the value taken after the
     * first '=', so values may themselves contain '='; a repeated key keeps its last value.
     * CommunicationProtocol is kept only when it is exactly "rest" or "web".
     */
    protected static Map<String, String> getHttpConnStrProps(String connectionString, String accessProvider)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccessProvider", accessProvider);
        String str = StringUtil.getConnectionProperty(connectionString, "Url");
         if ((str != null) && (str.length() > 0))
            map.put("Url", str);
        str = StringUtil.getConnectionProperty(connectionString, "CommunicationProtocol");
        if ((str != null) && (str.length() > 0) && (str.equals("rest") || (str.equals("web"))))
            map.put("CommunicationProtocol", str);
        StringTokenizer tok = new StringTokenizer(connectionString, ";");
        while (tok.hasMoreTokens())
        {
            String prop = tok.nextToken();
            if (!prop.startsWith("http."))
                continue;
            int i = prop.indexOf('=');
            if (i == -1)
                continue;
            String headerKey = prop.substring(0, i);
            map.put(headerKey, prop.substring(i+1));
        }
        return map;
    }

    /**
     * Writes AccessProvider, Url and a valid CommunicationProtocol first, then the http.* entries
     * in the map's iteration order, so a round trip through getHttpConnStrProps may reorder them;
     * entries with any other key are dropped.
     */
    protected static String createHttpConnStr(Map<String, String> properties, String accessProvider)
    {
        StringBuilder buf = new StringBuilder("AccessProvider=" + accessProvider + ';');
        if (properties.containsKey("Url"))
            buf.append("Url=").append(properties.get("Url")).append(';');
        if (properties.containsKey("CommunicationProtocol"))
        {
            String prot = properties.get("CommunicationProtocol");
            if (prot.equals("rest") || (prot.equals("web")))
                buf.append("CommunicationProtocol=").append(prot).append(';');
        }
        Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            if (!entry.getKey().startsWith("http."))
                continue;
            buf.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
        }

        return buf.toString();
    }

    /**
     * Holds the HttpClient response alongside its content stream, so closing the Response also
     * releases that HTTP response.
     */
    protected class HttpResponse extends Response
    {
        private CloseableHttpResponse response;

        public HttpResponse(CloseableHttpResponse response, InputStream stream, String filename)
        {
            super(stream, filename);
            this.response = response;
        }

        /**
         * Closes the stream before the HTTP response; an IOException is logged as a warning and
         * not rethrown, so callers never see close failures.
         */
        @Override
        public void close()
        {
            try
            {
                super.close();
                response.close();
            }
            catch (IOException e)
            {
                Diagnostics.trace();
                log.warn("Error closing HttpClient response", e);
            }
        }
    }

    /**
     * TrustAllCert is parsed case-insensitively, so "True" enables it, and a missing or
     * non-boolean value leaves the default builder. If building the SSL context fails, the method
     * logs and returns null, so callers must check the result for null.
     */
    protected HttpClientBuilder getHttpClientBuilder(String connectionString)
    {
        String trustSetting = StringUtil.getConnectionProperty(connectionString, "TrustAllCert");
        boolean trustEveryone = trustSetting == null ? false : Boolean.valueOf(trustSetting.toLowerCase());
        HttpClientBuilder clientBuilder =  HttpClients.custom();
        if (trustEveryone)
        {
            SSLContextBuilder builder = new SSLContextBuilder();
            try
            {
                builder.loadTrustMaterial(null, new TrustStrategy()
                {
                    public boolean isTrusted(final X509Certificate[] chain, final String authType)
                    {
                        return true;
                    }
                });
                final SSLConnectionSocketFactory sslsf =
                        new SSLConnectionSocketFactory(builder.build());
                clientBuilder.setSSLSocketFactory(sslsf);
            }
            catch (Exception e)
            {
                log.warn("getHttpClientBuilder (" + StringUtil.maskPasswords(connectionString) + ")", e);
                return null;
            }
        }
        return clientBuilder;
    }


    /**
     * A relative url combined with a base that is a full URL takes its scheme, host and port from
     * the base; otherwise they come from the url itself. A null or empty url and an unparseable
     * URI both surface as IOException.
     */
    protected static HttpHost getHttpHost(String url, String baseDirectory) throws IOException
    {
        if ((url == null) || (url.length() == 0))
            throw new IOException("You must provide a Url");
        try
        {
            if (!FileNames.isFullUrl(url) && (baseDirectory != null) && FileNames.isFullUrl(baseDirectory))
                // easier case where we have the domain and just the path of the url
                return URIUtils.extractHost(new URI(baseDirectory));
            return URIUtils.extractHost(new URI(url));
        }
        catch (URISyntaxException e)
        {
            throw new IOException("Could not parse url " + url, e);
        }
    }

    /**
     * With no base directory the url must itself be absolute, or new URL throws
     * MalformedURLException; otherwise the result depends on whether the base is a full URL, with
     * FileNames.combineUrl as the fallback.
     */
    protected static URL getUrl(String url, String baseDirectory) throws IOException
    {
        if ((baseDirectory == null) || (baseDirectory.length() == 0))
            return new URL(url);
        if (FileNames.isFullUrl(baseDirectory))
            return new URL(baseDirectory);
        return new URL(FileNames.combineUrl(url, baseDirectory));
    }


    /**
     * Keeps the client, host, optional context and root URL for its lifetime; every request reuses
     * the same client until close.
     */
    protected class HttpConnection extends Connection
    {
        protected CloseableHttpClient client;
        protected HttpHost host;
        protected HttpClientContext context;
        protected URL rootUrl;

        public HttpConnection(HttpHost httpHost, CloseableHttpClient httpclient, HttpClientContext localContext, URL root)
        {
            host = httpHost;
            client = httpclient;
            context = localContext;
            rootUrl = root;
        }

        /**
         * Requests the url with an HTTP GET and returns the response stream.
         *
         * @param url The URL of the file to get.
         * @param requestParams Type of request this is and any parameters, including http.header.* headers.
         */
        @Override
        public Response request(String url, String requestParams) throws IOException
        {
            if (log.isDebugEnabled()) log.debug("HttpConnection.connection(" + StringUtil.maskPasswords(url) + ", " + StringUtil.maskPasswords(requestParams) + ")");
            // Relative urls are first joined to rootUrl; only if that still does not yield a full
            // URL is the host's URI prepended, which needs a non-null host.
            if (!FileNames.isFullUrl(url))
                // if not absolute URL, combine with our url
                url = FileNames.combineUrl(rootUrl.toString(), url);
            if (!FileNames.isFullUrl(url))
            {
                if (host == null)
                    throw new IOException("The url '" + url + "' does not include a domain.");
                url = FileNames.combineWithHost(host.toURI(), url);
            }
            CloseableHttpResponse response = null;
            try
            {
                // Without a context the GET is sent to the url alone; with one, it is sent to the
                // stored host using that context.
                if (context == null)
                {
                    HttpGet httpGet = new HttpGet(url);
                    setHeader(httpGet, url, requestParams);
                    response = client.execute(httpGet);
                    // Any status other than 200 counts as an error, including other 2xx codes.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                        throw new IOException("Error: " + response.getStatusLine()+ ". Reading url " + url);

                    HttpEntity entity = response.getEntity();
                    // On success the response is not closed here; ownership passes to
                    // HttpResponse, which closes it.
                    return new HttpResponse(response, entity.getContent(), url);
                }
                HttpGet httpGet = new HttpGet(url);
                setHeader(httpGet, url, requestParams);
                response = client.execute(host, httpGet, context);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    throw new IOException("Error: " + response.getStatusLine()+ ". Reading url " + url);

                HttpEntity entity = response.getEntity();
                return new HttpResponse(response, entity.getContent(), url);
            }
            catch (IOException e)
            {
                // On failure, including the non-200 exception thrown above or getContent failing,
                // the response is closed before rethrowing so that it is not left open.
                if (response != null)
                    response.close();
                throw e;
            }
            catch (UnsupportedOperationException e)
            {
                if (response != null)
                    response.close();
                throw e;
            }
        }


        @Override
        public String getLocation()
        {
            return rootUrl.toString();
        }


        /**
         * Free up any resources, including closing sockets.
         */
        @Override
        public void close() throws IOException
        {
            // Closes the shared client; HttpResponse objects close only their own response, so
            // this is the one place the client itself is released.
            client.close();
        }
    }
}
