/*
 * Static platform helpers whose state lives in static fields. A static initialiser records the
 * Java version and whether the OS is Windows. Host identity comes from IPv4 addresses, the host
 * name and MAC addresses, each cached on first lookup and returned as is afterwards; the GUID
 * methods combine these into colon-separated strings. Resources are found by probing class
 * loaders, the file system and URLs, in a fixed order chosen by bit flags. Classes named in system
 * properties (callbacks, custom functions, output builders) are loaded by name, built through
 * public no-argument constructors and registered or returned.
 */
package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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
import net.evsavo.platform.PlatformInfo;
import net.evsavo.util.JarMarker;
import net.evsavo.util.LicenseException;
import net.evsavo.util.callback.CallbackRegistry;
import net.evsavo.util.callback.ReportCallback;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Platform helpers: host and network identity, resource loading, and loading of custom classes.
 */
@SuppressWarnings("ALL")
public class SystemWrapper
{
    /**
     * Loaded lazily by getResourceFromBundle and then kept, so the locale chosen on that first
     * call applies to every later lookup.
     */
    private static ResourceBundle resourceBundle = null;

    /**
     * Set once by the static initialiser; the isJava checks compare against it.
     */
    private static int javaVersion = 1;
    private static boolean windowsOs;

    private static Locale locale = null;
    /**
     * Separates "not yet loaded" from "loaded and null", so loadLocale runs only once even when it
     * returns null.
     */
    private static boolean localeLoaded = false;

    private static Logger logger = Logger.getLogger(SystemWrapper.class);

    static
    {
        // Maps the specification version to a number: "1.8" gives 8 from the text after "1.", a
        // version with no dot and a leading 1 such as "11" is parsed whole, and any version not
        // starting with 1, such as "9" or "21", is set to 8.
        String ver = System.getProperty("java.specification.version");
        if (ver.charAt(0) != '1')
            javaVersion = 8;
        else if (!ver.contains("."))
        {
            javaVersion = Integer.parseInt(ver);
        }
        else
            javaVersion = Integer.parseInt(ver.substring(2));

        ver = System.getProperty("os.name");
        // Case-insensitive match, so an os.name of "Windows 10" gives true.
        windowsOs = ver.toLowerCase().indexOf("windows") != -1;
    }

    public static void LaunchFile(String filename) throws IOException
    {
        try
        {
            // Desktop is reached by reflection, so the class holds no direct reference to AWT. Any
            // failure, such as a missing class, no desktop support or no associated application,
            // falls back to running an OS command.
            Class classDesktop = Class.forName("java.awt.Desktop");
            Method method = classDesktop.getMethod("getDesktop", (Class[])null);
            Object desktop = method.invoke(null, (Object[])null); // get desktop object
            method = classDesktop.getMethod("open", File.class);
            method.invoke(desktop, new File(filename)); // open method, with file as the argument
        }
        catch (Exception ex)
        {
            String ver = System.getProperty("os.name");

            // the filename is passed as a single argument
            if (ver.toLowerCase().indexOf("windows") != -1)
            {
                // Passed as an argument array rather than one command string, so spaces in
                // filename do not split it into several arguments. exec only starts the process
                // and does not wait for it, and exec failures reach the caller as IOException.
                Runtime.getRuntime().exec(new String[] {"rundll32", "SHELL32.DLL,ShellExec_RunDLL", filename});
            }
            else
            {
                Runtime.getRuntime().exec(new String[] {"open", filename});
            }
        }
    }

    public static int logOpenDatabaseConnections()
    {
        return ConnectionWrapper.logOpenConnections();
    }

    public static boolean hasOpenDatabaseConnections()
    {
        return ConnectionWrapper.hasOpenConnections();
    }

    public static void clearOpenDatabaseConnections()
    {
        ConnectionWrapper.clearOpenConnections();
    }

    public static boolean isWindows() { return windowsOs; }

    public static boolean isAndroid() { return PlatformInfo.isAndroid; }

    /**
     * Threshold checks on javaVersion: for "1.8" (8), isJava16 and isJava14 are true and isJava13
     * is false; isJava13 holds only below 4, for example "1.3".
     */
    public static boolean isJava16() { return javaVersion >= 6; }

    public static boolean isJava14() { return javaVersion >= 4; }

    public static boolean isJava13() { return javaVersion < 4; }

