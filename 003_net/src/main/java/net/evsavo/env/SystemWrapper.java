package net.evsavo.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import net.evsavo.util.LicenseException;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Class that wraps system calls and the checks on which JVM and OS we are running on.
 */
public class SystemWrapper {
    private static ResourceBundle bundle = null;
    private static int javaVersion = 1;
    private static boolean windows;
    private static Locale locale = null;
    private static boolean localeLoaded = false;
    private static Method getByInetAddressMethod;
    private static Method getHardwareAddressMethod;
    private static int androidState = 0; // 0 = unloaded, 1 = android, 2 = not android

    /**
     * logger
     */
    private static Logger log = Logger.getLogger(SystemWrapper.class);

    static {
        // Reads the spec version once per JVM. A "1.x" string keeps the part after "1.", so "1.6"
        // gives 6. A string without the leading "1.", such as "9" or "17", is recorded as 8.
        String java = System.getProperty("java.specification.version");
        if ( !java.startsWith("1.") )
            javaVersion = 8; // versions without the leading "1." are treated as 8
        else
            javaVersion = Integer.parseInt(java.substring(2));

        // Cached once here. isWindows never rereads os.name.
        windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
        // The NetworkInterface methods are looked up by reflection only when isJava16 holds. If
        // the lookup fails, both Method fields stay null, and the host-id methods fall back to the
        // IP alone.
        if ( SystemWrapper.isJava16() ) {
            try {
                Class c = Class.forName("java.net.NetworkInterface");
                getByInetAddressMethod = c.getMethod("getByInetAddress", InetAddress.class);
                getHardwareAddressMethod = c.getMethod("getHardwareAddress");
            } catch (Exception e) {
                log.warn("Could not call NetworkInterface - exception: ", e);
            }
        }
    }

    /**
     * Attempt to launch the file in an associated program (such as XML into Internet Explorer, DOC into MS Word, etc).
     *
     * @param filename name of the file to launch into an associated display program.
     * @throws IOException on an I/O error
     */
    public static void LaunchFile(String filename) throws IOException {
        // Any failure of the java.awt.Desktop route, from a missing class to an open() error,
        // drops through to the shell command below.
        try {
            // java 1.6+ only
            Class desktopClass = Class.forName("java.awt.Desktop");
            Object o = desktopClass.getMethod("getDesktop", (Class[]) null).invoke(null, (Object[]) null);
            desktopClass.getMethod("open", File.class).invoke(o, new File(filename));
            return;
        } catch (Exception e) {
            // ignore - non 16 version
        }

        // A name containing a space is wrapped in double quotes before it is appended to the
        // command string.
        if (filename.indexOf(' ') != -1)
            filename = '\"' + filename + '\"';
        // This branch rereads os.name instead of using the cached windows flag. Any OS that is not
        // Windows gets the "open" command.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
            Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL " + filename);
        else
            Runtime.getRuntime().exec("open " + filename);
    }

    /**
     * are we running on Windows?
     *
     * @return true on Windows, false on any other OS.
     */
    public static boolean isWindows() {
        return windows;
    }

    /**
     * are we running on the android platform?
     *
     * @return true on android, false otherwise.
     */
    public static boolean isAndroid() {
        // Zero means not yet probed. The result is cached as 1 or 2 after the first Class.forName.
        // A race between threads only repeats the lookup, since each thread computes the same
        // value.
        if (androidState != 0)
            return androidState == 1;
        try {
            Class.forName("android.app.Activity");
            androidState = 1;
        } catch (Exception e) {
            androidState = 2;
        }
        return androidState == 1;
    }

    /**
     * are we running on 1.6 or later?
     *
     * @return true on 1.6 and later, false earlier.
     */
    public static boolean isJava16() {
        return javaVersion >= 6;
    }

    /**
     * are we running on 1.4 or later?
     *
     * @return true on 1.4 and later, false earlier.
     */
    public static boolean isJava14() {
        return javaVersion >= 4;
    }

    /**
     * are we running on 1.3 or earlier?
     *
     * @return true on 1.3 or earlier, false later.
     */
    public static boolean isJava13() {
        return javaVersion < 4;
    }

