/*
 * Reads, holds, builds and encodes product licenses, each made of license-wide flags plus one or
 * more LicenseKey entries. A License comes either from a short key text of 40 bytes or less, which
 * becomes an enterprise license with no machine limits, or from Base64 text that CIPHER
 * unscrambles into XML. The XML constructor turns each key element into a LicenseKey through
 * create (new ex-* attributes) or createLegacy (old service name), then attaches IP ranges and
 * host names. Callers then use findKey or findKeyForAddress to pick the key for a product,
 * platform and address, or deriveForProduct to get a one-key license for another product.
 * buildLicenseXml and encodeStream write XML that this parser reads back.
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
 * License has no setters, so every field is fixed by a constructor, or by deriveForProduct for the
 * private one, and is only read afterwards.
 */
public class License {

  // ***************************************************************************
  // Fields
  // ***************************************************************************

  private boolean    isAsp              = false;
  private boolean    isTest             = false;
  private boolean    isEnterprise       = false;
  /**
   * Left true unless the license element carries checkNumMachines="false" in any case; the
   * short-key constructor clears it.
   */
  private boolean    checkNumMachines   = true;
  /**
   * Starts true for the private constructor's sake, but every public path assigns it: the
   * short-key constructor clears it, the demo root sets it, and the full XML path reads the isDemo
   * attribute.
   */
  private boolean    isDemo             = true;
  private boolean    isExpress          = false;
  private boolean    isOem              = false;

  // Version is encoded as 0x00MMmmbb (major, minor, bugfix).
  // A wildcard ("*") slot is stored as 0xFF.
  private int        version;
  /**
   * Same encoding as version; equals version unless the version element has a convert attribute.
   * deriveForProduct uses it as both the version and convertVersion of the new license.
   */
  private int        convertVersion;

  /**
   * Null means the license never expires; isExpired compares this instant with the current time.
   */
  private Date       expire;
  private String     company;
  private String     contact;
  private int        id;
  /**
   * Kept in document order, and findKey and findKeyForAddress return the first key that fits, so
   * the order of key elements decides ties.
   */
  private List       keys;  // of type LicenseKey
  /**
   * Set only by the short-key constructor and copied by deriveForProduct; XML licenses leave it
   * null, so hasKeyText returns false for them.
   */
  private String     keyText;
  private boolean    isStudent          = false;
  private boolean    isWedOff           = false;
  /**
   * 0 when the version element has no min attribute; otherwise the parseVersion encoding of that
   * attribute.
   */
  private int        minVersion         = 0;

  /**
   * Null both when the footer element is missing and when it is empty, so callers test only for
   * null.
   */
  private String  footer = null; 

  private int        defaultLevel = 1;

  /**
   * Given as the id of every license built from a short key text.
   */
  private static int        NO_LIMIT           = Integer.MAX_VALUE;

  // ***************************************************************************
  // IP ranges
  // ***************************************************************************

  private static class IpRange {
      /**
       * Both ends hold four octets as unsigned values 0 to 255 in shorts, so they compare directly
       * with address bytes once those are masked.
       */
      private short[] low;
      private short[] high;

      /**
       * No check that low is below high; matchesBytes compares octet by octet as given.
       */
      IpRange(String l, String h) {
          low = parseAddress(l);
          high = parseAddress(h);
      }

      /**
       * Fills octets from the left, so fewer than four parts leave the rest at 0, for example
       * "10.1" gives {10,1,0,0}. A non-numeric part throws NumberFormatException, and more than
       * four parts overrun the array.
       */
      private short[] parseAddress(String a) {
          StringTokenizer st = new StringTokenizer(a, ".");
          short[] addr = {0,0,0,0};
          int i = 0;
          while (st.hasMoreTokens()) {
              String t = st.nextToken();
              addr[i] = (short) Integer.parseInt(t);
              i ++;
          }
          return addr;
      }

      boolean isAnyAddress() {
          for (int i = 0; i < 4; i ++)
              if (low[i] != 0 || high[i] != 255)
                  return false;

          return true;
      }

      /**
       * True as soon as one of the given addresses lies in the range; an empty array gives false.
       */
      boolean matchesAny(InetAddress[] addrs) {
          for (int i = 0; i < addrs.length; i ++)
              if (matchesAddress(addrs[i]))
                  return true;

          return false;
      }

      /**
       * Hands the raw address bytes to matchesBytes, which reads only the first four of them.
       */
      boolean matchesAddress(InetAddress inetAddress) {
          byte[] addr = inetAddress.getAddress();
          return matchesBytes(addr);
      }

      boolean matchesBytes(byte[] addr) {
          for (int i = 0; i < 4; i ++) {
              // The cast keeps the byte's sign, so octet 200 arrives as -56; the mask on the next
              // line turns it back into 200 before any comparison.
              short check = (short) addr[i];
              // mask off the sign extension.
              check = (short) (check & 0xFF);

              // An octet equal to either end does not decide the result; the loop moves to the
              // next octet, and if all four are equal to an end the method returns true.
              if (check == low[i] || high[i] == check)
                  continue;

              // the first byte that differs from both ends decides the match.
              return check >= low[i] && high[i] >= check;
          }

          return true;
      }

      @Override
      public String toString() {
          // Prints both ends in dotted form joined by " - ".
          return low[0] + "." + low[1] + "." + low[2] + "." + low[3] +
              " - " + high[0] + "." + high[1] + "." + high[2] + "." + high[3];
      }
  }

  // ***************************************************************************
  // License keys
  // ***************************************************************************

  /** This is a license "key".  One license can have one or more keys under it.
   */
  public static class LicenseKey {
    /**
     * Each PRODUCT_* value is the index of its name in PRODUCT_NAMES. create rejects
     * PRODUCT_UNKNOWN, and findKey treats it as "any product".
     */
    public static final int   PRODUCT_UNKNOWN          = 0;
    public static final int   PRODUCT_ENGINE           = 1;
    /** AutoTag, BEAR */
    public static final int   PRODUCT_AUTOTAG          = 2;
    public static final int   PRODUCT_ARROW            = 3;
    public static final int   PRODUCT_JAVELIN          = 4;
    public static final int   PRODUCT_ENGINE_WEB       = 5;
    public static final int   PRODUCT_AUTOTAG_WEB      = 6;
    /**
     * deriveService has no case for this product, so such a key keeps the service it already had,
     * and isCpuLimitExceeded never reports an excess for it.
     */
    public static final int   PRODUCT_RESTFUL_ENGINE   = 7;


    /**
     * Each PLATFORM_* value indexes PLATFORM_NAMES. PLATFORM_OTHER has no name there, so no key is
     * parsed with it; findKey swaps it for the platform the code runs on.
     */
    public static final int   PLATFORM_UNKNOWN         = 0;
    public static final int   PLATFORM_JAVA            = 1;
    public static final int   PLATFORM_DOTNET          = 2;
    public static final int   PLATFORM_OTHER           = 3;

    /**
     * Modes are bit flags where bit i stands for MODE_NAMES[i], so MODE_MAX, 4 = 1 << 2, is "max";
     * MODE_NONE means no bit is set.
     */
    public static final int   MODE_NONE                = 0;
    /** Design mode or standard mode */
    public static final int   MODE_STANDARD            = 1;
    /** POD mode (AutoTag only) */
    public static final int   MODE_POD_ONLY            = 2;
    /** AutoTagMax mode */
    public static final int   MODE_MAX                 = 4;

    /** Javelin mode (AutoTag only) */
    public static final int   MODE_JAX                 = 8;

    /**
     * MODE_BI_DESIGN is also used as the BI menu bit and as the BI default menu, in deriveService
     * and in createLegacy's "bi" tokens.
     */
    public static final int   MODE_BI_DESIGN           = 0x10;
    public static final int   MODE_BI_QUERY            = 0x20;

    /**
     * Each TYPE_* value indexes TYPE_NAMES.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_REPORT = 1;
    public static final int TYPE_DEVICE = 2;

    /**
     * A service still equal to this after name matching means nothing matched, and createLegacy
     * then throws.
     */
    private static final int ZERO_VALUE = 0;

    /** Services are sequential numbers starting at 1, not a bitmap. */
    public static final int SERVICE_REPORT_ENGINE = ZERO_VALUE + 1;

    /**
     * Each SERVICE_* value is the index of its name in SERVICE_NAMES, the names createLegacy
     * matches against the product attribute of old keys.
     */
    public static final int SERVICE_BEAR = ZERO_VALUE + 2;

    public static final int SERVICE_NET_REPORT_ENGINE = ZERO_VALUE + 3;

    public static final int SERVICE_PORTAL = ZERO_VALUE + 4;

    public static final int SERVICE_AUTOTAG_MAX = ZERO_VALUE + 5;

    /**
     * Javelin
     */
    public static final int SERVICE_JAVELIN = ZERO_VALUE + 6;

    /**
     * Bear with BI mode
     */
    public static final int SERVICE_AUTOTAG_BI = ZERO_VALUE + 7;

    /**
     * Javelin with POD/MAX/JAX modes.
     */
    public static final int SERVICE_AUTOTAG_JAVELIN = ZERO_VALUE + 8;

    public static final int SERVICE_ENGINE_WEB_JAVA = ZERO_VALUE + 9;

    public static final int SERVICE_ENGINE_WEB_DOTNET = ZERO_VALUE + 10;

    public static final int SERVICE_AUTOTAG_WEB = ZERO_VALUE + 11;

    public static final int SERVICE_JAVELIN_WEB = ZERO_VALUE + 12;


    /** Menu bit: design menu. */
    public static final int MENU_DESIGN     = 1;

