/*
 * Serves resources bundled with the application. The connection-string helpers convert between a
 * semicolon-separated string and a property map that holds only AccessProvider, Url and Resource.
 * establishConnection hands back a stateless connection whose open method looks up the requested
 * path. The Resource entry of the per-request parameters, not the connection string, decides which
 * lookup mode is passed to SystemWrapper.loadResource.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Checks;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * The access provider reads resources embedded in the jar file.
 */
public class EmbeddedResourceAccessProvider extends BaseAccessProvider
{
    private static Logger log = Logger.getLogger(EmbeddedResourceAccessProvider.class);

    @Override
    public String getName()
    {
        return "EmbeddedResource";
    }


    @Override
    public String getDescription()
    {
        return "Accesses resources embedded in the JAR file.";
    }


    /**
     * Builds the map by reading only Url and Resource, and leaves out entries that are absent or
     * empty, so a string such as "Url=;Resource=thread" yields just AccessProvider and Resource.
     */
    @Override
    public Map<String, String> getConnectionStringProperties(String connectionString)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccessProvider", "EmbeddedResource");
        String str = StringUtil.getConnectionProperty(connectionString, "Url");
         if ((str != null) && (str.length() > 0))
            map.put("Url", str);
        str = StringUtil.getConnectionProperty(connectionString, "Resource");
        if ((str != null) && (str.length() > 0))
            map.put("Resource", str);
        return map;
    }


    /**
     * Writes keys in a fixed order with AccessProvider first; a key present with an empty value is
     * still written, so Url mapped to "" gives "Url=;".
     */
    @Override
    public String createConnectionString(Map<String, String> properties)
    {
        StringBuilder buf = new StringBuilder("AccessProvider=EmbeddedResource;");
        if (properties.containsKey("Url"))
            buf.append("Url=" + properties.get("Url") + ';');
        if (properties.containsKey("Resource"))
            buf.append("Resource=" + properties.get("Resource") + ';');
        return buf.toString();
    }


    /**
     * The connection string and base directory are only logged; every call returns a fresh
     * connection that holds no state.
     */
    @Override
    public EmbededResourceConnectionUrl establishConnection(String connectionString, String baseDirectory) throws IOException
    {
        if (log.isDebugEnabled()) log.debug("establishConnection(" + StringUtil.maskPasswords(connectionString) + ", " + baseDirectory + ")");
        return new EmbededResourceConnectionUrl();
    }


    private class EmbededResourceConnectionUrl extends Connection
    {
        public EmbededResourceConnectionUrl()
        {
        }

        /**
         * Opens the embedded resource at the url and returns its stream.
         *
         * @param url The URL of the file to get.
         * @param requestParams Type of request this is and any parameters. The Resource parameter selects where to search.
         */
        @Override
        public Response open(String url, String requestParams) throws IOException
        {
            if (log.isDebugEnabled()) log.debug("request(" + url + ", " + requestParams + ")");
            String resource = StringUtil.getConnectionProperty(requestParams, "Resource");

            // Each recognised name maps to one mode value for loadResource; any other name,
            // including a different case such as "Thread", falls through to the exception.
            if (resource.equals("thread"))
                return new Response(SystemWrapper.loadResource(url, 1).getStream(), url);
            if (resource.equals("app-class"))
                return new Response(SystemWrapper.loadResource(url, 2).getStream(), url);
            if (resource.equals("system-class"))
                return new Response(SystemWrapper.loadResource(url, 4).getStream(), url);
            throw new IllegalArgumentException("Does not support the " + resource + " resource.");
        }


        @Override
        public String describe()
        {
            Checks.trace();
            return "";
        }
    }
}
