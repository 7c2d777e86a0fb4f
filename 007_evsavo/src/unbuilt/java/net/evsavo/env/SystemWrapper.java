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
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import net.evsavo.platform.PlatformFlags;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.util.LicenseException;
import net.evsavo.util.OfficeToPdfBuilder;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Used to wrap all non-standard classes (or ones not supported by all environments (i.e. Compact Framework))
 * in a single location to make it easier to switch for all environments. The latest class libraries will
 * always be used.
 */

@SuppressWarnings("ALL")
public class SystemWrapper {
    private static ResourceBundle resourceBundle = null;

    /**
     * What followes this is filled in when the class is loaded to speed up checks.
     */
    private static int javaMajorVersion = 1;
    private static boolean windowsOs;
    private static Locale locale = null;
    private static boolean localeResolved = false;

    private static Logger logger = Logger.getLogger(SystemWrapper.class);

    static {
        // For "1.x" versions the part after "1." becomes the major version, so "1.6" gives 6. Any
        // value not starting with "1." is taken as 8, which passes every isJava check.
        String ver = System.getProperty("java.specification.version");
        if (!ver.startsWith("1."))
            SystemWrapper.javaMajorVersion = 8;
        else
            SystemWrapper.javaMajorVersion = Integer.parseInt(ver.substring(2));
        ver = System.getProperty("os.name");
        // This is fixed at class load, and isWindows never re-reads os.name.
        SystemWrapper.windowsOs = (ver.toLowerCase().indexOf("windows") != -1);
    }

    /**
     * Opens the document with the default (Windows registry) app. Only supported on Windows and Mac.
     * NOTE: could throw SecurityExceptions (and possibly others).
     */
    public static void LaunchFile(String filename) throws IOException
    {
        /// In Java 1.6 use Desktop.getDesktop().open(file); - because it handles Mac (open) and Windows (rundll32) correctly.
        /// anything older does not have Desktop, but open still works on Mac, and rundll32 works on Windows.
        try {
            // Reflection keeps this class loadable where java.awt.Desktop is missing. Any failure
            // here (missing class, no desktop support, open error) drops to launching a shell
            // command instead.
            Class classDesktop = Class.forName("java.awt.Desktop");
            Method method = classDesktop.getMethod("getDesktop", (Class<?>[])null);
            Object desktop = method.invoke(null, (Object[]) null);
            method = classDesktop.getMethod("open", File.class);
            method.invoke(desktop, new File(filename));
        }
        catch (Exception ex) {
            // Quoting keeps a path with spaces as one argument on the command line.
            if (filename.indexOf(' ') != -1)
                filename = '"' + filename + '"';
            String ver = System.getProperty("os.name");
            if (ver.toLowerCase().indexOf("windows") != -1)
                Runtime.getRuntime().exec ("rundll32 SHELL32.DLL,ShellExec_RunDLL " + filename);
            else
                Runtime.getRuntime().exec ("open " + filename);
        }
    }

    /**
     * Return true if running on Windows, false otherwise.
     *
     * @return True if running on Windows, false otherwise.
     */
    public static boolean isWindows() {
        return windowsOs;
    }

    /**
     * Return true if running on Android, false otherwise.
     *
     * @return True if running on Android, false otherwise.
     */
    public static boolean isAndroid() {
        return PlatformFlags.onAndroid;
    }

    /**
     * Return true if running on Google App Engine, false otherwise.
     *
     * @return True if running on Google App Engine, false otherwise.
     */
    public static boolean isGoogleAppEngine() {
        return PlatformFlags.onGoogleAppEngine;
    }

    /**
     * Used (in .net) to check if Java 1.5 or higher, but now is often used to check if Java 1.6 or higher.
     *
     * @return True if Java 1.6 or higher.
     */
    public static boolean isJava16() {
        return (javaMajorVersion >= 6);
    }

