/*
 * Supplies the shared HTTP machinery that concrete access providers build on. Static helpers turn
 * a connection string into a host, a root URL and a client builder; HttpConnection holds those and
 * issues GET requests; HttpResponse returns the body stream together with the response so both can
 * be closed together. A connection string is a semicolon-separated list of key=value pairs, and
 * getHttpConnStrProps and createHttpConnStr convert it to and from a map, carrying every key that
 * starts with "http." through unchanged. Request headers always come from setHeader in a fixed
 * order: a mime type guessed from the URL extension, then http.header.* entries, then the
 * connection's custom headers.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import net.evsavo.env.Checks;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;
import net.evsavo.util.UrlUtil;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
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

/**
 * A general access provider for HTTP access protocols.
 */
public abstract class HttpAccessProvider extends BaseAccessProvider {

	/** The log to send logging message to. */
	private static Logger log = Logger.getLogger(HttpAccessProvider.class);

	/**
	 * Wrapper around a connection to a website. Allows setting of custom headers.
	 */
	protected class HttpConnection extends Connection {
		/** The host to connect to. */
		protected HttpHost host;
		/** The client to use. */
		protected CloseableHttpClient client;
		/** The basic url powering the connection. */
		protected URL rootUrl;
		/** The connection's client settings for the session. */
		protected HttpClientContext context;
		/** The custom headers to add to each request. */
		protected List<AbstractMap.SimpleEntry<String, String>> customHeaders;

		/**
		 * Constructs a new basic HttpConnection. Use {@link HttpAccessProvider#getHttpHost(String, String)} and
		 * {@link HttpAccessProvider#getUrl(String, String)} to determine the host and url for the connection.
		 * Optionally use {@link HttpAccessProvider#getHttpClientBuilder(String)} for a builder if you need to configure
		 * any of the underlying connectivity details.
		 * 
		 * @param httpHost
		 *            The host to connect to. Can be null.
		 * @param httpclient
		 *            The client to use.
		 * @param localContext
		 *            The connection's client settings for the session.
		 * @param root
		 *            The basic url powering the connection.
		 */
		public HttpConnection(HttpHost httpHost, CloseableHttpClient httpclient, HttpClientContext localContext,
				URL root) {
			this.host = httpHost;
			this.client = httpclient;
			context = localContext;
			rootUrl = root;
			// Starts empty; addHeader appends to it, and open hands the whole list to setHeader,
			// so every later request carries the same extra headers.
			customHeaders = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
		}

		/**
		 * Adds a custom header to all http requests.
		 * 
		 * @param key
		 *            The header key.
		 * @param value
		 *            The header value.
		 */
		public void addHeader(String key, String value) {
			// Entries keep insertion order and are never merged, so adding the same key twice
			// sends that header twice on each request.
			customHeaders.add(new AbstractMap.SimpleEntry<String, String>(key, value));
		}

