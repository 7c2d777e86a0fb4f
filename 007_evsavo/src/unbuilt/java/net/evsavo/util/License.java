/*
 * Holds a product license, read either from a scrambled, Base64-encoded XML file or built from a
 * short API key, and answers which products, limits and machines each of its keys allows.
 * loadFromStream tells the two sources apart by length, unscrambles the file with the shared codec
 * and passes the XML to the stream constructor. That constructor fills the license-level flags and
 * builds one Key per key element through createKey or createLegacyKey. Each Key gets its
 * productType, menus and default menu from product, platform and modes through applyProductType,
 * and may carry IpRange entries that findKey checks against this host's addresses. writeUuencoded
 * and buildLicenseXml run the path in reverse, and convert derives a one-key license for another
 * product from an existing one.
 */
package net.evsavo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessReport;

/**
 * The license key for the product.
 *
 */
public class License {

    /**
     * License-level flags read from attributes of the license element. Each is true only when its
     * attribute equals "true", ignoring case. checkNumMachines is the exception: it stays true
     * unless the attribute says "false".
     */
    private boolean isAsp;
    private boolean isTest;
    private boolean isEnterprise;
    private boolean checkNumMachines = true;
    /**
     * Starts true, so a License made by the private constructor counts as demo until convert
     * copies the source's value; the API key constructor clears it.
     */
    private boolean isDemo = true;
    private boolean isExpress;
    private boolean isOem;

    private int mode = 1;

    /**
     * Packed version from parseVersion: major in bits 16-23, minor in bits 8-15 and third part in
     * bits 0-7, with 0xFF in any part that was missing or given as "*".
     */
    private int version;

    /**
     * Version handed to licenses made by convert; equals version unless the version element has a
     * convert attribute.
     */
    private int convertVersion;

    // Expiry date for the license (ie 12-31-09).
    private Date expires;

    private String company;

    private String contact;

	/**
	 * Set, trimmed, only by the API key constructor and copied by convert; the XML constructor
	 * leaves it unset, so hasApiKey is false for file licenses.
	 */
	private String apiKey;

    private boolean isStudent;

    private boolean isWedOff;

    /**
     * This is the minimum level of the ProcessReport (ala 1.2.5.3) we will accept. If 0 / not set, then version
     * field is used.
     */
    private int minVersion;

    /**
     * This is a string to add to the footer of each section. If not set, the default is used.
     */
    private String footer;

    /**
     * Number from the id element, or defaultId for API key licenses; isRevoked looks this number
     * up.
     */
    private int id;

    /**
     * Key objects in document order; findKey and convert take the first match, so order decides
     * which key wins when several fit.
     */
    private List keys;

    /**
     * If a Key has an empty range, it is for every IP address.
     */
    private static class IpRange {
        /**
         * 4 octets of the inclusive beginning IP Address, each held as an unsigned value.
         */
        private short[] start;

        /**
         * 4 octets of the inclusive ending IP Address, each held as an unsigned value.
         */
        private short[] end;

        /**
         * Both ends are parsed the same way, and nothing checks that start lies below end.
         */
        IpRange(String strStart, String strEnd) {
            start = parseAddress(strStart);
            end = parseAddress(strEnd);
        }

        /**
         * Splits on dots into at most four octets; fewer parts leave the rest at 0, and a fifth
         * part overruns the array and throws. Values are kept as short so that 255 stays positive,
         * which a byte could not hold.
         */
        private short[] parseAddress(String str) {
            StringTokenizer tok = new StringTokenizer(str, ".");
            short[] rtn = new short[4];
            int ind = 0;
            while (tok.hasMoreTokens()) {
                rtn[ind] = (short) Integer.parseInt(tok.nextToken());
                ind++;
            }
            return rtn;
        }