    /** Menu bit: UDT menu. */
    public static final int MENU_UDT        = 2;

    /** Menu bit: arrow menu. */
    public static final int MENU_ARROW     = 4;

    /**
     * design, UDT and arrow menus. */
    public static final int MENU_ALL     = 7;

    /** csv */
    public static final int FORMAT_CSV = 1;
    /** word 2007+ .docx */
    public static final int FORMAT_DOCX = 2;
    /** sml */
    public static final int FORMAT_SML = 4;
    /** html */
    public static final int FORMAT_HTML = 8;
    /** pdf */
    public static final int FORMAT_PDF = 0x10;
    /** PowerPoint .pptx */
    public static final int FORMAT_PPTX = 0x20;
    /** Printer */
    public static final int FORMAT_PRINTER = 0x40;
    /** rtf */
    public static final int FORMAT_RTF = 0x80;
    /** txt */
    public static final int FORMAT_TXT = 0x100;
    /** Word ML */
    public static final int FORMAT_WML = 0x200;
    /** xls */
    public static final int FORMAT_XLS = 0x400;
    /** .xlsx (Excel 2007+) */
    public static final int FORMAT_XLSX = 0x800;
    /** all output formats */
    public static final int FORMAT_ALL = 0xFFF;

    /**
     * Template bits: word is FLAG_ONE, excel FLAG_TWO, powerpoint FLAG_FOUR, and 7 is all three
     * together.
     */
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_FOUR = 4;
    private static final int FLAG_SIXTEEN = 16;

    /**
     * Index equals the PRODUCT_* value. create compares against these case-insensitively, and
     * buildLicenseXmlFromArrays writes them into ex-product, so both sides must keep the same
     * order.
     */
    private static String[] PRODUCT_NAMES = new String[] { "unknown", "engine", "autotag", "arrow", "javelin",
        "engineweb", "autotagweb", "RESTfulEngine" };
    private static String[] PLATFORM_NAMES = new String[] { "unknown", "java", "dotnet" };
    /**
     * Position i is mode bit 1 << i; create, modesToString and buildLicenseXmlFromArrays all rely
     * on this order.
     */
    private static String[] MODE_NAMES = new String[] { "standard", "pod-only", "max", "jax", "bi-design", "bi-query" };
    /**
     * Matched case-sensitively by create, so "Report" does not select TYPE_REPORT.
     */
    private static String[] TYPE_NAMES = new String[] { "unknown", "report", "device" };
    /**
     * Index equals the SERVICE_* value; index 0 is the "no service" slot.
     */
    private static String[] SERVICE_NAMES = new String[] { "unk", "ReportEngine", "Bear", "netReportEngine", "Portal",
        "AutoTagMax", "Javelin", "AutoTagBI", "AutoTagJavelin", "EngineWebJava", "EngineWebDotNet", "AutoTagWeb",
        "JavelinWeb"};
    private static String[] SERVICE_LABELS = new String[] { "UNKNOWN", "Java ReportEngine", "AutoTag", ".NET Report Engine",
        "Portal", "AutoTagMax", "Javelin", "AutoTag BI", "AutoTag Javelin", "Web License Java Engine",
        "Web License .NET Engine",    "Web License AutoTag", "Javelin Web"};
    /**
     * Indexed directly by the templates bitmap, so 5 (word plus powerpoint) gives "Word &
     * PowerPoint" and 7 gives "All".
     */
    private static String[] TEMPLATE_NAMES = new String[] { "unk", "Word", "Excel", "Word & Excel", "PowerPoint",
        "Word & PowerPoint", "Excel & PowerPoint", "All"};
    private static String[] MENU_NAMES = new String[] { "design", "udt", "arrow", "unk", "BI" };


      /**
       * Filled by create from ex-product, by createLegacy from the service, or directly by the
       * License constructors.
       */
      private int product                = PRODUCT_UNKNOWN;
      /** the product this key was derived from, in case caller needs it. */
      private int originalProduct        = PRODUCT_UNKNOWN;
      private int platform               = PLATFORM_UNKNOWN;
      /**
       * MODE_* bits; createLegacy and deriveService both depend on it.
       */
      private int modes                  = MODE_NONE;
      /** for the key, this is now irrelevant. */
      private int type                   = TYPE_UNKNOWN;
      /**
       * Starts true, so a key whose isDev attribute is missing stays a developer key.
       */
      private boolean    isDev          = true;

      /** the service number (a sequential number starting at 1, not a bitmap). */
      private int service = 0;
      private int originalService = 0;

      /** Bitmap: word=1, excel=2, powerpoint=4 */
      private int templates              = 7;

      /** A bitmap of FORMAT_* value, or'd together. */
      private int outputFormats = FORMAT_ALL;

      /**
       * 3 is MENU_DESIGN plus MENU_UDT; deriveService and createLegacy both overwrite it.
       */
      private int menus              = 3;

      /** for the key, this is now irrelevant. */
      private int defaultMenu        = MENU_DESIGN;
      /**
       * 0 means no report limit, as hasUnlimitedReports and toString read it.
       */
      private int numReports             = 0;
      /**
       * Default of one machine when numMachines is absent.
       */
      private int numMachines            = 1;
      /**
       * Upper bound compared with the processor count by isCpuLimitExceeded.
       */
      private int numCpus                = 2;
      private int numUsers               = 0;
      /**
       * IpRange entries; null for keys built straight by the short-key constructor, which findKey
       * treats like an empty list, that is, any address.
       */
      private List       ranges;
      private boolean    isSite          = true;
      /**
       * 0 turns off the processor check in isCpuLimitExceeded.
       */
      private int numThreads             = 0;
      /**
       * Lowercased host names from host elements, each followed by ';'; only toString reads it.
       */
      private String hostnames;
      private boolean    allowMultipleUsers;
      private int numPages               = 0;
      /**
       * Set by create from the isClient attribute; createLegacy never sets it.
       */
      private boolean       isDeclared = false;
      /**
       * True when isDev or isDeclared was set to true in the factory.
       */
      private boolean    isDevOrDeclared    = false;
      private boolean    forceLurkerOn      = false;
      /** The account identifier. */
      private String     accountName;
      /** The api key needed to verify id and account name. */
      private String     apiKey;
      /** Number of free Offline reports.  -1 when not set. */
      private int     numOfflineReports = -1;


      /**
       * All fields keep their declared defaults; the factories and the short-key constructor then
       * assign fields directly.
       */
      public LicenseKey() {

      }

      /**
       * Copies product, platform, modes, service, templates, formats, menus and the numeric
       * limits; numThreads, isSite, hostnames, allowMultipleUsers, forceLurkerOn, isDevOrDeclared,
       * type and the account fields keep their defaults. The range list is a new list holding the
       * same IpRange objects.
       */
      private LicenseKey(LicenseKey key) {
        // something to go off of.
        product = key.product;
        originalProduct = key.originalProduct;
        platform = key.platform;
        modes = key.modes;
        isDev = key.isDev;
        service = key.service;
        originalService = key.originalService;
        templates = key.templates;
        outputFormats = key.outputFormats;
        menus = key.menus;
        defaultMenu = key.defaultMenu;
        numReports = key.numReports;
        numMachines = key.numMachines;
        numCpus = key.numCpus;
        numUsers = key.numUsers;
        if (key.ranges != null)
          ranges = new ArrayList(key.ranges);
        numPages = key.numPages;
        isDeclared = key.isDeclared;
      }