		/**
		 * Resolves url to an absolute address, sends a GET and returns the body only when the
		 * status is exactly 200; any other status, including 204 or a 3xx, becomes an IOException.
		 */
		@Override
		public Response open(String url, String requestParams) throws IOException {
			if (log.isDebugEnabled())
				log.debug("HttpConnection.connection(" + TextUtils.maskPassword(url) + ", "
						+ TextUtils.maskPassword(requestParams) + ")");

			// A relative url is first joined onto rootUrl, so rootUrl must be non-null whenever
			// relative urls are opened.
			if (!UrlUtil.isAbsoluteUrl(url))
				url = UrlUtil.combine(rootUrl.toString(), url);

			// If joining with rootUrl still left the url without a domain, host is the last place
			// one can come from; with no host the request cannot be made.
			if (!UrlUtil.isAbsoluteUrl(url)) {
				if (host == null)
					throw new IOException("The url '" + url + "' does not include a domain.");
				url = UrlUtil.combineWithHost(host.toURI(), url);
			}

			// Declared outside the try so the catch block can close a response that arrived but
			// was rejected, such as a 404, before rethrowing.
			CloseableHttpResponse response = null;
			try {
                // With no context the client picks the target from the url alone; otherwise the
                // request is sent to host and shares context, the client settings kept for this
                // connection's session.
                if (context == null) {
                    HttpGet httpGet = new HttpGet(url);
                    HttpAccessProvider.this.setHeader(httpGet, url, requestParams, this.customHeaders);

                    response = client.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() != 200)
                        throw new IOException("Error: " + response.getStatusLine() + ". Reading url " + url);

                    HttpEntity entity = response.getEntity();
                    // The body is not read here; the caller reads it through the returned
                    // HttpResponse, whose close also closes this response.
                    return new HttpResponse(response, entity.getContent(), url);
                } else {
					HttpGet httpGet = new HttpGet(url);
					HttpAccessProvider.this.setHeader(httpGet, url, requestParams, this.customHeaders);

					response = client.execute(host, httpGet, context);
					if (response.getStatusLine().getStatusCode() != 200)
						throw new IOException("Error: " + response.getStatusLine() + ". Reading url " + url);

					HttpEntity entity = response.getEntity();
                    return new HttpResponse(response, entity.getContent(), url);
                }
            } catch (IOException | UnsupportedOperationException e) {
                // Both url and requestParams are masked so credentials embedded in either stay out
                // of the log.
                log.error("request(" + TextUtils.maskPassword(url) + ", " + TextUtils.maskPassword(requestParams) + ")", e);
                if (response != null)
                    response.close();
                // UnsupportedOperationException is caught because HttpEntity.getContent may throw
                // it; either way the original exception reaches the caller unchanged.
                throw e;
            }
        }

		@Override
		public String describe() {
			return rootUrl.toString();
		}

