package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import net.evsavo.config.AppSettings;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.util.LicenseException;
import net.evsavo.util.OfficeToPdfEngine;
import net.evsavo.util.callback.ApproveSelectCallback;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

public class SystemWrapper {
    /**
     * resources for the exception messages and console messages (English unless localized to some other
     * language). Do not use this directly - use getResourceFromBundle.
     */
    private static ResourceBundle resourceBundle = null;
    
    /**
     * the minor version of java (1.x) that we are running under; 8 for any version not starting with 1.
     */
    private static int javaVersion = 1;
    
    /**
     * are we on windows.
     */
    private static boolean windows;

    /**
     * the current locale (of the system.locale property).
     */
    private static Locale locale = null;
    
    /**
     * if true, we have loaded the locale (if it is null after that, we just don't have the locale).
     */
    private static boolean localeLoaded = false;

    // Cache the methods used to read mac address from NetworkInterface.
    private static Method getByInetAddressMethod;
    /**
     * Both fields are null below Java 1.6 or when the lookup failed. If only the second lookup
     * failed, getByInetAddressMethod is set while this one stays null.
     */
    private static Method getHardwareAddressMethod;

    /**
     * our log file system.
     */
    private static Logger log = Logger.getLogger(SystemWrapper.class);

    /**
     * load using the current thread's context classloader.
     */
    public static final int contextLoaderFlag = 1;

    /**
     * load using the classloader of the report classes.
     */
    public static final int classLoaderFlag = 2;

    /**
     * load using the system classloader.
     */
    public static final int systemLoaderFlag = 4;

    /**
     * load as a file.
     */
    public static final int fileFlag = 8;

    /**
     * load as a URL.
     */
    public static final int urlFlag = 16;

    /**
     * a flag bit not checked by the loaders here.
     */
    public static final int reservedFlag = 32;

    /**
     * all of the loader flags combined.
     */
    public static final int allLoaderFlags = 31;

    static {
        // Maps "1.6" to 6 and "1.8" to 8 by parsing the digits after "1."; a version string that
        // does not start with "1.", such as "9" or "17", is treated as 8.
        String vr = System.getProperty("java.specification.version");
        if (!vr.startsWith("1."))
            javaVersion = 8;
        else
            javaVersion = Integer.parseInt(vr.substring(2));
        windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

        // This must come after javaVersion is set above. The log field is declared earlier, so it
        // is already set when the warning below runs. The reflective lookup keeps this class
        // loadable on runtimes without NetworkInterface.
        if (isJava16()) {
            try {
                Class niClass = Class.forName("java.net.NetworkInterface");
                getByInetAddressMethod = niClass.getMethod("getByInetAddress", new Class[]{InetAddress.class});
                getHardwareAddressMethod = niClass.getMethod("getHardwareAddress", null);
            }
            catch (Exception ex) {
                log.warn("Could not call NetworkInterface - exception: ", ex);
            }
        }
    }

    /**
     * Launch a file as an application.
     *
     * @param path - absolute path to the file to launch.
     * @throws java.io.IOException if file not found.
     */
    public static void LaunchFile(String path) throws java.io.IOException {
        // Desktop is reached through reflection so this class has no direct link to it. Any
        // failure, such as a headless or unsupported desktop, falls back to an OS command.
        try {
            Class cDesktop = Class.forName("java.awt.Desktop");
            Object desktop = cDesktop.getMethod("getDesktop", null).invoke(null, null);
            Method openMethod = cDesktop.getMethod("open", File.class);
            openMethod.invoke(desktop, new File(path));
        }  catch (Exception ex) {
            // no java.awt.Desktop - launch it through the OS
            if (path.indexOf(' ') != -1)
                path = '\"' + path + '\"';
            String os = System.getProperty("os.name").toLowerCase();
            if (os.indexOf("windows") != -1)
                Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL " + path);
            else
                Runtime.getRuntime().exec("open " + path);
        }
    }

    /**
     * Determine if we are running on windows or some other OS.
     *
     * @return true if windows; false otherwise (mac or linux).
     */
    public static boolean isWindows() {
        return windows;
    }

    /**
     * Determine if we need special code for Android.
     *
     * @return true if Android; false otherwise (any other system).
     */
    public static boolean isAndroid() {
        return AppSettings.verboseMode;
    }