        /**
         * @return true if this range covers every address (0.0.0.0 - 255.255.255.255).
         */
        boolean isAllAddresses() {
            // Every start octet must be 0 and every end octet 255. buildLicenseXml writes this
            // form, and findKey uses this test to skip looking up host addresses.
            for (int ind = 0; ind < 4; ind++) {
                if ((start[ind] != 0) || (end[ind] != 255)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns true as soon as one of the given addresses lies in range, and false for an empty
         * array. Each address's raw bytes go to matchesBytes, which reads only the first four.
         */
        boolean matchesAny(InetAddress[] addr) {
            for (int i = 0; i < addr.length; i++) {
                if (matchesBytes(addr[i].getAddress())) {
                    return true;
                }
            }
            return false;
        }

        boolean matches(InetAddress addr) {
            return matchesBytes(addr.getAddress());
        }

        /**
         * @param addr list of bytes for current address.
         * @return true if the address is within the start and end addresses.
         */
        boolean matchesBytes(byte[] addr) {
            // Walks the octets from most significant to least. A position where the octet equals
            // start's or end's octet is passed over, and the first position where it equals
            // neither decides the result by whether it lies between the two there. For example,
            // with start octets all 0 and end octets all 255, a first octet of 7 equals neither
            // bound and lies between them, so the method returns true at once. If every octet
            // equals one of the bounds, the loop finishes and returns true.
            for (int ind = 0; ind < 4; ind++) {
                // The mask turns the signed byte into 0-255, so byte -1 compares as 255 against
                // the short bounds.
                short val = (short) (((short)addr[ind]) & 0xff);
                if ((val != start[ind]) && (end[ind] != val)) {
                    if ((val < start[ind]) || (end[ind] < val)) {
                        return false;
                    }
                    return true;
                }
            }
            return true;
        }

        /**
         * Prints both ends in dotted form; Key.toString does not include ranges, so this is the
         * only textual view of them.
         */
        public String toString() {
            return start[0] + "." + start[1] + "." + start[2] + "." + start[3] + " - " + end[0] + "." + end[1] + "."
                    + end[2] + "." + end[3];
        }
    }

    /**
     * One licensed product within the license. It records what the product is (product, platform,
     * modes and productType) and which templates, output formats and menus it opens. It also holds
     * its counts and limits, plus optional IP ranges that tie it to particular machines.
     */
    public static class Key {
        /**
         * Each value is a position in PRODUCTS: createKey stores the index of the product name it
         * finds there, so these numbers and that array must stay in step.
         */
        public static final int PRODUCT_UNKNOWN = 0;
        public static final int PRODUCT_REPORT_ENGINE = 1;
        public static final int PRODUCT_BEAR = 2;
        public static final int PRODUCT_NET_REPORT_ENGINE = 3;
        public static final int PRODUCT_PORTAL = 4;
        public static final int PRODUCT_AUTOTAG_MAX = 5;
        public static final int PRODUCT_JAVELIN = 6;
        public static final int PRODUCT_AUTOTAG_BI = 7;
        public static final int PRODUCT_AUTOTAG_JAVELIN = 8;

        /**
         * Each value is a position in PLATFORMS. PLATFORM_ANY has no entry there and is understood
         * only by findKey, which swaps it for the platform the code is running on.
         */
        public static final int PLATFORM_UNKNOWN = 0;
        public static final int PLATFORM_JAVA = 1;
        public static final int PLATFORM_DOTNET = 2;
        public static final int PLATFORM_ANY = 3;

        /**
         * Bit i is named MODES[i]. createKey uses this to turn a mode name into a flag, and
         * modesToString uses it to turn flags back into names.
         */
        public static final int MODE_NONE = 0;
        public static final int MODE_STANDARD = (1 << 0);
        public static final int MODE_POD_ONLY = (1 << 1);
        public static final int MODE_MAX = (1 << 2);
        public static final int MODE_JAX = (1 << 3);
        public static final int MODE_BI_DESIGN = (1 << 4);
        public static final int MODE_BI_QUERY = (1 << 5);

        public static final int MENU_DESIGN = 0;
        public static final int MENU_UDT = 1;
        public static final int MENU_ARROW = 2;

        /**
         * TYPE_ values index PRODUCT_CODES and PRODUCT_NAMES, and createLegacyKey stores the
         * matching position as productType. NONE also serves as the zero value for counts, mode
         * sets and template masks.
         */
        private static final int NONE = 0;
        public static final int TYPE_REPORT_ENGINE = 1;
        public static final int TYPE_BEAR = 2;
        public static final int TYPE_NET_REPORT_ENGINE = 3;
        public static final int TYPE_PORTAL = 4;
        public static final int TYPE_AUTOTAG_MAX = 5;
        public static final int TYPE_JAVELIN = 6;
        public static final int TYPE_AUTOTAG_BI = 7;
        public static final int TYPE_AUTOTAG_JAVELIN = 8;
        public static final int TYPE_ENGINE_WEB_JAVA = 9;
        public static final int TYPE_ENGINE_WEB_DOTNET = 10;
        public static final int TYPE_AUTOTAG_WEB = 11;
        public static final int TYPE_JAVELIN_WEB = 12;

        /**
         * Template bits; TEMPLATE_ALL is 7. Every value from 0 to 7 indexes TEMPLATE_NAMES, so 3
         * (Word plus Excel) prints as "Word & Excel".
         */
        public static final int TEMPLATE_WORD = (1 << 0);
        public static final int TEMPLATE_EXCEL = (1 << 1);
        public static final int TEMPLATE_POWERPOINT = (1 << 2);
        public static final int TEMPLATE_ALL = (TEMPLATE_WORD + TEMPLATE_EXCEL + TEMPLATE_POWERPOINT);

        /**
         * One bit per output format name that createKey accepts. FORMAT_ALL adds all twelve bits,
         * giving 4095, and Key.toString prints the mask only when it differs from that.
         */
        public static final int FORMAT_CSV = (1 << 0);
        public static final int FORMAT_DOCX = (1 << 1);
        public static final int FORMAT_SML = (1 << 2);
        public static final int FORMAT_HTML = (1 << 3);
        public static final int FORMAT_PDF = (1 << 4);
        public static final int FORMAT_PPTX = (1 << 5);
        public static final int FORMAT_PRINTER = (1 << 6);
        public static final int FORMAT_RTF = (1 << 7);
        public static final int FORMAT_TXT = (1 << 8);
        public static final int FORMAT_WML = (1 << 9);
        public static final int FORMAT_XLS = (1 << 10);
        public static final int FORMAT_XLSX = (1 << 11);
        public static final int FORMAT_ALL = (FORMAT_DOCX + FORMAT_XLSX + FORMAT_PPTX + FORMAT_PDF + FORMAT_HTML +
                FORMAT_SML + FORMAT_CSV + FORMAT_TXT + FORMAT_RTF + FORMAT_WML + FORMAT_XLS + FORMAT_PRINTER);

        private static final int FLAG_DEV = (1 << 0);
        private static final int FLAG_CLIENT = (1 << 1);
        private static final int FLAG_SITE = (1 << 2);
        private static final int FLAG_LURKER = (1 << 4);

        /**
         * Names used by the ex-product attribute and written by buildLicenseXml. Each name's
         * position is its PRODUCT_ value, so "autotag" at 2 is PRODUCT_BEAR and "artist" at 8 is
         * PRODUCT_AUTOTAG_JAVELIN.
         */
        private static String[] PRODUCTS = {"unknown", "engine", "autotag", "arrow",
                "javelin", "engineweb", "autotagweb", "RESTfulEngine", "artist"};

        private static String[] PLATFORMS = {"unknown", "java", "dotnet"};

        /**
         * Position i names mode bit 1 << i, so "max" at position 2 is MODE_MAX, value 4.
         */
        private static String[] MODES = {"standard", "pod-only", "max", "jax", "bi-design", "bi-query"};

        /**
         * createKey stores the index of the matching name here, not a bit flag; an absent value
         * defaults to 1, "report".
         */
        private static String[] WEB_MODES = {"unknown", "report", "device"};

        /**
         * Legacy product attribute values, indexed by TYPE_ constant. createLegacyKey compares
         * them with the attribute ignoring case, so "reportengine" also matches.
         */
        private static String[] PRODUCT_CODES = {"unk", "ReportEngine", "Bear", "netReportEngine", "Portal",
                "AutoTagMax", "Javelin", "AutoTagBI", "AutoTagJavelin", "EngineWebJava", "EngineWebDotNet",
                "AutoTagWeb", "JavelinWeb"};

        private static String[] PRODUCT_NAMES = {"UNKNOWN", "Java ReportEngine", "AutoTag", ".NET Report Engine", "Portal",
                "AutoTagMax", "Javelin", "AutoTag BI", "AutoTag Javelin", "Web License Java Engine",
                "Web License .NET Engine", "Web License AutoTag", "Javelin Web"};

        private static String[] TEMPLATE_NAMES = {"unk", "Word", "Excel", "Word & Excel", "PowerPoint",
                "Word & PowerPoint", "Excel & PowerPoint", "All"};

        private static String[] MENU_NAMES = {"design", "udt", "arrow", "unk", "BI"};

        /**
         * PRODUCT_ value; together with platform and modes it decides productType in
         * applyProductType.
         */
        private int product;
        // the product of the key this one was converted from
        private int prevProduct;

        private int platform;

        /**
         * Set of MODE_ flags; createKey ORs in one bit per known mode name, and the legacy path
         * fixes it per product type.
         */
        private int modes;

        private int webModes;

        // is a dev key?
        private boolean isDev;

        public int getProduct() {
            return product;
        }

        public int getPrevProduct() {
            return prevProduct;
        }

        public void setPrevProduct(int exPrevProduct) {
            prevProduct = exPrevProduct;
        }

        public int getPlatform() {
            return platform;
        }

        public int getModes() {
            return modes;
        }

        public int getWebModes() {
            return webModes;
        }

        public boolean isDev() {
            return isDev;
        }

        /**
         * The type of product (TYPE_ constants).
         */
        private int productType;

        /**
         * The product type of the key this one was converted from.
         */
        private int typeCode;

        public int getProductType() {
            return productType;
        }

        /**
         * Tests productType rather than product, so it covers the four AutoTag variants that
         * createLegacyKey or applyProductType can assign.
         */
        public boolean isAutoTag() {
            return ((productType == TYPE_BEAR) || (productType == TYPE_AUTOTAG_BI)
                    || (productType == TYPE_AUTOTAG_JAVELIN) || (productType == TYPE_AUTOTAG_MAX));
        }

        public int getTypeCode() {
            return typeCode;
        }

        private int templates;

        private int outputFormats;

        // menus are bit flags: 1 design, 2 udt, 4 arrow, 16 bi
        private int menus;

        /**
         * A single menu bit that opens first: 1 design, 2 udt, 4 arrow, 16 bi, as assigned in
         * createLegacyKey and applyProductType.
         */
        private int defMenu;

        public int getTemplates() {
            return templates;
        }

        public int getOutputFormats() {
            return outputFormats;
        }

        public int getDefMenu() {
            return defMenu;
        }

        public int getMenus() {
            return menus;
        }

        /**
         * Defaults for a key built in code: all templates and output formats, the design and udt
         * menus (3) with design first (1), unlimited reports (0), one machine and two CPUs. isDev
         * starts true and is cleared only by a parsed value or an explicit assignment. ipRanges
         * stays null here, which findKey treats as valid on any machine.
         */
        public Key() {
            product = PRODUCT_UNKNOWN;
            prevProduct = PRODUCT_UNKNOWN;
            platform = PLATFORM_UNKNOWN;
            modes = NONE;
            isDev = true;
            productType = NONE;
            typeCode = NONE;
            templates = TEMPLATE_ALL;
            outputFormats = FORMAT_ALL;
            menus = 3;
            defMenu = 1;
            numReports = NONE;
            numMachines = 1;
            numCpus = 2;
            numUsers = NONE;
        }

        /**
         * Copies the product settings, limits, isClient and a new list of the source's ranges, so
         * adding a range to the copy leaves the source's list alone; the IpRange objects
         * themselves are shared. numThreads, allowMultipleUsers, isSite, isDeveloper,
         * forceLurkerOn, hostnames, accountName, apiKey, numOfflineReports and webModes are not
         * copied and keep their initial values; convert copies some of them afterwards.
         */
        private Key(Key src) {
            product = src.product;
            prevProduct = src.prevProduct;
            platform = src.platform;
            modes = src.modes;
            isDev = src.isDev;
            productType = src.productType;
            typeCode = src.typeCode;
            templates = src.templates;
            outputFormats = src.outputFormats;
            menus = src.menus;
            defMenu = src.defMenu;
            numReports = src.numReports;
            numMachines = src.numMachines;
            numCpus = src.numCpus;
            numUsers = src.numUsers;
            // A null source list stays null in the copy rather than becoming an empty list, which
            // findKey reads the same way.
            if (src.ipRanges != null) {
                ipRanges = new ArrayList(src.ipRanges);
            }
            maxPages = src.maxPages;
            isClient = src.isClient;
        }

        /**
         * Creates a key from the legacy attributes. Product, platform and modes are set based on productType.
         */
        static private Key createLegacyKey(String strDev, String strProduct, String strTemplate, String strMenu,
                                           String strDefMenu, String strNum, String strMach,
                                           String strCPUs, String strUsers,
                                           String strMaxPages, String strSite, String strNumThreads, String strAllowMultipleUsers,
                                           String strAccountName, String strApiKey, String strNumOfflineReports)
                throws LicenseException {
            Key rtn = new Key();

            // see if is a developer key
            if (strDev != null) {
                // The chained assignment sets isDev and isDeveloper from the same text, and any
                // value other than "true" clears both. A null value leaves isDev at its default of
                // true.
                rtn.isDev = rtn.isDeveloper = strDev.equalsIgnoreCase("true");
            }


            // see if is a site-level key
            if (strSite != null) {
                rtn.isSite = strSite.equalsIgnoreCase("true");
            }

            // see if for the product we need (default is ReportEngine)
            if (StringUtil.isNullOrEmpty(strProduct)) {
                // Legacy keys without a product attribute are treated as Java report engine keys.
                strProduct = "ReportEngine";
            }
            // Compares the text with PRODUCT_CODES ignoring case, and the matching position
            // becomes productType, so "ReportEngine" gives TYPE_REPORT_ENGINE, 1. Position 0
            // ("unk") also stands for not found, hence the check after the loop.
            for (int ind = 0; ind < PRODUCT_CODES.length; ind++) {
                if (strProduct.equalsIgnoreCase(PRODUCT_CODES[ind])
                        || (strProduct.startsWith("ex") && strProduct.equalsIgnoreCase(PRODUCT_CODES[ind].substring(2)))) {
                    rtn.productType = ind;
                    break;
                }
            }
            // productType 0 means no code matched, or the text was "unk"; either way the key is
            // refused with code 13, and the XML constructor then drops it.
            if (rtn.productType == PRODUCT_UNKNOWN) {
                throw new LicenseException(13, "key is for " + strProduct);
            }

            // Each count is overwritten only when its attribute has text. A non-numeric value
            // throws NumberFormatException, which the XML constructor does not catch, so it aborts
            // the whole license rather than one key.
            if (!StringUtil.isNullOrEmpty(strNum)) {
                rtn.numReports = Integer.parseInt(strNum);
            }
            if (!StringUtil.isNullOrEmpty(strMach)) {
                rtn.numMachines = Integer.parseInt(strMach);
            }
            if (!StringUtil.isNullOrEmpty(strCPUs)) {
                rtn.numCpus = Integer.parseInt(strCPUs);
            }
            if (!StringUtil.isNullOrEmpty(strUsers)) {
                rtn.numUsers = Integer.parseInt(strUsers);
            }
            if (!StringUtil.isNullOrEmpty(strMaxPages)) {
                rtn.maxPages = Integer.parseInt(strMaxPages);
            }
            if (!StringUtil.isNullOrEmpty(strNumThreads)) {
                rtn.numThreads = Integer.parseInt(strNumThreads);
            }
            //      allowMultipleUsers (true/ false) [default = false]
            if (!StringUtil.isNullOrEmpty(strAllowMultipleUsers)) {
                // Only "true", after lowercasing and trimming, turns this on; anything else leaves
                // it false.
                rtn.allowMultipleUsers = strAllowMultipleUsers.toLowerCase().trim().equals("true");
            }
            // Starts an empty range list so the XML constructor can add range and host entries; to
            // findKey, an empty list means any machine.
            rtn.ipRanges = new ArrayList();

            if (StringUtil.isNullOrEmpty(strTemplate)) {
                // Without a template attribute, an unlimited key (numReports 0) gets every
                // template and a limited key gets Word only.
                rtn.templates = (rtn.numReports == NONE) ? TEMPLATE_ALL : TEMPLATE_WORD;
            } else {
                // Listed names are ORed together, so "word;excel" gives 1 | 2 = 3. A single
                // unknown name rejects the whole key with code 18.
                rtn.templates = NONE;
                StringTokenizer tok = new StringTokenizer(strTemplate, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("word")) {
                        rtn.templates |= TEMPLATE_WORD;
                    } else if (str.equals("excel")) {
                        rtn.templates |= TEMPLATE_EXCEL;
                    } else if (str.equals("powerpoint")) {
                        rtn.templates |= TEMPLATE_POWERPOINT;
                    } else if (str.equals("all")) {
                        rtn.templates |= TEMPLATE_ALL;
                    } else {
                        throw new LicenseException(18, "unknown template type " + strTemplate);
                    }
                }
            }

            if (StringUtil.isNullOrEmpty(strMenu)) {
                // Default menus by product type: AutoTag BI gets 23 (design 1 + udt 2 + arrow 4 +
                // bi 16), AutoTag Max and AutoTag Javelin get 7, and every other type gets design
                // and udt, 3.
                if (rtn.productType == PRODUCT_AUTOTAG_BI) {
                    rtn.menus = 23;
                } else if ((rtn.productType == PRODUCT_AUTOTAG_MAX) || (rtn.productType == PRODUCT_AUTOTAG_JAVELIN)) {
                    rtn.menus = 7;
                } else {
                    rtn.menus = 3;
                }
            } else {
                // Unlike templates, unknown menu names are skipped here; the key is refused only
                // if none of the names was known.
                rtn.menus = NONE;
                StringTokenizer tok = new StringTokenizer(strMenu, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("design")) {
                        rtn.menus |= 1;
                    } else if (str.equals("udt")) {
                        rtn.menus |= 2;
                    } else if (str.equals("arrow")) {
                        rtn.menus |= 4;
                    } else if (str.equals("bi")) {
                        rtn.menus |= (1 << 4);
                    }
                }
                if (rtn.menus == NONE) {
                    throw new LicenseException(18, "unknown menu " + strMenu);
                }
            }

            // The default menu is a single bit rather than a set; with no value it is design (1).
            if (StringUtil.isNullOrEmpty(strDefMenu)) {
                rtn.defMenu = 1;
            } else {
                if (strDefMenu.equals("design")) {
                    rtn.defMenu = 1;
                } else if (strDefMenu.equals("udt")) {
                    rtn.defMenu = 2;
                } else if (strDefMenu.equals("arrow")) {
                    rtn.defMenu = 4;
                } else if (strDefMenu.equals("bi")) {
                    rtn.defMenu = (1 << 4);
                } else {
                    throw new LicenseException(18, "unknown default menu " + strDefMenu);
                }
            }
            // Derives product, platform and modes from the legacy type. Only the four web types
            // copy the account name, API key and offline report count, so every other legacy key
            // keeps numOfflineReports at -1 and null account fields.
            switch (rtn.productType) {
                case TYPE_REPORT_ENGINE:
                    rtn.product = PRODUCT_REPORT_ENGINE;
                    rtn.platform = PLATFORM_JAVA;
                    break;
                case TYPE_ENGINE_WEB_JAVA:
                    rtn.product = PRODUCT_AUTOTAG_MAX;
                    rtn.platform = PLATFORM_JAVA;
                    rtn.accountName = strAccountName;
                    rtn.apiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0) {

                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    }
                    break;
                case TYPE_NET_REPORT_ENGINE:
                    rtn.product = PRODUCT_REPORT_ENGINE;
                    rtn.platform = PLATFORM_DOTNET;
                    break;
                case TYPE_ENGINE_WEB_DOTNET:
                    rtn.product = PRODUCT_AUTOTAG_MAX;
                    rtn.platform = PLATFORM_DOTNET;
                    rtn.accountName = strAccountName;
                    rtn.apiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0) {
                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    }
                    break;
                case TYPE_BEAR:
                    rtn.product = PRODUCT_BEAR;
                    rtn.platform = PLATFORM_DOTNET;
                    // The bits are distinct, so + gives the same result as OR: MODE_STANDARD +
                    // MODE_POD_ONLY is 3.
                    rtn.modes = MODE_STANDARD + MODE_POD_ONLY;
                    break;
                case TYPE_AUTOTAG_MAX:
                    rtn.product = PRODUCT_BEAR;
                    rtn.platform = PLATFORM_DOTNET;
                    rtn.modes = MODE_STANDARD + MODE_POD_ONLY + MODE_MAX;
                    break;
                case TYPE_PORTAL:
                    rtn.product = PRODUCT_NET_REPORT_ENGINE;
                    rtn.platform = PLATFORM_DOTNET;
                    break;
                case TYPE_JAVELIN:
                    Diagnostics.trap();
                    rtn.product = PRODUCT_PORTAL;
                    rtn.platform = PLATFORM_DOTNET;
                    break;
                case TYPE_JAVELIN_WEB:
                    rtn.product = PRODUCT_AUTOTAG_MAX;
                    rtn.platform = PLATFORM_DOTNET;
                    rtn.accountName = strAccountName;
                    rtn.apiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0) {
                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    }
                    break;
                case TYPE_AUTOTAG_WEB:
                    rtn.product = PRODUCT_JAVELIN;
                    rtn.platform = PLATFORM_DOTNET;
                    rtn.accountName = strAccountName;
                    rtn.apiKey = strApiKey;
                    if (strNumOfflineReports != null && strNumOfflineReports.length() > 0) {
                        rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
                    }
                    break;
                case TYPE_AUTOTAG_BI:
                    rtn.product = PRODUCT_BEAR;
                    rtn.platform = PLATFORM_DOTNET;
                    rtn.modes = MODE_STANDARD + MODE_POD_ONLY + MODE_BI_DESIGN + MODE_BI_QUERY;
                    break;
                case TYPE_AUTOTAG_JAVELIN:
                    Diagnostics.trap();
                    rtn.product = PRODUCT_BEAR;
                    rtn.platform = PLATFORM_DOTNET;
                    rtn.modes = MODE_STANDARD + MODE_POD_ONLY + MODE_JAX;
                    break;
            }
            return rtn;
        }

        static private Key createKey(String strDev, String strClient, String strProduct, String strPlatform,
                                     String strModes, String strWebModes,
                                     String strTemplate, String strOutFmt,
                                     String strNum, String strMach, String strCPUs, String strUsers,
                                     String strMaxPages, String strSite,
                                     String strNumThreads, String strAllowMultipleUsers,
                                     String strAccountName, String strApiKey, String strNumOfflineReports,
                                     String strForceLurker)
                throws LicenseException {
            Key rtn = new Key();

            // see if is a developer key
            if (strDev != null) {
                rtn.isDev = strDev.equalsIgnoreCase("true");
            }

            // see if is a client key
            if (strClient != null) {
                rtn.isClient = strClient.equalsIgnoreCase("true");
            }
            // A client key also counts as a developer key, and isDeveloper stays false only when
            // both flags are false.
            if (rtn.isDev || rtn.isClient) {
                rtn.isDeveloper = true;
            }

            // see if is a site-level key
            if (strSite != null) {
                rtn.isSite = strSite.equalsIgnoreCase("true");
            }

            // see if is a forced lurker
            if (strForceLurker != null) {
                rtn.forceLurkerOn = strForceLurker.equalsIgnoreCase("true");
            }

            // see if for the product we need
            if (strProduct == null) {
                throw new LicenseException(11);
            }
            // The position in PRODUCTS becomes the PRODUCT_ value. Both "unknown" at position 0
            // and unmatched text leave PRODUCT_UNKNOWN and are refused below with code 13.
            for (int ind = 0; ind < PRODUCTS.length; ind++) {
                if (strProduct.equalsIgnoreCase(PRODUCTS[ind])) {
                    rtn.product = ind;
                    break;
                }
            }
            if (rtn.product == PRODUCT_UNKNOWN) {
                throw new LicenseException(13, "key is for product " + strProduct);
            }

            // get platform
            for (int ind = 0; ind < PLATFORMS.length; ind++) {
                if (strPlatform.equalsIgnoreCase(PLATFORMS[ind])) {
                    rtn.platform = ind;
                    break;
                }
            }
            if (rtn.platform == PLATFORM_UNKNOWN) {
                throw new LicenseException(13, "key is for platform " + strPlatform);
            }

            if (!StringUtil.isNullOrEmpty(strNum)) {
                rtn.numReports = Integer.parseInt(strNum);
            }
            if (!StringUtil.isNullOrEmpty(strMach)) {
                rtn.numMachines = Integer.parseInt(strMach);
            }
            if (!StringUtil.isNullOrEmpty(strCPUs)) {
                rtn.numCpus = Integer.parseInt(strCPUs);
            }
            if (!StringUtil.isNullOrEmpty(strUsers)) {
                rtn.numUsers = Integer.parseInt(strUsers);
            }
            if (!StringUtil.isNullOrEmpty(strMaxPages)) {
                rtn.maxPages = Integer.parseInt(strMaxPages);
            }
            if (!StringUtil.isNullOrEmpty(strNumThreads)) {
                rtn.numThreads = Integer.parseInt(strNumThreads);
            }
            //      allowMultipleUsers (true/ false) [default = false]
            if (!StringUtil.isNullOrEmpty(strAllowMultipleUsers)) {
                rtn.allowMultipleUsers = strAllowMultipleUsers.toLowerCase().trim().equals("true");
            }
            rtn.ipRanges = new ArrayList();

            // Same template rules as createLegacyKey: no attribute means all templates when
            // reports are unlimited, and Word otherwise.
            if (StringUtil.isNullOrEmpty(strTemplate)) {
                rtn.templates = (rtn.numReports == NONE) ? TEMPLATE_ALL : TEMPLATE_WORD;
            } else {
                rtn.templates = NONE;
                StringTokenizer tok = new StringTokenizer(strTemplate, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("word")) {
                        rtn.templates |= TEMPLATE_WORD;
                    } else if (str.equals("excel")) {
                        rtn.templates |= TEMPLATE_EXCEL;
                    } else if (str.equals("powerpoint")) {
                        rtn.templates |= TEMPLATE_POWERPOINT;
                    } else if (str.equals("all")) {
                        rtn.templates |= TEMPLATE_ALL;
                    } else {
                        throw new LicenseException(18, "unknown template type " + strTemplate);
                    }
                }
            }


            // Without the attribute every format is allowed. Otherwise the names are ORed into the
            // mask, so "pdf;docx" gives 16 | 2 = 18, and one unknown name rejects the key with
            // code 25.
            if (StringUtil.isNullOrEmpty(strOutFmt)) {
                rtn.outputFormats = FORMAT_ALL;
            } else {
                rtn.outputFormats = NONE;
                StringTokenizer tok = new StringTokenizer(strOutFmt, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken();
                    if (str.equals("csv")) {
                        rtn.outputFormats |= FORMAT_CSV;
                    } else if (str.equals("docx")) {
                        rtn.outputFormats |= FORMAT_DOCX;
                    } else if (str.equals("sml")) {
                        rtn.outputFormats |= FORMAT_SML;
                    } else if (str.equals("html")) {
                        rtn.outputFormats |= FORMAT_HTML;
                    } else if (str.equals("pdf")) {
                        rtn.outputFormats |= FORMAT_PDF;
                    } else if (str.equals("pptx")) {
                        rtn.outputFormats |= FORMAT_PPTX;
                    } else if (str.equals("printer")) {
                        rtn.outputFormats |= FORMAT_PRINTER;
                    } else if (str.equals("rtf")) {
                        rtn.outputFormats |= FORMAT_RTF;
                    } else if (str.equals("txt")) {
                        rtn.outputFormats |= FORMAT_TXT;
                    } else if (str.equals("wml")) {
                        rtn.outputFormats |= FORMAT_WML;
                    } else if (str.equals("xls")) {
                        rtn.outputFormats |= FORMAT_XLS;
                    } else if (str.equals("xlsx")) {
                        rtn.outputFormats |= FORMAT_XLSX;
                    } else if (str.equals("all")) {
                        rtn.outputFormats |= FORMAT_ALL;
                    } else {
                        throw new LicenseException(25, "unknown output format type " + strOutFmt);
                    }
                }
            }

            // Each name is lowercased and trimmed, and its position i in MODES sets bit 1 << i, so
            // "standard; max" gives 1 | 4 = 5. Unknown names are skipped, but a list with no known
            // name is refused with code 18.
            if (StringUtil.isNullOrEmpty(strModes)) {
                rtn.modes = NONE;
            } else {
                StringTokenizer tok = new StringTokenizer(strModes, ";");
                while (tok.hasMoreTokens()) {
                    String str = tok.nextToken().toLowerCase().trim();
                    // get mode and set mode flag for it
                    for (int index = 0; index < MODES.length; index++) {
                        if (MODES[index].equals(str)) {
                            rtn.modes |= (1 << index);
                        }
                    }
                }
                if (rtn.modes == 0) {
                    throw new LicenseException(18, "unknown modes " + strModes);
                }
            }

            // The web mode is an index, not a flag. It defaults to 1 when absent, and a value that
            // matches no name leaves it at 0.
            if (StringUtil.isNullOrEmpty(strWebModes)) {
                rtn.webModes = 1;
            } else {
                for (int index = 0; index < WEB_MODES.length; index++) {
                    if (WEB_MODES[index].equals(strWebModes)) {
                        rtn.webModes = index;
                    }
                }
            }
            // Here the account, API key and offline count are copied for every product, whereas
            // the legacy path copies them only for web types.
            rtn.accountName = strAccountName;
            rtn.apiKey = strApiKey;
            if (!StringUtil.isNullOrEmpty(strNumOfflineReports)) {
                rtn.numOfflineReports = Integer.parseInt(strNumOfflineReports);
            }

            // new keys do not have menus, so here we determine them using other information
            applyProductType(rtn);
            return rtn;
        }

        /**
         * Sets productType from product and platform. For PRODUCT_BEAR, the first mode bit found
         * also fixes the menus and default menu, checked in the order bi-design, jax, max,
         * pod-only. For example, modes 7 (standard, pod-only, max) has no bi-design or jax bit, so
         * it yields menus 7, default arrow (4) and TYPE_AUTOTAG_MAX. Products not listed keep
         * their current productType and menus.
         */
        static private void applyProductType(Key rtn) {
            switch (rtn.product) {
                case PRODUCT_REPORT_ENGINE:
                    // A report engine on any platform other than Java gets the .NET type.
                    rtn.productType = (rtn.platform == PLATFORM_JAVA) ? TYPE_REPORT_ENGINE
                            : TYPE_NET_REPORT_ENGINE;
                    break;
                case PRODUCT_BEAR:
                    if ((rtn.modes & MODE_BI_DESIGN) != 0) {
                        rtn.menus = 23;
                        rtn.defMenu = (1 << 4);
                        rtn.productType = TYPE_AUTOTAG_BI;
                    } else if ((rtn.modes & MODE_JAX) != 0) {
                        Diagnostics.trap();
                        rtn.menus = 7;
                        rtn.defMenu = 4;
                        rtn.productType = TYPE_AUTOTAG_JAVELIN;
                    } else if ((rtn.modes & MODE_MAX) != 0) {
                        rtn.menus = 7;
                        rtn.defMenu = 4;
                        rtn.productType = TYPE_AUTOTAG_MAX;
                    } else if ((rtn.modes & MODE_POD_ONLY) != 0) {
                        // Pod-only keys get the udt menu alone (2), both as the set and as the
                        // default.
                        rtn.menus = 2;
                        rtn.defMenu = 2;
                        rtn.productType = TYPE_BEAR;
                    } else {
                        // With no special mode bit, the key gets design and udt (3) and opens on
                        // design.
                        rtn.menus = 3;
                        rtn.defMenu = 1;
                        rtn.productType = TYPE_BEAR;
                    }
                    break;
                case PRODUCT_NET_REPORT_ENGINE:
                    rtn.productType = TYPE_PORTAL;
                    break;
                case PRODUCT_PORTAL:
                    rtn.productType = TYPE_JAVELIN;
                    break;
                case PRODUCT_AUTOTAG_MAX:
                    rtn.productType = (rtn.platform == PLATFORM_JAVA) ? TYPE_ENGINE_WEB_JAVA
                            : TYPE_ENGINE_WEB_DOTNET;
                    break;
                case PRODUCT_JAVELIN:
                    rtn.productType = TYPE_AUTOTAG_WEB;
                    break;
                // Keys named "artist" in PRODUCTS land here and are treated as AutoTag Max, with
                // the design, udt and arrow menus and arrow first.
                case PRODUCT_AUTOTAG_JAVELIN:
                    rtn.menus = 7;
                    rtn.defMenu = 4;
                    rtn.productType = TYPE_AUTOTAG_MAX;
                    break;
            }
        }

        /**
         * Add an IP range for the license.
         *
         * @param start starting address in Range.
         * @param end   ending address in Range.
         */
        private void addRange(String start, String end) {
            // Needs ipRanges to be non-null; createKey and createLegacyKey create the list before
            // the XML constructor adds ranges.
            ipRanges.add(new IpRange(start, end));
        }

        /**
         * List of IpRange. A null or empty list means findKey accepts the key on any machine.
         */
        private List ipRanges;

        /**
         * Defaults to true, so only a parsed value other than "true" clears it; the copy
         * constructor does not carry it over.
         */
        private boolean isSite = true;

        /**
         * Stays 0 unless the attribute is given, and isMultiThreaded treats 0 as single-threaded.
         */
        private int numThreads;

        /**
         * Semicolon-terminated list of the host names read for this key; only toString reads it.
         */
        private String hostnames;

        private boolean allowMultipleUsers;

        private boolean isClient = false;

        private boolean isDeveloper = false;

        private boolean forceLurkerOn = false;

        /**
         * 0 means unlimited.
         */
        private int numReports;

        /**
         * 0 means unlimited.
         */
        private int maxPages;

        private int numMachines;

        private int numCpus;

        private int numUsers;

        /**
         * See if the number of reports is unlimited.
         */
        public boolean isUnlimitedReports() {
            return (numReports == NONE);
        }

        /**
         * Max number of reports this is restricted to (0= unlimited).
         */
        public int getNumReports() {
            return numReports;
        }

        /**
         * Max number of machines this is restricted to.
         */
        public int getNumMachines() {
            return numMachines;
        }

        /**
         * Max number of cpu's this is restricted to.
         */
        public int getNumCpus() {
            return numCpus;
        }

        /**
         * Max number of users this is restricted to.
         */
        public int getNumUsers() {
            return numUsers;
        }

        /**
         * Max pages of a report (0= unlimited).
         */
        public int getMaxPages() {
            return maxPages;
        }

        /**
         * See if the number of pages is unlimited.
         */
        public boolean isUnlimitedPages() {
            return (maxPages == NONE);
        }

        /**
         * @return true if this is a site-level key.
         */
        public boolean isSite() {
            return isSite;
        }

        /**
         * See if multi-threading is allowed.
         */
        public boolean isMultiThreaded() {
            // Multi-threading needs a nonzero thread count and more processors than the licensed
            // CPU count. With numCpus 2, 8 processors give true and 2 processors give false.
            if (numThreads == 0) {
                return false;
            } else if (getProduct() == License.Key.PRODUCT_AUTOTAG_BI) {
                return false;
            } else {
                return SystemWrapper.getNumProcessors() > numCpus;
            }
        }

        /**
         * Max number of threads this is restricted to.
         */
        public int getNumThreads() {
            return numThreads;
        }

        /**
         * See if multiple users are allowed.
         */
        public boolean allowsMultipleUsers() {
            return allowMultipleUsers;
        }

        public boolean isClient() {
            return isClient;
        }

        public boolean isDeveloper() {
            return isDeveloper;
        }

        public boolean isForceLurker() {
            return forceLurkerOn;
        }

        /**
         * PRODUCTS[product] and TEMPLATE_NAMES[templates] index the arrays directly, so product
         * must be 0-8 and templates 0-7. Menus and the default menu are printed through
         * modesToString, so their bits appear under mode names: menus 3 shows "standard;pod-only".
         */
        public String toString() {
            StringBuffer rtn = new StringBuffer(
                    "  " + PRODUCTS[product] + (product == PRODUCT_REPORT_ENGINE ? ", " + PLATFORMS[platform] : "")
                            + ", Tmpl: " + TEMPLATE_NAMES[templates] + (isDev ? ", DEV" : "")
                            + ((outputFormats == FORMAT_ALL) ? "" : "OutFmt: 0x" + Integer.toHexString(outputFormats)) +
                            (isClient ? ", DCL" : "") + ", Modes: " + modesToString(modes) +
                            ", Menus: " + modesToString(menus) + ", def-menu: " + modesToString(defMenu) +
                            ", Reports: " + ((isUnlimitedReports()) ? "unlimited" : Integer.toString(numReports)) +
                            ", Pages: " + ((maxPages == NONE) ? "unlimited" : Integer.toString(maxPages)) + ", Machines: " + numMachines +
                            ", CPUs: " + numCpus + ", Threads: " + numThreads + ", allowMultipleUsers:" + allowMultipleUsers +
                            ", Users: " + numUsers + ", isSite: " + isSite + ", Hostnames: " + hostnames);
            return rtn.toString();
        }

        /**
         * Joins the MODES names of the set bits with semicolons, lowest bit first. 5 gives
         * "standard;max", 0 gives an empty string, and bits above 5 are ignored. buildLicenseXml
         * writes this text and createKey parses it back into the same bits.
         */
        static String modesToString(int mode) {
            StringBuffer buf = new StringBuffer();
            for (int index = 0; index < MODES.length; index++) {
                if ((mode & (1 << index)) != 0) {
                    if (buf.length() > 0) {
                        buf.append(";");
                    }
                    buf.append(MODES[index]);
                }
            }
            return buf.toString();
        }

        private String accountName;
        private String apiKey;

        public String getAccountName() {
            return accountName.trim();
        }

        public String getApiKey() {
            return apiKey.trim();
        }

        /**
         * -1 when no offline report count was given; web keys and createKey set it only from
         * non-empty text.
         */
        private int numOfflineReports = -1;

        public int getNumOfflineReports() {
            return numOfflineReports;
        }
    }

    public boolean isAsp() {
        return isAsp;
    }

    public boolean isTest() {
        return isTest;
    }

    public boolean isEnterprise() {
        return isEnterprise;
    }

    /**
     * See if the number of machines should be checked.
     */
    public boolean checkNumMachines() {
        return checkNumMachines;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public boolean isExpress() {
        return isExpress;
    }

    public boolean isOem() {
        return isOem;
    }

    public boolean isStudent() {
        return isStudent;
    }

    public boolean isWedOff() {
        return isWedOff;
    }

    /**
     * See if the key expired.
     */
    public boolean isExpired() {
        // No expiry date means the license never expires. Otherwise the date is compared with now,
        // and since parseExpiry sets the start of the given day, the license already counts as
        // expired during that day.
        if (expires == null) {
            return false;
        }
        return expires.before(new GregorianCalendar().getTime());
    }

    /**
     * See if the key has an expiry date.
     */
    public boolean hasExpiry() {
        return (expires != null);
    }

    /**
     * Return the expiry date for the key (ie 12-31-09). If null, key does not have an expiration date.
     */
    public Date getExpires() {
        return expires;
    }

    /**
     * Get the version information for the key.
     *
     * @return the version for ProcessReport that we can use.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Get the company the license is for.
     */
    public String getCompany() {
        return company;
    }

    /**
     * Get the api key for the license.
     *
     * @return the api key, or null if no api key in license.
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * See if the api key is filled in.
     */
    public boolean hasApiKey() {
        return !StringUtil.isNullOrEmpty(apiKey);
    }

    /**
     * Get the contact of the license.
     */
    public String getContact() {
        return contact;
    }

    /**
     * This is a string to add to the footer of each section. If not set, the default is used.
     */
    public String getFooter() {
        return footer;
    }

    /**
     * See if a footer string is set.
     */
    public boolean hasFooter() {
        return !StringUtil.isNullOrEmpty(footer);
    }

    /**
     * This is the minimum level of the ProcessReport (ala 1.2.5.3) we will accept.
     */
    public int getMinVersion() {
        return minVersion;
    }

    /**
     * Get the id of the key. This is the xml "id" field.
     */
    public int getId() {
        return id;
    }

    /**
     * See if the particular key was revoked.
     */
    public boolean isRevoked() {
        // Delegates to RevokedLicenses using this license's id; API key licenses all share
        // defaultId.
        return RevokedLicenses.isRevoked(id);
    }

    /**
     * See if the license has any restrictions. An Express, demo or test license, a license with a footer or a
     * developer key has restrictions.
     *
     * @param key the individual key we are checking.
     */
    public boolean hasRestrictions(Key key) {
        // Only the given key's isDev flag is checked, so a client key whose isDev is false adds no
        // restriction of its own.
        return (isExpress() || isDemo() || key.isDev() || isTest() || hasFooter());
    }

    /**
     * Find the key for the product we need.
     *
     * @param prod the product we need for (using Key.PRODUCT_ constants) or Key.PRODUCT_UNKNOWN for any.
     * @param plat the platform we need for (using Key.PLATFORM_ constants) or Key.PLATFORM_UNKNOWN for any.
     * @return the key for the product, or null if not found for this machine.
     */
    public Key findKey(int prod, int plat) {
        // PLATFORM_ANY is first replaced by the platform the code is running on, so from then on
        // it matches only keys for that platform.
        if (plat == Key.PLATFORM_ANY) {
            plat = SystemWrapper.isJSharp() ? Key.PLATFORM_DOTNET : Key.PLATFORM_JAVA;
        }
        for (Object o : keys) {
            Key key = (Key) o;
            // Keys are tried in list order, and the first one that fits the product, the platform
            // and this machine is returned.
            if ((key.getProduct() == prod) || (prod == Key.PRODUCT_UNKNOWN)) {
                if ((key.getPlatform() == plat) || (plat == Key.PLATFORM_UNKNOWN)) {
                    // A key with no ranges is not tied to any machine.
                    if ((key.ipRanges == null) || (key.ipRanges.size() == 0)) {
                        return key;
                    }
                    // A single full-range entry is recognised without looking up this host's
                    // addresses, which buildLicenseXml relies on for the keys it writes.
                    if ((key.ipRanges.size() == 1) && (((IpRange)key.ipRanges.get(0)).isAllAddresses())) {
                        return key;
                    }

                    // Otherwise the key fits if any of this host's addresses lies in any of its
                    // ranges. A key whose host elements matched no name carries only the
                    // placeholder range, and is passed over here.
                    InetAddress[] addr = SystemWrapper.getAllHostAddresses();

                    for (Object range : key.ipRanges) {
                        IpRange ipRange = (IpRange) range;
                        if (ipRange.matchesAny(addr)) {
                            return key;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks only ranges, against one given address. Unlike findKey, it does not compare product
     * or platform, and a key with an empty range list never matches.
     */
    public Key findKeyForAddress(InetAddress addr) {
        for (Object o : keys) {
            Key key = (Key) o;
            for (Iterator rangeNode = key.ipRanges.iterator(); rangeNode.hasNext();) {
                IpRange ipRange = (IpRange) rangeNode.next();
                if (ipRange.matches(addr)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Used only by convert, which fills in every remaining field itself.
     */
    private License() {
        isAsp = false;
        isTest = false;
        isEnterprise = false;
        checkNumMachines = true;
        isDemo = true;
        isExpress = false;
        isOem = false;
    }

    /**
     * Creates a license for an api key, with keys for the named application.
     */
    public License(String apiKey, String applicationName) {
        // Builds an unlimited enterprise license with no expiry that skips the machine-count
        // check. The trim call requires a non-null key.
        this.apiKey = apiKey.trim();
        id = defaultId;
        checkNumMachines = false;
        company = "";
        contact = "";
        expires = null;
        isDemo = false;
        isEnterprise = true;
        // 0xFFFF in the low 16 bits marks minor and third parts as wildcards, as parseVersion
        // gives for "major.*"; major 5 gives 0x05FFFF.
        version = convertVersion = 0xFFFF| (ProcessReport.getVersionMajor() << 16);
        keys = new ArrayList();
        Key key = new Key();
        // One template key whose settings every created key shares: all mode bits (0xffff), no
        // machine or CPU count, multiple users allowed and no IP ranges. numThreads stays 0, so
        // isMultiThreaded returns false for these keys.
        key.platform = SystemWrapper.isJSharp() ? Key.PLATFORM_DOTNET : Key.PLATFORM_JAVA;

        key.modes = 0xffff;

        key.isDev = false;
        key.numMachines = 0;
        key.numCpus = 0;
        key.allowMultipleUsers = true;

        key.isClient = false;
        key.isDeveloper = false;
        key.forceLurkerOn = false;

        // With no application name, two keys are made: a report engine for the running platform
        // and an AutoTag key. The second is a copy, so changing it leaves the first alone, but the
        // copy constructor gives it allowMultipleUsers false.
        if (StringUtil.isNullOrEmpty(applicationName)) {
            // product not listed, set up for Report Engine and Autotag
            key.product = Key.PRODUCT_REPORT_ENGINE;
            key.productType = SystemWrapper.isJSharp() ? Key.TYPE_NET_REPORT_ENGINE
                    : Key.TYPE_REPORT_ENGINE;
            keys.add(key);

            key = new Key(key);
            key.product = Key.PRODUCT_BEAR;
            key.productType = Key.TYPE_BEAR;
            keys.add(key);
            return;
        }

        // Only the end of the lowercased, trimmed name is tested, so any prefix before a suffix
        // such as "javaengine" is allowed. A name matching no suffix still adds the key, with
        // PRODUCT_UNKNOWN and productType 0.
        applicationName = applicationName.toLowerCase().trim();
        if (applicationName.endsWith("javaengine")) {
            key.product = Key.PRODUCT_REPORT_ENGINE;
            key.productType = Key.TYPE_REPORT_ENGINE;
        } else if (applicationName.endsWith("dotnetengine")) {
            Diagnostics.trap();
            key.product = Key.PRODUCT_REPORT_ENGINE;
            key.productType = Key.TYPE_NET_REPORT_ENGINE;
        } else if (applicationName.endsWith("autotag")) {
            key.product = Key.PRODUCT_BEAR;
            key.productType = Key.TYPE_BEAR;
        } else if (applicationName.endsWith("artist")) {
            Diagnostics.trap();
            key.product = Key.PRODUCT_AUTOTAG_JAVELIN;
            key.productType = Key.TYPE_BEAR;
        } else if (applicationName.endsWith("restfulengine")) {
            key.product = Key.PRODUCT_AUTOTAG_BI;
        } else if (applicationName.endsWith("javelin")) {
            Diagnostics.trap();
            key.product = Key.PRODUCT_PORTAL;
        }
        keys.add(key);
    }

    /**
     * Read in the data from the license file XML.
     *
     * @param xml the XML file data.
     * @throws LicenseException one of the values was invalid.
     */
    public License(InputStream xml) throws LicenseException {
        XmlDocument xmlDoc;
        try {
            // Malformed XML is reported as code 7, with the parse error as cause.
            xmlDoc = XmlDocument.parse(xml);
        }
        catch (TinyException e) {
            throw new LicenseException("License key XML is malformed", e, 7);
        }
        // A demo root element uses a short form: an id, one e-mail used as both contact and
        // company, an expiry date and a semicolon list of products. Its keys carry no IP ranges,
        // so findKey accepts them on any machine.
        if (xmlDoc.getRootElement().getName().equals("demo")) {
            isDemo = true;
            id = Integer.parseInt(xmlDoc.getValue("/demo/id"));
            contact = company = xmlDoc.getValue("/demo/em");
            // The version is the running major version with wildcards; "5.*" gives 0x05FFFF.
            version = convertVersion = parseVersion("" + ProcessReport.getVersionMajor() + ".*");
            expires = parseExpiry(xmlDoc.getValue("/demo/ex"));
            keys = new ArrayList();
            String products = xmlDoc.getValue("/demo/pr");
            // A product may start with a platform name, so "javaengine" becomes platform "java"
            // and product "engine"; without a platform prefix it defaults to dotnet.
            for (StringTokenizer tok = new StringTokenizer(products, ";"); tok.hasMoreTokens();) {
                String product = tok.nextToken().toLowerCase().trim();
                String platform = "dotnet";

                for (int index = 0; index < Key.PLATFORMS.length; index++) {
                    if (product.startsWith(Key.PLATFORMS[index])) {
                        platform = Key.PLATFORMS[index];
                        product = product.substring(platform.length()).trim();
                        break;
                    }
                }

                // AutoTag and artist demos get modes 7 (standard, pod-only, max), which
                // applyProductType turns into menus 7 with arrow as the default.
                String menuModes = (product.equals("autotag") || product.equals("artist")) ? "standard;pod-only;max" : null;
                // Demo limits: ten machines, 64 CPUs, 64 threads, and unlimited users, reports and
                // pages. A bad product name throws LicenseException straight out of the
                // constructor, because this path has no catch.
                Key key = Key.createKey("false", "false", product, platform, menuModes, null, null, null,
                        null, "10", "64", "0", "0", null,
                        "64", null, null, null, null, null);

                keys.add(key);
            }
            return;
        }
        isAsp = xmlDoc.getValue("/evsavo/license/@isAsp").equalsIgnoreCase("true");
        isTest = xmlDoc.getValue("/evsavo/license/@isTest").equalsIgnoreCase("true");
        isEnterprise = xmlDoc.getValue("/evsavo/license/@isEnterprise").equalsIgnoreCase("true");
        // Only an explicit "false" turns the machine-count check off; an empty attribute keeps it
        // on.
        checkNumMachines = !xmlDoc.getValue("/evsavo/license/@checkNumMachines").equalsIgnoreCase("false");
        isDemo = xmlDoc.getValue("/evsavo/license/@isDemo").equalsIgnoreCase("true");
        isExpress = xmlDoc.getValue("/evsavo/license/@isExpress").equalsIgnoreCase("true");
        isOem = xmlDoc.getValue("/evsavo/license/@isOem").equalsIgnoreCase("true");
        isWedOff = xmlDoc.getValue("/evsavo/license/@isWedOff").equalsIgnoreCase("true");
        isStudent = xmlDoc.getValue("/evsavo/license/@isStudent").equalsIgnoreCase("true");

        // A non-numeric id throws NumberFormatException out of the constructor.
        id = Integer.parseInt(xmlDoc.getValue("/evsavo/license/id"));
        company = xmlDoc.getValue("/evsavo/license/company");
        contact = xmlDoc.getValue("/evsavo/license/contact");
        footer = xmlDoc.getValue("/evsavo/license/footer");
        // An empty footer element counts as no footer, so hasFooter and toString agree.
        if ((footer != null) && (footer.length() == 0)) {
            footer = null;
        }

        // minVersion 0 means no separate minimum is set.
        String mVer = xmlDoc.getValue("/evsavo/license/version/@min");
        if ((mVer != null) && (mVer.length() != 0)) {
            minVersion = parseVersion(mVer);
        } else {
            minVersion = 0;
        }
        // Empty version text gives 0xFFFFFF, which marks every part as a wildcard.
        version = parseVersion(xmlDoc.getValue("/evsavo/license/version"));

        // Without a convert attribute, licenses made by convert get this same version.
        mVer = xmlDoc.getValue("/evsavo/license/version/@convert");
        if ((mVer != null) && (mVer.length() != 0)) {
            convertVersion = parseVersion(mVer);
        } else {
            convertVersion = version;
        }

        expires = parseExpiry(xmlDoc.getValue("/evsavo/license/expire"));

        keys = new ArrayList();

        XmlNodeList nodeList = xmlDoc.selectNodes("/evsavo/license/key");
        for (Iterator itNode = nodeList.iterator(); itNode.hasNext();) {
            // A LicenseException from one key skips only that key, so a license may load with
            // fewer keys than its XML lists. Any other exception ends the constructor.
            try {
                XmlNode node = (XmlNode) itNode.next();
                // Express licenses with an empty maxPages attribute are capped at 10 pages per
                // report.
                String numPages = node.getValue("./@maxPages");
                if (isExpress && (numPages.length() == 0)) {
                    numPages = "10";
                }

                Key key;
                // Keys with an ex-product attribute use the named product, platform and mode
                // format; the rest use the legacy product codes.
                String strExProduct = node.getValue("./@ex-product");
                if ((strExProduct == null) || (strExProduct.length() == 0)) {
                    key = Key.createLegacyKey(node.getValue("./@isDev"), node.getValue("./@product"),
                        node.getValue("./@template"), node.getValue("./@menu"), node.getValue("./@defMenu"),
                        node.getValue("./@numReports"), node.getValue("./@numMachines"), node.getValue("./@numCPUs"),
                        node.getValue("./@numUsers"),
                        numPages, node.getValue("./@isSite"), node.getValue("./@numThreads"),
                        node.getValue("./@allowMultipleUsers"), node.getValue("./@accountName") ,
                        node.getValue("./@apiKey"), node.getValue("./@numOfflineReports"));
                } else {
                    key = Key.createKey(node.getValue("./@isDev"), node.getValue("./@isClient"), node.getValue("./@ex-product"), node.getValue("./@ex-platform"),
                        node.getValue("./@ex-modes"), node.getValue("./@ex-webMode"),node.getValue("./@template"),
                        node.getValue("./@outputFormat"), node.getValue("./@numReports"), node.getValue("./@numMachines"), node.getValue("./@numCPUs"),
                        node.getValue("./@numUsers"), numPages, node.getValue("./@isSite"), node.getValue("./@numThreads"),
                        node.getValue("./@allowMultipleUsers"), node.getValue("./@accountName") ,
                        node.getValue("./@apiKey"), node.getValue("./@numOfflineReports"),node.getValue("./@forceLurkerOn"));
                }
                // The key is added to the list before its ranges and hosts, so both must be
                // applied to this same object afterwards.
                keys.add(key);
                XmlNodeList rangeList = node.selectNodes("./range");
                for (Iterator it = rangeList.iterator(); it.hasNext();) {
                    XmlNode ip = (XmlNode) it.next();
                    key.addRange(ip.getValue("./@start"), ip.getValue("./@end"));
                }
                try {
                    // Host elements tie the key to this machine by name. The local host name is
                    // compared with each listed name, both lowercased and trimmed. On a match,
                    // this host's address becomes a single-address range.
                    rangeList = node.selectNodes("./host");
                    if (rangeList.size() > 0) {
                        InetAddress addr = InetAddress.getLocalHost();
                        String hostname = addr.getHostName().toLowerCase().trim();
                        for (Iterator it = rangeList.iterator(); it.hasNext();) {
                            XmlNode ip = (XmlNode) it.next();
                            String name = ip.getText().toLowerCase().trim();
                            if (key.hostnames == null) {
                                key.hostnames = "";
                            }
                            // Names are appended up to and including the matched one, so hostnames
                            // may list only some of them.
                            key.hostnames += name + ';';
                            if (name.equals(hostname)) {
                                key.addRange(addr.getHostAddress(), addr.getHostAddress());
                                break;
                            }
                        }
                        // no listed host matched, use a range that matches no address
                        if (key.ipRanges.size() == 0) {
                            key.addRange("0.1.2.3", "0.1.2.3");
                        }
                    }
                } catch (UnknownHostException e) {
                    // If the local host cannot be resolved, the host elements are skipped, and the
                    // key keeps whatever range elements it already has.
                    Diagnostics.trap();
                }
            }
            catch (LicenseException e) {}
        }
    }

    /**
     * Packs up to three dot-separated parts into one int, 8 bits each, with the major part
     * highest. A missing part or "*" leaves 0xFF, the largest value that part can hold. "5.2"
     * gives 0x05FFFF and then 0x0502FF, and an empty string gives 0xFFFFFF. Each part is masked to
     * 8 bits, so 256 wraps to 0, and any fourth part is ignored.
     */
    private int parseVersion(String ver) {
        int rtn = 0xFFFFFF;
        StringTokenizer tok = new StringTokenizer(ver, ".");
        if (tok.hasMoreTokens()) {
            String num = tok.nextToken();
            if (!num.equals("*")) {
                // Setting the major part also resets the two lower bytes to wildcards.
                rtn = ((Integer.parseInt(num) & 0xFF) << 16) | 0xFFFF;
            }
            if (tok.hasMoreTokens()) {
                num = tok.nextToken();
                if (!num.equals("*")) {
                    // Keeps the major byte, writes the minor part and makes the last byte a
                    // wildcard.
                    rtn = (rtn & 0xFF0000) | ((Integer.parseInt(num) & 0xFF) << 8) | 0xFF;
                }
                if (tok.hasMoreTokens()) {
                    num = tok.nextToken();
                    if (!num.equals("*")) {
                        rtn = (rtn & 0xFFFF00) | (Integer.parseInt(num) & 0xFF);
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * Read in the date. Date is in format mm-dd-yyyy.
     */
    private Date parseExpiry(String str) throws LicenseException {
        // Absent or empty text means the license has no expiry.
        if ((str == null) || (str.length() == 0)) {
            return null;
        }

        StringTokenizer tok = new StringTokenizer(str, "-");
        Calendar cal = new GregorianCalendar();
        try {
            // The month is 1-based in the text and 0-based in Calendar, hence month - 1, and the
            // time is set to midnight in the default time zone. Calendar is lenient by default, so
            // an out-of-range day rolls into the next month. A non-numeric part gives code 8,
            // while too few parts raise NoSuchElementException, which loadFromStream wraps as code
            // 2.
            int month = Integer.parseInt(tok.nextToken());
            int day = Integer.parseInt(tok.nextToken());
            int year = Integer.parseInt(tok.nextToken());

            cal.set(year, month - 1, day, 0, 0, 0);
        } catch (NumberFormatException nfe) {
            throw new LicenseException(8);
        }
        return cal.getTime();
    }

    /**
     * Dump contents for testing/ installation.
     */
    public String toString() {
        // Versions print in hex, so 0x0502FF shows as "502ff". The convert version appears only
        // when it is positive and differs from version, and the minimum version only when it is
        // positive. Each call also checks revocation.
        StringBuffer rtn = new StringBuffer(id + " Ver: " + Integer.toHexString(version)
                + ((convertVersion > 0) && (convertVersion != version) ? " ConvertVer:" + Integer.toHexString(convertVersion) : "")
                + ((minVersion > 0) ? " MinVer:" + Integer.toHexString(minVersion) : "") + " Cmpy: " + company +
                " Email: " + contact + ((footer != null) ? " HAS-FOOTER" : "")
                + (isDemo ? " DEMO" : "") + (isTest ? " TEST" : "") + (isEnterprise ? " ENTERPRISE" : "") +
                (isExpress ? " EXPRESS" : "") + (isAsp ? " ASP" : "") + (isOem ? " OEM" : "") + (isStudent ? " STUDENT" : "")
                + (isWedOff ? " WED-OFF" : "") + (!checkNumMachines ? " DontCheck" : "")
                + (isRevoked() ? " REVOKED" : "")
                + (hasExpiry() ? " Expires: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(expires) : "") +
                "\n");
        for (Object o : keys) {
            Key key = (Key) o;
            rtn.append("  ").append(key.toString()).append('\n');
        }
        return rtn.toString();
    }


    /**
     * Codec that scrambles/unscrambles the bytes of the license key file.
     */
    private static final net.evsavo.util.BitScrambler codec =
            new net.evsavo.util.BitScrambler(
                    new int[]{29, 6, 28, 0, 2, 14, 20, 25, 13, 15, 1, 8, 7, 4,
                            10, 17, 26, 5, 11, 9, 3, 12, 18, 16, 21, 30, 19, 31,
                            27, 24, 22, 23},
                    new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});

    /**
     * Id used for licenses created from an api key.
     */
    private static int defaultId = 0x7fffffff;

    /**
     * Loads a uuencoded license key file.
     *
     * @param location the name of the uuencoded file.
     * @param applicationName the application the license is used by.
     * @return the license key for this install.
     * @throws LicenseException error reading the file.
     */
    static public License load(String location, String applicationName) throws LicenseException {
        // The location and the value 31 go to SystemWrapper.loadResource. An IOException from
        // loading or closing becomes code 9 naming the location, and the stream is closed only
        // when loadFromStream returns normally.
        try {
            LoadStream license = SystemWrapper.loadResource(location, 31);
            License key = loadFromStream(license.getStream(), applicationName);
            license.close();
            return key;
        }
        catch (IOException e) {
            throw new LicenseException(9, location);
        }
    }

    /**
     * Loads a uuencoded license key stream.
     *
     * @param license the uuencoded license data, or an api key.
     * @param applicationName the application the license is used by.
     * @return the license key for this install.
     * @throws LicenseException error reading the file.
     */
    static public License loadFromStream(InputStream license, String applicationName) throws LicenseException {
        try {
            // read entire license
            byte[] buf = FileNames.readAll(license);
            // readAll has consumed the whole stream, and 40 bytes is the only test that separates
            // an API key from an encoded license.
            if (buf.length <= 40) {
                // short content is an api key, not an encoded license
                String key = new String(buf);
                // The key text is decoded with the platform default charset and trimmed by the
                // constructor.
                return new License(key, applicationName);
            }

            // Reverse of writeUuencoded: Base64 decoding first, then the codec, mirroring the
            // order the encoder uses.
            byte[] data = Base64Encoder.decode(buf);
            byte[] xml = codec.decode(data);

            // get rid of null characters
            for (int ind = xml.length - 1; (ind > 0) && (xml[ind] == 0); ind--) {
                xml[ind] = 0x20;
            }
            // trim removes the trailing zeros that were turned into spaces, along with any leading
            // whitespace. The XML is then re-encoded with the default charset for the parser.
            String xmlStr = new String(xml).trim();
            return new License(new ByteArrayInputStream(xmlStr.getBytes()));
        }
        catch (LicenseException ex) {
            // A LicenseException passes through unchanged so its code is kept. Anything else, such
            // as bad Base64 or a missing date part, becomes code 2 with the original as cause.
            throw ex;
        }
        catch (Exception ex) {
            throw new LicenseException("Error reading license key" ,ex, 2);
        }
    }

    /**
     * Reads an ascii source stream and writes it to an encoded destination stream.
     *
     * @param xml the XML data for the file.
     * @param uue encoded output stream.
     */
    static public void writeUuencoded(InputStream xml, OutputStream uue) throws IOException {
        // read entire xml into memory
        int len = xml.available();
        byte[] data;
        {
            // The buffer size comes from available(), so only the bytes the stream reports as
            // available up front are encoded.
            byte[] file = new byte[len];
            data = file;

            // ind counts the bytes read so far and len the bytes still wanted, so each read fills
            // the next part of the buffer. End of stream stops early.
            for (int ind = 0, rtn; ind < len; ind += rtn, len -= rtn) {
                rtn = xml.read(file, ind, len);
                if (rtn == -1) {
                    break;
                }
            }
        }
        // scramble characters
        data = codec.encode(data);
        // The scrambled bytes are Base64 encoded, which loadFromStream undoes before the codec.
        data = Base64Encoder.encode(data, true);
        // The output stream is flushed but not closed, leaving both streams to the caller.
        uue.write(data);
        uue.flush();
    }

    /**
     * Generate a client license.
     */
    static public String createLicenseXml(int certId, String company, String contact, String ver,
                                          String verConvert, Date expires, String minVer,
                                          String footer, boolean isDemo, boolean isExpress,
                                          boolean isAsp, boolean isTest, boolean isEnterprise,
                                          boolean isOem, boolean isDev, boolean isStudent, boolean isWedOff,
                                          int product, int platform, int modes, int numReports, int numMachines,
                                          int numCPUs, int numUsers, int maxPages) throws IOException {
         // Wraps each per-key value in a one-element array so that a single-key license goes
         // through buildLicenseXml.
         return buildLicenseXml(certId, company, contact, ver, verConvert, expires, minVer, footer, isDemo,
                 isExpress, isAsp, isTest, isEnterprise, isOem, isStudent, isWedOff,
                new boolean[] {isDev}, new int[] {product}, new int[] {platform},new int[] {modes},
                new int[] {numReports},new int[] {numMachines},new int[] {numCPUs},new int[] {numUsers},
                 new int[] {maxPages});
    }

    /**
     * Generate a client license.
     */
    static public String buildLicenseXml(int certId, String company, String contact, String ver,
                                          String verConvert, Date expires, String minVer,
                                          String footer, boolean isDemo, boolean isExpress,
                                          boolean isAsp, boolean isTest, boolean isEnterprise,
                                          boolean isOem, boolean isStudent, boolean isWedOff,
                                          boolean [] isDev, int [] product, int [] platform, int [] modes,
                                          int [] numReports, int [] numMachines,
                                          int [] numCPUs, int [] numUsers, int [] maxPages) throws IOException {
        // Writes only the flags that are true as attributes, so the reader sees the rest as false.
        // Company, contact and footer are XML-escaped, while ver, minVer and verConvert are
        // inserted as given. The arrays are parallel, one entry per key, and the length of isDev
        // sets the key count.
        String xml = "<?xml version='1.0' encoding='ISO-8859-1'?>"+
                "<evsavo>"+
                "<license"+ (isDemo ? " isDemo=\"true\"" : "")+
                (isExpress ? " isExpress=\"true\"" : "")+
                (isAsp ? " isAsp=\"true\"" : "")+
                (isTest ? " isTest=\"true\"" : "")+
                (isEnterprise ? " isEnterprise=\"true\"" : "")+
                (isOem ? " isOem=\"true\"" : "")+
                (isStudent ? " isStudent=\"true\"" : "")+
                (isWedOff ? " isWedOff=\"true\"" : "")+">"+
                "<id>"+certId+"</id>"+
                "<company>"+XmlUtil.escape(company, true)+"</company>"+
                "<contact>"+XmlUtil.escape(contact, true)+"</contact>"+
                ((footer != null) && (footer.length() > 0) ? "<footer>"+XmlUtil.escape(footer, true)+"</footer>" : "")+
                "<version"+ ((minVer != null) && (minVer.length() > 0) ? " min='"+minVer+"'" : "")+
                ((verConvert != null) && (verConvert.length() > 0) ? " convert='"+verConvert+"'" : "")+">"+ver+"</version>";
        // The expiry is written as month-day-year with a 1-based month, the form parseExpiry reads
        // back.
        if (expires != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date(expires.getTime()));
            xml += "<expire>"+(cal.get(Calendar.MONTH) + 1) + "-"+cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.YEAR)+"</expire>";
        }
        // Each key uses the ex-product format, with names from PRODUCTS, PLATFORMS and
        // modesToString. numReports and maxPages are left out when 0, so they read back as
        // unlimited. Every key gets the full address range, which findKey recognises without a
        // host lookup.
        for (int ind = 0; ind < isDev.length; ind++) {
            xml += "<key"+(isDev[ind] ? " isDev=\"true\"" : "")+" ex-product=\""+Key.PRODUCTS[product[ind]]+"\" ex-platform=\""+
                    Key.PLATFORMS[platform[ind]]+"\" ex-modes=\""+
                    Key.modesToString(modes[ind])+"\"" + ((numReports[ind] > 0) ? " numReports=\""+numReports[ind]+"\"" : "")+
                    ((maxPages[ind] > 0) ? " maxPages=\""+maxPages[ind]+"\"" : "")+" numMachines=\""+numMachines[ind]+
                    "\" numCPUs=\""+numCPUs[ind]+
                    "\" numUsers=\""+numUsers[ind]+"\"><range"+
                    " start=\"0.0.0.0\" end=\"255.255.255.255\"/></key>";
        }
        xml +=     "</license>"+
                "</evsavo>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The encoded bytes are returned as text in the platform default charset.
        writeUuencoded(new ByteArrayInputStream(xml.getBytes()), out);
        return out.toString();
    }

    /**
     * Converts the master license key to a product-specific key.
     *
     * @param fromType type of product we are converting from, see Key.PRODUCT_ list for values.
     * @param toType   type of product we are converting to, see Key.PRODUCT_ list for values.
     * @param runDeamon the checkNumMachines setting of the new license.
     * @return new license just for this product.
     */
    public License convert(int fromType, int toType, boolean runDeamon) {
        // Copies the license-level fields. Both version and convertVersion of the new license take
        // this license's convertVersion, and checkNumMachines comes from runDeamon rather than
        // from the source.
        License rtn = new License();
        rtn.isDemo = this.isDemo;
        rtn.isExpress = this.isExpress;
        rtn.isAsp = this.isAsp;
        rtn.isTest = this.isTest;
        rtn.isEnterprise = this.isEnterprise;
        rtn.isOem = this.isOem;
        rtn.isStudent = this.isStudent;
        rtn.isWedOff = this.isWedOff;
        rtn.checkNumMachines = runDeamon;
        rtn.version = rtn.convertVersion = this.convertVersion;
        rtn.expires = (expires == null) ? null : new Date(expires.getTime());
        rtn.company = this.company;
        rtn.contact = this.contact;
        rtn.minVersion = this.minVersion;
        rtn.footer = this.footer;
        rtn.id = this.id;
        rtn.keys = new ArrayList();
        rtn.apiKey = this.apiKey;

        // get default platform to convert to
        int platform;
        // Targets PRODUCT_BEAR, NET_REPORT_ENGINE, PORTAL, JAVELIN and AUTOTAG_JAVELIN always get
        // dotnet; other targets use the platform the code is running on.
        switch (toType) {
            case Key.PRODUCT_BEAR:
            case Key.PRODUCT_NET_REPORT_ENGINE:
            case Key.PRODUCT_PORTAL:
            case Key.PRODUCT_JAVELIN:
            case Key.PRODUCT_AUTOTAG_JAVELIN:
                platform = Key.PLATFORM_DOTNET;
                break;
            default:
                platform = SystemWrapper.isJSharp() ? Key.PLATFORM_DOTNET : Key.PLATFORM_JAVA;
                break;
        }

        // clone as many of the other parameters from the appropriate key we can find
        Key keySrc = null;
        // The first choice of source is the first key of the from-product. A PRODUCT_JAVELIN key
        // also serves when converting from BEAR or AUTOTAG_JAVELIN to REPORT_ENGINE.
        for (Object o : keys) {
            Key key = (Key) o;
            if (key.getProduct() == fromType) {
                keySrc = key;
                break;
            } else if ((key.getProduct() == Key.PRODUCT_JAVELIN) && ((fromType == Key.PRODUCT_BEAR)
                    || (fromType == Key.PRODUCT_AUTOTAG_JAVELIN)) && (toType == Key.PRODUCT_REPORT_ENGINE)) {
                keySrc = key;
                break;
            }
        }
        // Failing that, a key already for the target product on the chosen platform is copied.
        if (keySrc == null) {
            for (Object o : keys) {
                Key key = (Key) o;
                if ((key.getProduct() == toType) && (key.getPlatform() == platform)) {
                    keySrc = key;
                    break;
                }
            }
        }
        if (keySrc != null) {
            // The copy keeps the source's limits, templates, formats, modes and ranges, and then
            // its product and platform are replaced.
            Key keyDest = new Key(keySrc);
            keyDest.product = toType;

            // In the Javelin case, the product becomes PRODUCT_AUTOTAG_MAX instead of the
            // requested REPORT_ENGINE. applyProductType then maps it to the engine web type for
            // the platform.
            if ((keySrc.getProduct() == Key.PRODUCT_JAVELIN) && ((fromType == Key.PRODUCT_BEAR)
                    || (fromType == Key.PRODUCT_AUTOTAG_JAVELIN)) && (toType == Key.PRODUCT_REPORT_ENGINE)) {
                keyDest.product = Key.PRODUCT_AUTOTAG_MAX;
            }

            keyDest.platform = platform;
            // prevProduct and typeCode record where the key came from, before applyProductType
            // overwrites productType.
            keyDest.prevProduct = keySrc.product;
            keyDest.typeCode = keySrc.productType;
			// The copy constructor does not carry these fields, so they are copied by hand.
			keyDest.accountName = keySrc.accountName;
			keyDest.apiKey = keySrc.apiKey;
            keyDest.numOfflineReports = keySrc.numOfflineReports;
            keyDest.webModes = keySrc.webModes;
            // Recomputes productType from the new product and platform, and for PRODUCT_BEAR or
            // AUTOTAG_JAVELIN the menus as well.
            Key.applyProductType(keyDest);
            rtn.keys.add(keyDest);
        } else {
            // no sample key
            Key key = (Key) keys.get(0);
            Key keyDest = new Key(key);
            keyDest.product = toType;
            // Here the platform changes only for the dotnet-bound targets; other targets keep the
            // first key's platform rather than the one chosen above.
            switch (toType) {
                case Key.PRODUCT_BEAR:
                case Key.PRODUCT_NET_REPORT_ENGINE:
                case Key.PRODUCT_PORTAL:
                case Key.PRODUCT_JAVELIN:
                case Key.PRODUCT_AUTOTAG_JAVELIN:
                    keyDest.platform = Key.PLATFORM_DOTNET;
                    break;
            }

            keyDest.prevProduct = key.product;
            keyDest.typeCode = key.productType;
            Key.applyProductType(keyDest);
            rtn.keys.add(keyDest);
        }

        return (rtn);
    }

    /**
     * One argument loads and prints a license as the javaengine application, and two arguments
     * encode an XML file into a scrambled file; any other count prints usage.
     */
    public static void main(String[] args) throws IOException, LicenseException {
        if ((args.length != 1) && (args.length != 2)) {
            System.out.println("usage: filename.uue");
            System.out.println("usage: filename.xml filename.uue");
            return;
        }
        if (args.length == 1) {
            System.out.println("Reading in license " + args[0]);
            License key = load(args[0], "javaengine");
            System.out.println(key);
        } else {
            writeUuencoded(new FileInputStream(args[0]), new FileOutputStream(args[1]));
            System.out.println("uuencoded file = " + args[1]);
        }
    }
}