      /**
       * Builds a key from the new attribute form: flags first, then product and platform names,
       * numeric limits, template, format and mode lists, then the service through deriveService.
       * Blank or null strings keep defaults; unknown names raise LicenseException.
       */
      private static LicenseKey create(String isDevStr, String isDeclaredStr, String productStr, String platformStr,
          String modesStr, String typeStr, String templatesStr, String formatsStr, String numReportsStr, String numMachinesStr,
          String numCpusStr, String numUsersStr, String msPages, String isSiteStr, String msThreads, String allowMRU,
          String accInc, String accApi, String numReportsOff, String forceLurkerOnStr)
      throws LicenseException {
        LicenseKey key = new LicenseKey();

        // backwards compatible for old keys.
        if (isDevStr != null)
          key.isDev = (isDevStr.equalsIgnoreCase("true"));
        if (isDeclaredStr != null)
          key.isDeclared = (isDeclaredStr.equalsIgnoreCase("true"));
        // Computed here, after both flags are known, and not changed later.
        if (key.isDev || key.isDeclared)
          key.isDevOrDeclared = true;

        // null is considered true
        if (isSiteStr != null)
          key.isSite = isSiteStr.equalsIgnoreCase("true");

        if (forceLurkerOnStr != null)
          key.forceLurkerOn = forceLurkerOnStr.equalsIgnoreCase("true");

        // Product is the only attribute that must be present; error code 11.
        if (productStr == null)
          throw new LicenseException(11);

        // Matching ignores case. "unknown" matches index 0 and so fails the check below, as does a
        // name that matches nothing.
        for (int i = 0; i < PRODUCT_NAMES.length; i ++) {
          if (productStr.equalsIgnoreCase(PRODUCT_NAMES[i])) {
            key.product = i;
            break;
          }
        }
        if (key.product == PRODUCT_UNKNOWN)
          throw new LicenseException(13, "key is for product " + productStr);

        // Same lookup for platform; a null platform name throws NullPointerException here, as
        // platformStr is not checked first.
        for (int i = 0; i < PLATFORM_NAMES.length; i ++) {
          if (platformStr.equalsIgnoreCase(PLATFORM_NAMES[i])) {
            key.platform = i;
            break;
          }
        }
        if (key.platform == PLATFORM_UNKNOWN)
          throw new LicenseException(13, "key is for platform " + platformStr);

        // Numeric attributes go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException rather than LicenseException.
        if (numReportsStr != null && numReportsStr.length() > 0)
          key.numReports = Integer.parseInt(numReportsStr);

        if (numMachinesStr != null && numMachinesStr.length() > 0)
          key.numMachines = Integer.parseInt(numMachinesStr);

        if (numCpusStr != null && numCpusStr.length() > 0)
          key.numCpus = Integer.parseInt(numCpusStr);

        if (numUsersStr != null && numUsersStr.length() > 0)
          key.numUsers = Integer.parseInt(numUsersStr);

        if (msPages != null && msPages.length() > 0)
          key.numPages = Integer.parseInt(msPages);

        if (msThreads != null && msThreads.length() > 0)
          key.numThreads = Integer.parseInt(msThreads);

        if (allowMRU != null && allowMRU.length() > 0)
          key.allowMultipleUsers = allowMRU.toLowerCase().trim().equals("true");

        // Every factory-built key starts with an empty list so addRange can append to it.
        key.ranges = new ArrayList();

        // With no template attribute, a key with unlimited reports gets all templates (7) and a
        // key with a report limit gets only Word (FLAG_ONE).
        if (templatesStr == null || templatesStr.length() == 0) {
          // replicate what we thought at the time license was created for old versions.
          key.templates = key.numReports == 0 ? 7 : FLAG_ONE;
        } else {
          // Tokens are ';'-separated and matched case-sensitively, so "word;excel" gives 1 | 2 =
          // 3. One unknown token fails the whole key with code 18.
          key.templates = 0;
          StringTokenizer st = new StringTokenizer(templatesStr, ";");
          while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("word"))
              key.templates |= FLAG_ONE;
            else if (t.equals("excel"))
              key.templates |= FLAG_TWO;
            else if (t.equals("powerpoint"))
              key.templates |= FLAG_FOUR;
            else if (t.equals("all"))
              key.templates |= 7;
            else
              throw new LicenseException(18, "unknown template type " + templatesStr);
          }
        }

        // A missing list means every format. Otherwise the bits are OR'd together, so "pdf;docx"
        // gives 0x10 | 0x2 = 0x12; an unknown token fails the key with code 25.
        if (formatsStr == null || formatsStr.length() == 0) {
            // replicate what we thought at the time license was created for old versions.
            key.outputFormats = FORMAT_ALL;
        } else {
            key.outputFormats = 0;
            StringTokenizer st = new StringTokenizer(formatsStr, ";");
            while (st.hasMoreTokens()) {
              String t = st.nextToken();
              if (t.equals("csv"))
                key.outputFormats |= FORMAT_CSV;
              else if (t.equals("docx"))
                key.outputFormats |= FORMAT_DOCX;
              else if (t.equals("sml"))
                key.outputFormats |= FORMAT_SML;
              else if (t.equals("html"))
                key.outputFormats |= FORMAT_HTML;
              else if (t.equals("pdf"))
                key.outputFormats |= FORMAT_PDF;
              else if (t.equals("pptx"))
                key.outputFormats |= FORMAT_PPTX;
              else if (t.equals("printer"))
                key.outputFormats |= FORMAT_PRINTER;
              else if (t.equals("rtf"))
                key.outputFormats |= FORMAT_RTF;
              else if (t.equals("txt"))
                key.outputFormats |= FORMAT_TXT;
              else if (t.equals("wml"))
                key.outputFormats |= FORMAT_WML;
              else if (t.equals("xls"))
                key.outputFormats |= FORMAT_XLS;
              else if (t.equals("xlsx"))
                key.outputFormats |= FORMAT_XLSX;
              else if (t.equals("all"))
                key.outputFormats |= FORMAT_ALL;
              else
                throw new LicenseException(25, "unknown output format type " + formatsStr);
            }
        }

        // Modes are optional here; deriveService then treats an AutoTag key as the plain default.
        if (modesStr == null || modesStr.length() == 0) {
          key.modes = MODE_NONE;
        } else {
          StringTokenizer st = new StringTokenizer(modesStr, ";");
          while (st.hasMoreTokens()) {
            String t = st.nextToken();
            // Tokens are trimmed and lowercased and unknown ones are skipped. For example
            // "Standard; max" sets bits 0 and 2, giving 5, which is MODE_STANDARD | MODE_MAX.
            t = t.toLowerCase().trim();
            for (int i = 0; i < MODE_NAMES.length; i ++)
              if (MODE_NAMES[i].equals(t))
                key.modes |= (1 << i);
          }

          // Only fails when not one token was known.
          if (key.modes == MODE_NONE)
            throw new LicenseException(18, "unknown modes " + modesStr);
        }

        // The ex-webMode attribute lands here; a missing value gives TYPE_REPORT.
        if (typeStr == null || typeStr.length() == 0) {
          // replicate what we thought at the time license was created for old versions.
          key.type = TYPE_REPORT;
        } else {
          // A value that matches no name leaves TYPE_UNKNOWN and raises no error.
          for (int i = 0; i < TYPE_NAMES.length; i ++) {
            if (TYPE_NAMES[i].equals(typeStr)) {
              key.type = i;
            }
          }
        }

        // Stored as given, possibly null.
        key.accountName = accInc;
        key.apiKey = accApi;

        if (numReportsOff != null && numReportsOff.length() > 0)
          key.numOfflineReports = Integer.parseInt(numReportsOff);

        // Must run last because it reads product, platform and modes set above.
        deriveService(key);