    /**
     * Determine if we need special code for Google AppEngine.
     *
     * @return true if GoogleAppEngine; false otherwise (any other system).
     */
    public static boolean isGoogleAppEngine() {
        return System.getProperty("com.google.appengine.runtime.environment") != null;
    }

    /**
     * Determine if we are running under Java 1.6 or greater.
     *
     * @return true if java 1.6 or greater; false otherwise.
     */
    public static boolean isJava16() {
        return (javaVersion >= 6);
    }

    /**
     * Determine if we are running under Java 1.4 or greater.
     *
     * @return true if java 1.4 or greater; false otherwise.
     */
    public static boolean isJava14() {
        return (javaVersion >= 4);
    }

    /**
     * Determine if we are running under a Java before 1.4.
     *
     * @return true if java 1.3 or earlier; false otherwise.
     */
    public static boolean isJava13() {
        return (javaVersion < 4);
    }

    /**
     * Determine if we are running under Jsharp.
     *
     * @return true if Jsharp.
     */
    public static boolean isJSharp() {
        return false;
    }

    /**
     * Determine if we .NET or Java version of this application.
     *
     * @return true if in .NET, false if in Java.
     */
    public static boolean isDotNet() {
        return false;
    }

    /**
     * Figure out how many processors/CPUs/cores are available to parallelize on.
     *
     * @return how many processors (1 if it cannot be determined).
     */
    public static int getNumProcessors() {
        // Starts at 1 so a failing call still leaves a usable count.
        int numProcessors = 1;
        try {
            numProcessors = Runtime.getRuntime().availableProcessors();
        }
        catch (Exception ex) {
        }
        return numProcessors;
    }

    /**
     * did the client app set up log4j logging.
     *
     * @return true if log4j is setup & logging.
     */
    public static boolean isLog4jConfigured() {
        // True only when the root logger has at least one appender; appenders on child loggers
        // alone do not count.
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }

    /**
     * The best (most likely unique) host address. The IPV4 address with the lowest hash code that is not
     * INADDR_ANY, loopback or multicast.
     * @return the host address.
     */
    public static String getHostAddress() {
        try {
            InetAddress[] all = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            if (all.length == 0) {
                Diagnostics.report();
                return "127.0.0.1";
            }

            // A single address is returned as is, even if it is loopback or IPv6; the filtering
            // below only applies with two or more.
            if (all.length == 1) {
                Diagnostics.report();
                return all[0].getHostAddress();
            }

            InetAddress best = null;
            for (int ii = 0; ii < all.length; ii++) {
                if ((all[ii].isAnyLocalAddress()) || (all[ii].isLoopbackAddress()) || (all[ii].isMulticastAddress()))
                    continue;
                if (!(all[ii] instanceof Inet4Address))
                    continue;
                if (best == null) {
                    best = all[ii];
                    continue;
                }
                if (all[ii].hashCode() < best.hashCode())
                    best = all[ii];
            }

            if (best != null)
                return best.getHostAddress();

            Diagnostics.report();
            // Reached when every address is wildcard, loopback, multicast or not IPv4, so the
            // result may be one of those.
            return all[0].getHostAddress();     // just go with the first one
        }
        catch (UnknownHostException ex) {
            // fall back to the loopback address
            Diagnostics.report();
            return "127.0.0.1";
        }
    }

    /**
     * The current hostname
     * @return the canonical host name, or localhost if it cannot be determined.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException ex) {
            Diagnostics.report();
            return "localhost";
        }
    }

    /**
     * Return all the possible host addresses for this computer.
     *
     * @return the array of addresses.
     */
    public static InetAddress[] getAllHostAddresses() {
        try {
            return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException ex) {
            // A failed lookup surfaces as an unchecked LicenseException, unlike the fallbacks in
            // getHostAddress and getHostName.
            throw new LicenseException(10);
        }
    }

    /**
     * A GUID for this computer made of the mac address, the ip address and the user name.
     *
     * @return string describing the id.
     */
    public static String getHostGUID() {
        String user = System.getProperty("user.name", "unknown");
        // keep only the part after the last path separator
        int ind = user.lastIndexOf('/');
        if (ind != -1)
            user = user.substring(ind + 1);
        ind = user.lastIndexOf('\\');
        if (ind != -1)
            user = user.substring(ind + 1);
        return getHostGUIDNoUsername() + ":" + user;
    }

