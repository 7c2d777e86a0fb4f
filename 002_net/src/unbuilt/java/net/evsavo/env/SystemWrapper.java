package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import net.evsavo.util.LicenseException;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Wraps system calls so that version-specific features are only used where available.
 */
public class SystemWrapper {

    /**
     * Set lazily by getResourceFromBundle and kept for the life of the JVM, so a locale change
     * after the first lookup has no effect.
     */
    private static ResourceBundle resourceBundle = null;
    private static int javaVersion = 1;
    private static boolean windows;
    private static Locale locale = null;
    /**
     * Kept apart from locale so that a null locale still counts as loaded.
     */
    private static boolean localeLoaded = false;

    private static Method getByInetAddress;
    private static Method getHardwareAddress;

    private static Logger log = Logger.getLogger(SystemWrapper.class);

    static {
        // find out what Java version we have. That way we can decide whether or not to call
        // 1.6 / 1.4 only functions.
        String version = System.getProperty("java.specification.version");
        // For values of the form "1.x", only the digit after the dot is kept: "1.4" gives 4 and
        // "1.6" gives 6.
        if (!version.startsWith("1.")) {
            // versions that do not start with "1." are treated as 1.6 or later
            javaVersion = 6;
        }
        else
            javaVersion = version.charAt(2) - '0';

        // Case-insensitive substring match on os.name, so "Windows 7" and "windows server" both
        // count.
        windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

        // for Java 1.6
        if (isJava16()) {
            // The NetworkInterface methods are looked up by reflection so this class still loads
            // on JDKs where they are absent. If only the getHardwareAddress lookup fails,
            // getByInetAddress stays set; getHostGUID then fails inside its try and falls back to
            // the IP address.
            try {
                Class networkInterface = Class.forName("java.net.NetworkInterface");
                getByInetAddress = networkInterface.getMethod("getByInetAddress", new Class[] { InetAddress.class });
                getHardwareAddress = networkInterface.getMethod("getHardwareAddress", new Class[] { });

            }
            catch (Exception e) {
                // without these the host GUID falls back to the IP address
                log.warn("Could not call NetworkInterface - exception: ", e);
            }
        }
    }

    /** True if the host OS is Windows. */
    public static boolean isWindows() {
        return windows;
    }

    /** True if the JDK is 1.6 or later. */
    public static boolean isJava16() {
        return javaVersion >= 6;
    }

    /** True if the JDK is 1.4 or later. */
    public static boolean isJava14() {
        return javaVersion >= 4;
    }

    /** True if the JDK is older than 1.4. */
    public static boolean isJava13() {
        return javaVersion < 4;
    }

    /**
     * True if and only if the JDK is Microsoft's J#. Always false here.
     */
    public static boolean isJSharp() {
        return false;
    }

    /**
     * Get the number of processors. This is 1 if it cannot be determined.
     * @return number of processors.
     */
    public static int getNumProcessors() {
        // Any failure here is reported as a single processor rather than propagated.
        try {
            return Runtime.getRuntime().availableProcessors();
        }
        catch (Exception e) {
            return 1;
        }
    }

    /** True if the root log4j logger has any appenders. */
    public static boolean isLog4jConfigured() {
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }

    /** Return the IP address of this host. */
    public static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            // An unresolvable local host becomes an unchecked LicenseException instead of being
            // returned or logged.
            throw new LicenseException(10);
        }
    }

    /** Return all the IP addresses of this machine. */
    public static InetAddress[] getAllHostAddresses() {
        try {
            // Resolves the local host name again to list every address bound to it; the same
            // LicenseException is thrown if that fails.
            return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException e) {
            throw new LicenseException(10);
        }
    }

    /** Return a unique name for this host. If it is 1.6 or better, the MAC address, else the IP address. */
    public static String getHostGUID() {
        try {
            // Null when the JDK is older than 1.6 or the reflective lookup failed; then the IP
            // address is used.
            if (getByInetAddress != null) {
                InetAddress ip = InetAddress.getLocalHost();
                // getByInetAddress is static, hence the null target. If no interface has this
                // address, or it has no hardware address, the null result makes a later step
                // throw, and the catch below falls back to the IP address.
                Object network = getByInetAddress.invoke(null, new Object[] {ip});
                byte[] hardwareAddress = (byte[]) getHardwareAddress.invoke(network, new Object[]{});
                StringBuffer address = new StringBuffer();
                for (int cntr = 0; cntr < hardwareAddress.length; cntr++) {
                    // Masking with 0xff maps a negative byte to 0..255, so -1 gives "ff" rather
                    // than "ffffffff".
                    String hex = Integer.toHexString(hardwareAddress[cntr] & 0xff);
                    // One-digit values get a leading zero, so bytes {0x0A, 0xFF} give "0aff".
                    if (hex.length() >= 2)
                        address.append(hex);
                    else
                        address.append('0').append(hex);
                }

                // An empty hardware address returns "" here rather than the IP address.
                return address.toString();
            }
        }
        catch (Exception e) {
            // ignore and go with default
        }

        // Reached on any failure above, including exceptions from the reflective calls; this can
        // still throw LicenseException.
        return getHostAddress();    // standard is IP address
    }

    /**
     * Get a throwable's cause (or null).
     * @param e exception.
     * @return exception's cause.
     */
    public static Throwable getExceptionCause(Throwable e) {
        return e.getCause();
    }

    /**
     * Get a string from the resource bundle.
     * @param key string key.
     * @return value.
     */
    public static String getResourceFromBundle(String key) {
        // keys ending in .$ are stored with .java in the bundle
        if (key.endsWith(".$"))
            key = key.substring(0, key.length() - 2) + ".java";

        // the bundle is loaded on first use
        if (resourceBundle == null) {
            if (!localeLoaded) {
                locale = ReportLocale.localeFromProperty("system.locale");
                localeLoaded = true;
            }

            // A null locale loads the bundle for the JVM default locale.
            if (locale == null)
                resourceBundle = ResourceBundle.getBundle("resources.resources");
            else
                resourceBundle = ResourceBundle.getBundle("resources.resources", locale);
        }

        // The ".$" rewrite above applies first, so "a.$" is fetched as "a.java"; a missing key
        // throws MissingResourceException.
        return resourceBundle.getString(key);
    }

    /** Flag saying load resource should check the class loader for the thread. */
    public static final int THREAD = 0x1;
    /** Flag saying load resource should check the class loader for this app. */
    public static final int APP_CLASS = 0x2;
    /** Flag saying load resource should check the class loader for the system. */
    public static final int SYSTEM_CLASS = 0x4;
    /** Flag saying load resource should check the file system. */
    public static final int FILE = 0x8;
    /** Flag saying load resource should download from the WWW. */
    public static final int URL = 0x10;
    /** Flag saying load resource should check local config directory. */
    public static final int CONFIG = 0x20;
    /** Load resource from all sources except the local config directory (ex: DTD). */
    public static final int ALL = THREAD | APP_CLASS | SYSTEM_CLASS | FILE | URL;

    /**
     * Loads a resource as a stream from wherever we can. Allows using different methods to obtain the
     * resource (useful for applets).
     * @param name filename or URL (from toExternalForm).
     * @param options what to load.
     * @return stream (or null if not found).
     */
    public static LoadStream loadResource(String name, int options) throws IOException {
        // Sources are tried in a fixed order: thread context loader, this application's loader,
        // system loader, file system, then URL. The first hit wins. Exceptions from the
        // class-loader attempts are swallowed so the next source is tried. CONFIG is not checked
        // here. The returned stream is opened here and is not closed by this method.
        if ((options & THREAD) != 0) {
            // current thread, which may be different if we are running in a highly-threaded application like App Server
            try {
                Thread thread = Thread.currentThread();
                if (thread != null) {
                    ClassLoader loader = thread.getContextClassLoader();
                    if (loader != null) {
                        InputStream strm = loader.getResourceAsStream(name);
                        if (strm != null)
                            return new LoadStream(strm, name);
                    }
                }
            }
            catch (Exception e) {
                TraceException.trace();
            }
        }

        if ((options & APP_CLASS) != 0) {
            // got to here - may not be the same one as the thread if app server is being used (which gives wrong jar files
            try {
                ClassLoader loader = ProcessReport.class.getClassLoader();
                if (loader != null) {
                    InputStream strm = loader.getResourceAsStream(name);
                    if (strm != null) {
                        TraceException.trace();
                        return new LoadStream(strm, name);
                    }
                }
            }
            catch (Exception e) {
                TraceException.trace();
            }
        }

        if ((options & SYSTEM_CLASS) != 0) {
            // Let's try to get schema from system class loader or default
            try {
                // The name is resolved to a URL first so the LoadStream carries its external form
                // as its name.
                URL url = ClassLoader.getSystemResource(name);
                if (url != null) {
                    TraceException.trace();
                    return new LoadStream(url.openStream(), url.toExternalForm());
                }
            }
            catch (Exception e) {
                TraceException.trace();
            }
        }

        // Unlike the steps above, an IOException from opening the file propagates to the caller.
        if ((options & FILE) != 0) {
            // try the file system
            File file = new File(name);
            if (file.exists())
                return new LoadStream(new FileInputStream(file), file.getAbsolutePath());
        }

        // Only names containing ':' are tried as URLs. A malformed one gives null, but an
        // IOException from openStream propagates.
        if ((options & URL) != 0 && name.indexOf(':') != -1) {
            // http://xx or file:// or ftp:// or something - try to download/read it
            try {
                URL url = new URL(name);
                return new LoadStream(url.openStream(), url.toExternalForm());
            }
            catch (MalformedURLException e) {
                TraceException.trace();
                return null;
            }
        }

        // Null when no selected source has the resource, which includes options of 0.
        return null;
    }

    /**
     * Gets a resource name and returns a resolved filename or URL for it.
     * @param base base file or URL (or null). This should already be a resolved filename or URL  (from toExternalForm).
     * @param name filename or partial URL (from toExternalForm).
     * @param options what to load.
     * @return resolved filename or URL for it (or just the name if not found).
     */
    public static String resourceName(String base, String name, int options) {
        // Sources are checked in the same order as in loadResource, and the first hit is returned
        // as a URL external form. Nothing is opened here.
        if ((options & THREAD) != 0) {
            // current thread, which may be different if we are running in a highly-threaded application like App Server
            Thread thread = Thread.currentThread();
            if (thread != null && thread.getContextClassLoader() != null) {
                URL url = thread.getContextClassLoader().getResource(name);
                if (url != null)
                    return url.toExternalForm();
            }
        }

        if ((options & APP_CLASS) != 0) {
            // got to here - may not be the same one as the thread if app server is being used (which gives wrong jar files
            ClassLoader loader = ProcessReport.class.getClassLoader();
            if (loader != null) {
                // Let's try to get schema from this application's class loader
                URL url = loader.getResource(name);
                if (url != null) {
                    TraceException.trace();
                    return url.toExternalForm();
                }
            }
        }

        if ((options & SYSTEM_CLASS) != 0) {
            // Let's try to get schema from system class loader or default
            URL url = ClassLoader.getSystemResource(name);
            if (url != null) {
                TraceException.trace();
                return url.toExternalForm();
            }
        }

        if ((options & FILE) != 0 && name.indexOf(':') < 2 && (base == null || base.indexOf(':') < 2)) {
            // absolute path names have a : after a single char (drive letter) or more chars (protocol)
            TraceException.traceIf(base == null);
            File file = new File(name);
            // A relative name is joined to base, which is treated as a directory: base "out" and
            // name "a.xml" give "out" + separator + "a.xml".
            if (!file.isAbsolute() && base != null)
                file = new File(base, name);

            try {
                // The canonical form resolves "." and ".."; if that fails, the absolute path is
                // returned instead.
                return file.getCanonicalPath();
            }
            catch (IOException e) {
                TraceException.trace();
                return file.getAbsolutePath();
            }
        }

        TraceException.traceIf((options & FILE) != 0);
        // Reached only when FILE is off or the colon test above failed.
        if ((options & URL) != 0) {
            // http://xx or file:// or ftp:// or something - try to download/read it
            try {
                URL url;
                TraceException.trace();
                if (base == null || base.length() == 0 || name.indexOf(':') > 1) {
                    TraceException.trace();
                    url = new URL(name);
                }
                else
                {
                    TraceException.trace();
                    URL baseUrl = new URL(base);
                    url = new URL(baseUrl, name);
                }
                TraceException.trace();
                return url.toExternalForm();
            }
            catch (MalformedURLException e) {
                // A malformed URL returns the name unchanged rather than throwing.
                return name;
            }
        }

        return name;
    }

    /** Load any user-definable custom functions. */
    public static void loadUserCustomFunctions() {
        // The property is a ';'-separated list of class names; null, "" or "none" loads nothing.
        String classes = ReportLocale.getProperty("function.files");
        if (classes != null && !classes.equals("none") && !classes.equals("")) {
            // Only the whole list is trimmed, so spaces around each ';' stay in the class names.
            String[] moreFiles = split(classes.trim(), ";");
            for (int ii = 0; ii < moreFiles.length; ++ii) {
                try {
                    Class<?> custom = Class.forName(moreFiles[ii]);
                    // Each class needs a public no-argument constructor; the instance is handed to
                    // MacroEvaluator.
                    Object func = custom.getConstructor().newInstance();
                    MacroEvaluator.registerCustomFunctions(func);
                }
                catch (Exception e) {
                    // A class that fails is logged at debug level only, and the rest of the list
                    // is still processed.
                    if (log.isDebugEnabled())
                        log.debug("Failed to load default Acme custom functions. Message = " + e.getMessage() + ".");
                }
            }
        }
    }

    /**
     * Splits a string into components. Empty components are kept as "".
     *
     * @param value Value to be split.
     * @param splitter Text on which to split (ex; ",", ";", or "~!~".
     */
    @SuppressWarnings({"SubstringZeroFrom"})
    private static String[] split(String value, String splitter) {
        // An empty string gives an empty array, not an array holding one empty string.
        if (value.equals(""))
            return new String[0];

        // 1st count how many components there are
        int cnt = 0;
        int prev = 0;
        // The first pass only counts separators. The component count is one more, so "a;b;c" has 2
        // separators and 3 components.
        do {
            int temp = value.indexOf(splitter, prev);
            if (temp == -1)
                break;
            prev = temp + splitter.length();
            ++cnt;
        } while (true);

        ++cnt;
        String[] ret = new String[cnt];
        // No separator was found, so the whole value is the single component.
        if (cnt == 1) {
            ret[0] = value;
            return ret;
        }

        // now get the pieces
        int last = 0;
        prev = 0;
        // The second pass cuts between separators. Adjacent, leading or trailing separators yield
        // "": "a;;b" gives {"a", "", "b"}, ";a" gives {"", "a"} and "a;" gives {"a", ""}.
        for (int ii = 0; ii < cnt; ++ii) {
            int next = value.indexOf(splitter, prev);
            // Only the last component reaches -1; it starts just after the previous separator,
            // found through last.
            if (next == -1)
                ret[ii] = value.substring(last + splitter.length(), value.length());
            else if (next == 0)
                ret[ii] = "";
            else
                ret[ii] = value.substring(prev, next);
            last = next;
            prev = next + splitter.length();
        }
        return ret;
    }
}
