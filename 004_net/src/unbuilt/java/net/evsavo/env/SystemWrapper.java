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
import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

// This class contains system functions which differ between Java versions and platforms.

// Member functions:
// public static boolean isJava13() - returns true if running on JDK 1.3 or older
// public static boolean isJava14() - returns true if running on JDK 1.4 or later
// public static boolean isJava16() - returns true if running on JDK 1.6 or later
// public static boolean isJSharp() - always false
// public static int getNumProcessors() - Number of processors.
// public static boolean isLog4jConfigured() - Is there an Appender to return info to?
// public static InetAddress[] getAllHostAddresses() - get the IP addresses of this machine.
// public static String getHostGUID() - the MAC address if it can be read, otherwise the IP address
// public static String getResourceFromBundle(String key) - returns the value from the resource file of the name given.
// public static InputStream loadResource(String name, int flags) - Locates a resource from the sources selected by the flags.
// public static String resourceName(String name, int flags) - Returns the full path to a resource.

public class SystemWrapper {
    private static ResourceBundle bundle = null;
    private static int javaVersion = 1;
    private static boolean windows;
    public static final int THREAD = 1;
    public static final int APP_CLASS = 2;
    public static final int SYSTEM_CLASS = 4;
    public static final int FILE = 8;
    public static final int URL = 16;
    public static final int CONFIG = 32;
    public static final int ALL = 31;
    private static Locale locale = null;
    private static boolean localeLoaded = false;
    static private Method getByInetAddressMethod;
    static private Method getHardwareAddressMethod;
    private static Logger log;

    /**
     * OS is Windows.
     *
     * @return is the OS Windows
     */
    public static boolean isWindows() {
        return windows;
    }

    public static boolean isJava16() {
        return javaVersion >= 6;
    }

    public static boolean isJava14() {
        return javaVersion >= 4;
    }

    public static boolean isJava13() {
        return javaVersion < 4;
    }

    public static boolean isJSharp() {
        return false;
    }

    /**
     * Number of processors.
     *
     * @return # of processors in this machine.
     */
    public static int getNumProcessors() {
        int cnt = 1;
        try {
            cnt = Runtime.getRuntime().availableProcessors();
        }
        catch (Exception ex) {

        }
        return cnt;
    }

    /**
     * Is there an Appender to return info to?
     *
     * @return true if Log4j is configured so we can see these messages.
     */
    public static boolean isLog4jConfigured() {
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }

    /**
     * Get the IP address of this machine.
     *
     * @return the IP address
     */
    public static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            throw new LicenseException(10);
        }
    }

    public static InetAddress[] getAllHostAddresses() {
        try {
            return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException e) {
            throw new LicenseException(10);
        }
    }

    static {
        log = Logger.getLogger(SystemWrapper.class);
        String specVersion = System.getProperty("java.specification.version");
        if (!specVersion.startsWith("1."))                                                             // java 9 and later
            SystemWrapper.javaVersion = 6;
        else
            SystemWrapper.javaVersion = specVersion.charAt(2) - '0';
        SystemWrapper.windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

        if (isJava16()) {
            try {
                Class networkInterfaceClass = Class.forName("java.net.NetworkInterface");
                getByInetAddressMethod = networkInterfaceClass.getMethod("getByInetAddress", new Class[]{InetAddress.class});
                getHardwareAddressMethod = networkInterfaceClass.getMethod("getHardwareAddress", new Class[]{});
            }
            catch (Exception ex) {
                log.warn("Could not call NetworkInterface - exception: ", ex);
            }
        }
    }

    /**
     * Return the MAC address from this machine. This should be unique for each machine.
     *
     * @return the MAC address in hex, two digits per byte, or the IP address if the MAC address cannot be read.
     */
    public static String getHostGUID() {
        String guid;

        try {
            if ((getByInetAddressMethod == null) || (getHardwareAddressMethod == null))
                throw new UnknownHostException();

            InetAddress localHost = InetAddress.getLocalHost();
            Object networkInterface = getByInetAddressMethod.invoke(null, new Object[]{localHost});
            byte[] mac = (byte[]) getHardwareAddressMethod.invoke(networkInterface, new Object[]{});

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                String hex = Integer.toHexString(mac[i] & 0xFF);                         // convert from -128 thru 127 to 0 thru 255
                if (hex.length() >= 2)
                    sb.append(hex);
                else
                    sb.append('0').append(hex);
            }
            guid = sb.toString();
        }
        catch (Exception ex) {
            guid = getHostAddress();        // fall back to the IP address
        }

        return guid;
    }

    /**
     * Accesses the system resource bundle for the resource.
     *
     * @param key the key to use to find the resource.
     * @return the resource value.
     */
    public static java.lang.String getResourceFromBundle(String key) {
        if (key.endsWith(".$"))                 // a trailing ".$" stands for ".java".
            key = key.substring(0, key.length() - 2) + ".java";
        if (bundle == null) {
            if (!localeLoaded) {
                locale = LocaleUtil.parseLocale("system.locale");
                localeLoaded = true;
            }

            if (locale == null)
                bundle = ResourceBundle.getBundle("resources.resources");  //$NON-NLS-1$
            else
                bundle = ResourceBundle.getBundle("resources.resources", locale);
        }
        return bundle.getString(key);
    }                             // getResourceFromBundle()

    /**
     * Locates a resource, trying the sources selected by the flags in turn.
     *
     * @param name  the resource name
     * @param flags bit flags selecting where to look
     * @return resource object, or null if not found
     */
    public static InputStream loadResource(String name, int flags) throws IOException {
        if ((flags & THREAD) != 0) {
            Thread thread = Thread.currentThread();
            if (thread != null) {
                ClassLoader loader = thread.getContextClassLoader();
                if (loader != null) {
                    InputStream stream = loader.getResourceAsStream(name);
                    if (stream != null) {
                        return stream;
                    }
                }
            }
        }

        if ((flags & APP_CLASS) != 0) {
            ClassLoader loader = ProcessReport.class.getClassLoader();
            if (loader != null) {
                InputStream stream = loader.getResourceAsStream(name);
                if (stream != null) {
                    DebugTrap.check();
                    return stream;
                }
            }
        }

        if ((flags & SYSTEM_CLASS) != 0) {
            URL url = ClassLoader.getSystemResource(name);
            if (url != null) {
                DebugTrap.check();
                return url.openStream();
            }

        }
        if ((flags & FILE) != 0) {
            File file = new File(name);
            if (file.exists())
                return new FileInputStream(file);
        }

        if ((flags & URL) != 0) {
            try {
                return new URL(name).openStream();
            }
            catch (MalformedURLException e1) {

            }
        }
        return null;
    }

    /**
     * Returns the full path to a resource.
     *
     * @param name  the file name
     * @param flags bit flags representing the requested file type
     * @return the full path of the file
     */
    public static String resourceName(String name, int flags) {
        if ((flags & THREAD) != 0) {
            Thread thread = Thread.currentThread();
            if (thread != null) {
                ClassLoader loader = thread.getContextClassLoader();
                if (loader != null) {
                    URL url = loader.getResource(name);
                    if (url != null) {
                        return url.toExternalForm();
                    }
                }
            }
        }

        if ((flags & APP_CLASS) != 0) {
            ClassLoader loader = ProcessReport.class.getClassLoader();
            if (loader != null) {
                URL url = loader.getResource(name);
                if (url != null) {
                    DebugTrap.check();
                    return url.toExternalForm();
                }
            }
        }

        if ((flags & SYSTEM_CLASS) != 0) {
            URL url = ClassLoader.getSystemResource(name);
            if (url != null) {
                DebugTrap.check();
                return url.toExternalForm();
            }

        }
        if ((flags & FILE) != 0) {
            File file = new File(name);
            try {
                return file.getCanonicalPath();
            }
            catch (IOException e) {
            }
        }

        if ((flags & URL) != 0) {
            try {
                URL url = new URL(name);
                DebugTrap.check();
                return url.toExternalForm();
            }
            catch (MalformedURLException e1) {

            }
        }

        return name;
    }
}