    public static boolean isJSharp() { return false; }

    public static boolean isDotNet() { return false; }

    public static int getNumProcessors() {
        try {
            // If the runtime throws, the method falls back to reporting one processor.
            return Runtime.getRuntime().availableProcessors();
        }
        catch (Exception e){
            // assume a single processor
        }
        return 1;
    }

   /**
     * Get the host IP address for this system. It makes a best attempt at finding a server type address.
     * @return an IPv4 address for this system.
     */
    public static String getHostAddress()
    {
        List<String> allAddresses = getAllHostAddressesAsStrings();
        if (allAddresses.size() == 0)
        {
            return "127.0.0.1";
        }

        return allAddresses.get(0);
    }

    // Information about a list of IP addresses on "our" machine
    private static List<String> cachedHostAddresses = null;

    public static List<String> getAllHostAddressesAsStrings()
    {
        if (cachedHostAddresses != null)
        {
            return cachedHostAddresses;
        }

        try
        {
            // Resolves the local host's own name to every address it maps to.
            InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            List<InetAddress> list = new ArrayList<>();

            // Keep only non-local, non-multicast IPv4 addresses.
            for (int ind = 0; ind < addresses.length; ++ind)
            {
                // Drops wildcard, loopback and multicast addresses; the next check keeps only
                // IPv4, so IPv6 addresses never reach the result.
                if (addresses[ind].isAnyLocalAddress() || addresses[ind].isLoopbackAddress() ||
                        addresses[ind].isMulticastAddress())
                    continue;
                if (addresses[ind] instanceof Inet4Address)
                    list.add(addresses[ind]);
            }

            // Orders the addresses by hash code, highest first, so getHostAddress returns the one
            // with the largest hash code.
            Collections.sort(list, new InetAddressComparator());

            List<String> rtn = new ArrayList<>();
            for (InetAddress addr : list)
            {
                rtn.add(addr.getHostAddress());
            }

            cachedHostAddresses = rtn;
            return rtn;
        }
        catch (UnknownHostException e)
        {
            Assertions.trap();
            cachedHostAddresses = new ArrayList<>();
            return cachedHostAddresses;
        }
    }

    /**
     * Raw Comparator: compare casts both arguments to InetAddress, so any other element type
     * throws ClassCastException.
     */
    private static class InetAddressComparator implements Comparator
    {
        public int compareAddresses(InetAddress addr1, InetAddress addr2)
        {
            // Descending by hash code.
            return addr2.hashCode() - addr1.hashCode();
        }

        // Implement the normal Comparator function.
        @Override
        public int compare(Object o, Object o1)
        {
            return compareAddresses((InetAddress)o, (InetAddress)o1);
        }
    }

    // Information about our host name.
    private static String cachedHostName = null;

    /**
     * Returns the fully qualified name for this system.
     */
    public static String getHostName()
    {
        // A null or empty cache triggers the lookup; on UnknownHostException "localhost" is
        // cached, so later calls do not retry the lookup.
        if (TextUtils.isNullOrEmpty(cachedHostName))
        {
            try
            {
                cachedHostName = InetAddress.getLocalHost().getCanonicalHostName();
                return cachedHostName;
            }
            catch (UnknownHostException e)
            {
                Assertions.trap();
            }
            // whoa! We can't call are own machine?
            return cachedHostName = "localhost";
        }
        return cachedHostName;
    }

    /**
     * Returns a list of all IP addresses for this host.
     */
    public static InetAddress[] getAllHostAddresses()
    {
        try
        {
            // Unlike getAllHostAddressesAsStrings, this neither filters nor caches, and a failed
            // resolve throws LicenseException instead of returning an empty result.
            return InetAddress.getAllByName(getHostName());
        }
        catch (UnknownHostException e)
        {
            throw new LicenseException(10);
        }
    }

    public static String getHostGUID()
    {
        String username = System.getProperty("user.name", "unknown");
        int pos = username.lastIndexOf('/');
        if (pos != -1)
            username = username.substring(pos + 1);
        pos = username.lastIndexOf('\\');
        if (pos != -1)
            username = username.substring(pos + 1);
        return getHostGUIDNoUsername() + ':' + username;
    }

