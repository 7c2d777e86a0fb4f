package net.evsavo.util.access.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;

import org.apache.log4j.Logger;

/**
 * <p>This AccessProvider gives access to resources embedded in the compiled JAR file. AccessProvider is extensible so you can override it to
 * provide access to many things. To use an AccessProvider with a DataSource etc, you need to use the '\@@' identifier which creates the string
 * "@@AccessProvider=[provider];[provider settings];Url=[url];" that is parsed by the AccessProvider. To access embedded resources (eg images) use
 * "Url=PIC1" (as an example) as your URL and the report engine will pull the image from the embedded resources.</p>
 *
 * <p>"AccessProvider=EmbeddedResource;Resource=thread/app-class/system-class" is used to access streams embedded as resources in the compiled
 * JAR file. If Resource=thread then the resources are searched for in
 * Thread.currentThread().getContextClassLoader(), for system-class they are searched for in the ClassLoader.getSystemClassLoader(), etc. This
 * should be used if you are running the report engine in a Java Web Start etc environment where thread would fail.</p>
 */
public class EmbeddedResourceProvider extends AccessProvider {
    /**
     * Used for debugging.
     */
    private static Logger LOG = Logger.getLogger(EmbeddedResourceProvider.class);

    /**
     * The name of the AccessProvider, used in AccessProvider.KEY_ACCESS_PROVIDER key.
     *
     * @return the name of the AccessProvider
     */
    public String getName() {
        return EMBEDDED_RESOURCE;
    }

    /**
     * A description of the AccessProvider.
     *
     * @return a description of the access provider (often used as a tool tip).
     */
    public String getDescription() {
        return "Accesses resources embedded in the JAR file.";
    }

    /**
     * Parse the settings into a map.
     *
     * @param settings the AccessProvider settings (used by getAccessProvider).
     * @return the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     */
    public Map<String, String> parse(String settings) {
        // Built directly rather than through parseSettings, so only AccessProvider, Url and
        // Resource survive, and empty values are left out.
        Map<String, String> ret = new HashMap<String, String>();
        ret.put(AccessProvider.KEY_ACCESS_PROVIDER, EMBEDDED_RESOURCE);

        String s = StringUtils2.getStyleValue(settings, AccessProvider.KEY_URL);
        if ((s != null) && (s.length() > 0))
            ret.put(AccessProvider.KEY_URL, s);
        s = StringUtils2.getStyleValue(settings, AccessProvider.KEY_RESOURCE);
        if ((s != null) && (s.length() > 0))
            ret.put(AccessProvider.KEY_RESOURCE, s);

        return ret;
    }

    /**
     * Given a parsed settings, format up a normal string
     *
     * @param parsed the settings as a map of key/values (as per AccessProvider.KEY_xxx).
     * @return the settings in a string.
     */
    public String format(Map<String, String> parsed) {
        // Eg {Url=PIC1, Resource=thread} gives
        // "AccessProvider=EmbeddedResource;Url=PIC1;Resource=thread;".
        StringBuilder ret = new StringBuilder(AccessProvider.KEY_ACCESS_PROVIDER + "=" + EMBEDDED_RESOURCE + ';');
        if (parsed.containsKey(AccessProvider.KEY_URL))
            ret.append(AccessProvider.KEY_URL + "=" + parsed.get(AccessProvider.KEY_URL) + ';');
        if (parsed.containsKey(AccessProvider.KEY_RESOURCE))
            ret.append(AccessProvider.KEY_RESOURCE + "=" + parsed.get(AccessProvider.KEY_RESOURCE) + ';');

        return ret.toString();
    }

    /**
     * Opens and connection and returns the AccessProvider.Connection2 that will allow http gets etc.
     *
     * @param connectStr the connection string.
     * @return the Connection2 for that connection...
     * @throws IOException if a problem
     */
    public EmbeddedConnection openConnection(String connectStr, String ignore) throws IOException {
        if (LOG.isDebugEnabled())
            LOG.debug("establishConnection(" + connectStr + ", " + ignore + ")");
        // The connection holds no state. Both arguments are only logged, and Resource is read
        // again on each request.
        return new EmbeddedConnection();
    }

    @Override
    public Connection2 establishConnection(String connectStr, String ignore) throws IOException {
        return openConnection(connectStr, ignore);
    }

    private class EmbeddedConnection extends AccessProvider.Connection2 {
        public EmbeddedConnection() {
        }

        /**
         * Requests a stream using that connection.
         *
         * @param requestUrl    the url to request the stream for.
         * @param requestString for web connections, this is the extra "get"/"post" data in the format "parameterName1=value1;parameterName2=value2;...".
         * @return the stream.
         * @throws IOException if error or "File Not Found" etc.
         */
        public AccessStream request(String requestUrl, String requestString) throws IOException {
            if (LOG.isDebugEnabled())
                LOG.debug("request(" + requestUrl + ", " + requestString + ")");

            // Resource comes from requestString, which readImport fills with the whole settings
            // string, so that string must carry the Resource key.
            String res = StringUtils2.getStyleValue(requestString, AccessProvider.KEY_RESOURCE);
            // Matching is case-sensitive. Each accepted value selects its own loader mode for
            // SystemWrapper.loadResource, and requestUrl serves as both the resource path and the
            // stream name.
            if (res.equals(AccessProvider.THREAD))
                return new AccessStream(SystemWrapper.loadResource(requestUrl, 1).getStream(), requestUrl);

            if (res.equals(AccessProvider.APP_CLASS))
                return new AccessStream(SystemWrapper.loadResource(requestUrl, 2).getStream(), requestUrl);

            if (res.equals(AccessProvider.SYSTEM_CLASS))
                return new AccessStream(SystemWrapper.loadResource(requestUrl, 4).getStream(), requestUrl);
            // Any other value, "assembly" included, throws IllegalArgumentException. That is not
            // an IOException, so callers catching only IOException do not see it.
            throw new IllegalArgumentException("Does not support the " + res + " resource.");
        }

        /**
         * Returns the credential string to show the tooltip when the key status is update.
         *
         * @return the tooltip string for the key.
         */
        public String getName() {
            // Every connection of this kind reports an empty name.
            Diagnostics.throwIfDebug();
            return "";
        }
    }
}