    /**
     * Used (in .net) to check if Java 1.4.1 or higher, but now is often used to check if Java 1.5 or higher.
     *
     * @return True if Java 1.4 or higher.
     */
    public static boolean isJava14() {
        return (javaMajorVersion >= 4);
    }

    /**
     * Used (in .net) to check if It is not Java 1.4.1 or higher, but now is often used to check if NOT Java 1.5 or higher.
     *
     * @return True if NOT Java 1.4 or higher.
     */
    public static boolean isJava13() {
        return (javaMajorVersion < 4);
    }


    /**
     * Java is never J#, but this allows keeping code common.
     *
     * @return NEVER returns true
     */
    public static boolean isJSharp() {
        return false;
    }


    /**
     * Java is never .net, but this allows keeping code common.
     *
     * @return NEVER returns true
     */
    public static boolean isDotNet() {
        return false;
    }

    /**
     * Return the total number of cores (multiprocessors) on the computer.
     *
     * @return Number of processors.
     */
    public static int getNumProcessors() {
        try {
            // If the runtime call fails, one processor is reported.
            return Runtime.getRuntime().availableProcessors();                // only works in Java 1.4+
        }
        catch (Exception e) {
            return 1;
        }
    }

    /**
     * Returns true if log4j has been configured.
     *
     * @return True if logging is configured.
     */
    public static boolean isLog4jConfigured() {
        // Logging counts as configured only when the root logger has at least one appender.
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }


    /**
     * Return the IP address of the current machine.
     */
    public static String getHostAddress() {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            if (addresses.length == 0) {
                Diagnostics.trap(); // can't happen
                return "127.0.0.1";
            }
            // A single address is returned as it is, even when it is loopback.
            if (addresses.length == 1) {
                Diagnostics.trap();
                return addresses[0].getHostAddress();
            }
            // look for the lowest-hash IPv4 address that is not loop back, any-local or multicast.
            InetAddress rtn = null;
            // The smallest hashCode is used only to make the choice the same on every call,
            // whatever order the resolver returns addresses in.
            for (int ind = 0; ind < addresses.length; ind++) {
                if (addresses[ind].isAnyLocalAddress() || addresses[ind].isLoopbackAddress() ||
                    addresses[ind].isMulticastAddress() || !(addresses[ind] instanceof Inet4Address))
                    continue;
                if (rtn == null)
                    rtn = addresses[ind];
                else if (addresses[ind].hashCode() < rtn.hashCode())
                    rtn = addresses[ind];
            }
            if (rtn != null)
                return rtn.getHostAddress();
            // When no usable IPv4 address is found, the first resolved address is used, which may
            // be loopback or IPv6.
            return addresses[0].getHostAddress();
        }
        catch (UnknownHostException e) {                        // failed to get IP address
            Diagnostics.trap();                        // should NEVER happen
            return "127.0.0.1";
        }
    }

    /**
     * Return the name of the current machine.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e) {                        // failed to get the local host
            Diagnostics.trap();                        // should NEVER happen
            return "localhost";
        }
    }

    /**
     * Returns a list of IP addresses for this machine. Could throw SecurityException.
     *
     * @return List of supported IP addresses for this machine.
     */
    public static InetAddress[] getAllHostAddresses() {
        try {
            return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException e) {
            // A resolution failure surfaces as an unchecked LicenseException with code 10, not as
            // UnknownHostException.
            throw new LicenseException(10);
        }
    }


    /**
     * Return the GUID for a machine, filling it in with UNKNOWN (or other defaults).
     */
    public static String getHostGUID() {
        String username = System.getProperty("user.name", "unknown");
        // A domain or path prefix is stripped with either separator, so "DOMAIN\name" and
        // "DOMAIN/name" both become "name". The result has the form "<mac>:<ip>:<user>".
        int pos = username.lastIndexOf('/');
        if (pos != -1)
            username = username.substring(pos + 1);
        pos = username.lastIndexOf('\\');
        if (pos != -1)
            username = username.substring(pos + 1);
        return getHostGUIDNoUsername() + ':' + username;
    }

    /**
     * Return the GUID for a machine, filling it in with UNKNOWN (or other defaults) but without any username.
     */
    public static String getHostGUIDNoUsername() {
        // Twelve zeros stand in when no hardware address is found. Any error while getting it is
        // ignored so reports still run.
        String macAddress = "000000000000";
        try {
            macAddress = getMacAddress();
            if (StringUtil.isNullOrEmpty(macAddress))
                macAddress = "000000000000";
        }
        catch (Exception e) {            // this is us using a mac address - we don't want to STOP reports because we couldn't get it, so we ignore this.
        }

        String ipAddress;               // if not supported throw SecurityException or unknown failed to get IP address.
        try {
            ipAddress = getHostAddress();
        }
        catch (Exception e) {
            Diagnostics.trap();        // should NEVER happen
            ipAddress = "0.0.0.0";
        }
        return macAddress + ':' + ipAddress;
    }

    /**
     * Return the MAC address for this machine, null if it cannot find one.
     *
     * @return The MAC address for this machine.
     * @throws SocketException      Failed for some reason.
     * @throws UnknownHostException Failed to access network cards.
     */
    public static String getMacAddress() throws UnknownHostException, SocketException {
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

        ArrayList<String> arr = new ArrayList<String>();
        for (NetworkInterface netIf : Collections.list(nets)) {
            byte[] bytes = netIf.getHardwareAddress();
            // Interfaces with no hardware address, such as loopback, are skipped.
            if (bytes != null && bytes.length > 0)
                arr.add(StringUtil.toHex(bytes));
        }
        if (arr.size() == 0)
            return null;

        // Sorting as strings and taking the last entry picks the same interface on every call,
        // regardless of enumeration order.
        Collections.sort(arr);

        // return the largest value - this is deterministic, but does NOT go by type (yet) - should be 'good enough'.
        return arr.get(arr.size()-1);
    }

    /**
     * The older form of getHostGUID (only for use with OLD keys).
     *
     * @return Old generated Host GUID
     */
    public static String oldGetHostGUID() {
        try {
            // Keys were made from this value, so it stays as it is: the MAC alone, or the IP
            // address when no MAC is found, with no ':' separators added.
            String macAddress = getMacAddress();
            if (!StringUtil.isNullOrEmpty(macAddress))
                return macAddress;
        }
        catch (Exception e) {
        }
        return getHostAddress();                                // if not supported throw SecurityException.
    }


    /**
     * Return the cause of the Exception.
     *
     * @param ex Exception to get cause of.
     * @return Cause of the exception (null - if not cause).
     */
    public static Throwable getExceptionCause(Throwable ex) {
        return ex.getCause();
    }

    /**
     * Return the stack trace of the exception as an array of Strings.
     *
     * @param ex The exception to get the stack trace of.
     * @return The stack trace as an array of Strings.
     */
    public static String[] getExceptionStackTrace(Throwable ex) {
        String[] ret = new String[ex.getStackTrace().length];
        // There is one string per frame, top of stack first, in StackTraceElement.toString form.
        for (int i = 0; i < ex.getStackTrace().length; i++) {
            ret[i] = ex.getStackTrace()[i].toString();
        }
        return ret;
    }


    /**
     * Return true if this is a Number (vs. a String or other type).
     *
     * @param o Object to check
     * @return True if this is type Number.
     */
    public static boolean instanceOfNumber(Object o) {
        return o instanceof Number;
    }


    //----------------------------------------------------------------------------------------------
    //------------------------------------- resources/files ---------------------------------------
    //----------------------------------------------------------------------------------------------

    /**
     * Return the value of a resource (for text), the same as in java.
     *
     * @param key Lookup key ("$" in .net means Java value ".java").
     * @return Value loaded from resource.
     */
    public static String getResourceFromBundle(String key) {
        // A key ending in ".$" maps to the same key ending in ".java", e.g. "err.$" becomes
        // "err.java".
        if (key.endsWith(".$"))
            key = key.substring(0,key.length() -2) + ".java";
        if (resourceBundle == null)
        {
            // The locale is looked up once, even when it comes back null. The bundle is then
            // cached for the life of the class, so later changes to system.locale have no effect.
            if (!localeResolved)
            {
                locale =  EvsavoReports.loadLocale("system.locale");
                localeResolved = true;
            }
            if (locale == null)
                resourceBundle = ResourceBundle.getBundle("resources.resources");
            else
                resourceBundle = ResourceBundle.getBundle("resources.resources", locale);
        }
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return resourceBundle.getString(key);
    }


    /**
     * Load a file from a resource.
     * <p/>
     * This will try all requested locations until it finds the resource.
     * <p/>
     * filename should be relative to the jar file ('/net/evsavo/imgs/xxx.png') or fully qualified. If this
     * is a Windows path, it needs to be fully qualified starting with "c:/" or "file:/c:/".
     *
     * @param filename Filename to load (fully qualified or filename relative to where ever merge software or reports are located).
     * @param location What location(s) to try to load the file. NOTE: is 'or'ed (summed) to get all locations.
     * @return The loaded resource, null if it was not found.
     * @throws IOException If the file or URL cannot be opened.
     */
    public static LoadStream loadResource(String filename, int location) throws IOException {
        // Locations are tried in a fixed order (context class loader, this library's class loader,
        // system class loader, file system, URL), and the first hit wins. For the three
        // class-loader steps, any exception is swallowed and the next location is tried.
        if ((location & LOC_CONTEXT_CLASSLOADER) != 0)
            try {
                Thread th = Thread.currentThread();
                if (th != null) {
                    ClassLoader loader = th.getContextClassLoader();
                    if (loader != null) {
                        InputStream is = loader.getResourceAsStream(filename);
                        if (is != null) {
                            // The name stored with the stream depends on the source: the name as
                            // given for class-loader hits, the URL's external form for system and
                            // URL hits, and the absolute path for files.
                            return new LoadStream(is, filename);
                        }
                    }
                }
            }
            catch (Exception ex)            // in case of security exceptions or any other error
            {
                Diagnostics.trap();
            }
        if ((location & LOC_CLASSLOADER) != 0)
            try {
                ClassLoader loader = ProcessReport.class.getClassLoader();
                if (loader != null) {
                    InputStream is = loader.getResourceAsStream(filename);
                    if (is != null) {
                        return new LoadStream(is, filename);
                    }
                }
            }
            catch (Exception ex)            // in case of security exceptions or any other error
            {
                Diagnostics.trap();
            }
        if ((location & LOC_SYSTEM) != 0)
            try {
                URL url = ClassLoader.getSystemResource(filename);
                if (url != null) {
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("User-Agent","Mozilla/4.0");
                    connection.setRequestProperty("Accept","*/*");
                    connection.setRequestProperty("Keep-Alive","20");
                    connection.setRequestProperty("Connection","keep-alive");
                    return new LoadStream(connection.getInputStream(), url.toExternalForm());
                }
            }
            catch (Exception ex)                            // in case of security exceptions or any other error
            {
                Diagnostics.trap();
            }
        // Unlike the class-loader steps, a file that exists but cannot be opened throws
        // IOException to the caller instead of moving on.
        if ((location & LOC_FILE) != 0) {
            File file = new File(filename);
            if (file.exists())
                return new LoadStream(new FileInputStream(file), file.getAbsolutePath());
        }
        // Only names containing ':' are tried as URLs. A malformed URL falls through to the null
        // return, but a connection or read failure throws IOException.
        if ((location & LOC_URL) != 0 && filename.indexOf(':') != -1)
            try {
                URL url = new URL(filename);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent","Mozilla/4.0");
                connection.setRequestProperty("Accept","*/*");
                connection.setRequestProperty("Keep-Alive","20");
                connection.setRequestProperty("Connection","keep-alive");
                return new LoadStream(connection.getInputStream(), url.toExternalForm());
            }
            catch (MalformedURLException mue) {
                Diagnostics.trap();                    // this is ok - not a URL
            }
        // A null return after logging means no enabled location had the resource, and callers must
        // check for it.
        if (logger != null)
            logger.error("failed to load resource: " + filename);
        return null;
    }


    /**
     * Returns what the name should be so if the name is queried for the file later it will match. This is an absolute name that can be used to re-load the resource later.
     *
     * @param directoryName Directory of current resource - null if ..
     * @param filename      Filename or URL of resource.
     * @param location      What location(s) to try to load the file. NOTE: is 'or'ed (summed) to get all locations.
     * @return Fully qualified name.
     */
    public static String resourceName(String directoryName, String filename, int location) {
        // This probes the same locations in the same order as loadResource, so the name returned
        // here points at the copy loadResource would open.
        if ((location & LOC_CONTEXT_CLASSLOADER) != 0)
            try {
                Thread th = Thread.currentThread();
                if (th != null) {
                    ClassLoader loader = th.getContextClassLoader();
                    if (loader != null) {
                        URL url = loader.getResource(filename);
                        if (url != null) {
                            Diagnostics.trap();
                            return url.toExternalForm();
                        }
                    }
                }
            }
            catch (Exception e)            // in case of security exceptions or any other error
            {
                Diagnostics.trap();
            }
        if ((location & LOC_CLASSLOADER) != 0)
            try {
                ClassLoader loader = ProcessReport.class.getClassLoader();
                if (loader != null) {
                    URL url = loader.getResource(filename);
                    if (url != null) {
                        Diagnostics.trap();
                        return url.toExternalForm();
                    }
                }
            }
            catch (Exception e)                            // in case of security exceptions or any other error
            {
                Diagnostics.trap();
            }

        if ((location & LOC_SYSTEM) != 0)
            try {
                URL url = ClassLoader.getSystemResource(filename);
                if (url != null) {
                    Diagnostics.trap();
                    return url.toExternalForm();
                }
            }
            catch (Exception e)                            // in case of security exceptions or any other error
            {
                Diagnostics.trap();
            }

        if ((location & LOC_FILE) != 0 && filename.indexOf(':') < 2 && (directoryName == null || directoryName.indexOf(':') < 2)) {
            File file = new File(filename);
            // A relative filename is resolved against directoryName, while an absolute one ignores
            // it.
            if (!file.isAbsolute() && directoryName != null)
                file = new File(directoryName, filename);
            try {
                // The canonical form makes "a/../b.png" and "b.png" in the same folder give the
                // same name, so a later lookup matches.
                return file.getCanonicalPath();
            }
            catch (IOException e) {
                Diagnostics.trap();                        // should never happen
                return file.getAbsolutePath();
            }
        }
        Diagnostics.assertTrue((location & LOC_FILE) != 0);
        if ((location & LOC_URL) != 0) {
            try {
                Diagnostics.trap();
                URL url;
                if (directoryName == null || directoryName.length() == 0 || filename.indexOf(':') > 1) {
                    Diagnostics.trap();
                    url = new URL(filename);
                }
                else {
                    Diagnostics.trap();
                    url = new URL(directoryName);
                    url = new URL(url, filename);
                }
                Diagnostics.trap();
                return url.toExternalForm();
            }
            catch (MalformedURLException e) {
                // by definition, this is a fully qualified file.
            }
        }
        // This is reached when no enabled location produced a name or the URL could not be formed,
        // and the name is returned unchanged.
        return filename;
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------- custom libraries ---------------------------------------
    //----------------------------------------------------------------------------------------------

    /**
     * If present, will load a library of custom functions that self-register.
     */
    public static void registerCustomFunctions() {
        try {
            String assm = "EvsavoCustom.EvsavoCustomFunctions";
            // The class needs a public no-argument constructor. If the class is absent or fails to
            // construct, that is logged at info level and no functions are registered.
            Object customFunctions = Class.forName(assm).getConstructor((Class<?>[]) null).newInstance((Object[]) null);
            net.evsavo.util.macro.MacroEvaluator.registerCustomFunctions(customFunctions);
        }
        catch (Exception e) {
            logger.info("EvsavoCustomFunctions not found", e);
        }
    }

    /**
     * If present, will load a library of custom callbacks that self-register.
     */
    public static void registerEvsavoCallbacks() {
        try {
            String assm = "EvsavoCallback.EvsavoCustomCallbacks";
            Object customFunctions = Class.forName(assm).getConstructor((Class<?>[]) null).newInstance((Object[]) null);
            // Only the class is passed to the registry, and the instance just created is
            // discarded.
            net.evsavo.util.callback.CallbackRegistry.register(customFunctions.getClass());
        }
        catch (Exception e) {
            logger.info("custom callback library load failed: " + e.getLocalizedMessage());
        }
    }


    /**
     * Loads the Output Builder that allows the user to over ride the default with their own version of an Output Builder.
     *
     * @return an object instantiation of the customer's version of the Output Builder, null if none or it failed to load.
     */
    @SuppressWarnings("unchecked")
    public static IOutputBuilderEngine loadCustomOutputBuilders()
    {
        String outputBuilder = "";
        try {
            // A missing or empty output.builder property means no custom builder.
            outputBuilder = EvsavoReports.getProperty("output.builder");
            if (outputBuilder == null || outputBuilder.length() == 0)
                return null;
            outputBuilder = outputBuilder.trim();
            Class cls  = Class.forName(outputBuilder);
            if (cls == null)
            {
                Diagnostics.trap();
                logger.warn("Class " + outputBuilder
                + " not found in classpath. Setting ignored");
                return null;
            }
            // The named class must implement IOutputBuilderEngine and have a public no-argument
            // constructor. Any failure is logged and null is returned.
            if (!IOutputBuilderEngine.class.isAssignableFrom(cls))
            {
                Diagnostics.trap();
                logger.warn("Class " + outputBuilder
                + " does not implement IOutputBuilderEngine. Setting ignored");
                return null;
            }
            Class[] parTypes = new Class[] {};
            Constructor ct  = cls.getConstructor(parTypes);
            Object[] argList = new Object[] {};
            return (IOutputBuilderEngine)ct.newInstance(argList);
        }
        catch (Exception e) {
            Diagnostics.trap();
            logger.error(
              "Failed to load default Evsavo custom output builder. " +
              "Message = " + e.getMessage() + ".");
        }
        return null;
    }


    /**
     * Looks for the OfficeToPdf.exe file and returns the full-path of OfficeToPdf.exe or null if the file
     * was not found.
     *
     * @return the full path of the OfficeToPdf.exe file
     */
    public static String findOfficeToPdf()
    {
        try
        {
            String filename = EvsavoReports.getProperty("OfficeToPdf.exe");
            File officeToPdf;
            if (filename == null || filename.length() == 0)
            {
                // Without an OfficeToPdf.exe property, the executable is looked for in the
                // directory holding the jar or folder OfficeToPdfBuilder was loaded from. Going
                // through toURI decodes escapes such as %20 in the path.
                File jarFile = new File(OfficeToPdfBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                officeToPdf = new File(jarFile.getParent(), "OfficeToPDF.exe");
            } else
                officeToPdf = new File(filename);

            // A missing file gives null after a warning.
            if (!officeToPdf.exists())
            {
                logger.warn("Could not find the file " + officeToPdf.getAbsolutePath() + ". SimpleOutputBuilderEngine turned off");
                return null;
            }
            return officeToPdf.getCanonicalPath();
        } catch (Exception e)
        {
            Diagnostics.trap();
            logger.warn("Could not find the file officeToPdf.exe file", e);
        }
        return null;
    }


    /**
     * Loads the custom functions files that allow the user to over ride the default with their own
     * version of the functions.
     */
    @SuppressWarnings("unchecked")
    public static void loadUserCustomFunctions()
    {
        String customFunctionFiles = null;
        customFunctionFiles = EvsavoReports.getProperty(
        "function.files");
        // A value of "none" or an empty value disables custom function loading.
        if (   customFunctionFiles == null
            || customFunctionFiles.equals("none")
            || customFunctionFiles.equals(""))
            return;
        // Entries are ';'-separated class names and are not trimmed one by one, so a space after
        // ';' becomes part of the name.
        String[] classNames = splitString(customFunctionFiles.trim(), ";");
        for (int i = 0; i < classNames.length; i++)
        {
            // Each class loads on its own. A failure skips only that entry and is logged at debug
            // level only.
            try {
                Class cls  = Class.forName(classNames[i]);
                Class[] parTypes = new Class[] {};
                Constructor ct  = cls.getConstructor(parTypes);
                Object[] argList = new Object[] {};
                Object retObj = ct.newInstance(argList);
                net.evsavo.util.macro.MacroEvaluator.registerCustomFunctions(retObj);
            }
            catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                      "Failed to load default Evsavo custom functions. " +
                      "Message = " + e.getMessage() + ".");
                }
            }
        }
    }

    /**
     * Splits a string into an array of string using a marker to mark the split locations.
     *
     * @param stringToSplit the string to split
     * @param delimiter the delimiter to find
     * @return the array of strings
     */
    private static String[] splitString(String stringToSplit, String delimiter)
    {
        // An empty string gives an empty array, not one empty entry.
        if (stringToSplit.equals(""))
            return new String[0];
        int iFrom   = 0;
        int iFound  = 0;
        int iRecords   = 0;

        // The first pass counts delimiters so the array is sized exactly: n delimiters give n+1
        // entries.
        while ((iFound = stringToSplit.indexOf(delimiter, iFrom)) != -1)
        {
            iRecords++;
            iFrom = iFound + delimiter.length();
        }
        iRecords++;
        String[] aRet = new String[iRecords];
        if (iRecords == 1)
            aRet[0] = stringToSplit;
        else
        {
            int iLast   = 0;
            iFrom   = 0;
            iFound  = 0;
            // Empty fields are kept, so "a;;b" gives ["a", "", "b"] and "a;" gives ["a", ""].
            for (int i = 0; i < iRecords; i++)
            {
                iFound = stringToSplit.indexOf(delimiter, iFrom);
                if (iFound == -1)
                    aRet[i] = stringToSplit.substring(iLast + delimiter.length(), stringToSplit.length());
                else if (iFound == 0)
                    aRet[i] = "";
                else
                    aRet[i] = stringToSplit.substring(iFrom, iFound);
                // iLast holds the previous delimiter position, so the final field starts just past
                // it once no more delimiters are found.
                iLast = iFound;
                iFrom = iFound + delimiter.length();
            }

        }
        return aRet;
    }

    /**
     * Does nothing in Java.
     */
    public static void launchDebugger() {
    }


    /**
     * These are bit flags for loadResource and resourceName, combined with '|'.
     */
    public static final int LOC_CONTEXT_CLASSLOADER = (1 << 0);
    public static final int LOC_CLASSLOADER = (1 << 1);

    public static final int LOC_SYSTEM = (1 << 2);
    public static final int LOC_FILE = (1 << 3);
    public static final int LOC_URL = (1 << 4);
    /**
     * This flag is not part of LOC_ALL.
     */
    public static final int LOC_RESERVED_32 = (1 << 5);

    public static final int LOC_ALL = (LOC_CONTEXT_CLASSLOADER | LOC_CLASSLOADER | LOC_SYSTEM | LOC_FILE | LOC_URL);
}