    public static String getHostGUIDNoUsername()
    {
        String macAddress = "000000000000";
        try {
            macAddress = getMacAddress();
            if (TextUtils.isNullOrEmpty(macAddress))
                macAddress = "000000000000";
        }
        catch (Exception e) {
        }

        String ipAddress;
        try {
            ipAddress = getHostAddress();
        }
        catch (Exception e) {
            Assertions.trap();
            ipAddress = "0.0.0.0";
        }

        return macAddress + ':' + ipAddress;
    }

    /**
     * Returns the last MAC address in sorted order. This may return null.
     * @return The MAC address or null if not present.
     */
    public static String getMacAddress()
    {
        // The list is sorted as strings, so this is the hex value that sorts last; it is null when
        // no interface reports a hardware address.
        List<String> allAddresses = getAllMacAddress();
        if (allAddresses.size() == 0)
            return null;

        return allAddresses.get(allAddresses.size()-1);
    }

    // Information about all MAC addresses in this machine.
    private static List<String> cachedMacAddresses = null;

    /**
     * Returns a list of all the MAC addresses for the network adapters in this system.
     * @return A list of MAC addresses for this system.
     */
    public static List<String> getAllMacAddress()
    {
        if (cachedMacAddresses != null)
            return cachedMacAddresses;

        try
        {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            List<String> arr = new ArrayList<>();
            for (NetworkInterface netIf : Collections.list(nets))
            {
                byte[] bytes = netIf.getHardwareAddress();
                // Interfaces with no hardware address, which getHardwareAddress reports as null or
                // empty, are skipped.
                if (bytes != null && bytes.length > 0)
                    arr.add(TextUtils.toHex(bytes));
            }

            // Plain string sort of the hex text, which fixes which address getMacAddress picks.
            Collections.sort(arr);

            cachedMacAddresses = arr;
            return arr;
        }
        catch (SocketException e)
        {
            Assertions.trap();
            cachedMacAddresses = new ArrayList<>();
            return cachedMacAddresses;
        }
    }

    public static String oldGetHostGUID()
    {
        try
        {
            // Returns the MAC alone, or the host address when there is no MAC, so its output never
            // matches the mac:ip forms of the GUID methods above.
            String macAddress = getMacAddress();
            if (!TextUtils.isNullOrEmpty(macAddress))
                return macAddress;
        }
        catch (Exception e) {
        }

        return getHostAddress();
    }

    public static Throwable getExceptionCause(Throwable ex)
    {
        return ex.getCause();
    }

    public static String[] getExceptionStackTrace(Throwable ex)
    {
        // One string per stack frame in the exception's own frame order; an exception with no
        // frames gives an empty array.
        final String ret[] = new String[ex.getStackTrace().length];
        for(int i=0; i<ex.getStackTrace().length; ++i)
        {
            ret[i] = ex.getStackTrace()[i].toString();
        }

        return ret;
    }

    public static boolean instanceOfNumber(Object o)
    {
        return (o instanceof java.lang.Number);
    }

    public static String getResourceFromBundle(String key)
    {
        // A key ending in ".$" is rewritten to end in ".java", so "x.$" is looked up as "x.java".
        if (key.endsWith(".$"))
            key = key.substring(0, key.length() - 2) + ".java";

        if (resourceBundle == null)
        {
            if (!localeLoaded)
            {
                // The locale comes from the system.locale property through loadLocale; a null
                // result selects the default-locale bundle below.
                locale = EvsavoReports.loadLocale(System.getProperty("system.locale"));
                localeLoaded = true;
            }

            // default to local application resources
            if (locale == null)
                resourceBundle = ResourceBundle.getBundle(
                        "resources.resources");
            else
                resourceBundle = ResourceBundle.getBundle(
                        "resources.resources", locale);
        }

        // A key missing from the bundle makes ResourceBundle.getString throw
        // MissingResourceException, which this method does not catch.
        return resourceBundle.getString(key);
    }

    /**
     * Bit flags for where to load a resource from.
     */
    public final static int LOCATION_CONTEXT_CLASSLOADER = 0x01;
    /**
     * Each flag is a distinct bit, so adding flags equals OR-ing them. LOCATION_ALL leaves out
     * LOCATION_OTHER, and neither loadResource nor resourceName tests that bit.
     */
    public final static int LOCATION_CLASSLOADER = 0x02;
    public final static int LOCATION_SYSTEM = 0x04;
    public final static int LOCATION_FILE = 0x08;
    public final static int LOCATION_URL = 0x10;
    public final static int LOCATION_OTHER = 0x20;
    public final static int LOCATION_ALL = LOCATION_CONTEXT_CLASSLOADER | LOCATION_CLASSLOADER | LOCATION_SYSTEM | LOCATION_FILE | LOCATION_URL;

