package net.evsavo.env;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AccessProviders.protocols.AllHttpAccessProvider;
import net.evsavo.util.AccessProviders.protocols.AnonymousAccessProvider;
import net.evsavo.util.AccessProviders.protocols.BasicAccessProvider;
import net.evsavo.util.AccessProviders.protocols.DigestAccessProvider;
import net.evsavo.util.AccessProviders.protocols.EmbeddedResourceAccessProvider;
import net.evsavo.util.AccessProviders.protocols.FileSystemAccessProvider;
import net.evsavo.util.FileNames;
import net.evsavo.util.EvsavoProperties;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Factory for creating Access Providers.
 *
 */
public class AccessProviderFactory {
    private static Logger log = Logger.getLogger(AccessProviderFactory.class);

    private static boolean providersLogged = false;

    /**
     * Get the default and custom import file access providers that are available.
     * @return the available access providers, sorted.
     */
    public static List<BaseAccessProvider> providers() {
        // Keyed by provider name, so adding a provider under a name already present replaces the
        // earlier one. Every call builds new instances.
        Map<String, BaseAccessProvider> mapProviders = new HashMap();

        // the standard access providers
        addProvider(mapProviders, new AnonymousAccessProvider());
        addProvider(mapProviders, new AllHttpAccessProvider());
        addProvider(mapProviders, new BasicAccessProvider());
        addProvider(mapProviders, new DigestAccessProvider());
        addProvider(mapProviders, new EmbeddedResourceAccessProvider());
        addProvider(mapProviders, new FileSystemAccessProvider());

        // any custom ones they sneaked in
        String accessProviders = (String) EvsavoProperties.getInstance().getImportFileClass();
        // The property is a semicolon-separated list of class names. Blank entries, such as those
        // from "a.B;;c.D" or a trailing ";", are skipped.
        if (accessProviders != null) {
            // process each one in turn
            String[] classNames = accessProviders.split(";");
            for (int i = 0; i < classNames.length; i++) {
                try {
                    // get the class
                    String name = classNames[i].trim();
                    if (name.length() == 0)
                        continue;
                    Class	cls = Class.forName(name);

                    // find the constructor
                    Constructor	ct;
                    // Each custom class needs a public no-argument constructor. Without one, the
                    // exception is caught below and only that class is skipped.
                    ct = cls.getConstructor();
                    Object [] argList = new Object[0];
                                        
                    // build the object
                    Object retObj = ct.newInstance(argList);
                                                            
                    // make sure it matches BaseAccessProvider
                    if (!(retObj instanceof BaseAccessProvider)) {
                        Diagnostics.logDiagnostics();
                        log.warn("Class " + name + " does not implement BaseAccessProvider");
                        continue;
                    }

                    // if name matches a default one, remove it
                    if (mapProviders.containsKey(((BaseAccessProvider) retObj).getName()))
                        mapProviders.remove(((BaseAccessProvider) retObj).getName());

                    // then add the new one
                    addProvider(mapProviders, (BaseAccessProvider) retObj);
                } catch (Exception e) {
                    // can't recover - log and report
                    log.warn("Failed to load class " + classNames[i] + " a Access Provider", e);
                }
            }
        }

        List<BaseAccessProvider> providers = new ArrayList(mapProviders.values());
        // The order comes from BaseAccessProvider's natural ordering, not from the order in which
        // providers were added.
        Collections.sort(providers);
        // The provider list is logged at most once, on the first call made while debug logging is
        // enabled.
        if (! providersLogged  &&  log.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            for (BaseAccessProvider providerOn : providers)
                buf.append(providerOn.getName() + "=" + providerOn.getClass().getName() + ";");
            log.debug("Loaded providers " + buf);
            providersLogged = true;

        }

        return providers;
    }

    /**
     * Replaces any existing entry with the same getName().
     */
    private static void addProvider(Map<String, BaseAccessProvider> map, BaseAccessProvider provider) {
        map.put(provider.getName(), provider);
    }

    /**
     * Choose the appropriate Access Provider for this connection.
     *
     * @param connectionString Merge or Real connection string.
     * @return The Access Provider.
     */
    public static BaseAccessProvider getAccessProvider(String connectionString) {
        // Rebuilds the full provider list on each call, which includes loading the custom classes
        // again.
        List<BaseAccessProvider> providers = providers();
        String providerName = StringUtil.getConnectionProperty(connectionString, "AccessProvider");
        // if not specified, base it on the Url being set
        if (providerName == null  ||  providerName.length() == 0) {
            String url = StringUtil.getConnectionProperty(connectionString, "Url");
            // With no AccessProvider property, a URL selects "Anonymous" and anything else selects
            // "FileSystem".
            providerName = FileNames.isUrl(url)? "Anonymous": "FileSystem";
        }

        for (BaseAccessProvider providerOn : providers)
            if (providerOn.getName().equals(providerName))
                return providerOn;

        // Null when no provider has that name, including a misspelled name in the connection
        // string.
        return null;
    }

    /**
     * Choose the appropriate Access Provider for this connection.
     *
     * @param connectionString Merge or Real connection string.
     * @return The Access Provider.
     */
    public static BaseAccessProvider getAccessProvider(List<BaseAccessProvider> providers, String connectionString, String baseDir) {
        // Uses the caller's list rather than rebuilding one, so no custom classes are loaded here.
        String providerName = StringUtil.getConnectionProperty(connectionString, "AccessProvider");
        // if not specified, base it on the Url or base directory being set
        if (providerName == null  ||  providerName.length() == 0) {
            String url = StringUtil.getConnectionProperty(connectionString, "Url");
            // This default differs from the one-argument overload. A URL in either Url or baseDir
            // selects "AllHttp" here, not "Anonymous".
            if ((url != null  &&  FileNames.isUrl(url))  ||  (baseDir != null  &&  FileNames.isUrl(baseDir)))
                providerName = "AllHttp";
            else
                providerName = "FileSystem";
        }

        for (BaseAccessProvider providerOn : providers)
            if (providerOn.getName().equals(providerName))
                return providerOn;

        // Null when no provider in the given list has that name.
        return null;
    }
}
