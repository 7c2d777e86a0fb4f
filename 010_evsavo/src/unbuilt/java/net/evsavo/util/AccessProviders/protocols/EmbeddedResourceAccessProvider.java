/*
 * Serves resources through SystemWrapper.loadResource instead of a network. The per-request
 * Resource parameter chooses the lookup, "thread", "app-class" or "system-class", each passed on
 * as its own numeric code. Connections hold no state, and the connection string only carries Url
 * and Resource for conversion to and from the map form.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Assertions;
import net.evsavo.env.Logger;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.LoadStream;

/**
 * An access provider for resources embedded in a JAR file.
 */
public class EmbeddedResourceAccessProvider extends BaseAccessProvider {
	
	/** The log to send logging message to. */
	private static Logger log = Logger.getLogger(EmbeddedResourceAccessProvider.class);
	
	@Override
	public String getName() {
		return "EmbeddedResource";
	}

	@Override
	public String getDescription() {
		return "Accesses resources embedded in the JAR file.";
	}

	@Override
	public Map<String, String> getConnectionStringProperties(String connectionString) {
		Map<String, String> map = new HashMap<String, String>();
		
		// The provider name is always put in the map, even when the connection string has no other
		// properties.
		map.put("AccessProvider", "EmbeddedResource");
		
		String str = TextUtils.getProperty(connectionString, "Url");
		if(str != null && str.length() > 0)
			map.put("Url", str);
		
		str = TextUtils.getProperty(connectionString, "Resource");
		if(str != null && str.length() > 0)
			map.put("Resource", str);
		
		return map;
	}

	@Override
	public String createConnectionString(Map<String, String> properties) {
		// For {Url=u, Resource=thread} the result is
		// "AccessProvider=EmbeddedResource;Url=u;Resource=thread;".
		StringBuilder buf = new StringBuilder("AccessProvider=EmbeddedResource;");
		if(properties.containsKey("Url")) {
            buf.append("Url=" + properties.get("Url") + ';');
		}
		if(properties.containsKey("Resource")) {
			buf.append("Resource=" + properties.get("Resource") + ';');
		}

		return buf.toString();
	}

	@Override
	public EmbededResourceConnectionUrl establishConnection(String connectionString, String baseDirectory) 
			throws IOException {
		if(log.isDebugEnabled())
			log.debug("establishConnection(" + TextUtils.maskPassword(connectionString) + ", " + baseDirectory + ")");

		// Neither argument is kept; each call returns a fresh connection with no state.
		return new EmbededResourceConnectionUrl();
	}

	/**
	 * Represents a connection to the embedded resource.
	 */
	private class EmbededResourceConnectionUrl extends Connection {
		
		/**
		 * Constructs a new EmbededResourceConnectionUrl.
		 */
		public EmbededResourceConnectionUrl() {
		}
		
		@Override
		public Response openResponse(String url, String requestParams) throws IOException {
			try {
				if(log.isDebugEnabled())
					log.debug("request(" + url + ", " + requestParams + ")");

				// Resource is read from the per-request parameters, not the connection string, so
				// each request can choose a different lookup.
				String resource = TextUtils.getProperty(requestParams, "Resource");
				// Each branch returns only when a stream was found; a known name whose lookup
				// yields no stream falls through to the exception below, as does any other name
				// such as "jar".
				if(resource.equals("thread")) {						// try using the thread copy of resource
					LoadStream loadStream = SystemWrapper.loadResource(url, 1);
					if(loadStream != null) {
						InputStream stream = loadStream.getStream();
                        if (stream != null)
                            return new Response(stream, url);
					}
				}

				if(resource.equals("app-class")) {						// try using the app-class copy of resource
					LoadStream loadStream = SystemWrapper.loadResource(url, 2);
					if(loadStream != null) {
						InputStream stream = loadStream.getStream();
						if (stream != null)
							return new Response(stream, url);
					}
				}

				if(resource.equals("system-class")) {						// try using the system-class copy of resource
					LoadStream loadStream = SystemWrapper.loadResource(url, 4);
					if(loadStream != null) {
						InputStream stream = loadStream.getStream();
						if (stream != null)
							return new Response(stream, url);
					}
				}

				// IllegalArgumentException is a RuntimeException, so the catch below logs it and
				// rethrows it like an IOException.
				throw new IllegalArgumentException("Does not support the " + resource + " resource.");
			} catch(IOException | RuntimeException e) {
				log.error("request(" + url + ", " + requestParams + ")", e);
				throw e;
			}
		}

		@Override
		public String getSource() {
            Assertions.trap();
            return "";
		}
	}
}