    /**
     * Attempts to open a stream to the requested resource. The resource could be in a class library, file, or URL.
     *
     * @param filename the resource to open
     * @param location is a combination (add them together) of the location flags for where to
     *                         search.
     * @return The loaded resource stream, or null if it was not found.
     * @throws IOException
     */
    public static LoadStream loadResource(String filename, int location) throws IOException
    {
        // Probes in a fixed order (context loader, the loader of ProcessReport, system resource,
        // file, URL), and the first hit wins. Exceptions in the first three probes are swallowed
        // and the next probe runs.
        if ((location & LOCATION_CONTEXT_CLASSLOADER) != 0)
            try
            {
                Thread th = Thread.currentThread();
                if (th != null)
                {
                    ClassLoader loader = th.getContextClassLoader();
                    if (loader != null)
                    {
                        InputStream is = loader.getResourceAsStream(filename);
                        if (is != null)
                            return new LoadStream(is, filename);
                    }
                }
            }
            catch (Exception ex)
            {
                Assertions.trap();
            }

        if ((location & LOCATION_CLASSLOADER) != 0)
            try
            {
                ClassLoader loader = ProcessReport.class.getClassLoader();
                if (loader != null)
                {
                    InputStream is = loader.getResourceAsStream(filename);
                    if (is != null)
                        return new LoadStream(is, filename);
                }
            }
            catch (Exception ex)
            {
                Assertions.trap();
            }

        if ((location & LOCATION_SYSTEM) != 0)
            try
            {
                URL url = ClassLoader.getSystemResource(filename);
                if (url != null)
                {
                    URLConnection connection = url.openConnection();
                    // The same request headers are sent here and in the URL probe below.
                    connection.setRequestProperty("User-Agent", "Examplesoft/20.0");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Keep-Alive", "20");
                    connection.setRequestProperty("Connection", "keep-alive");

                    InputStream urlstream = connection.getInputStream();
                    return new LoadStream(urlstream, url.toExternalForm());
                }
            }
            catch (Exception ex)
            {
                Assertions.trap();
            }

        if ((location & LOCATION_FILE) != 0)
        {
            File file = new File(filename);
            // A path that exists but cannot be opened, a directory for example, throws
            // FileNotFoundException to the caller instead of falling through to the URL probe.
            if (file.exists()) // exist ... then use it
            {
                return new LoadStream(new FileInputStream(file), file.getAbsolutePath());
            }
        }

        // Only names containing ':' are tried as URLs. A malformed URL falls through to the null
        // return, but an I/O failure while connecting reaches the caller.
        if (((location & LOCATION_URL) != 0) && (filename.indexOf(':') != -1))
        {
            try
            {
                URL url = new URL(filename);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent", "Examplesoft/20.0");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Keep-Alive", "20");
                connection.setRequestProperty("Connection", "keep-alive");
                InputStream urlstream = connection.getInputStream();
                return new LoadStream(urlstream, url.toExternalForm());
            }
            catch (MalformedURLException mue)
            {
                // not a URL
                Assertions.trap();
            }
        }

