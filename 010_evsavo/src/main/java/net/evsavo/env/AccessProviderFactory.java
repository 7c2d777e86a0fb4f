package net.evsavo.env;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.util.TextUtils;
import net.evsavo.util.UrlUtil;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AccessProviders.protocols.AllHttpAccessProvider;
import net.evsavo.util.AccessProviders.protocols.AnonymousAccessProvider;
import net.evsavo.util.AccessProviders.protocols.BasicAccessProvider;
import net.evsavo.util.AccessProviders.protocols.DigestAccessProvider;
import net.evsavo.util.AccessProviders.protocols.EmbeddedResourceAccessProvider;
import net.evsavo.util.AccessProviders.protocols.FileSystemAccessProvider;
import net.evsavo.util.AccessProviders.protocols.RequestHeaderAccessProvider;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SystemProperties;

import org.apache.log4j.Logger;

/**
 * Used to create a BaseAccessProvider for the specified connection string (sets up lists and
 * loads if needed for others).
 */
public class AccessProviderFactory {
    /**
     * Log object for this class.
     */
    private static Logger LOG = Logger.getLogger(AccessProviderFactory.class);
    /**
     * True if the providers have been logged (we don't want to do it more then once).
     */
    private static boolean loggedProviders = false;

    /**
     * @return Our standard list of providers to use (with any user ones from the properties added as
     * well, overridding ours if they have the same name).
     */
    public static List<BaseAccessProvider> providers() {
        // Keyed by provider name, so a later registration under the same name replaces the earlier
        // one.
        Map<String, BaseAccessProvider> mapProviders = new HashMap<String, BaseAccessProvider>();
        // add ours first
        register(mapProviders, new AnonymousAccessProvider());
        register(mapProviders, new AllHttpAccessProvider());
        register(mapProviders, new BasicAccessProvider());
        register(mapProviders, new DigestAccessProvider());
        register(mapProviders, new EmbeddedResourceAccessProvider());
        register(mapProviders, new FileSystemAccessProvider());
        register(mapProviders, new RequestHeaderAccessProvider());

        // now get any user defined
        new ReportProperties();
        // Semicolon-separated class names. "a.B; ;c.D" loads a.B and c.D, since blank entries are
        // skipped after trimming. Each class needs a public no-argument constructor.
        String accessProviders = SystemProperties.Props.getString("ImportFileClass");
        if (!TextUtils.isNullOrEmpty(accessProviders)) {
            String[] classNames = accessProviders.split(";");
            for (int i = 0; i < classNames.length; i++) {
                try {
                    String name = classNames[i].trim();
                    if (name.length() == 0)
                        continue;
                    Class cls = Class.forName(name);
                    // First, retrieve the normal constructor, if it is available.
                    Constructor ct = cls.getConstructor();
                    // Finally, create a new instance.
                    Object[] argList = new Object[]{};
                    // Any failure while loading one class is logged and skipped, so the remaining
                    // classes and the built-in providers are still returned.
                    Object retObj = ct.newInstance(argList);
                    if (!(retObj instanceof BaseAccessProvider)) {
                        Checks.trap();
                        LOG.warn("Class " + name + " does not implement BaseAccessProvider");
                        continue;
                    }
                    // if we already have it we overwrite it by deleting and adding.
                    if (mapProviders.containsKey(((BaseAccessProvider) retObj).getName()))
                        mapProviders.remove(((BaseAccessProvider) retObj).getName());
                    // A user provider with the same name as a built-in one replaces it.
                    register(mapProviders, (BaseAccessProvider) retObj);
                } catch (Exception e) {
                    LOG.error("Failed to load class " + classNames[i] + " a Access Provider", e);
                }
            }
        }
        // HashMap values come in no fixed order, so the list is sorted by the providers' natural
        // ordering to make it stable.
        List<BaseAccessProvider> providers = new ArrayList<BaseAccessProvider>(mapProviders.values());
        Collections.sort(providers);


        // Only the first call that has info logging enabled writes the list; later calls skip it.
        if (!loggedProviders && LOG.isInfoEnabled()) {
            StringBuilder buf = new StringBuilder();
            for (BaseAccessProvider providerOn : providers)
                buf.append(providerOn.getName() + "=" + providerOn.getClass().getName() + ";");
            LOG.info("Loaded providers " + buf);
            loggedProviders = true;
        }

        return providers;
    }

    /**
     * Used to add a access provider to a hash of them.
     *
     * @param map    Map of access providers indexed by name.
     * @param prov The base access provider to add.
     */
    private static void register(Map<String, BaseAccessProvider> map, BaseAccessProvider prov) {
        map.put(prov.getName(), prov);
    }

    /**
     * Used to create a BaseAccessProvider for the specified connection string (sets up lists and
     * loads if needed for others).
     *
     * @param connectionString Connection string. Must have key of AccessProvider=ddd where ddd is
     *                         the name of the provider to use.
     * @return Access provider that &quot;contains&quot; values listed in the 'AccessProvider'
     * section of the connection string.
     */
    public static BaseAccessProvider getAccessProvider(String connectionString) {
        // Every call rebuilds the full list, re-reading the property and instantiating each user
        // class again.
        List<BaseAccessProvider> providers = providers();

        String providerName = TextUtils.getProperty(connectionString, "AccessProvider");

        // if not set, use Anonymous for an HTTP url. If not, FileSystem
        if (providerName == null || providerName.length() == 0) {
            String url = TextUtils.getProperty(connectionString, "Url");
            // With no AccessProvider key, an http Url selects "Anonymous", anything else
            // "FileSystem". The overload that takes a provider list picks "AllHttp" instead.
            providerName = (UrlUtil.isHttpUrl(url) ? "Anonymous" : "FileSystem");
        }

        for (BaseAccessProvider providerOn : providers) {
            if (providerOn.getName().equals(providerName))
                return providerOn;
        }
        // Names are compared exactly, so an unknown or differently cased name yields null.
        return null;
    }

    /**
     * Used to create a BaseAccessProvider for the specified connection string (using list loaded
     * above in providers()).
     *
     * @param providers        Provider's (previously loaded).
     * @param connectionString Connection string. Must have key of AccessProvider=ddd where ddd is
     *                         the name of the provider to use.
     * @param rootUrl        Only used to help work out provider if not specified - if this is HTTP, use HTTP.
     * @return Access provider that &quot;contains&quot; values listed in the 'AccessProvider'
     * section of the connection string.
     */
    public static BaseAccessProvider getAccessProvider(List<BaseAccessProvider> providers,
                                                       String connectionString, String rootUrl) {
        // Uses the list passed in and loads nothing, so the caller decides which providers are
        // available.
        String providerName = TextUtils.getProperty(connectionString, "AccessProvider");

        // if not set, if url starts with http we use AllHttp. If not, FileSystem
        if (providerName == null || providerName.length() == 0) {
            String url = TextUtils.getProperty(connectionString, "Url");
            // Either the connection Url or rootUrl being http is enough to pick "AllHttp"; null
            // values count as not http.
            if ((url != null && UrlUtil.isHttpUrl(url))
                    || (rootUrl != null && UrlUtil.isHttpUrl(rootUrl))) {
                providerName = "AllHttp";
            } else {
                providerName = "FileSystem";
            }
        }

        for (BaseAccessProvider providerOn : providers) {
            if (providerOn.getName().equals(providerName))
                return providerOn;
        }
        return null;
    }

}
