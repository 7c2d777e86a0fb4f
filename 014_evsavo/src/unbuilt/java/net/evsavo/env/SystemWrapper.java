package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.evsavo.datasource.jdbc.ConnectionWrapper;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.platform.Platform;
import net.evsavo.util.LicenseException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.Utils;
import net.evsavo.util.callback.CallbackRegistry;
import net.evsavo.util.callback.EvsavoCallback;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * This class contains the environment specific calls.
 *
 */
public class SystemWrapper {
    private static ResourceBundle resourceBundle = null;

    /** Java version number (the minor number for 1.x versions). */
    private static int javaVersion = 1;

    /** if running on a version of Windows. */
    private static boolean onWindows;

    /** locale to use for loading localized resources (might be null, in which case default is used). */
    private static Locale locale = null;
    private static boolean localeLoaded = false;

    private static Logger log = Logger.getLogger(SystemWrapper.class);

    /** Cached list of host addresses. */
    private static List<String> cachedHostAddresses;

    private static String hostName;

    /** Cached list of Mac addresses. */
    private static List<String> cachedMacAddresses;

    static {
        // Worked values: "1.6" gives 6, "11" gives 11, and "9" gives 8 because its first character
        // is not '1'.
        String ver = System.getProperty("java.specification.version");
        if (ver.charAt(0) != '1')
            javaVersion = 8;
        else if (!ver.contains("."))
            javaVersion = Integer.parseInt(ver);
        else
            javaVersion = Integer.parseInt(ver.substring(2));

        ver = System.getProperty("os.name");
        // Case-insensitive match on os.name, so "Windows 10" and "windows" both count.
        onWindows = ver.toLowerCase().indexOf("windows") != -1;
    }

    /**
     * Log the open database connections.
     */
    public static int logOpenDatabaseConnections() {
        return ConnectionWrapper.logOpenConnections();
    }

    /**
     * Check if there are any open database connections.
     *
     * @return true if there are any open database connections.
     */
    public static boolean hasOpenDatabaseConnections() {
        return ConnectionWrapper.hasOpenConnections();
    }

    /**
     * Clear all open connection information and close all open connections.
     */
    public static void clearOpenDatabaseConnections() {
        ConnectionWrapper.clearOpenConnections();
    }

    /**
     * see if running on Windows.
     *
     * @return true if on Windows.
     */
    public static boolean isWindows() {
        return onWindows;
    }

    public static boolean isAndroid() {
        return Platform.isAndroid;
    }

    /**
     * see if the Java version is at least 6.
     *
     * @return true if the Java version is at least 6.
     */
    public static boolean isJava16() {
        return (javaVersion >= 6);
    }

    /**
     * see if the Java version is at least 4.
     *
     * @return true if the Java version is at least 4.
     */
    public static boolean isJava14() {
        return (javaVersion >= 4);
    }

    /**
     * see if the Java version is below 4.
     *
     * @return true if the Java version is below 4.
     */
    public static boolean isJava13() {
        return (javaVersion < 4);
    }

    /**
     * no environment other than Java.
     *
     * @return always false.
     */
    public static boolean isJSharp() {
        return false;
    }

    /**
     * no environment other than Java.
     *
     * @return always false.
     */
    public static boolean isDotNet() {
        return false;
    }

    /**
     * get the number of processors.
     *
     * @return the number of processors.
     */
    public static int getNumProcessors() {
        try {
            return (Runtime.getRuntime().availableProcessors());
        } catch (Exception e) {
            // Falls back to one processor if the runtime query fails.
            return 1;
        }
    }

    /**
     * get the first IPv4 address of this host.
     *
     * @return the host address, or 127.0.0.1 if there is none.
     */
    public static String getHostAddress() {
        List<String> allAddresses = getAllHostAddressesAsStrings();
        if (allAddresses.size() == 0)
        {
            // Returned when the resolver yields no usable IPv4 address or the lookup failed.
            return "127.0.0.1";
        }

        return allAddresses.get(0);
    }

