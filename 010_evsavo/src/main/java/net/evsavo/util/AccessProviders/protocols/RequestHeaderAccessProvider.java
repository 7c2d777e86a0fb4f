/*
 * Opens HTTP connections that send one fixed header on every request, its name taken from HKey and
 * its value from Password in the connection string. Each connection gets a client that follows
 * redirects and its own client context, and the shared HTTP helpers supply the host, root URL and
 * http.* properties. The map and string conversions add HKey and Password to the common HTTP
 * properties.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import net.evsavo.util.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * An access provider for web resources that require a custom request header.
 */
public class RequestHeaderAccessProvider extends HttpAccessProvider {

	/** The log to send logging message to. */
	private static Logger log = Logger.getLogger(RequestHeaderAccessProvider.class);

	@Override
	public String getName() {
		return "RequestHeader";
	}

	@Override
	public String getDescription() {
		return "Access resources using a custom request header with the specified key and value.";
	}

	@Override
	public Connection establishConnection(String connectionString, String baseDirectory) throws IOException {
		try {
			if (log.isDebugEnabled())
				log.debug("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")");

			// establish the connection
			String url = TextUtils.getProperty(connectionString, "Url");
			// Throws IOException when Url is missing or empty.
			HttpHost httpHost = getHttpHost(url, baseDirectory);

			String hKey = TextUtils.getProperty(connectionString, "HKey");
			// The header value is stored under Password rather than a key of its own, and the
			// conversions below read and write it under that name.
			String hVal = TextUtils.getProperty(connectionString, "Password");

			// initialize the session
			CloseableHttpClient httpclient = getHttpClientBuilder(connectionString)
					.setRedirectStrategy(new LaxRedirectStrategy()).build();
			// A non-null context makes open take its host-and-context branch, so requests on this
			// connection share one context.
			HttpClientContext localContext = HttpClientContext.create();

			// create and return the connection
			HttpConnection conn = new HttpConnection(httpHost, httpclient, localContext, getUrl(url, baseDirectory));
			// Added once here; open then passes it to setHeader on every request, after any
			// http.header.* entries.
			conn.addHeader(hKey, hVal);
			return conn;
		} catch (IOException | RuntimeException e) {
			log.error("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")", e);
			throw e;
		}
	}

	@Override
	public Map<String, String> getConnectionStringProperties(String connectionString) {
		Map<String, String> map = getHttpConnStrProps(connectionString, "RequestHeader");

		String str = TextUtils.getProperty(connectionString, "HKey");
		if (str != null && str.length() > 0)
			map.put("HKey", str);

		str = TextUtils.getProperty(connectionString, "Password");
		if (str != null && str.length() > 0)
			map.put("Password", str);

		return map;
	}

	@Override
	public String createConnectionString(Map<String, String> properties) {
		// HKey and Password follow the shared properties, e.g.
		// "AccessProvider=RequestHeader;Url=u;HKey=X-Key;Password=p;".
		StringBuilder connStr = new StringBuilder(createHttpConnStr(properties, "RequestHeader"));

		if (properties.containsKey("HKey")) {
			connStr.append("HKey=" + properties.get("HKey") + ';');
		}

		if (properties.containsKey("Password")) {
			connStr.append("Password=" + properties.get("Password") + ';');
		}

		return connStr.toString();
	}

}