        return key;
      }

      /**
       * Sets service from product and platform and, for AutoTag, menus and defaultMenu from the
       * modes, testing BI design, then JAX, MAX and POD in that order. Modes 5 (standard and max)
       * give SERVICE_AUTOTAG_MAX with menus 7 and the arrow default. Products with no case keep
       * their current service.
       */
      private static void deriveService(LicenseKey key) {
        switch (key.product) {
        case PRODUCT_ENGINE:
          // Every platform other than Java gets the .NET service.
          key.service = key.platform == PLATFORM_JAVA ? SERVICE_REPORT_ENGINE : SERVICE_NET_REPORT_ENGINE;
          break;
        case PRODUCT_ENGINE_WEB:
          key.service = key.platform == PLATFORM_JAVA ? SERVICE_ENGINE_WEB_JAVA : SERVICE_ENGINE_WEB_DOTNET;
          break;
        case PRODUCT_ARROW:
          key.service = SERVICE_PORTAL;
          break;
        case PRODUCT_AUTOTAG:
          // BI design wins over every other mode; menus become 7 + 0x10 = 23, all three menus plus
          // the BI bit.
          if ((key.modes & MODE_BI_DESIGN) != 0) {
            key.service = SERVICE_AUTOTAG_BI;
              key.menus = MENU_ALL + MODE_BI_DESIGN;
            key.defaultMenu = MODE_BI_DESIGN;
          } else if ((key.modes & MODE_JAX) != 0) {
            Diagnostics.trace();
            key.service = SERVICE_AUTOTAG_JAVELIN;
              key.menus = MENU_ALL;
            key.defaultMenu = LicenseKey.MENU_ARROW;
          } else if ((key.modes & MODE_MAX) != 0) {
            key.service = SERVICE_AUTOTAG_MAX;
              key.menus = MENU_ALL;
            key.defaultMenu = LicenseKey.MENU_ARROW;
          } else if ((key.modes & MODE_POD_ONLY) != 0) {
            key.service = SERVICE_BEAR;
            key.menus = LicenseKey.MENU_UDT;
            key.defaultMenu = LicenseKey.MENU_UDT;
          } else {
            key.service = SERVICE_BEAR;
              key.menus = MENU_DESIGN + MENU_UDT;
            key.defaultMenu = LicenseKey.MENU_DESIGN;
          }
          break;
        case PRODUCT_AUTOTAG_WEB:
          key.service = SERVICE_AUTOTAG_WEB;
          break;
        case PRODUCT_JAVELIN:
          key.service = SERVICE_JAVELIN;
          break;
        }
      }

      /**
       * Builds a key from the old attribute form, where the product attribute holds a service
       * name; product, platform and modes are then worked back from that service, the reverse of
       * deriveService. Account fields and offline reports are kept only for the web services.
       */
      private static LicenseKey createLegacy(String isDevStr, String serviceStr, String templatesStr, String menusStr,
          String defaultMenuStr, String numReportsStr, String numMachinesStr, String numCpusStr,
          String numUsersStr, String msPages, String isSiteStr, String msThreads, String allowMRU,
          String accInc, String accApi, String numReportsOff)
      throws LicenseException {
        LicenseKey key = new LicenseKey();

        // backwards compatible for old keys.
        if (isDevStr != null)
          key.isDev = key.isDevOrDeclared = (isDevStr.equalsIgnoreCase("true"));

        // null is considered true
        if (isSiteStr != null)
          key.isSite = isSiteStr.equalsIgnoreCase("true");

        // A missing service means "ReportEngine", which is service 1.
        if (serviceStr == null || serviceStr.length() == 0)
          serviceStr = "ReportEngine";

        // Matches ignore case; a value that starts with "ex" is also compared with the name minus
        // its first two characters. Matching "unk" stops at index 0 and fails below.
        for (int i = 0; i < SERVICE_NAMES.length; i ++) {
          if (serviceStr.equalsIgnoreCase(SERVICE_NAMES[i])
              || serviceStr.startsWith("ex") && serviceStr.equalsIgnoreCase(SERVICE_NAMES[i].substring(2))) {
            key.service = i;
            break;
          }
        }
        if (key.service == ZERO_VALUE)
          throw new LicenseException(13, "key is for " + serviceStr);

        if (numReportsStr != null && numReportsStr.length() > 0)
          key.numReports = Integer.parseInt(numReportsStr);

        if (numMachinesStr != null && numMachinesStr.length() > 0)
          key.numMachines = Integer.parseInt(numMachinesStr);

        if (numCpusStr != null && numCpusStr.length() > 0)
          key.numCpus = Integer.parseInt(numCpusStr);

        if (numUsersStr != null && numUsersStr.length() > 0)
          key.numUsers = Integer.parseInt(numUsersStr);

        if (msPages != null && msPages.length() > 0)
          key.numPages = Integer.parseInt(msPages);

        if (msThreads != null && msThreads.length() > 0)
          key.numThreads = Integer.parseInt(msThreads);

        if (allowMRU != null && allowMRU.length() > 0)
          key.allowMultipleUsers = allowMRU.toLowerCase().trim().equals("true");

        // Ranges start empty; the XML constructor adds range and host entries afterwards.
        key.ranges = new ArrayList();

        // Same template rules as create: a missing list gives 7 with unlimited reports and Word
        // only otherwise.
        if (templatesStr == null || templatesStr.length() == 0) {
          // replicate what we thought at the time license was created for old versions.
          key.templates = key.numReports == 0 ? 7 : FLAG_ONE;
        } else {
          key.templates = 0;
          StringTokenizer st = new StringTokenizer(templatesStr, ";");
          while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("word"))
              key.templates |= FLAG_ONE;
            else if (t.equals("excel"))
              key.templates |= FLAG_TWO;
            else if (t.equals("powerpoint"))
              key.templates |= FLAG_FOUR;
            else if (t.equals("all"))
              key.templates |= 7;
            else
              throw new LicenseException(18, "unknown template type " + templatesStr);
          }
        }

        // Without a menu attribute, menus follow the service: BI gives 23, MAX and the AutoTag
        // Javelin service give 7, all others 3.
        if (menusStr == null || menusStr.length() == 0) {
          // replicate what we thought at the time license was created for old versions.
          if (key.service == LicenseKey.SERVICE_AUTOTAG_BI)
            key.menus = MENU_ALL + MODE_BI_DESIGN;
          else if (key.service== LicenseKey.SERVICE_AUTOTAG_MAX
              || key.service == LicenseKey.SERVICE_AUTOTAG_JAVELIN)
            key.menus = MENU_ALL;
          else
            key.menus = MENU_DESIGN + MENU_UDT;
        } else {
          // Case-sensitive tokens; unknown ones are skipped, so "design;arrow" gives 1 | 4 = 5,
          // and only a list with no known token fails.
          key.menus = 0;
          StringTokenizer st = new StringTokenizer(menusStr, ";");
          while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("design"))
              key.menus |= MENU_DESIGN;
            else if (t.equals("udt"))
              key.menus |= MENU_UDT;
            else if (t.equals("arrow"))
              key.menus |= MENU_ARROW;
            else if (t.equals("bi"))
              key.menus |= MODE_BI_DESIGN;
          }

          if (key.menus == 0)
            throw new LicenseException(18, "unknown menu " + menusStr);
        }

        // A missing default menu gives MENU_DESIGN even when menus lacks that bit.
        if (defaultMenuStr == null || defaultMenuStr.length() == 0) {
          // replicate what we thought at the time license was created for old versions.
          key.defaultMenu = MENU_DESIGN;
        } else {
          if (defaultMenuStr.equals("design"))
            key.defaultMenu = MENU_DESIGN;
          else if (defaultMenuStr.equals("udt"))
            key.defaultMenu = MENU_UDT;
          else if (defaultMenuStr.equals("arrow"))
            key.defaultMenu = MENU_ARROW;
          else if (defaultMenuStr.equals("bi"))
            key.defaultMenu = MODE_BI_DESIGN;
          else
            throw new LicenseException(18, "unknown default menu " + defaultMenuStr);
        }

        // product, platform and modes follow from the legacy service.
        switch (key.service) {
        case SERVICE_REPORT_ENGINE:
          key.product = PRODUCT_ENGINE;
          key.platform = PLATFORM_JAVA;
          break;
        // The BEAR service maps to AutoTag on .NET with standard and POD modes (3); menus parsed
        // above are not changed here.
        case SERVICE_BEAR:
          key.product = PRODUCT_AUTOTAG;
          key.platform = PLATFORM_DOTNET;
          key.modes = MODE_STANDARD | MODE_POD_ONLY;
          break;
        case SERVICE_NET_REPORT_ENGINE:
          key.product = PRODUCT_ENGINE;
          key.platform = PLATFORM_DOTNET;
          break;
        case SERVICE_PORTAL:
          key.product = PRODUCT_ARROW;
          key.platform = PLATFORM_DOTNET;
          break;
        case SERVICE_AUTOTAG_MAX:
          key.product = PRODUCT_AUTOTAG;
          key.platform = PLATFORM_DOTNET;
          key.modes = MODE_STANDARD | MODE_POD_ONLY | MODE_MAX;
          break;
        case SERVICE_JAVELIN:
          Diagnostics.trace();
          key.product = PRODUCT_JAVELIN;
          key.platform = PLATFORM_DOTNET;
          break;
        case SERVICE_AUTOTAG_BI:
          key.product = PRODUCT_AUTOTAG;
          key.platform = PLATFORM_DOTNET;
          key.modes = MODE_STANDARD | MODE_POD_ONLY | MODE_BI_DESIGN | MODE_BI_QUERY;
          break;
        case SERVICE_AUTOTAG_JAVELIN:
          Diagnostics.trace();
          key.product = PRODUCT_AUTOTAG;
          key.platform = PLATFORM_DOTNET;
          key.modes = MODE_STANDARD | MODE_POD_ONLY | MODE_JAX;
          break;
        // Only the web services keep the account, api key and offline count; other legacy keys
        // leave them null and -1.
        case SERVICE_ENGINE_WEB_JAVA:
          key.product = PRODUCT_ENGINE_WEB;
          key.platform = PLATFORM_JAVA;
          key.accountName = accInc;
          key.apiKey = accApi;
          if (numReportsOff != null && numReportsOff.length() > 0)
            key.numOfflineReports = Integer.parseInt(numReportsOff);
          break;
        case SERVICE_ENGINE_WEB_DOTNET:
          key.product = PRODUCT_ENGINE_WEB;
          key.platform = PLATFORM_DOTNET;
          key.accountName = accInc;
          key.apiKey = accApi;
          if (numReportsOff != null && numReportsOff.length() > 0)
            key.numOfflineReports = Integer.parseInt(numReportsOff);
          break;
        case SERVICE_AUTOTAG_WEB:
          key.product = PRODUCT_AUTOTAG_WEB;
          key.platform = PLATFORM_DOTNET;
          key.accountName = accInc;
          key.apiKey = accApi;
          if (numReportsOff != null && numReportsOff.length() > 0)
            key.numOfflineReports = Integer.parseInt(numReportsOff);
          break;
        // JavelinWeb keys are stored as engine web keys on .NET.
        case SERVICE_JAVELIN_WEB:
          key.product = PRODUCT_ENGINE_WEB;
          key.platform = PLATFORM_DOTNET;
          key.accountName = accInc;
          key.apiKey = accApi;
          if (numReportsOff != null && numReportsOff.length() > 0)
            key.numOfflineReports = Integer.parseInt(numReportsOff);
          break;
        default:
          break;
        }

        return key;
      }

      /**
       * Relies on ranges being non-null, which both factories ensure.
       */
      private void addRange(String l, String h) {
        ranges.add(new IpRange(l, h));
      }

	  public int getProduct() {
		return product;
	}

	  /** @see #originalProduct */
	  public int getOriginalProduct() {
          return originalProduct;
      }

      /** @see #originalProduct */
      public void setOriginalProduct(int originalProduct) {
          this.originalProduct = originalProduct;
      }

	public int getPlatform() {
		return platform;
	}

	 public int getModes() {
	     return modes;
	  }

	 /** for the key, this is now irrelevant. */
	  public int getType() {
	     return type;
	  }

	  /**
	   * is the key a developer license?
	   */
	  public boolean isDevLicense() {
		return isDev;
	}

	  /**
	   * The service number of this key. This number is a sequential number.
	   * @return The service, one of the SERVICE_* values.
	   */
	  public int getService() {
	    return service;
	  }

	  /**
	   * SERVICE_AUTOTAG_WEB is not counted as an AutoTag service here.
	   */
	  public boolean isAutoTagService() {
          return service == SERVICE_BEAR || service == SERVICE_AUTOTAG_BI || service == SERVICE_AUTOTAG_JAVELIN
                  || service == SERVICE_AUTOTAG_MAX;
  	  }

          /** used to store what the service was before it was derived, in case caller needs it. */
          public int getOriginalService() {
              // 0 unless deriveForProduct recorded the service of the key it copied.
              return originalService;
          }

	  /**
	   * A bitmap showing what types of templates are allowed.<br>
	   * Bitmap: word=1, excel=2, powerpoint=4
	   */
	   public int getTemplates() {
        return templates;
      }

        /**
         * A bitmap showing what types of output formats are allowed. Bitmap: see FORMAT_*
         */
        public int getOutputFormats() {
            return outputFormats;
        }

     /**
     * The default menu, one of the menu bits.
     */
    public int getDefaultMenu() {
      return defaultMenu;
    }

    /**
     * A bitmap of allowed menus. Possible bits are MENU_DESIGN, MENU_UDT, MENU_ARROW and the BI menu.
     */
    public int getMenus() {
      return menus;
    }

	 public int getNumReports() {
	      return numReports;
	   }

	public int getNumMachines() {
		return numMachines;
	}

	  public int getNumCpus() {
        return numCpus;
      }

	  public int getNumUsers() {
	      return numUsers;
	  }

      /** return if there is no report limit */
      public boolean hasUnlimitedReports() {
          // 0 is the "no limit" value, so buildLicenseXmlFromArrays omits numReports when it is 0.
          return numReports == 0;
      }

      /** return max number of pages allowed for a license */
      public int getNumPages() {
          return numPages;
      }

      /** return if there is no page limit */
      public boolean isUnlimitedPages() {
          // Same rule for pages: 0 means no limit.
          return numPages == 0;
      }

      public boolean isSite() {
          return isSite;
      }

      /** return if this machine has more processors than the key allows. */
      public boolean isCpuLimitExceeded() {
          // if limitThreads is false, act like it is set and matches.
          if (numThreads == 0)
              return false;
          // the RESTful engine is not limited by processors.
          if (this.getProduct() == PRODUCT_RESTFUL_ENGINE)
              return false;
          // For example numCpus 2 on a four-processor machine gives true; with numThreads 0 the
          // method returned false above.
          return (SystemWrapper.getNumProcessors() > numCpus);
      }

      public int getNumThreads() {
         return numThreads;
      }

       public boolean isAllowMultipleUsers() {
         return allowMultipleUsers;
      }

      public boolean isDeclared() {
          return isDeclared;
      }

      public boolean isDevOrDeclaredFlag() {
          return isDevOrDeclared;
      }

      public boolean isForceLurkerOn() {
          return forceLurkerOn;
      }

      @Override
      public String toString() {
        // Fields are joined into one summary line; menus and default menu pass through
        // modesToString as well, so they print with mode names.
        return new StringBuffer(
            "  " +
            PRODUCT_NAMES[product] + (product == PRODUCT_ENGINE ? ", " + PLATFORM_NAMES[platform] : "") +
            ", Tmpl: " +  TEMPLATE_NAMES[templates] +
            (isDev ? ", DEV" : "") +
            (outputFormats == FORMAT_ALL ? "" : "OutFmt: 0x" + Integer.toHexString(outputFormats)) +
            (isDeclared ? ", DCL" : "") +
            ", Modes: " + modesToString(modes)+
            ", Menus: " + modesToString(menus)+
            ", def-menu: " + modesToString(defaultMenu)+
            ", Reports: " + (hasUnlimitedReports() ? "unlimited" : Integer.toString(numReports)) +
            ", Pages: " + (numPages == 0 ? "unlimited" : Integer.toString(numPages)) +
            ", Machines: " + numMachines + ", CPUs: " + numCpus + ", Threads: " + numThreads +
            ", allowMultipleUsers:" + allowMultipleUsers +
            ", Users: " + numUsers +  ", isSite: " + isSite + ", Hostnames: " + hostnames).toString();
      }

      /**
       * Inverse of create's mode parsing: bit i prints MODE_NAMES[i], joined by ';', so 5 gives
       * "standard;max" and 0 gives "". buildLicenseXmlFromArrays writes this form into ex-modes.
       */
      static String modesToString(int mo) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < MODE_NAMES.length; i ++) {
          if ((mo & (1 << i)) != 0) {
            if (sb.length() > 0)
              sb.append(";");
            sb.append(MODE_NAMES[i]);
          }
        }
        return sb.toString();
      }

      public String getAccountName() {
          // Trims the stored value, which is null unless an accountName attribute was read.
          return accountName.trim();
      }

      public String getApiKey() {
          return apiKey.trim();
      }

      public int getNumOfflineReports() {
          // -1 when no numOfflineReports attribute was read.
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

public boolean isCheckNumMachines() {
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

  public boolean isExpired() {
      if (expire == null)
          return false;
      // The moment compared is midnight at the start of the expiry day, as built by parseExpiry,
      // so the license counts as expired from that day on.
      return expire.before(new GregorianCalendar().getTime());
  }

  public boolean hasExpiry() {
      return expire != null;
  }

  /** You should check isExpired first. */
  public Date getExpire() {
      return expire;
  }

  /** @see #version */
  public int getVersion() {
      return version;
  }

  public String getCompany() {
      return company;
  }

  public String getKeyText() {
      return keyText;
  }

  public boolean hasKeyText() {
      // True only for short-key licenses, and licenses derived from them, with non-empty text.
      return keyText != null && keyText.length() > 0;
  }

  public String getContact() {
      return contact;
  }

  public String getFooter() {
      return footer;
  }

  public int getMinVersion() {
      return minVersion;
  }

   public int getId() {
      return id;
  }

  public boolean isRevoked() {
      // Asks CodeChecker about this id; toString marks a listed id as REVOKED.
      return CodeChecker.isListed(id);
  }

  /**
   * Returns the first key, in document order, whose product and platform fit (unknown values act
   * as wildcards) and whose ranges cover one of this machine's addresses. Keys with no ranges, or
   * only the any-address range, fit every machine. Returns null when none fits.
   */
  public LicenseKey findKey(int productNeeded, int platformNeeded) {
      // PLATFORM_OTHER means "whatever this runtime is": .NET when SystemWrapper reports J#, Java
      // otherwise.
      if (platformNeeded == LicenseKey.PLATFORM_OTHER)
          platformNeeded = SystemWrapper.isJSharp() ? LicenseKey.PLATFORM_DOTNET : LicenseKey.PLATFORM_JAVA;
      for (Iterator it=keys.iterator(); it.hasNext(); ) {
          LicenseKey key = (LicenseKey) it.next();

          // PRODUCT_UNKNOWN as the wanted product accepts any key's product.
          if (key.getProduct() != productNeeded && productNeeded != LicenseKey.PRODUCT_UNKNOWN)
              continue;

          if (key.getPlatform() != platformNeeded && platformNeeded != LicenseKey.PLATFORM_UNKNOWN)
              continue;

          // the range of 0.0.0.0 - 255.255.255.255 is an undeclared device.
          if (key.ranges == null || key.ranges.size() == 0 ||
                  (key.ranges.size() == 1 && ((IpRange) key.ranges.get(0)).isAnyAddress()))
              return key;

          // check against all addresses of this machine.
          InetAddress[] addrs = SystemWrapper.getAllHostAddresses();

          // Any one matching range returns the key; the machine's addresses are fetched again for
          // each key that reaches this point.
          for (Iterator it2=key.ranges.iterator(); it2.hasNext(); ) {
              IpRange r = (IpRange) it2.next();
              if (r.matchesAny(addrs))
                  return key;
          }
      }

      // Also the result when keys is empty.
      return null;
  }

  /**
   * Ignores product and platform and returns the first key with a range that contains the address,
   * so a key holding the any-address range fits every address.
   */
  public LicenseKey findKeyForAddress(InetAddress inetAddr) {
      for (Iterator it=keys.iterator(); it.hasNext(); ) {
          LicenseKey key = (LicenseKey) it.next();
          for (Iterator it2=key.ranges.iterator(); it2.hasNext(); ) {
              IpRange r = (IpRange) it2.next();
              if (r.matchesAddress(inetAddr))
                  return key;
          }
      }
      return null;
  }

  /**
   * Leaves all fields at their defaults; only deriveForProduct uses it and sets every field it
   * needs.
   */
  private License() {

  }

  /**
   * Builds an enterprise license from a short key text, with all modes, no machine or CPU limits,
   * multiple users allowed and no expiry.
   * @param keyName the key text.
   * @param serviceType the service type. If null or empty, keys for both the engine and AutoTag are created.
   */
  public License(String keyName, String serviceType) {
      // keyName must not be null, as it is trimmed here.
      keyText = keyName.trim();
      isDemo = false;
      isEnterprise = true;
      // Short-key licenses have no numeric id, so NO_LIMIT marks them.
      id = NO_LIMIT;
      checkNumMachines = false;
      company = "";
      contact = "";
      expire = null;

      // Major version in the top byte with minor and bugfix as wildcards; major 5 gives 0x05FFFF,
      // the same value parseVersion returns for "5.*".
      version = convertVersion =  ProcessReport.getVersionMajor() << 16 | 0xFFFF;

      keys = new ArrayList();
      LicenseKey key = new LicenseKey();
      key.platform = SystemWrapper.isJSharp() ? LicenseKey.PLATFORM_DOTNET : LicenseKey.PLATFORM_JAVA;
      // All mode bits set, so every mode test in deriveService or elsewhere succeeds.
      key.modes = 0xFFFF;
      key.isDev = false;
      // numThreads stays 0, so isCpuLimitExceeded always returns false for these keys.
      key.numMachines = 0;
      key.numCpus = 0;
      key.allowMultipleUsers = true;
      key.isDeclared = false;
      key.isDevOrDeclared = false;
      key.forceLurkerOn = false;

      // With no service named, the license gets two keys: an engine key for the running platform
      // and an AutoTag key.
      if (serviceType == null || serviceType.length() == 0) {
          key.product = LicenseKey.PRODUCT_ENGINE;
          key.service = SystemWrapper.isJSharp() ? LicenseKey.SERVICE_NET_REPORT_ENGINE : LicenseKey.SERVICE_REPORT_ENGINE;
          keys.add(key);
          // no service given: add an AutoTag key as well.
          LicenseKey key2 = new LicenseKey(key);
          key2.product = LicenseKey.PRODUCT_AUTOTAG;
          key2.service = LicenseKey.SERVICE_BEAR;
          keys.add(key2);
          return;
      }

      // Suffix matching after lowercasing, so any prefix before a known name is accepted;
      // "dotnetengine" does not end in "javaengine", so the order of tests does not shadow it.
      serviceType = serviceType.toLowerCase().trim();
      if (serviceType.endsWith("javaengine")) {
          key.product = LicenseKey.PRODUCT_ENGINE;
          key.service = LicenseKey.SERVICE_REPORT_ENGINE;
      } else if (serviceType.endsWith("dotnetengine")) {
          Diagnostics.trace();
          key.product = LicenseKey.PRODUCT_ENGINE;
          key.service = LicenseKey.SERVICE_NET_REPORT_ENGINE;
      } else if (serviceType.endsWith("autotag")) {
          key.product = LicenseKey.PRODUCT_AUTOTAG;
          key.service = LicenseKey.SERVICE_BEAR;
      } else if (serviceType.endsWith("restfulengine")) {
          // No service is assigned for the RESTful engine or Javelin here, so getService returns 0
          // for them.
          key.product = LicenseKey.PRODUCT_RESTFUL_ENGINE;
      } else if (serviceType.endsWith("javelin")) {
          Diagnostics.trace();
          key.product = LicenseKey.PRODUCT_JAVELIN;
      }

      // An unknown suffix still adds a key with PRODUCT_UNKNOWN, which findKey returns only to a
      // caller asking for PRODUCT_UNKNOWN.
      keys.add(key);
  }

  public License(InputStream licenseStream) throws LicenseException {
    XmlDocument doc;
    try {
      // Malformed XML is reported as LicenseException code 7.
      doc = XmlDocument.parse(licenseStream);
    } catch (TinyException e) {
        throw new LicenseException("License key XML is malformed", e, 7);
    }

    // A demo root is a short form: id, contact address, expiry and a product list; every demo key
    // gets fixed limits.
    if (doc.getRoot().getName().equals("demo")) {
        isDemo = true;
        id = Integer.parseInt(doc.evaluateValue("/demo/id"));
        contact = company = doc.evaluateValue("/demo/em");
        // Demo licenses take the running major version with wildcards for the rest.
        version = convertVersion = parseVersion(""+ ProcessReport.getVersionMajor() + ".*");
        expire = parseExpiry(doc.evaluateValue("/demo/ex"));
        keys = new ArrayList();
          String pro = doc.evaluateValue("/demo/pr");

           // Each ';'-separated token may start with a platform name: "javaengine" becomes
           // platform "java" and product "engine", while "autotag" matches no prefix and keeps the
           // "dotnet" default.
           for (StringTokenizer st = new StringTokenizer(pro, ";"); st.hasMoreTokens(); ) {
               String p = st.nextToken();
               p = p.toLowerCase().trim();
               String platform = "dotnet";
               for (int i = 0; i < LicenseKey.PLATFORM_NAMES.length; i ++) {
                   if (p.startsWith(LicenseKey.PLATFORM_NAMES[i])) {
                      platform = LicenseKey.PLATFORM_NAMES[i];
                      p = p.substring(platform.length()).trim();
                      break;
                   }
               }
               // Fixed demo limits: 10 machines, 64 CPUs, 0 users, 0 pages (no limit) and 64
               // threads. A LicenseException from create leaves this constructor, unlike the full
               // format, which skips bad keys.
               LicenseKey key = LicenseKey.create("false", "false", p, platform, null,
                     null, null, null, null, "10", "64", "0","0", null, "64", null, null, null, null, null);
               keys.add(key);
        }

          // Skips all full-format parsing below.
          return;
  }

    // Each flag is true only when its attribute equals "true" in any case.
    isAsp = doc.evaluateValue("/evsavo/license/@isAsp").equalsIgnoreCase("true");
    isTest = doc.evaluateValue("/evsavo/license/@isTest").equalsIgnoreCase("true");
    isEnterprise = doc.evaluateValue("/evsavo/license/@isEnterprise").equalsIgnoreCase("true");
    // Unlike the other flags, this one stays true unless the attribute says "false".
    checkNumMachines = !doc.evaluateValue("/evsavo/license/@checkNumMachines").equalsIgnoreCase("false");
    isDemo = doc.evaluateValue("/evsavo/license/@isDemo").equalsIgnoreCase("true");
    isExpress = doc.evaluateValue("/evsavo/license/@isExpress").equalsIgnoreCase("true");
    isOem = doc.evaluateValue("/evsavo/license/@isOem").equalsIgnoreCase("true");
    isWedOff = doc.evaluateValue("/evsavo/license/@isWedOff").equalsIgnoreCase("true");
    isStudent = doc.evaluateValue("/evsavo/license/@isStudent").equalsIgnoreCase("true");
    // The id element must be an integer, or parseInt throws NumberFormatException.
    id = Integer.parseInt(doc.evaluateValue("/evsavo/license/id"));
      company = doc.evaluateValue("/evsavo/license/company");
      contact = doc.evaluateValue("/evsavo/license/contact");
      footer = doc.evaluateValue("/evsavo/license/footer");
      // Empty footer text becomes null, the value toString and callers treat as "no footer".
      if (footer != null && footer.length() == 0)
          footer = null;

      // A missing min attribute leaves 0, which toString omits.
      String s = doc.evaluateValue("/evsavo/license/version/@min");
      if (s == null || s.length() == 0)
          minVersion = 0;
      else {
          minVersion = parseVersion(s);
      }
      // For example "5.2" gives 0x0502FF, leaving the bugfix as a wildcard.
      version = parseVersion(doc.evaluateValue("/evsavo/license/version"));
      // With no convert attribute convertVersion equals version, so toString does not print it.
      s = doc.evaluateValue("/evsavo/license/version/@convert");
      if (s == null || s.length() == 0)
          convertVersion = version;
      else {
          convertVersion = parseVersion(s);
      }
    // Missing or empty expire gives null, meaning no expiry.
    expire = parseExpiry(doc.evaluateValue("/evsavo/license/expire"));
    keys = new ArrayList();
    // Each key element becomes one LicenseKey, or none if its factory throws LicenseException.
    for (Iterator it = doc.selectNodes("/evsavo/license/key").iterator(); it.hasNext(); ) {
        LicenseKey key = null;
    	try {
      		XmlNode keyNode = (XmlNode) it.next();
      		// whether you get backwards compatible key or not depends on whether you have ex-product.
      		String numPagesStr = keyNode.evaluateValue("./@maxPages");
            // Express licenses without maxPages get a 10-page limit; other licenses keep 0, no
            // limit.
            if (isExpress && numPagesStr.length() == 0)   // express keys default to 10 pages
                numPagesStr = "10";
            // The presence of ex-product chooses the new-format factory; without it the product
            // attribute is read as a legacy service name.
            String ex_product = keyNode.evaluateValue("./@ex-product");
            if (ex_product == null || ex_product.length() == 0) {
      			key = LicenseKey.createLegacy(
      	                keyNode.evaluateValue("./@isDev"),
      	                keyNode.evaluateValue("./@product"),
      	                keyNode.evaluateValue("./@template"),
      	                keyNode.evaluateValue("./@menu"),
      	                keyNode.evaluateValue("./@defMenu"),
      	                keyNode.evaluateValue("./@numReports"),
      	                keyNode.evaluateValue("./@numMachines"),
      	                keyNode.evaluateValue("./@numCPUs"),
      	                keyNode.evaluateValue("./@numUsers"),
      	                numPagesStr,
                           keyNode.evaluateValue("./@isSite"),
                           keyNode.evaluateValue("./@numThreads"),
                          keyNode.evaluateValue("./@allowMultipleUsers"),
                          keyNode.evaluateValue("./@accountName"),
                          keyNode.evaluateValue("./@apiKey"),
                          keyNode.evaluateValue("./@numOfflineReports"));
                } else {
                    // isClient feeds isDeclared and ex-webMode feeds type in create's parameter
                    // order.
                    key = LicenseKey.create(
                        keyNode.evaluateValue("./@isDev"),
                        keyNode.evaluateValue("./@isClient"),
                        keyNode.evaluateValue("./@ex-product"),
                        keyNode.evaluateValue("./@ex-platform"),
                        keyNode.evaluateValue("./@ex-modes"),
                        keyNode.evaluateValue("./@ex-webMode"),
                        keyNode.evaluateValue("./@template"),
                        keyNode.evaluateValue("./@outputFormat"),
                        keyNode.evaluateValue("./@numReports"),
                        keyNode.evaluateValue("./@numMachines"),
                        keyNode.evaluateValue("./@numCPUs"),
                        keyNode.evaluateValue("./@numUsers"),
                        numPagesStr,
                           keyNode.evaluateValue("./@isSite"),
                           keyNode.evaluateValue("./@numThreads"),
                       keyNode.evaluateValue("./@allowMultipleUsers"),
                       keyNode.evaluateValue("./@accountName"),
                       keyNode.evaluateValue("./@apiKey"),
                       keyNode.evaluateValue("./@numOfflineReports"),
                       keyNode.evaluateValue("./@forceLurkerOn"));
                }
                // Added before ranges and hosts, which are then attached to the same object.
                keys.add(key);

                // Each range element adds one IpRange from its start and end attributes.
                for (Iterator it2 = keyNode.selectNodes("./range").iterator(); it2.hasNext(); ) {
                	XmlNode rng = (XmlNode) it2.next();
                	key.addRange(rng.evaluateValue("./@start"), rng.evaluateValue("./@end"));
                }

                try {
                    // the range of 0.0.0.0 - 255.255.255.255 is an undeclared device.
                    // using host names is always a declared device.
              XmlNodeList hostList = keyNode.selectNodes("./host");
              // Host elements turn into ranges only when one of them names this machine.
              if (hostList.size() > 0) {
                  InetAddress localHost = InetAddress.getLocalHost();
                  // Host names are compared lowercased and trimmed on both sides.
                  String localName = localHost.getHostName().toLowerCase().trim();
                  for (Iterator it2 = hostList.iterator(); it2.hasNext(); ) {
                      String tmp = ((XmlNode) it2.next()).getText().toLowerCase().trim();
                      if (key.hostnames == null)
                          key.hostnames = "";
                      // Every name read is recorded for toString, even ones that do not match.
                      key.hostnames += tmp + ';';
                      if (!tmp.equals(localName))
                          continue;

                      // if we found a matching host list, use our name for host so it works.
                      key.addRange(localHost.getHostAddress(), localHost.getHostAddress());
                      // The first matching name adds a one-address range for this machine and ends
                      // the loop, so later names are not recorded in hostnames.
                      break;
                        }
                        // make sure we have something (that won't match) so this is a declared device.
                        if (key.ranges.size() == 0)
                            key.addRange("0.1.2.3", "0.1.2.3");
              }
          } catch (UnknownHostException e) {
                    // The key stays in the list with whatever ranges it already has.
                    Diagnostics.trace();
            }
                // keys that cannot be created are skipped.
        } catch (LicenseException e) {
        }
	}
  }

    /**
     * Fills major, minor and bugfix left to right, each masked to 8 bits, and every slot not given
     * or given as "*" is 0xFF. "5.2.1" gives 0x050201, "5.*" gives 0x05FFFF, and an empty string
     * gives 0xFFFFFF.
     */
    private int parseVersion(String s) {
        int ver = 0xFFFFFF;
        StringTokenizer st = new StringTokenizer(s, ".");
        if (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (!t.equals("*"))
                ver = ((Integer.parseInt(t) & 0xFF) << 16) | 0xFFFF;
            if (st.hasMoreTokens()) {
                t = st.nextToken();
                if (!t.equals("*"))
                    ver = (ver & 0xFF0000) | ((Integer.parseInt(t) & 0xFF) << 8) | 0xFF;
                if (st.hasMoreTokens()) {
                    t = st.nextToken();
                    if (!t.equals("*"))
                        ver = (ver & 0xFFFF00) | (Integer.parseInt(t) & 0xFF);
                }
            }
        }
        return ver;
    }

    /** Date must be in form mm-dd-yyyy. */
    private Date parseExpiry(String exp) throws LicenseException {
        // Empty or missing means no expiry.
        if (exp == null || exp.length() == 0)
            return null;
        StringTokenizer st = new StringTokenizer(exp, "-");
        Calendar c = new GregorianCalendar();
        try {
            // A part that is not a number raises LicenseException code 8.
            int m = Integer.parseInt(st.nextToken());
            int d = Integer.parseInt(st.nextToken());
            int y = Integer.parseInt(st.nextToken());
            // Calendar months start at 0, hence m - 1. Time is set to midnight; the milliseconds
            // of the current time stay in place because this set call leaves them alone.
            c.set(y, m - 1, d, 0, 0, 0);
        } catch (NumberFormatException e) {
            throw new LicenseException(8);
        }
        return c.getTime();
    }

    @Override
    public String toString() {
        // Prints optional parts only when set: convert and min versions when they differ from the
        // defaults, flags by name, revocation and expiry date.
        StringBuffer sb = new StringBuffer(
            id + " Ver: " + Integer.toHexString(version) +
            ((convertVersion > 0 && convertVersion != version) ? " ConvertVer:" + Integer.toHexString(convertVersion) : "") +
            ((minVersion > 0) ? " MinVer:" + Integer.toHexString(minVersion) : "") +
            " Cmpy: " + company +
            " Email: " + contact +
            ((footer != null) ? " HAS-FOOTER" : "") +
            (isDemo ? " DEMO" : "") + (isTest ? " TEST" : "") +
            (isEnterprise ? " ENTERPRISE" : "") + (isExpress ? " EXPRESS" : "") +
            (isAsp ? " ASP" : "") + (isOem ? " OEM" : "") + (isStudent ? " STUDENT" : "") +
            (isWedOff ? " WED-OFF" : "") +
            (checkNumMachines ? "" : " DontCheck") +
            (isRevoked() ? " REVOKED" : "") +
            (hasExpiry() ? " Expires: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(expire) : "") + '\n');
      // Each key goes on its own line after the license summary.
      for (Iterator it=keys.iterator(); it.hasNext(); )
            sb.append("  ").append(((LicenseKey) it.next()).toString()).append('\n');
        return sb.toString();
    }

// key material: placeholder values, supply the real permutation and key.
private static final BitScrambler CIPHER = new BitScrambler(new int[] {
       0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
      20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31}, new byte[] { 0, 0, 0, 0 });

    /**
     * load the license file.
     * @param fileName Name of license file in resources.
     * @param productName Name of service needing license. Only used if resource is a short key text,
     * and then it will generate an appropriate key for this service.
     * @return The License object.
     */
    public static License loadFromResource(String fileName, String productName) throws LicenseException {
        // The resource content goes through fromStream, so productName matters only for short key
        // texts.
        try {
            LoadStream stm = SystemWrapper.loadResource(fileName, 31);
            License l = fromStream(stm.getStream(), productName);
            // The stream is closed only after the license parsed.
            stm.close();
            return l;
        } catch (IOException ie) {
            // An IOException while loading becomes LicenseException code 9 with the file name.
            throw new LicenseException(9, fileName);
        }
    }

    /**
     * Reads the whole stream and decides by size: short content is a key text, longer content is
     * Base64 of CIPHER-scrambled XML.
     */
    public static License fromStream(InputStream strm, String productName) throws LicenseException {
        try {
        byte[] orig = IoUtils.readAll(strm);
        // 40 bytes or fewer are taken as a key text, decoded with the platform's default charset.
        if (orig.length <= 40) {
            String k = new String(orig);
            return new License(k, productName);
        }
        // Base64 is undone first and then the scrambling, the reverse of the order encodeStream
        // applies.
        byte[] b = Base64Encoder.decode(orig);
        b = CIPHER.decode(b);

        // turn trailing nulls into spaces so trim removes them.
        for (int len = b.length - 1; len > 0 && b[len] == 0; len --)
            b[len] = ' ';

        // Leading and trailing whitespace, including the bytes that were zeros, is trimmed so the
        // XML parser sees the root element first.
        String xml = (new String(b)).trim();
        // The XML constructor decides between demo and full format.
        return new License(new ByteArrayInputStream(xml.getBytes()));
        } catch (LicenseException le) {
            // LicenseExceptions pass through unchanged, so their codes reach the caller.
            throw le;
        } catch (Exception e) {
            // Any other failure, such as bad Base64 or a parse error, becomes code 2.
            throw new LicenseException("Error reading license key", e, 2);
        }
    }

    /**
     * Reads the input, scrambles it with CIPHER and writes it as Base64, the form fromStream reads
     * back.
     */
    public static void encodeStream(InputStream instream, OutputStream outstream) throws IOException {
        // The buffer size comes from available() at the start, and only that many bytes are read.
        int size = instream.available();
        byte[] data = new byte[size];
        int off = 0;
        while (size > 0) {
                int len = instream.read(data, off, size);
                // The loop stops early at end of stream, leaving the rest of the buffer zero.
                if (len == -1)          // end of stream
                        break;
                size -= len;
                off += len;
        }
        // Scrambling happens before Base64 encoding.
        byte[] uuencoded = Base64Encoder.encode(CIPHER.encode(data), true);
        outstream.write(uuencoded);
        outstream.flush();
    }


    /** builds a full licence key from the parameters given. */
    public static String buildLicenseXml(int id, String company, String contact,
            String verStr, String convertVer, Date expire, String minVer, String footer,
            boolean isDemo, boolean isExpress, boolean isAsp, boolean isTest, boolean isEnterprise,
            boolean isOem, boolean isDev, boolean isStudent, boolean isWedOff,
            int prod, int platform, int modes, int numReports, int maxMachines, int maxCpus, int maxUsers,
            int maxPages) throws IOException {
        // Wraps each per-key value in a one-element array, so the result holds exactly one key.
        return buildLicenseXmlFromArrays(id, company, contact, verStr,
                convertVer, expire, minVer, footer, isDemo, isExpress, isAsp, isTest, isEnterprise,
                isOem, isStudent, isWedOff, 
                new boolean[] {isDev}, new int[] {prod}, new int[] {platform}, new int[] {modes},
                new int[] {numReports}, new int[] {maxMachines},  new int[] {maxCpus},
                new int[] {maxUsers}, new int[] {maxPages});
    }

    /** builds a full licence key from the parameters given.  See buildLicenseXml, except
      * all last parameters are arrays in place of values, so multi-keys are supported. */
    public static String buildLicenseXmlFromArrays(int id, String company, String contact,
         String verStr, String convertVer, Date expire, String minVer, String footer,
         boolean isDemo, boolean isExpress, boolean isAsp, boolean isTest, boolean isEnterprise,
         boolean isOem, boolean isStudent, boolean isWedOff, 
         boolean[] isDev, int[] prod, int[] platform, int[] modes, int[] numReports, int[] maxMachines,
         int[] maxCpus, int[] maxUsers, int[] maxPages) throws IOException {
        
      // Flags are written only when true, since the XML constructor reads a missing attribute as
      // false.
      String licenseKey = "<?xml version='1.0' encoding='ISO-8859-1'?><evsavo><license" +
              (isDemo ? " isDemo=\"true\"" : "") +
              (isExpress ? " isExpress=\"true\"" : "") +
              (isAsp ? " isAsp=\"true\"" : "") +
              (isTest ? " isTest=\"true\"" : "") +
              (isEnterprise ? " isEnterprise=\"true\"" : "") +
              (isOem ? " isOem=\"true\"" : "") +
              (isStudent ? " isStudent=\"true\"" : "") +
              (isWedOff ? " isWedOff=\"true\"" : "") +
              ">" +
            "<id>" + id + "</id>" +
            "<company>" + XmlEscaper.escape(company, true) + "</company>" +
            "<contact>" + XmlEscaper.escape(contact, true) + "</contact>" +
            ((footer != null && footer.length() > 0) ? "<footer>" + XmlEscaper.escape(footer, true) + "</footer>" : "") +
            "<version" + ((minVer != null && minVer.length() > 0) ? " min='" + minVer + "'" : "") +
                ((convertVer != null && convertVer.length() > 0) ? " convert='" + convertVer + "'" : "") +
                ">" + verStr + "</version>";

        // Written as month-day-year with the month made 1-based, the form parseExpiry reads.
        if (expire != null) {
            Calendar c = new GregorianCalendar();
            c.setTime(new Date(expire.getTime()));
            licenseKey += "<expire>" + (1 + c.get(Calendar.MONTH)) + '-' + c.get(Calendar.DAY_OF_MONTH) +
                   '-' + c.get(Calendar.YEAR) + "</expire>";
        }

        // One key per entry of isDev; every other array must be at least as long.
        for (int i = 0; i < isDev.length; i ++) {
            // Keys always use the ex-* attribute form, so they are read back through create, and
            // each gets the any-address range, marking it undeclared.
            licenseKey +=
            "<key" +
            (isDev[i] ? " isDev=\"true\"" : "") +
            " ex-product=\"" + LicenseKey.PRODUCT_NAMES[prod[i]] + "\"" +
            " ex-platform=\"" + LicenseKey.PLATFORM_NAMES[platform[i]] + "\"" +
            " ex-modes=\"" + LicenseKey.modesToString(modes[i]) + "\"" +
            (numReports[i] > 0 ?  " numReports=\"" + numReports[i] + "\"" : "") + // 0 is unlimited
            (maxPages[i] > 0 ?  " maxPages=\"" + maxPages[i] + "\"" : "") + // 0 is unlimited
            " numMachines=\"" + maxMachines[i] +
            "\" numCPUs=\"" + maxCpus[i] + "\" numUsers=\"" + maxUsers[i] + "\">" +
            "<range start=\"0.0.0.0\" end=\"255.255.255.255\"/>" +
            "</key>";
        }

        licenseKey += "</license></evsavo>";

        // The XML is scrambled and Base64 encoded, and the encoded text is returned.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encodeStream(new ByteArrayInputStream(licenseKey.getBytes()), bos);
        return bos.toString();
    }

    /** Regenerates a license for a different service using information on this
     * license.  The new license holds a single key derived from the key for
     * the original product if there is one, else from a key for the new product
     * on the wanted platform, else from the first key.
     * @param originalProduct the product we wish to convert from.
     * @param newProduct The product we want a key for.
     * @param newCheckNumMachines should the new key lock to a machine?
     * @return returns a derived license.
     */
    public License deriveForProduct(int originalProduct, int newProduct, boolean newCheckNumMachines) {
        // Builds a license with one key, copying the license flags and details; only
        // checkNumMachines comes from the caller. The key is copied from the first key for
        // originalProduct, else from a key for newProduct on the chosen platform, else from the
        // first key, then given newProduct and a fresh service.
        License newLic = new License();
        newLic.isDemo = isDemo;
        newLic.isExpress = isExpress;
        newLic.isAsp = isAsp;
        newLic.isTest = isTest;
        newLic.isEnterprise = isEnterprise;
        newLic.isOem = isOem;
        newLic.isStudent = isStudent;
        newLic.isWedOff = isWedOff;
        newLic.checkNumMachines = newCheckNumMachines;

        newLic.version = convertVersion; // convert is always what we last converted to.
        newLic.convertVersion = convertVersion;
        // A new Date, so the two licenses do not share a mutable object.
        newLic.expire = expire == null ? null : new Date(expire.getTime());
        newLic.company = company;
        newLic.contact = contact;
        newLic.minVersion = minVersion;
        newLic.footer = footer;

        newLic.id = id;
        newLic.keys = new ArrayList();

        newLic.keyText = keyText;

        // pick the correct platform we are interested in.
        int originalPlatform = LicenseKey.PLATFORM_JAVA;
        // AutoTag, Arrow, Javelin and AutoTag web keys are always put on .NET; other products
        // follow the running platform.
        switch (newProduct) {
            case LicenseKey.PRODUCT_AUTOTAG:
            case LicenseKey.PRODUCT_ARROW:
            case LicenseKey.PRODUCT_JAVELIN:
            case LicenseKey.PRODUCT_AUTOTAG_WEB:
                originalPlatform = LicenseKey.PLATFORM_DOTNET;
                break;
            default:
                originalPlatform = SystemWrapper.isJSharp() ? LicenseKey.PLATFORM_DOTNET : LicenseKey.PLATFORM_JAVA;
                break;
        }

        LicenseKey selected = null;
        Iterator it=keys.iterator();
        // first, find a key for the original product.
        for (; it.hasNext(); ) {
            LicenseKey key = (LicenseKey) it.next();
            // A key for another product is skipped, except an AutoTag web key when converting
            // AutoTag to the engine, which is taken.
            if (key.getProduct() != originalProduct) {
                if (key.getProduct() == LicenseKey.PRODUCT_AUTOTAG_WEB
                        && originalProduct == LicenseKey.PRODUCT_AUTOTAG
                        && newProduct == LicenseKey.PRODUCT_ENGINE) {
                    // an AutoTag web key also serves an AutoTag to engine conversion.
                    selected = key;
                } else
                    continue;
            }
            selected = key;
            break;
        }

        // Second choice: a key already for the new product on the chosen platform.
        if (selected == null) {
            for (it=keys.iterator(); it.hasNext(); ) {
                LicenseKey key = (LicenseKey) it.next();
                if (key.getProduct() == newProduct && key.getPlatform() == originalPlatform) {
                    selected = key;
                    break;
                }
            }
        }

        if (selected != null) {
            // The copy constructor takes limits and menus; account fields, offline count and type
            // are copied by hand below.
            LicenseKey newKey = new LicenseKey(selected);
            newKey.product = newProduct;
            // For example converting AutoTag to the engine from an AutoTag web key gives
            // PRODUCT_ENGINE_WEB, and deriveService then sets SERVICE_ENGINE_WEB_JAVA on Java.
            if (selected.getProduct() == LicenseKey.PRODUCT_AUTOTAG_WEB
                    && originalProduct == LicenseKey.PRODUCT_AUTOTAG && newProduct == LicenseKey.PRODUCT_ENGINE) {
                // an AutoTag web key converted for the engine becomes an engine web key.
                newKey.product = LicenseKey.PRODUCT_ENGINE_WEB;
            }
            newKey.platform = originalPlatform;
            // The source key's product and service are kept so callers can see what the key was
            // derived from.
            newKey.originalProduct = selected.product;
            newKey.originalService = selected.service;
            newKey.accountName = selected.accountName;
            newKey.apiKey = selected.apiKey;
            newKey.numOfflineReports = selected.numOfflineReports;
            newKey.type = selected.type;
            LicenseKey.deriveService(newKey);
            newLic.keys.add(newKey);
        } else {
            // Last choice is the first key; keys must not be empty here, or get(0) throws.
            selected = (LicenseKey) keys.get(0);
            LicenseKey newKey = new LicenseKey(selected);
            newKey.product = newProduct;
            // The platform follows the same .NET rule; other products keep the first key's
            // platform.
            switch (newProduct) {
                case LicenseKey.PRODUCT_AUTOTAG:
                case LicenseKey.PRODUCT_ARROW:
                case LicenseKey.PRODUCT_JAVELIN:
                case LicenseKey.PRODUCT_AUTOTAG_WEB:
                    newKey.platform = LicenseKey.PLATFORM_DOTNET;
                    break;
                default:
                    break;
            }

            newKey.originalProduct = selected.product;
            newKey.originalService = selected.service;
            LicenseKey.deriveService(newKey);
            newLic.keys.add(newKey);
        }

        return newLic;
    }


    /** for testing purposes.  If one parameter, load and display
     * license.
     * If two parameters, xml license file name and uuencoded license key file name. */
    public static void main(String[] args) throws IOException, LicenseException {
      // One argument loads and prints a license as if for the Java engine; two arguments encode
      // the first file into the second.
      if (args.length != 1 && args.length != 2) {
          System.out.println("usage: filename.uue");
          System.out.println("usage: filename.xml filename.uue");
          return;
      } else if (args.length == 1) {
          System.out.println("Reading in license " + args[0]);
        License l = loadFromResource(args[0], "javaengine");
        System.out.println(l);
        return;
      }

      // The second file receives the Base64 form that loadFromResource can read.
      encodeStream(new FileInputStream(args[0]), new FileOutputStream(args[1]));
      System.out.println("uuencoded file = " + args[1]);
    }

}