    /**
     * are we running JSharp? No longer supported.
     *
     * @return true on JSharp, false on any other JVM.
     */
    public static boolean isJSharp() {
        return false;
    }

    /**
     * get number processors (cores) on the system
     *
     * @return number processors
     */
    public static int getNumProcessors() {
        // If the processor count cannot be read, callers get 1, so they always receive at least
        // one.
        try {
            return Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
            // if we can't find it, assume one.
            return 1;
        }
    }

    /**
     * Is Log4j configured?
     *
     * @return true if it is
     */
    public static boolean isLog4jConfigured() {
        // True when the root logger has at least one appender. Appenders attached only to child
        // loggers are not counted.
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }

    /**
     * This provides the host address for the default local host. In general this will be the LAN address (eg, "192.168.1.x"). This may not
     * work on some boxes (esp if you have misspelled things), but it should return an IP.
     *
     * @return the host address.
     */
    public static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            DebugTrace.trace();
            return "127.0.0.1";
        }
    }

    /**
     * Unlike getHostAddress, a failed lookup is not defaulted. It surfaces as a LicenseException.
     */
    public static InetAddress[] getAllHostAddresses() {
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            throw new LicenseException(10);
        }
        return addrs;
    }

    /**
     * This provides an id for the host. In general this will be the LAN address (eg, "192.168.1.x"), or hardware address
     *
     * @return the host address.
     */
    public static String getHostGUID() {
        // put in the OS user name as well, so the guid is unique per user.
        String username = System.getProperty("user.name", "unknown");
        // Only the part after the last '/' and then after the last '\' is kept. For example,
        // "CORP\bob" becomes "bob". If user.name is absent, the name is "unknown".
        int i = username.lastIndexOf('/');
        if (i != -1)
            username = username.substring(i + 1);
        i = username.lastIndexOf('\\');
        if (i != -1)
            username = username.substring(i + 1);

        return getHostGUIDNoUsername() + ':' + username;
    }

    /**
     * This provides an id for the host. In general this will be the LAN address (eg, "192.168.1.x"), or hardware address.
     *
     * @return the host address.
     */
    public static String getHostGUIDNoUsername() {
        // Kept when the reflection methods are unavailable or any step below throws. A NIC that
        // reports no hardware address makes bmac null, and the resulting exception is swallowed
        // below.
        String mac = "000000000000";
        try {
            if (getByInetAddressMethod != null) {
                InetAddress thisIp = InetAddress.getLocalHost();
                Object thisNIC = getByInetAddressMethod.invoke(null, thisIp);
                byte[] bmac = (byte[]) (byte[]) getHardwareAddressMethod.invoke(thisNIC);
                StringBuffer sb = new StringBuffer();
                for (int index = 0; index < bmac.length; index++) {
                    // Masking with 0xff and zero-padding gives exactly two hex digits per byte.
                    // For example, byte -1 becomes "ff" and byte 10 becomes "0a".
                    String s2 = Integer.toHexString(0xff & bmac[index]);
                    if (s2.length() >= 2)
                        sb.append(s2);
                    else
                        sb.append('0').append(s2);
                }
                mac = sb.toString();
            }
        } catch (Exception e) {
            // ignore - no hardware address available, keep the default.
        }

        String ip;
        try {
            ip = getHostAddress();
        } catch (Exception e) {
            DebugTrace.trace();
            ip = "0.0.0.0";
        }

        return mac + ':' + ip;
    }

    /**
     * This provides an id for the host. In general this will be the LAN address (eg, "192.168.1.x"). This may not
     * work on some boxes (esp if you have misspelled things), but it should return an IP.
     *
     * @return the host address. This returns the old format, without the OS username added.
     */
    public static String oldGetHostGUID() {
        // The older id format: only the hex MAC, or only the IP when no MAC is available, with no
        // separators. Changing this format changes the id produced for the same machine.
        try {
            if (getByInetAddressMethod != null) {
                InetAddress thisIp = InetAddress.getLocalHost();
                Object thisNIC = getByInetAddressMethod.invoke(null, thisIp);
                byte[] mac = (byte[]) (byte[]) getHardwareAddressMethod.invoke(thisNIC);
                StringBuffer sb = new StringBuffer();
                for (int index = 0; index < mac.length; index++) {
                    String s2 = Integer.toHexString(0xff & mac[index]);
                    if (s2.length() >= 2)
                        sb.append(s2);
                    else
                        sb.append('0').append(s2);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // ignore - fall back to the host address.
        }

        return getHostAddress();
    }

    /**
     * Get the cause of an exception.
     *
     * @param e  exception
     * @return cause if any, else null.
     */
    public static Throwable getExceptionCause(Throwable e) {
        return e.getCause();
    }

    /**
     * Get the stack trace of an exception.
     *
     * @param e  exception
     * @return stack trace as strings
     */
    public static String[] getExceptionStackTrace(Throwable e) {
        // A throwable with an empty stack trace yields an empty array, not null.
        String[] str = new String[e.getStackTrace().length];
        for (int i = 0; i < e.getStackTrace().length; i++) {
            final StackTraceElement el = e.getStackTrace()[i];
            str[i] = el.toString();
        }
        return str;
    }

    /**
     * Tests if this object is an instance of a java.lang.Number.
     *
     * @param o  object to test
     * @return true if it is a Number (can be upcast to a Number).
     */
    public static boolean instanceOfNumber(Object o) {
        return o instanceof Number;
    }

    /**
     * Get resource from the standard resource bundle.
     *
     * @param key key for resource
     * @return value
     */
    public static String getResourceFromBundle(String key) {
        // strip off the .$ and add a .java
        if (key.endsWith(".$"))
            key = key.substring(0, key.length() - 2) + ".java";

        // The bundle is built on the first call and reused afterwards. A later change to
        // system.locale has no effect once it is built. A missing key makes getString throw
        // MissingResourceException.
        if (bundle == null) {
            // The flag records that the lookup was done. A null locale is therefore not looked up
            // again, and the default bundle is used.
            if (!localeLoaded) {
                locale = EvsavoReports.loadLocale("system.locale");
                localeLoaded = true;
            }
            // if no locale specified, use default bundle.
            if (locale == null)
                bundle = ResourceBundle.getBundle("resources.resources");
            else
                bundle = ResourceBundle.getBundle("resources.resources", locale);
        }
        return bundle.getString(key);
    }

    /**
     * Find resource having the specified name (or file, or URL). Note: this opens the stream, so the caller
     * needs to close it!
     *
     * @param name name of resource.
     * @param mask value mask: one or more of THREAD, APP_CLASS, etc.
     * @return stream to resource.
     * @throws IOException on an I/O error
     */
    public static LoadStream loadResource(String name, int mask) throws IOException {
        // Sources are tried in a fixed order: THREAD, APP_CLASS, SYSTEM_CLASS, FILE, URL. The
        // first hit wins, and a bit missing from mask skips that source. Errors in the three
        // classloader steps are swallowed.
        InputStream is;

        try {
            if ((mask & THREAD) != 0) {
                // this will pick up any resources on the classpath and in the jar file.
                Thread t = Thread.currentThread();
                if (t != null) {
                    ClassLoader l = t.getContextClassLoader();
                    if (l != null) {
                        is = l.getResourceAsStream(name);
                        if (is != null)
                            return new LoadStream(is, name);
                    }
                }
            }
        } catch (Exception e) {
            DebugTrace.trace();
        }

        try {
            if ((mask & APP_CLASS) != 0) {
                // this will pick up any resources on the classpath (apps will usually have all their stuff in the jar).
                ClassLoader l = ProcessReport.class.getClassLoader();
                if (l != null) {
                    is = l.getResourceAsStream(name);
                    if (is != null) {
                        DebugTrace.trace();
                        return new LoadStream(is, name);
                    }
                }
            }
        } catch (Exception e) {
            DebugTrace.trace();
        }

        try {
            if ((mask & SYSTEM_CLASS) != 0) {
                // this will pick up any resources on the classpath, and may have all their stuff in the jar).
                URL u = ClassLoader.getSystemResource(name);
                if (u != null) {
                    DebugTrace.trace();
                    URLConnection con = u.openConnection();
                    con.setRequestProperty("User-Agent", "Mozilla/4.0");
                    con.setRequestProperty("Accept", "*/*");
                    con.setRequestProperty("Keep-Alive", "20");
                    con.setRequestProperty("Connection", "keep-alive");
                    return new LoadStream(con.getInputStream(), u.toExternalForm());
                }
            }
        } catch (Exception e) {
            DebugTrace.trace();
        }

        // Only existence is tested. An IOException from opening the file propagates to the caller.
        if ((mask & FILE) != 0) {
            File f = new File(name);
            if (f.exists())
                return new LoadStream(new FileInputStream(f), f.getAbsolutePath());
        }

        // Only names containing ':' are tried as URLs. A malformed URL is ignored, but an I/O
        // error while connecting propagates.
        if ((mask & URL) != 0 && name.indexOf(':') != -1) {
            try {
                URL u = new URL(name);
                URLConnection con = u.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/4.0");
                con.setRequestProperty("Accept", "*/*");
                con.setRequestProperty("Keep-Alive", "20");
                con.setRequestProperty("Connection", "keep-alive");
                return new LoadStream(con.getInputStream(), u.toExternalForm());
            } catch (MalformedURLException e) {
                DebugTrace.trace(); // not a URL, ignore
            }
        }
        // Null means no enabled source found the name.
        return null;
    }

    /**
     * Encodes the name of the resource / file so it resolves just like loadResource does (it tries all... this needs to
     * as well).
     *
     * @param baseDir the directory or base URL a relative filename is resolved against. May be null.
     * @param filename the name of the file we want to resolve.
     * @param mask value mask: one or more of THREAD, APP_CLASS, etc.
     * @return the formatted filename.
     */
    public static String resourceName(String baseDir, String filename, int mask) {
        // Resolution mirrors loadResource's order. The first classloader hit is returned as an
        // external URL string.
        if ((mask & THREAD) != 0) {
            // this will pick up any resources on the classpath and in the jar file.
            try {
                Thread t = Thread.currentThread();
                if (t != null) {
                    ClassLoader l = t.getContextClassLoader();
                    if (l != null) {
                        URL u = l.getResource(filename);
                        if (u != null) {
                            DebugTrace.trace();
                            return u.toExternalForm();
                        }
                    }
                }
            } catch (Exception e) {
                DebugTrace.trace();
            }
        }

        if ((mask & APP_CLASS) != 0) {
            // this will pick up any resources on the classpath (apps will usually have all their stuff in the jar).
            try {
                ClassLoader l = ProcessReport.class.getClassLoader();
                if (l != null) {
                    URL u = l.getResource(filename);
                    if (u != null) {
                        DebugTrace.trace();
                        return u.toExternalForm();
                    }
                }
            } catch (Exception e) {
                DebugTrace.trace();
            }
        }

        if ((mask & SYSTEM_CLASS) != 0) {
            // this will pick up any resources on the classpath, and may have all their stuff in the jar).
            try {
                URL u = ClassLoader.getSystemResource(filename);
                if (u != null) {
                    DebugTrace.trace();
                    return u.toExternalForm();
                }
            } catch (Exception e) {
                DebugTrace.trace();
            }
        }

        if ((mask & FILE) != 0 && filename.indexOf(':') < 2 && (baseDir == null || baseDir.indexOf(':') < 2)) {
            File file = new File(filename);
            if (!file.isAbsolute() && baseDir != null)
                file = new File(baseDir, filename);
            try {
                return file.getCanonicalPath();
            } catch (IOException e) {
                DebugTrace.trace();
                return file.getAbsolutePath();
            }
        }
        DebugTrace.traceIf((mask & FILE) != 0);

        if ((mask & URL) != 0) {
            try {
                DebugTrace.trace();
                URL u;
                if ((baseDir == null) || (baseDir.length() == 0) || (filename.indexOf(':') > 1)) {
                    DebugTrace.trace();
                    u = new URL(filename);
                } else {
                    DebugTrace.trace();
                    URL base = new URL(baseDir);
                    u = new URL(base, filename);
                }
                DebugTrace.trace();
                return u.toExternalForm();
            } catch (MalformedURLException e) {
                // not a URL, return the name as is
            }
        }

        // Reached when no enabled source applies, or when URL parsing fails. The name is returned
        // unchanged.
        return filename;
    }

    /**
     * Bit flags combined with '|'. Inside this class, URL in an expression means this int, while
     * in a declaration it means java.net.URL.
     */
    public static final int THREAD = 1;
    public static final int APP_CLASS = 2;
    public static final int SYSTEM_CLASS = 4;
    public static final int FILE = 8;
    public static final int URL = 16;
    public static final int CONFIG = 32;
    /**
     * 31 is 1|2|4|8|16, every source except CONFIG (32).
     */
    public static final int ALL = 31;

    /**
     * Register any custom functions in the Evsavo custom function library with the MacroEvaluator. We do no error return. If there is no
     * Evsavo custom function library available, we just continue. If this applications customer created
     * their own Evsavo custom function library, call loadUserCustomFunctions instead.
     */
    public static void registerCustomFunctions() {
        try {
            // loaded by name - the library may not be present.
            Class c = Class.forName("EvsavoCustom.EvsavoCustomFunctions");
            Object o = c.getConstructor((Class[]) null).newInstance((Object[]) null);
            MacroEvaluator.registerCustomFunctions(o);
        } catch (Exception e) {
            log.info("EvsavoCustomFunctions not found", e);
        }
    }

    /**
     * Register any custom callback functions in the Evsavo
     * custom callback library with the Engine. We do no error return. If there is no
     * Evsavo custom callback library available, we just continue.
     */
    public static void registerEvsavoCallbacks() {
        try {
            // loaded by name - the library may not be present.
            Class c = Class.forName("EvsavoCallback.EvsavoCustomCallbacks");
            Object o = c.getConstructor((Class[]) null).newInstance((Object[]) null);
            approval.ApproveSelectHook.loadCallback(o.getClass());
        } catch (Exception e) {
            log.info("custom callback library load failed: " + e.getLocalizedMessage());
        }

    }

    /**
     * Register any custom functions in the custom function libraries listed in the function.files property with the
     * MacroEvaluator. We do no error return. If there is no custom function library available, we just continue.
     */
    public static void loadUserCustomFunctions() {
        // Null, empty, or "none" disables loading. A value of only spaces passes this check,
        // becomes "" after the trim, and splits to no classes.
        String s = EvsavoReports.getProperty("function.files");
        if (s == null || s.equals("none") || s.equals(""))
            return;

        s = s.trim();
        // Tokens are not trimmed one by one, so spaces around a ';' stay in the class name.
        String[] files = split(s, ";");

        for (int i = 0; i < files.length; i++) {
            try {
                // loaded by name - the class may not be present.
                Class c = Class.forName(files[i]);
                Object o = c.getConstructor().newInstance();
                MacroEvaluator.registerCustomFunctions(o);
            } catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug("Failed to load default Evsavo custom functions. Message = " + e.getMessage() + '.');
            }
        }
    }

    /*
    * Splits up a string by a delimeter and returns a String array representing
    * the tokens from splitting up the string.
    */
    private static String[] split(String str, String delim) {
        // An empty input gives an empty array. A non-empty input gives one token more than the
        // number of delimiters, so "a;;b" gives ["a", "", "b"].
        if (str.equals(""))
            return new String[0];

        int a = 0;
        int b = 0;
        int count = 0;

        // The first pass only counts delimiters, so the array can be sized exactly.
        do {
            b = str.indexOf(delim, a);

            if (b == -1)
                break;

            a = b + delim.length();
            count++;
        } while (true);
        count++;
        String[] tokens = new String[count];
        if (count == 1) {
            tokens[0] = str;
        } else if (count > 1) {
            a = 0;
            b = 0;
            int k = 0;
            for (int i = 0; i < count; i++) {
                k = str.indexOf(delim, a);
                if (k == -1) {
                    // The last token runs from just past the final delimiter to the end. For "a;"
                    // it is "".
                    tokens[i] = str.substring(b + delim.length(), str.length());
                } else if (k == 0) {
                    // Only reached for a delimiter at index 0, so ";a" gives ["", "a"].
                    tokens[i] = "";
                } else {
                    tokens[i] = str.substring(a, k);
                }
                b = k;
                a = b + delim.length();
            }
        }
        return tokens;
    }

    /**
     * Placeholder for launching a debugger; does nothing.
     */
    public static void launchDebugger() {
    }
}