		@Override
		public void close() throws IOException {
			// Closes the client this connection owns, so the connection cannot be used for further
			// requests afterwards.
			client.close();
		}
	}

	/**
	 * Sets the header for an HTTP request.
	 * 
	 * @param httpGet
	 *            The request.
	 * @param url
	 *            The url.
	 * @param connectionString
	 *            The connection string.
	 * @throws IOException
	 *             If there was an error setting headers.
	 */
	protected void setHeader(HttpGet httpGet, String url, String connectionString) throws IOException {
		// Passes no custom headers, so only the extension-derived and http.header.* headers are
		// set.
		setHeader(httpGet, url, connectionString, null);
	}

	/**
	 * Sets the header for an HTTP request.
	 * 
	 * @param httpGet
	 *            The request.
	 * @param url
	 *            The url.
	 * @param connectionString
	 *            The connection string.
	 * @param customHeaders
	 *            Additional custom headers to add. May be null.
	 * @throws IOException
	 *             If there was an error setting headers.
	 */
	protected void setHeader(HttpGet httpGet, String url, String connectionString,
			List<AbstractMap.SimpleEntry<String, String>> customHeaders) throws IOException {
		if ("rest".equals(TextUtils.getProperty(connectionString, "CommunicationProtocol"))) {
		}

		// determine extension (if any)
		String fileExtension = "";
		// The extension is the text after the last dot, counted only when that dot lies after the
		// last slash or backslash: "a/b.json" gives "json", while "a.b/c" gives "" because the dot
		// belongs to a directory name.
		if (url != null) {
			int posExt = url.lastIndexOf('.');
			int posSlash = Math.max(url.lastIndexOf('\\'), url.lastIndexOf('/'));
			if (posExt != -1 && posExt > posSlash)
				fileExtension = url.substring(posExt + 1);
		}

		// set the content headers from the mime type of the extension
		String mimeType = UrlUtil.resolveMimeType(null, fileExtension);
		if (!TextUtils.isNullOrEmpty(mimeType)) {
			httpGet.addHeader("Accept", mimeType);
			httpGet.addHeader("Content-Type", mimeType);
		}

		// A null connectionString fails here, since StringTokenizer needs a string to split.
		StringTokenizer tok = new StringTokenizer(connectionString, ";");
		while (tok.hasMoreTokens()) {
			String prop = tok.nextToken();
			// Tokens are not trimmed, so " http.header.X=1" with a leading space is skipped, as is
			// any token without '='.
			if (!prop.startsWith("http.header."))
				continue;
			int index = prop.indexOf('=');
			if (index == -1)
				continue;

			// For the token "http.header.X-Api=abc" the key is "X-Api" and the value "abc".
			String headerKey = prop.substring("http.header.".length(), index);
			// Everything after the first '=' is the value, so a value may itself contain '='.
			String headerValue = prop.substring(index + 1);

			// headers that carry a mime type are resolved against the extension
			if (headerKey.equals("Accept") || headerKey.equals("Content-Type"))
				headerValue = UrlUtil.resolveMimeType(headerValue, fileExtension);

			// addHeader appends, so an Accept given here sits beside the one derived from the
			// extension rather than replacing it.
			httpGet.addHeader(headerKey, headerValue);
		}

		// Custom headers go last and are also appended, never overriding the ones added above.
		if (customHeaders != null) {
			for (AbstractMap.SimpleEntry<String, String> entry : customHeaders) {
				httpGet.addHeader(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Creates a map of http connection string properties.
	 * 
	 * @param connectionString
	 *            The connection string.
	 * @param accessProvider
	 *            The name of the access provider to use.
	 * @return A map of connection string properties.
	 */
	protected static Map<String, String> getHttpConnStrProps(String connectionString, String accessProvider) {
		// Url is copied only when non-empty, and CommunicationProtocol only when it is "rest" or
		// "web"; every "http." token is then stored under its full key, so
		// "http.header.Accept=json" becomes key "http.header.Accept".
		Map<String, String> map = new HashMap<String, String>();

		map.put("AccessProvider", accessProvider);

		String str = TextUtils.getProperty(connectionString, "Url");
		if (str != null && str.length() > 0)
			map.put("Url", str);

		str = TextUtils.getProperty(connectionString, "CommunicationProtocol");
		if (str != null && str.length() > 0 && (str.equals("rest") || str.equals("web")))
			map.put("CommunicationProtocol", str);

		StringTokenizer tok = new StringTokenizer(connectionString, ";");
		while (tok.hasMoreTokens()) {
			String prop = tok.nextToken();
			if (!prop.startsWith("http."))
				continue;
			int index = prop.indexOf('=');
			if (index == -1)
				continue;

			// A later token with the same key overwrites an earlier one.
			map.put(prop.substring(0, index), prop.substring(index + 1));
		}

		return map;
	}

	/**
	 * Creates an http connection string from a map of connection string properties.
	 * 
	 * @param properties
	 *            The connection string properties.
	 * @param accessProvider
	 *            The name of the access provider to use.
	 * @return The connection string.
	 */
	protected static String createHttpConnStr(Map<String, String> properties, String accessProvider) {
		// For accessProvider "X" and properties {Url=u, http.a=1} the result is
		// "AccessProvider=X;Url=u;http.a=1;", each pair ending in ';'.
		StringBuilder buf = new StringBuilder("AccessProvider=" + accessProvider + ';');
		if (properties.containsKey("Url")) {
			buf.append("Url=").append(properties.get("Url")).append(';');
		}

		if (properties.containsKey("CommunicationProtocol")) {
			String prot = properties.get("CommunicationProtocol");
			if (prot.equals("rest") || prot.equals("web"))
				buf.append("CommunicationProtocol=").append(prot).append(';');
		}

		// The map's own iteration order decides the order of the http.* pairs; only the keys
		// matter when the string is parsed back by getHttpConnStrProps.
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			if (!entry.getKey().startsWith("http."))
				continue;
			buf.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
		}

		return buf.toString();
	}

	/**
	 * Wrapper around a CloseableHttpResponse so it can be interpreted by the access provider.
	 */
	protected class HttpResponse extends Response {
		/** The underlying web response. */
		private CloseableHttpResponse response;

		/**
		 * Constructs a new basic HttpResponse.
		 * 
		 * @param response
		 *            The response. Closed by {@link HttpResponse#close()}.
		 * @param stream
		 *            The input stream on the http response.
		 * @param filename
		 *            The full name to the resource.
		 */
		public HttpResponse(CloseableHttpResponse response, InputStream stream, String filename) {
			super(stream, filename);
			this.response = response;
		}

		@Override
		public String getFilename() {
			// Prefers the filename parameter of the first Content-Disposition header, so
			// "attachment; filename=\"r.csv\"" gives "r.csv"; any missing piece falls back to the
			// name given to the constructor, which open sets to the resolved url.
			Header[] headers = response.getHeaders("Content-Disposition");
			if (headers == null || headers.length == 0)
				return super.getFilename();
			HeaderElement[] elements = headers[0].getElements();
			if (elements == null || elements.length == 0)
				return super.getFilename();
			NameValuePair fileNameParam = elements[0].getParameterByName("filename");
			if (fileNameParam == null)
				return super.getFilename();
			return fileNameParam.getValue();
		}

		@Override
		public void close() {
			// The stream is closed before the response, and an IOException is logged instead of
			// thrown, so callers can close in cleanup code without a handler of their own.
			try {
				super.close();
				response.close();
			} catch (IOException e) {
                Checks.trap();
                log.error("Error closing HttpClient response", e);
			}
		}
	}

	/**
	 * Creates a basic HTTP client builder.
	 * 
	 * @param connectionString
	 *            The connection info. Uses "TrustAllCert" setting so servers with untrusted https certs are accepted.
	 * @return The builder.
	 */
	protected HttpClientBuilder getHttpClientBuilder(String connectionString) {
		try {
			// Only "true" in any letter case turns the option on; a missing TrustAllCert or any
			// other value returns the plain builder below.
			String trustSetting = TextUtils.getProperty(connectionString, "TrustAllCert");
			boolean trustEveryone = trustSetting == null ? false : Boolean.valueOf(trustSetting.toLowerCase());

			HttpClientBuilder clientBuilder = HttpClients.custom();

			if (!trustEveryone)
				return clientBuilder;

			// allow untrusted ssl certificates
			SSLContextBuilder builder = new SSLContextBuilder();
			try {
				builder.loadTrustMaterial(null, new TrustStrategy() {

					@Override
					public boolean isTrusted(X509Certificate[] chain, String authType) {
						return true;
					}

				});

				SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
				clientBuilder.setSSLSocketFactory(sslsf);
				return clientBuilder;
			} catch (Exception e) {
				log.error("getHttpClientBuilder (" + TextUtils.maskPassword(connectionString) + ")", e);
			}

			return null;
		} catch (RuntimeException e) {
			// Runtime failures are logged with the connection string masked and then rethrown
			// unchanged.
			log.error("getHttpClientBuilder(" + TextUtils.maskPassword(connectionString) + ")", e);
			throw e;
		}
	}

	/**
	 * Derives the hostname using the url and base directory.
	 * 
	 * @param url
	 *            The url.
	 * @param baseDirectory
	 *            The directory to use for relative file paths.
	 * @return The host. Will be null for relative file paths.
	 * @throws IOException
	 *             If the url is malformed.
	 */
	protected static HttpHost getHttpHost(String url, String baseDirectory) throws IOException {
		if (url == null || url.length() == 0)
			throw new IOException("You must provide a Url");
		try {
			if (UrlUtil.isAbsoluteUrl(url) || !UrlUtil.isAbsoluteUrl(baseDirectory))
				return URIUtils.extractHost(new URI(url));
			return URIUtils.extractHost(new URI(baseDirectory));
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Determines the url using the url and base directory.
	 * 
	 * @param url
	 *            The url.
	 * @param baseDirectory
	 *            The directory to use for relative file paths.
	 * @return The root url.
	 * @throws IOException
	 *             If the url is malformed.
	 */
	protected static URL getUrl(String url, String baseDirectory) throws IOException {
		// No base directory means url alone; an absolute base directory is used by itself and url
		// is ignored; otherwise the two are combined with url first. A result that is still
		// relative makes new URL throw MalformedURLException, an IOException.
		if (baseDirectory == null || baseDirectory.length() == 0)
			return new URL(url);
		if (UrlUtil.isAbsoluteUrl(baseDirectory))
			return new URL(baseDirectory);
		return new URL(UrlUtil.combine(url, baseDirectory));
	}

}