    public static String getHostGUIDNoUsername() {
        String macAddress = "000000000000";
        // Any failure here is swallowed and leaves the default mac string. That includes no
        // interface for the local address and a null Method. The result is always "<mac
        // hex>:<ip>".
        try {
            if (getByInetAddressMethod != null) {
                InetAddress ip = InetAddress.getLocalHost();

                Object i = getByInetAddressMethod.invoke(null, new Object[]{ip});
                byte[] mac = (byte[]) getHardwareAddressMethod.invoke(i, null);
                if (mac != null && mac.length > 0) {
                    StringBuffer macAdExp = new StringBuffer();
                    for (int ndx = 0; ndx < mac.length; ++ndx) {
                        // Masking with 0xFF stops sign extension, so byte -1 gives "ff", not
                        // "ffffffff". Byte 0x0a gives "a" and is padded to "0a", keeping two
                        // digits per byte: {0x00,0x1a,0xff} gives "001aff".
                        String mre = Integer.toHexString(mac[ndx] & 0xFF);
                        if (mre.length() >= 2)
                            macAdExp.append(mre);
                        else
                            macAdExp.append('0').append(mre);
                    }
                    macAddress = macAdExp.toString();
                }
            }
        }
        catch (Exception ex) {
        }

        String addr = "0.0.0.0";
        try {
            // getHostAddress catches only UnknownHostException; this catch covers anything else so
            // the GUID still gets an address part.
            addr = getHostAddress();
        }
        catch (Exception ex) {
            Diagnostics.report();
        }
        return macAddress + ":" + addr;
    }

    /**
     * A limited backup in case the new one doesn't work.
     * A GUID for this computer - either the Mac address or IP address.
     *
     * @return string describing the id.
     */
    public static String oldGetHostGUID() {
        // Returns the mac hex alone when it can be read and the IP alone otherwise, so its result
        // has neither the "mac:ip" nor the ":user" form.
        try {
            if (getByInetAddressMethod != null) {
                InetAddress ip = InetAddress.getLocalHost();

                Object i = getByInetAddressMethod.invoke(null, new Object[]{ip});
                byte[] mac = (byte[]) getHardwareAddressMethod.invoke(i, null);
                if (mac != null && mac.length > 0) {
                    StringBuffer macAdExp = new StringBuffer();
                    for (int ndx = 0; ndx < mac.length; ++ndx) {
                        String mre = Integer.toHexString(mac[ndx] & 0xFF);
                        if (mre.length() >= 2)
                            macAdExp.append(mre);
                        else
                            macAdExp.append('0').append(mre);
                    }
                    return macAdExp.toString();
                }
            }
        }
        catch (Exception ex) {
        }

        return getHostAddress();
    }

    /**
     * Get the 'cause' from a throwable.
     * 
     * @param ex the exception which might be a nested throwable.
     */
    public static Throwable getExceptionCause(Throwable ex) {
        // A null ex throws; a throwable with no cause gives null.
        return ex.getCause();
    }

    /**
     * Get the stack trace of an exception.
     *
     * @param ex the exception to get the stack trace for.
     * @return each stack frame as a string.
     */
    public static String[] getExceptionStackTrace(Throwable ex) {
        // One string per frame, in getStackTrace order, top frame first.
        String[] stack = new String[ex.getStackTrace().length];
        for (int ii = 0; ii < ex.getStackTrace().length; ii++)
            stack[ii] = ex.getStackTrace()[ii].toString();
        return stack;
    }

    /**
     * Determine if an object is a Number.
     *
     * @param obj the object to check.
     * @return true if it is a Number; false otherwise.
     */
    public static boolean instanceOfNumber(Object obj) {
        return (obj instanceof Number);
    }