    public static List<String> getAllHostAddressesAsStrings()
    {
        // The cached list itself is returned, so later calls see the same list object, including
        // an empty one cached after a failure.
        if (cachedHostAddresses != null) {
            return cachedHostAddresses;
        }
        try {
            //Resolve the local host name to the list of all addresses attached to that machine.
            InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            List<InetAddress> list = new ArrayList<>();
            for (int ind = 0; ind < addresses.length; ind++) {
                // Wildcard, loopback and multicast addresses are skipped, so only routable unicast
                // IPv4 addresses remain.
                if (addresses[ind].isAnyLocalAddress() || addresses[ind].isLoopbackAddress()
                        || addresses[ind].isMulticastAddress()) {
                    continue;
                }
                // only IPv4 addresses are kept
                if (!(addresses[ind] instanceof Inet4Address))
                    continue;
                list.add(addresses[ind]);
            }

            // highest hashcode first
            Collections.sort(list, new InetAddressComparator());
            List<String> rtn = new ArrayList<>();
            for (InetAddress addr : list)
                rtn.add(addr.getHostAddress());
            cachedHostAddresses = rtn;
            return rtn;
        } catch (UnknownHostException e) {
            Assertions.trap();


        }
        // An empty list is cached on lookup failure, so resolution is never attempted again in
        // this process.
        return cachedHostAddresses = new ArrayList<>();
    }

