package net.evsavo.env;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.util.IoUtils;
import net.evsavo.util.ReportOptions;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;
import net.evsavo.util.access.impl.AllHttpProvider;
import net.evsavo.util.access.impl.AnonymousProvider;
import net.evsavo.util.access.impl.BasicProvider;
import net.evsavo.util.access.impl.DigestProvider;
import net.evsavo.util.access.impl.EmbeddedResourceProvider;
import net.evsavo.util.access.impl.FileAccessProvider;

import org.apache.log4j.Logger;

/**
 * Static helper methods for the AccessProvider implementations.
 */
public class AccessProviderFactory {
    /**
     * The logger for this class.
     */
    private static Logger logger = Logger.getLogger(AccessProviderFactory.class);
    /**
     * Set after the first debug dump of the provider list, so later calls do not log it again.
     */
    private static boolean debugLogged = false;

    /**
     * Get a list of all the access providers, the built-in ones plus any listed as external classes.
     *
     * @return the AccessProviders listed, sorted.
     */
    public static List<AccessProvider> providers() {
        // Keyed by provider name, so a later registration under the same name replaces the earlier
        // one.
        Map providers = new HashMap();

        // built-in access providers
        register(providers, new AnonymousProvider());
        register(providers, new AllHttpProvider());
        register(providers, new BasicProvider());
        register(providers, new DigestProvider());
        register(providers, new EmbeddedResourceProvider());
        register(providers, new FileAccessProvider());

        // load access providers from external classes (';' separated class names); these replace any with the same name
        String classNames = (String) ReportOptions.importFileClass().getValue();
        // With no option value, only the built-in providers are returned.
        if (classNames != null) {
            // Entries are trimmed and blank ones skipped, so "a.B; ;c.D" loads just a.B and c.D.
            String[] classes = classNames.split(";");
            for (int i = 0; i < classes.length; i++) {
                try {
                    String className = classes[i].trim();
                    if (className.length() == 0)
                        continue;

                    // Needs a public no-argument constructor. Any failure to find or build the
                    // class is caught below and logged, and the remaining names are still tried.
                    Class aClass = Class.forName(className);
                    Object aObject = aClass.getConstructor().newInstance();
                    // Objects that are not AccessProviders are logged and dropped.
                    if (!(aObject instanceof AccessProvider)) {
                        LogConfig.ensureConfigured();
                        logger.warn("Class " + className + " does not implement BaseAccessProvider");
                    } else {
                        if (providers.containsKey(((AccessProvider) aObject).getName()))
                            providers.remove(((AccessProvider) aObject).getName());
                        register(providers, (AccessProvider) aObject);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to load class " + classes[i] + " a Access Provider", e);
                }
            }
        }

        List ret = new ArrayList(providers.values());
        // Uses the providers' natural ordering, so every element must be Comparable to the others.
        // A new list is built on every call.
        Collections.sort(ret);

        if (!debugLogged && logger.isDebugEnabled()) {
            StringBuilder str = new StringBuilder();
            Iterator it = ret.iterator();
            while (it.hasNext()) {
                AccessProvider p = (AccessProvider) it.next();
                // One "Name=fully.qualified.ClassName;" entry per provider.
                str.append(p.getName() + "=" + p.getClass().getName() + ";");
            }
            logger.debug("Loaded providers " + str);
            debugLogged = true;
        }

        return ret;
    }

    /**
     * Register an Access Provider in the map under its name, replacing any existing one of that name.
     *
     * @param providers table of all AccessProviders by name.
     * @param prov      Access Provider to add.
     */
    private static void register(Map<String, AccessProvider> providers, AccessProvider prov) {
        providers.put(prov.getName(), prov);
    }

    /**
     * Gets the access provider named by the "AccessProvider" value of the passed style string. If none is given,
     * it is "Anonymous" when the "Url" value is a URL and "FileSystem" otherwise.
     *
     * @param name style string holding the AccessProvider and/or Url values.
     * @return the AccessProvider if found, null if none.
     */
    public static AccessProvider getAccessProvider(String name) {
        // Rebuilds the full list on every call, including loading the external classes.
        List providers = providers();
        String access = StringUtils2.getStyleValue(name, "AccessProvider");
        // This overload defaults URLs to "Anonymous", while the list-taking overload defaults them
        // to "AllHttp".
        if (access == null || access.length() == 0)
            access = IoUtils.isUrl(StringUtils2.getStyleValue(name, "Url")) ? "Anonymous" : "FileSystem";

        Iterator it = providers.iterator();
        while (it.hasNext()) {
            AccessProvider prov = (AccessProvider) it.next();
            // Exact, case-sensitive name match. Returns the first match in sorted order, or null
            // for an unknown name.
            if (prov.getName().equals(access))
                return prov;
        }
        return null;
    }

    /**
     * Gets the access provider named by the "AccessProvider" value of the passed style string. If none is given,
     * it is "AllHttp" when the "Url" value or the passed url is a URL and "FileSystem" otherwise.
     *
     * @param providers list of registered providers to search.
     * @param name      style string holding the AccessProvider and/or Url values.
     * @param url       the URL whose access provider we want.
     * @return the AccessProvider if found, null otherwise.
     */
    public static AccessProvider getAccessProvider(List<AccessProvider> providers, String name, String url) {
        String access = StringUtils2.getStyleValue(name, "AccessProvider");
        if (access == null || access.length() == 0) {
            String styleUrl = StringUtils2.getStyleValue(name, "Url");
            // && binds tighter than ||, so either the style's Url or the url argument being a URL
            // selects "AllHttp".
            if (styleUrl != null && IoUtils.isUrl(styleUrl) || url != null && IoUtils.isUrl(url))
                access = "AllHttp";
            else
                access = "FileSystem";
        }

        // Searches only the caller's list and does not load any providers.
        Iterator it = providers.iterator();
        while (it.hasNext()) {
            AccessProvider prov = (AccessProvider) it.next();
            if (prov.getName().equals(access))
                return prov;
        }
        return null;
    }
}