    /**
     * Get a string from the resource bundle. The bundle (and the system.locale locale) is loaded on the first call
     * and reused after that.
     *
     * @return the resource from the current resource property file.
     */
    public static String getResourceFromBundle(String tag) {
        // A ".$" suffix is rewritten, so "x.$" looks up "x.java".
        if (tag.endsWith(".$")) {
            // map a ".$" suffix to ".java"
            tag = tag.substring(0, tag.length() - 2) + ".java";
        }

        // The bundle is built once and kept. localeLoaded stops a null locale from being looked up
        // again. A key the bundle lacks makes getString throw MissingResourceException.
        if (resourceBundle == null) {
            if (!localeLoaded) {
                locale = EvsavoReports.loadLocale("system.locale");
                localeLoaded = true;
            }
            if (locale == null)
                resourceBundle = ResourceBundle.getBundle("resources.resources");
            else
                resourceBundle = ResourceBundle.getBundle("resources.resources", locale);
        }

        return resourceBundle.getString(tag);
    }

    /**
     * load a resource using the various classloaders, as a file, or as a URL.
     *
     * @param name     the full (file/url) name of the thing to load.
     * @param location bit flags - any of the loaders flags.
     * @return null on error; the loaded object if not (most likely will be an image).
     * @throws IOException on file IO error
     */
    public static LoadStream loadResource(String name, int location) throws IOException {
        // load with the current thread classloader
        if ((location & contextLoaderFlag) != 0) {
            // Sources are tried in the fixed order context, report classes, system, file, URL, and
            // the first hit wins whatever the bit order. Location 12 tries only the system loader,
            // then the file. reservedFlag is never checked.
            try {
                Thread cur = Thread.currentThread();
                if (cur != null) {
                    ClassLoader cl = cur.getContextClassLoader();
                    if (cl != null) {
                        InputStream srcStrm = cl.getResourceAsStream(name);
                        // A null stream means not found on this loader, so the search moves on to
                        // the next enabled source. An exception is reported and also falls
                        // through.
                        if (srcStrm != null)
                            return new LoadStream(srcStrm, name);
                    }
                }
            }
            catch (Exception ex) {
                Diagnostics.report();
            }
        }
        // load with the classloader of the report classes
        if ((location & classLoaderFlag) != 0) {
            try {
                ClassLoader cl = ProcessReport.class.getClassLoader();
                if (cl != null) {
                    InputStream srcStrm = cl.getResourceAsStream(name);
                    if (srcStrm != null)
                        return new LoadStream(srcStrm, name);
                }
            }
            catch (Exception ex) {
                Diagnostics.report();
            }
        }
        // load with the default classloader
        if ((location & systemLoaderFlag) != 0) {
            try {
                URL url = ClassLoader.getSystemResource(name);
                if (url != null) {
                    // The system resource is opened as a URL connection with browser-like request
                    // headers. The name handed back is the URL's external form, not the name
                    // passed in.
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/4.0");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Keep-Alive", "20");
                    connection.setRequestProperty("Connection", "keep-alive");
                    return new LoadStream(connection.getInputStream(), url.toExternalForm());
                }
            }
            catch (Exception ex) {
                Diagnostics.report();
            }
        }
        if ((location & fileFlag) != 0) {
            File chk = new File(name);
            // A file that exists but cannot be opened throws out of this method from
            // FileInputStream instead of falling through to the URL attempt.
            if (chk.exists())
                return new LoadStream(new FileInputStream(chk), chk.getAbsolutePath());
        }
        // now try as a URL
        if ((location & urlFlag) != 0) {
            // Only names containing ':' are tried as URLs. Only MalformedURLException is caught,
            // so an IOException from opening the connection reaches the caller.
            if (name.indexOf(':') != -1) {
                try {
                    // treat this as a URL
                    URL url = new URL(name);
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/4.0");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Keep-Alive", "20");
                    connection.setRequestProperty("Connection", "keep-alive");
                    return new LoadStream(connection.getInputStream(), url.toExternalForm());
                }

                catch (MalformedURLException e) {

                    Diagnostics.report();
                } // if URL wrong
            } // if colon in url
        } // look as URL
        // Every enabled source missed or failed; a plain miss gives null, not an exception.
        if (log != null)
            log.error("failed to load resource: " + name);
        return null;

    }

    /**
     * get the full name of a resource given its relative, context, or raw name.
     *
     * @param context  given prefix (typically the parent folder) we must append to the name (as a URL or filename prefix).
     * @param name     the full (file/url) name of the thing to load.
     * @param location bit flags - any of the loaders flags.
     * @return the full name; the passed in name if it could not be resolved.
     */
    public static String resourceName(String context, String name, int location) {
        // all of the relative paths can be accessed using the current thread classloader
        if ((location & contextLoaderFlag) != 0) {
            // Same source order as loadResource, but the resource is only located, not opened; a
            // hit returns its external form.
            try {
                Thread cur = Thread.currentThread();
                if (cur != null) {
                    ClassLoader cl = cur.getContextClassLoader();
                    if (cl != null) {
                        URL url = cl.getResource(name);
                        if (url != null) {
                            Diagnostics.report();
                            return url.toExternalForm();
                        }
                    }
                }
            }
            catch (Exception ex) {
                Diagnostics.report();
            }
        }
        // load with the classloader of the report classes
        if ((location & classLoaderFlag) != 0) {
            try {
                ClassLoader cl = ProcessReport.class.getClassLoader();
                if (cl != null) {
                    URL url = cl.getResource(name);
                    if (url != null) {
                        Diagnostics.report();
                        return url.toExternalForm();
                    }
                }
            }
            catch (Exception ex) {
                Diagnostics.report();
            }
        }
        // load with the default classloader
        if ((location & systemLoaderFlag) != 0) {
            try {
                URL url = ClassLoader.getSystemResource(name);
                if (url != null) {
                    Diagnostics.report();
                    return url.toExternalForm();
                }
            }
            catch (Exception ex) {
                Diagnostics.report();
            }
        }
        // a colon past the second char means a URL rather than a drive letter
        if (((location & fileFlag) != 0) && ((name.indexOf(':') < 2) && ((context == null) || (context.indexOf(':') < 2)))) {
            File chk = new File(name);
            // A relative name is placed under context; an absolute name ignores context.
            if ((!chk.isAbsolute()) && (context != null))
                chk = new File(context, name);
            try {
                return chk.getCanonicalPath();
            }
            catch (IOException ex) {
                Diagnostics.report();
                // When canonicalizing fails on I/O, the absolute, non-canonical path is returned.
                return chk.getAbsolutePath();
            }
        }
        Diagnostics.report((location & fileFlag) != 0);
        // now try as a URL
        if ((location & urlFlag) != 0) {
            try {
                Diagnostics.report();
                URL url;
                if ((context == null) || (context.length() == 0) || (name.indexOf(':') > 1)) {
                    Diagnostics.report();
                    url = new URL(name);
                }
                else {
                    Diagnostics.report();
                    URL cntx;
                    cntx = new URL(context);
                    url = new URL(cntx, name);
                }
                Diagnostics.report();
                return url.toExternalForm();
            }

            catch (MalformedURLException e) {
                // A name or context that does not parse as a URL gives the name back unchanged,
                // the same as when no flag matches.
                return name;
            } // if URL wrong
        } // look as URL

        return name;
    }

    /**
     * See if user defined custom functions and register them.
     */
    public static void registerCustomFunctions() {
        try {
            // The class is looked up by this fixed name; its absence is logged only at info level.
            Class cls = Class.forName("EvsavoCustom.EvsavoCustomFunctions");
            Object obj = cls.getConstructor((Class[]) null).newInstance((Object[]) null);
            MacroEvaluator.registerCustomFunctions(obj);
        }
        catch (Exception ex) {
            log.info("EvsavoCustomFunctions not found", ex);
        }
    }

    /**
     * See if user defined callbacks exist and register them.
     */
    public static void registerEvsavoCallbacks() {
        try {
            Class cls = Class.forName("EvsavoCallback.EvsavoCustomCallbacks");
            Object obj = cls.getConstructor((Class[]) null).newInstance((Object[]) null);
            // The constructor must succeed even though only the instance's Class is passed on; a
            // throwing constructor skips registration.
            ApproveSelectCallback.loadApproveSelect(obj.getClass());
        }
        catch (Exception ex) {
            log.info("custom callback library load failed: " + ex.getLocalizedMessage());
        }
    }

    public static IOutputBuilderEngine loadCustomOutputBuilders() {
        try {
            String clName = EvsavoReports.getProperty("output.builder");
            if (clName == null || clName.length() == 0) {
                return null;
            }
            clName = clName.trim();
            Class customClass = Class.forName(clName);
            if (customClass == null)
            {
                Diagnostics.report();
                log.warn("Class " + clName + " not found in classpath. Setting ignored");
                return null;
            }
            // The type is checked before construction so an unrelated class is never instantiated.
            // The class needs a public no-arg constructor; any failure returns null.
            if (!(IOutputBuilderEngine.class.isAssignableFrom(customClass))) {
                Diagnostics.report();
                log.warn("Class " + clName + " does not implement IOutputBuilderEngine. Setting ignored");
                return null;
            }
            return (IOutputBuilderEngine) customClass.getConstructor().newInstance();
        }
        catch (Exception ex) {
            Diagnostics.report();
            log.error("Failed to load default Evsavo custom output builder. Message = " + ex.getMessage() + ".");
            return null;
        }
    }

    public static String findOfficeToPdf() {
        try {
            // the OfficeToPdf.exe property overrides the default location beside the jar
            String rtd = EvsavoReports.getProperty("OfficeToPdf.exe");
            File otp;
            if (rtd == null || rtd.length() == 0) {
                // By default the exe is looked for in the folder holding OfficeToPdfEngine's jar;
                // toURI().getPath() decodes escapes such as %20. If the code source is a class
                // directory, its parent folder is searched.
                File surJar = new File(OfficeToPdfEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                otp = new File(surJar.getParent(), "OfficeToPDF.exe");
            } else {
                otp = new File(rtd);
            }

            if (!otp.exists()) {
                log.warn("Could not find the file " + otp.getAbsolutePath() + ". SimpleOutputBuilderEngine turned off");
                return null;
            }

            // Returns the canonical path only when the file exists; a missing file gives null.
            return otp.getCanonicalPath(); // make sure we use full path
        }
        catch (Exception ex) {
            Diagnostics.report();
            log.warn("Could not find the file officeToPdf.exe file", ex);
            return null;
        }
    }

    public static void loadUserCustomFunctions() {
        String functionFiles = EvsavoReports.getProperty("function.files");
        // "none" or an empty value turns this off; otherwise the value is a semicolon-separated
        // list of class names.
        if (functionFiles == null || functionFiles.equals("none") || functionFiles.equals("")) {
            return;
        }

        functionFiles = functionFiles.trim();
        String[] functionList = split(functionFiles, ";");
        for (int lp = 0; lp < functionList.length; lp++) {
            // Each class is loaded on its own, so one bad entry does not stop the rest. Failures
            // show only at debug level.
            try {
                Class customClass = Class.forName(functionList[lp]);
                Object custom = customClass.getConstructor().newInstance();
                MacroEvaluator.registerCustomFunctions(custom);
            }
            catch (Exception ex) {
                if (log.isDebugEnabled())
                    log.debug("Failed to load default Evsavo custom functions. Message = " + ex.getMessage() + ".");
            }
        }
    }

    /**
     * Split a string into an array - like javascript split.
     *
     * @param str       the string to split.
     * @param separator the separator string (can be any number of chars)
     * @return an array of all the bits between the separators (if two separators are beside eachother - blank string between).
     */
    private static String[] split(String str, String separator) {
        // Separators are counted first to size the array as count + 1. "a;;b" gives {"a","","b"},
        // ";a" gives {"","a"}, "a;" gives {"a",""}; an empty input gives an empty array.
        if (str.equals(""))
            return new String[0];

        int count = 0;
        int offset = 0;
        while ((offset = str.indexOf(separator, offset)) != -1) {
            count++;
            offset += separator.length();
        }

        // Starting at minus the separator length makes the first prev equal 0.
        int ii = -separator.length();
        String[] strArray = new String[count + 1];
        if (strArray.length == 1)      // no separators - use whole string
            strArray[0] = str;
        else {
            for (int ij = 0; ij < strArray.length; ij++) {
                int prev = ii + separator.length();
                ii = str.indexOf(separator, prev);
                // The last piece runs to the end of the string.
                if (ii == -1)
                    strArray[ij] = str.substring(prev, str.length());
                else if (ii == 0)
                    strArray[ij] = "";
                else
                    strArray[ij] = str.substring(prev, ii);
            }
        }
        return strArray;
    }

    /**
     * Does nothing in this version.
     */
    public static void launchDebugger() {
    }

}