    private static class InetAddressComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareByHashCode((InetAddress)o, (InetAddress)o1);
        }

        public int compareByHashCode(InetAddress addr1, InetAddress addr2) {
            int hashcode1 = addr1.hashCode();
            int hashcode2 = addr2.hashCode();
            return hashcode2 - hashcode1;
        }
    }

    /**
     * get the canonical host name of this machine (cached).
     *
     * @return the hostname for the current machine.
     */
    public static String getHostName() {
        // An empty cached value counts as unset and triggers a new lookup.
        if (!net.evsavo.util.StringUtils.isNullOrEmpty(hostName)) {
            return hostName;
        }
        try {
            return hostName = (InetAddress.getLocalHost().getCanonicalHostName());
        } catch (UnknownHostException e) {
            Assertions.trap();
            // The fallback is cached too, so later calls return "localhost" without retrying.
            hostName = "localhost";
            return "localhost";
        }
    }

    /**
     * get this host IP address list (if more than one).
     *
     * @return the IP address list.
     */
    public static InetAddress[] getAllHostAddresses() {
        try {
            return InetAddress.getAllByName(getHostName());
        } catch (UnknownHostException e) {
            // A resolution failure here is reported as a licensing error, not a network error.
            throw new LicenseException(10);
        }
    }

    /**
     * This GUID should be unique to this machine and user. It is MAC address + IP address + user name.
     *
     * @return the host-GUID string.
     */
    public static String getHostGUID() {
        // Result has the form mac:ip:user, with the user name stripped of anything before its last
        // '/' or '\', so "DOMAIN\bob" becomes "bob".
        String username = System.getProperty("user.name", "unknown");

        // strip any leading path parts
        int pos = username.lastIndexOf('/');
        if (pos != -1)
            username = username.substring(pos + 1);
        pos = username.lastIndexOf('\\');
        if (pos != -1)
            username = username.substring(pos + 1);

        return (getHostGUIDNoUsername() + ':' + username);
    }

    /**
     * This GUID should be unique to this machine. It is MAC address + IP address.
     *
     * @return the host-GUID string.
     */
    public static String getHostGUIDNoUsername() {
        String macAddress = "000000000000";
        try {
            // Any failure or empty result leaves the twelve-zero fallback in place, so this method
            // never throws for a missing MAC.
            macAddress = getMacAddress();
            if (net.evsavo.util.StringUtils.isNullOrEmpty(macAddress))
                macAddress = "000000000000";
        } catch (Exception mace) {
        }

        String ipAddress;
        try {
            ipAddress = getHostAddress();
        } catch (Exception e) {
            Assertions.trap();
            ipAddress = "0.0.0.0";
        }

        return (macAddress + ':' + ipAddress);
    }

    public static String getMacAddress() {
        List<String> allAddresses = getAllMacAddress();
        if (allAddresses.size() == 0)
            return null;

        // The list is sorted ascending, so this is the highest MAC string; null when no interface
        // has a hardware address.
        return allAddresses.get(allAddresses.size() - 1);
    }

    public static List<String> getAllMacAddress() {
        // Cached after the first scan, including an empty result, so interfaces added later are
        // not seen.
        if (cachedMacAddresses != null)
            return cachedMacAddresses;

        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            List<String> arr = new ArrayList<>();
            for (NetworkInterface netIf : Collections.list(nets)) {
                byte[] bytes = netIf.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, return null or empty
                // and are skipped.
                if (bytes != null && bytes.length > 0)
                    arr.add(net.evsavo.util.StringUtils.bytesToHex(bytes));
            }

            // Sorting makes the choice in getMacAddress independent of the order interfaces were
            // enumerated.
            Collections.sort(arr);

            return cachedMacAddresses = arr;
        } catch (SocketException e) {
            Assertions.trap();
            return cachedMacAddresses = new ArrayList<String>();
        }
    }

    /**
     * This GUID should be unique to this machine. It is the MAC address, or the IP address if there is no MAC address.
     *
     * @return the host-GUID string.
     */
    public static String oldGetHostGUID() {
        try {
            String macAddress = getMacAddress();
            if (!net.evsavo.util.StringUtils.isNullOrEmpty(macAddress))
                return macAddress;
        } catch (Exception mace) {
            // O.K - fall back to host address
        }

        // Used only when no MAC address is available or its lookup threw.
        return getHostAddress();
    }

    public static Throwable getExceptionCause(Throwable ex) {
        return ex.getCause();
    }

    /**
     * returns the stack trace of the supplied Exception.
     *
     * @param ex the Exception whose stack trace you want.
     *
     * @return the Exception's stack trace.
     */
    public static String[] getExceptionStackTrace(Throwable ex) {
        String[] ret = new String[ex.getStackTrace().length];
        for (int i = 0; i < ex.getStackTrace().length; i++)
            ret[i] = ex.getStackTrace()[i].toString();
        return ret;
    }

    /**
     * returns true if the object is a Number.
     *
     * @param o the object to test
     * @return true if a Number
     */
    public static boolean instanceOfNumber(Object o) {
        return o instanceof Number;
    }

    /**
     * get a string from the resources bundle.
     *
     * @return the string for the key.
     */
    public static String getResourceFromBundle(String key) {
        // A key ending in ".$" maps to the ".java" variant, e.g. "msg.$" becomes "msg.java".
        if (key.endsWith(".$"))
            key = key.substring(0, key.length() - 2) + ".java";

        // Locale and bundle are resolved once and cached; ResourceBundle.getString throws
        // MissingResourceException for an unknown key.
        if (resourceBundle == null) {
            if (!localeLoaded) {
                locale = EvsavoReports.loadLocale(System.getProperty("system.locale"));
                localeLoaded = true;
            }
            if (locale == null)
                resourceBundle = ResourceBundle.getBundle("resources.resources");
            else
                resourceBundle = ResourceBundle.getBundle("resources.resources", locale);
        }

        return resourceBundle.getString(key);
    }

    /**
     * Loads a resource, trying everything it can to find it. For the resource reports this returns the input stream, as
     * many URLs are relative to the report, not absolute. The resource function will return the resource name (which
     * may be a URL), allowing the report to do whatever it wants.
     *
     * @param filename the resource file to load (maybe a URL).
     * @return the input stream of the matching resource file (or null if not found).
     * @throws IOException if an error occurs talking to the server for a resource.
     */
    public static LoadStream loadResource(String filename, int location) throws IOException {
        // Locations are tried in a fixed order (context loader, class loader, system, file, URL)
        // and the first hit wins; location is a bitmask of the LOCATION_ constants.
        if ((location & LOCATION_CONTEXT_CLASSLOADER) != 0) {
            try {
                Thread th = Thread.currentThread();
                if (th != null) {
                    ClassLoader loader = th.getContextClassLoader();
                    if (loader != null) {
                        InputStream is = loader.getResourceAsStream(filename);
                        if (is != null) {
                            return new LoadStream(is, filename); // No CharSet.
                        }
                    }
                }
            } catch (Exception ex) {
                Assertions.trap();
            }
        }

        if ((location & LOCATION_CLASSLOADER) != 0) {
            try {
                ClassLoader loader = ProcessReport.class.getClassLoader();
                if (loader != null) {
                    InputStream is = loader.getResourceAsStream(filename);
                    if (is != null) {
                        return new LoadStream(is, filename); // No CharSet.
                    }
                }
            } catch (Exception ex) {
                Assertions.trap();
            }
        }

        if ((location & LOCATION_SYSTEM) != 0) {
            try {
                URL url = ClassLoader.getSystemResource(filename);
                if (url != null) {
                    // Headers are set so the request identifies itself and asks to keep the
                    // connection alive.
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("User-Agent", "Evsavo/20.0");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Keep-Alive", "20");
                    connection.setRequestProperty("Connection", "keep-alive");
                    return new LoadStream(connection.getInputStream(), url.toExternalForm()); // No CharSet.
                }
            } catch (Exception ex) {
                Assertions.trap();
            }
        }

        if ((location & LOCATION_FILE) != 0) {
            File file = new File(filename);
            if (file.exists())
                return new LoadStream(new FileInputStream(file), file.getAbsolutePath());
        }

        // Only names containing ':' are tried as URLs; IOExceptions from opening the connection
        // propagate, while malformed URLs fall through to return null.
        if (((location & LOCATION_URL) != 0) && (filename.indexOf(':') != -1)) {
            try {
                URL url = new URL(filename);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent", "Evsavo/20.0");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Keep-Alive", "20");
                connection.setRequestProperty("Connection", "keep-alive");
                return new LoadStream(connection.getInputStream(), url.toExternalForm()); // No CharSet.
            } catch (MalformedURLException mue) {
                Assertions.trap();
            }
        }
        if (log != null) log.debug("failed to load resource: " + filename);

        return null;
    }

    /**
     * resolve the full name of a resource.
     *
     * @param directoryName the base name of the resource file (might be null).
     * @param filename      the resource file to load (maybe relative path or a URL).
     * @return the string represented the resolve resource filename.
     */
    public static String resourceName(String directoryName, String filename, int location) {
        if ((location & LOCATION_CONTEXT_CLASSLOADER) != 0) {
            try {
                Thread th = Thread.currentThread();
                if (th != null) {
                    ClassLoader loader = th.getContextClassLoader();
                    if (loader != null) {
                        URL url = loader.getResource(filename);
                        if (url != null) {
                            Assertions.trap();
                            return url.toExternalForm();
                        }
                    }
                }
            } catch (Exception e) {
                Assertions.trap();
            }
        }

        if ((location & LOCATION_CLASSLOADER) != 0) {
            try {
                ClassLoader loader = ProcessReport.class.getClassLoader();
                if (loader != null) {
                    URL url = loader.getResource(filename);
                    if (url != null) {
                        Assertions.trap();
                        return url.toExternalForm();
                    }
                }
            } catch (Exception e) {
                Assertions.trap();
            }
        }

        if ((location & LOCATION_SYSTEM) != 0) {
            try {
                URL url = ClassLoader.getSystemResource(filename);
                if (url != null) {
                    Assertions.trap();
                    return url.toExternalForm();
                }
            } catch (Exception e) {
                Assertions.trap();
            }
        }

        if (((location & LOCATION_FILE) != 0) && ((filename.indexOf(':') < 2) && ((directoryName == null) || (directoryName.indexOf(':') < 2)))) {
            File file = new File(filename);
            // A relative filename is resolved against directoryName; an absolute one ignores it.
            if (!file.isAbsolute() && (directoryName != null)) {
                file = new File(directoryName, filename);
            }
            try {
                return file.getCanonicalPath();
            } catch (IOException e) {
                Assertions.trap();
                // Falls back to the absolute path when canonicalization fails.
                return file.getAbsolutePath();
            }
        }
        Assertions.trap(((location & LOCATION_FILE) != 0));

        if ((location & LOCATION_URL) != 0) {
            try {
                Assertions.trap();
                URL url;
                // With no base directory, or a filename with a scheme, the filename is used alone;
                // otherwise it is resolved relative to directoryName as a URL.
                if (((directoryName == null) || (directoryName.length() == 0)) || ((filename.indexOf(':') > 1))) {
                    Assertions.trap();
                    url = new URL(filename);
                } else {
                    Assertions.trap();
                    url = new URL(directoryName);
                    url = new URL(url, filename);
                }
                Assertions.trap();
                return url.toExternalForm();
            } catch (MalformedURLException mue) {
                // An unparseable URL returns the name unchanged instead of throwing.
                return filename;
            }
        }


        return filename;
    }

    /**
     * run Evsavo callbacks to load our internal functions.
     */
    public static void registerEvsavoCallbacks() {
        String customCallbackClassName = SystemProperties.Props.getString("callback.class");
        if (net.evsavo.util.StringUtils.isNullOrEmpty(customCallbackClassName)) return;

        try {
            Class cls = Class.forName(customCallbackClassName);
            Class[] parTypes = new Class[]{};          //See Class.getParameterTypes();
            Constructor ct = cls.getConstructor(parTypes);
            Object[] argList = new Object[]{};
            // Requires a public no-arg constructor; a class that is not a EvsavoCallback fails
            // the cast and is only logged.
            Object retObj = ct.newInstance(argList);
            CallbackRegistry.register((EvsavoCallback) retObj);
        } catch (Exception e) {
            log.error(String.format("Failed to load custom functions from %s: %s", customCallbackClassName, e.getMessage()), e);
        }

    }

    /**
     * see if a custom output builder is defined.
     *
     * @return the custom output builder defined in this class (or null).
     */
    public static IOutputBuilderEngine loadCustomOutputBuilders(String outputBuilder) {
        try {
            if (outputBuilder == null || outputBuilder.length() == 0) return null;

            // Trimmed after the empty check, so an all-blank name reaches Class.forName and ends
            // in the debug-logged failure, returning null.
            outputBuilder = outputBuilder.trim();
            Class cls = Class.forName(outputBuilder);
            if (cls == null) {
                Assertions.trap();
                log.warn("Class " + outputBuilder + " not found in classpath. Setting ignored");
                return null;
            }

            if (!IOutputBuilderEngine.class.isAssignableFrom(cls)) {
                Assertions.trap();
                log.warn("Class " + outputBuilder + " does not implement IOutputBuilderEngine. Setting ignored");
                return null;
            }

            Class[] parTypes = new Class[]{};          //See Class.getParameterTypes();
            Constructor ct = cls.getConstructor(parTypes);
            Object[] argList = new Object[]{};
            // Needs a public no-arg constructor; any failure is logged at debug level only and
            // yields null.
            return (IOutputBuilderEngine) ct.newInstance(argList);
        } catch (Exception e) {
            log.debug("Failed to load default Evsavo custom output builder. Message = "
                + e.getMessage() + ".");
        }

        return null;
    }

    /**
     * locate the name of the officetopdf.exe file
     *
     * @return the full path & filename of the officetopdf.exe file.
     */
    public static String findOfficeToPdf() {
        try {
            // The OfficeToPdf.exe property overrides the default of OfficeToPDF.exe in the
            // directory of the jar containing Utils.
            String filename = SystemProperties.Props.getString("OfficeToPdf.exe");
            File officeToPdf;
            if (filename == null || filename.length() == 0) {
                File jarFile = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                officeToPdf = new File(jarFile.getParent(), "OfficeToPDF.exe");
            } else
                officeToPdf = new File(filename);
            if (!officeToPdf.exists()) {
                log.warn("Could not find the file " + officeToPdf.getAbsolutePath() + ". SimpleOutputBuilderEngine turned off");
                return null;
            }
            return officeToPdf.getCanonicalPath();

        } catch (Exception e) {
            Assertions.trap();
            log.error("Could not find the file officeToPdf.exe file", e);
            return null;
        }
    }

    /**
     * load and register the custom function classes listed in the function.files property.
     */
    public static void registerCustomFunctions() {
        String customFunctionFiles = SystemProperties.Props.getString("function.files");
        // The literal "none" disables custom functions the same way an empty setting does.
        if (net.evsavo.util.StringUtils.isNullOrEmpty(customFunctionFiles) || customFunctionFiles.equals("none"))
            return;

        // Entries are not trimmed individually, so a space around ';' becomes part of the class
        // name and that class fails to load.
        String[] classNames = splitString(customFunctionFiles.trim(), ";");
        for (String className : classNames) {
            try {
                Class cls = Class.forName(className);
                Class[] parTypes = new Class[]{};          //See Class.getParameterTypes();
                Constructor ct = cls.getConstructor(parTypes);
                Object[] argList = new Object[]{};
                Object retObj = ct.newInstance(argList);
                MacroEvaluator.registerCustomFunctions(retObj);
            } catch (Exception e) {
                log.warn(String.format("Failed to load custom functions from %s: %s", className, e.getMessage()));
            }
        }
    }

    private static String[] splitString(String stringToSplit, String delimiter) {
        // Splits on a literal delimiter, keeping empty fields: "a;b" gives ["a","b"], ";a" gives
        // ["","a"], "a;" gives ["a",""], and "a;;b" gives ["a","","b"].
        if (stringToSplit.equals(""))
            return (new String[0]);

        //Count how many split points we have
        int iFound, iRecords, iFrom, iLast, i;
        String[] aRet;
        iFrom = 0;
        iRecords = 0;
        for (; ; ) {
            iFound = stringToSplit.indexOf(delimiter, iFrom);
            if (iFound == -1) {
                iRecords++;
                break;
            } else {
                iRecords++;
                iFrom = iFound + delimiter.length();
            }
        }
        aRet = new String[iRecords];
        // No delimiter found, so the whole string is the only element.
        if (iRecords == 1) {
            aRet[0] = stringToSplit;
            return (aRet);
        }

        //Get the words between splits
        iLast = 0;
        iFrom = 0;
        iFound = 0;
        for (i = 0; i < iRecords; i++) {
            iFound = stringToSplit.indexOf(delimiter, iFrom);
            if (iFound == -1) {
                aRet[i] = stringToSplit.substring(iLast + delimiter.length(), stringToSplit.length());
            } else if (iFound == 0) {
                aRet[i] = "";
            } else {
                aRet[i] = stringToSplit.substring(iFrom, iFound);
            }
            iLast = iFound;
            iFrom = iFound + delimiter.length();
        }
        return (aRet);
    }

    /**
     * Launch the debugger. Does nothing in the Java version.
     */
    public static void launchDebugger() {
    }

    public static final int LOCATION_CONTEXT_CLASSLOADER = 1;
    public static final int LOCATION_CLASSLOADER = 2;
    public static final int LOCATION_SYSTEM = 4;
    public static final int LOCATION_FILE = 8;
    public static final int LOCATION_URL = 16;
    public static final int LOCATION_RESERVED = 32;
    /**
     * LOCATION_ALL is 1|2|4|8|16 and excludes LOCATION_RESERVED.
     */
    public static final int LOCATION_ALL = 31;

}