        if (logger != null)
            logger.debug("failed to load resource: " + filename);
        return null;
    }

    /**
     * Evaluates the name of a resource.
     *
     * @param directoryName the directory or base URL, may be null
     * @param filename the resource name
     * @return A File or URL or resource name used.
     */
    public static String resourceName(String directoryName, String filename, int location)
    {
        // Same probe order as loadResource, but it returns a name instead of a stream:
        // class-loader and system hits give the resource URL's external form.
        if ((location & LOCATION_CONTEXT_CLASSLOADER) != 0)
            try
            {
                Thread th = Thread.currentThread();
                if (th != null)
                {
                    ClassLoader loader = th.getContextClassLoader();
                    if (loader != null)
                    {
                        URL url = loader.getResource(filename);
                        if (url != null)
                        {
                            Assertions.trap();
                            return url.toExternalForm();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Assertions.trap();
            }

        if ((location & LOCATION_CLASSLOADER) != 0)
            try
            {
                ClassLoader loader = ProcessReport.class.getClassLoader();
                if (loader != null)
                {
                    URL url = loader.getResource(filename);
                    if (url != null)
                    {
                        Assertions.trap();
                        return url.toExternalForm();
                    }
                }
            }
            catch (Exception e)
            {
                Assertions.trap();
            }

        if ((location & LOCATION_SYSTEM) != 0)
            try
            {
                URL url = ClassLoader.getSystemResource(filename);
                if (url != null)
                {
                    Assertions.trap();
                    return url.toExternalForm();
                }
            }
            catch (Exception e)
            {
                Assertions.trap();
            }

        if ((location & LOCATION_FILE) != 0)
        {
            // if no ':", then we've got a file name, not a URL
            if ((filename.indexOf(':') < 2) && ((directoryName == null) || (directoryName.indexOf(':') < 2))) // X:\foo\bar
            {
                File file = new File(filename);
                if (!file.isAbsolute() && (directoryName != null))
                    file = new File(directoryName, filename);
                try
                {
                    // The canonical path is preferred; if computing it throws, the plain absolute
                    // path is returned.
                    return file.getCanonicalPath();
                }
                catch (IOException e)
                {
                    Assertions.trap();
                }
                return file.getAbsolutePath();
            }
        }
        Assertions.trap((location & LOCATION_FILE) != 0);

        if ((location & LOCATION_URL) != 0)
            try
            {
                Assertions.trap();
                URL url;
                // assume that it is a URL spec
                if ((directoryName != null) && (directoryName.length() != 0) && (filename.indexOf(':') <= 1))
                {
                    Assertions.trap();
                    url = new URL(directoryName);
                    url = new URL(url, filename);
                }
                else
                {
                    Assertions.trap();
                    url = new URL(filename);
                }
                Assertions.trap();
                return url.toExternalForm();
            }
            catch (MalformedURLException e)
            {
                // not a URL, return the name unchanged
            }

        // Reached when no probe applies or the URL text is malformed; the input name comes back
        // unchanged.
        return filename;
    }

    /**
     * Register any callbacks specified in the system.properties.
     */
    public static void registerEvsavoCallbacks()
    {
        // Only one class can be named, and an empty or missing value registers nothing.
        final String customCallbackClassName = SystemProperties.Props.getString("callback.class");
        if (TextUtils.isNullOrEmpty(customCallbackClassName))
            return;

        try
        {
            //load the class file and create an instance
            final Class cls = Class.forName(customCallbackClassName);
            final Class[] parTypes = new Class[0];
            final Constructor ct = cls.getConstructor(parTypes);
            final Object[] argList = new Object[0];
            final Object retObj = ct.newInstance(argList);
            // The cast needs the class to implement ReportCallback. A ClassCastException here,
            // like a missing class or a missing public no-argument constructor, is logged as an
            // error and not thrown.
            CallbackRegistry.register((ReportCallback)retObj);
        }
        catch (final Exception e)
        {
            logger.error(String.format("Failed to load custom functions from %s: %s",
                    customCallbackClassName, e.getMessage()), e);
        }
    }


    // Create an IOutputBuilderEngine from the specified class, or return null if it can't.
    public static net.evsavo.format.IOutputBuilderEngine loadCustomOutputBuilders(String outputBuilder)
    {
        try
        {
            if (outputBuilder == null || outputBuilder.length() == 0)
                return null;
            // Null or empty gives null straight away. The name is trimmed before loading, so a
            // blank value becomes "" and ends in the catch with a null result.
            outputBuilder = outputBuilder.trim();
            final Class cls = Class.forName(outputBuilder);
            if (cls == null)
            {
                Assertions.trap();
                logger.warn("Class " + outputBuilder + " not found in classpath. Setting ignored");
                return null;
            }
            // The interface check runs before any instance is created, so a class of the wrong
            // type is never constructed.
            if (!net.evsavo.format.IOutputBuilderEngine.class.isAssignableFrom(cls))
            {
                Assertions.trap();
                logger.warn("Class " + outputBuilder + " does not implement IOutputBuilderEngine. Setting ignored");
                return null;
            }
            final Class[] parTypes = new Class[0];
            final Constructor ct = cls.getConstructor(parTypes);
            final Object[] argList = new Object[0];
            return (net.evsavo.format.IOutputBuilderEngine)ct.newInstance(argList);
        }
        catch (final Exception e)
        {
            // Every loading or construction failure gives null with only a debug log entry.
            logger.debug("Failed to load default Examplesoft custom output builder. Message = " + e.getMessage() + ".");
            return null;
        }
    }

    static public String findOfficeToPdf()
    {
        try
        {
            File officeToPdf;
            // An explicit path from the OfficeToPdf.exe property takes precedence; otherwise
            // OfficeToPDF.exe is looked for in the directory holding the jar that contains
            // JarMarker.
            String filename = SystemProperties.Props.getString("OfficeToPdf.exe");
            if (filename != null && filename.length() != 0)
                officeToPdf = new File(filename);
            else
            {
                File jarFile = new File(JarMarker.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                officeToPdf = new File(jarFile.getParent(), "OfficeToPDF.exe");
            }

            // A missing file gives null and a warning; an existing one gives its canonical path.
            if (!officeToPdf.exists())
            {
                logger.warn("Could not find the file " + officeToPdf.getAbsolutePath() + ". SimpleOutputBuilderEngine turned off");
                return null;
            }

            return officeToPdf.getCanonicalPath();
        }
        catch (Exception e)
        {
            Assertions.trap();
            logger.error("Could not find the file officeToPdf.exe file", e);
            return null;
        }
    }

    public static void registerCustomFunctions()
    {
        final String customFunctionFiles = SystemProperties.Props.getString("function.files");
        if (TextUtils.isNullOrEmpty(customFunctionFiles))
            return;
        // The literal value "none" turns the feature off, just as an empty value does.
        if (customFunctionFiles.equals("none"))
            return;

        // Only the whole value is trimmed, not each name, so "a.B; c.D" yields " c.D" with a
        // leading space, which Class.forName does not find.
        final String[] classNames = splitString(customFunctionFiles.trim(), ";");
        //run through each class specified
        for (String className : classNames)
        {
            try
            {
                //load the class file and create an instance
                final Class cls = Class.forName(className);
                final Class[] parTypes = new Class[0];
                final Constructor ct = cls.getConstructor(parTypes);
                final Object[] argList = new Object[0];
                final Object retObj = ct.newInstance(argList);
                MacroEvaluator.registerCustomFunctions(retObj);
            }
            catch (final Exception e)
            {
                // A failure for one class is logged as a warning and the loop goes on with the
                // remaining names.
                logger.warn(String.format("Failed to load custom functions from %s: %s",
                        className, e.getMessage()));
            }
        }
    }

    /// <summary>
    /// Split the string into substrings by the delimiter. Preserves empty strings unlike String.Split().
    /// </summary>
    private static String[] splitString(String stringToSplit, String delimiter)
    {
        // An empty input gives a zero-length array, not one empty element.
        if (stringToSplit.equals(""))
            return new String[0];

        int iFrom = 0;
        int iRecords = 0;
        while (true)
        {
            // The first pass only counts delimiters; the number of records is that count plus one.
            int iFound = stringToSplit.indexOf( delimiter, iFrom ); // finds the first occurrence of one string within another
            if (iFound == -1)
                break;
            iRecords++;
            iFrom = iFound + delimiter.length();
        }

        iRecords++; // last one

        String[] aRet = new String[iRecords];
        if (iRecords == 1)
        {
            aRet[0] = stringToSplit;
        }
        else
        {
            int iLast = 0;
            iFrom = 0;
            int iFound = 0; iFrom = 0;

            for (int i = 0; i < iRecords; i++)
            {
               // The second pass slices between delimiters: "a;;b" gives ["a", "", "b"], ";a"
               // gives ["", "a"] and "a;" gives ["a", ""].
               iFound = stringToSplit.indexOf( delimiter, iFrom );
               if ( iFound == -1)
               {
                  // The last record starts just after the previous delimiter, which is iLast plus
                  // the delimiter length.
                  aRet[i] = stringToSplit.substring(iLast + delimiter.length(), stringToSplit.length());
                }
               else if ( iFound == 0 )
                {
                    aRet[i] = "";
                }
               else
                {
                  aRet[i] = stringToSplit.substring(iFrom, iFound );
                }
              iLast = iFound;
              iFrom = iFound + delimiter.length();
            }
        }
        return aRet;
    }

    public static void launchDebugger()
    {
    }
}
