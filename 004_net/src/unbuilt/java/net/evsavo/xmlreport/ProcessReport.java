package net.evsavo.xmlreport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.evsavo.bean.BeanProvider;
import net.evsavo.bean.BeanProviderException;
import net.evsavo.bean.StatefulBeanProvider;
import net.evsavo.chart.ChartProvider;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontInfo;
import net.evsavo.document.Validator;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.LibraryCheck;
import net.evsavo.env.LicenseDaemon;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.DocumentLoader;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.PageSplitter;
import net.evsavo.format.TemplateLoader;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.excel.SpreadsheetMLParser;
import net.evsavo.format.rtf.RtfDocumentReader;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Abstract superclass of the object that processes the report and creates the output.
 */
public abstract class ProcessReport implements ProcessReportAPI {

	/**
	 * Template is in an unknown format. 
	 */
	public static final int TEMPLATE_TYPE_UNKNOWN = 0;
	/**
	 * Template is in RTF format.  
	 */
	public static final int TEMPLATE_TYPE_RTF = 1;
	/**
	 * Template is in HTML format.  
	 */
	public static final int TEMPLATE_TYPE_HTML = 3;
	/**
	 * Template is in Microsoft Excel "XML Spreadsheet" format.
	 */
	public static final int TEMPLATE_TYPE_EXCEL_XML = 6;
	/**
	 * Template is in Microsoft Word 2003 XML format.
	 */
	public static final int TEMPLATE_TYPE_WORD_11 = 7;
	/**
	 * Template is in Microsoft Word 2007 XML format (docx).
	 */
	public static final int TEMPLATE_TYPE_DOCX = 8;
	/**
	 * Template is in Microsoft Excel 2007 XML format (xlsx).
	 */
	public static final int TEMPLATE_TYPE_XLSX = 9;
	/**
	 * Template is in Microsoft Powerpoint 2007 XML format (pptx).
	 */
	public static final int TEMPLATE_TYPE_PPTX = 10;
	/**
	 * Template is in Microsoft Excel 2007 XML format (xlsm).
	 */
	public static final int TEMPLATE_TYPE_XLSM = 11;

	/**
	 * Data source. Null if the report uses multiple data sources.
	 */
	private DataSourceProvider dataSourceProvider = null;

	/**
	 * The template.
	 */
	private InputStream templateStream = null;
	/**
	 * Where to write the report.
	 */
	private OutputStream outputStream = null;
	/**
	 * True if owner of output (we should close it).
	 */
	private boolean ownsOutput = false;
	/**
	 * The parsed template. Node tree of the template.
	 */
	protected net.evsavo.document.DocumentBody docToken = null;
	/**
	 * Flags sent to our template loader.
	 */
	private int parserFlags = 0;

	/**
	 * If set, do extra testing to verify things are correct.
	 */
	private boolean debugMode = false;
	/**
	 * Character set to use.
	 */
	private int charset = 1;
	/**
	 * Language/country (ex: en_US).
	 */
	private Locale locale = ProcessReport.LOCALE_DEFAULT;
	/**
	 * The locale from the properties file.
	 */
	private static Locale defaultLocale = null;
	/**
	 * True if we have loaded defaultLocale
	 */
	private static boolean localeLoaded = false;
	/**
	 * True if process setup called.
	 */
	private boolean setupDone = false;
	/**
	 * True if process complete called.
	 */
	private boolean complete = false;

	/**
	 * All the beans we have, by name.
	 */
	private Map beans = new HashMap();

	/**
	 * The charting provider to use.
	 */
	private static ChartProvider chartProvider = null;
	/**
	 * The importing provider to use.
	 */
	private static IImportFile importingProvider = null;

	/**
	 * The default directory for files.
	 */
	private String baseDirectory = null;

	/**
	 * License for current execution. Loaded at start.
	 */
	private static License license = null;
	/**
	 * The licensed key that fits this platform.
	 */
	private static License.Key licenseKey = null;
	/**
	 * The license daemon.
	 */
	private static LicenseDaemon daemon;

	/**
	 * Logger for this class.
	 */
	private static Logger log = Logger.getLogger(ProcessReport.class);

	/**
	 * True once loadConfiguration has been started.
	 */
	private static boolean initialized = false;
	/**
	 * Number of reports currently being set up.
	 */
	private static int activeRequests = 0;
	/**
	 * Replaced at startup by a random value from 25 to 74.
	 */
	private static int licenseCheckThreshold = 50;

	/**
	 * -1 matches no DAY_OF_YEAR, so the first processSetup starts a new day.
	 */
	private static int lastDay = -1;
	/**
	 * Replaced at startup by a random value from 7 to 20.
	 */
	private static int licenseCheckCountdown = 14;
	/**
	 * Number of reports processed today.
	 */
	private static int reportsToday = 0;

	/**
	 * The class names of the default data sources.
	 */
	private static String [] dataSourceClasses = {"net.evsavo.datasource.dom4j.Dom4jDataSource",
		"net.evsavo.datasource.jdbc.JdbcDataSource",
		"net.evsavo.datasource.ado.AdoDataSource",
		"net.evsavo.datasource.xml.XPathNavDataSource"};

	/**
	 * Title of the new PDF document.
	 */
	private String title = "";

	/**
	 * Subject of the new PDF document.
	 */
	private String subject = "";

	/**
	 * Keywords of the new PDF document.
	 */
	private String keywords = "";

	/**
	 * Number of pages in the report. This is only valid after completion of the report.
	 */
	private int numPages = 1;

	/**
	 * Set once shutdown has been called; the engine can then not be started again.
	 */
	private static boolean shutDown = false;

	/**
	 * Returns major engine version number.
	 */
	public static int getVersionMajor() {
		return 8;
	}

	/**
	 * Returns minor engine version number.
	 */
	public static int getVersionMinor() {
		return 1;
	}

	/**
	 * Returns release engine version number.
	 */
	public static int getVersionRelease() {
		return 8;
	}

	/**
	 * Returns engine version number.
	 */
	public static String getVersion() {
		return "8.1.8.0";
	}

	/**
	 * Returns the name of the company the current license is for.
	 * @return String
	 */
	public static String getCompany() {
		// Returns "" until a license has been loaded.
		if (license == null)
			return "";
		return license.getCompany();
	}

	/**
	 * Returns the limit of the license key for this platform.
	 */
	static int getLicenseLimit() {
		return license.findKey(License.Key.getPlatform()).getMaxPages();
	}

	/**
	 * Returns the key limit of the current license.
	 */
	static int getLicenseFlags() {
		return licenseKey.getLimit();
	}

	/**
	 * Shut down the report engine. After this the engine can no longer be called.
	 */
	public static synchronized void shutdown() {
		// The flag is set first, so every later loadConfiguration call throws SetupException even
		// if the daemon was never created. This shares the class lock with loadConfiguration.
		shutDown = true;
		if (daemon != null) {
			daemon.closeSockets();
			daemon = null;
			log.warn("Zephyr Engine has been unloaded. It can no longer be called.");
		}
	}

	/**
	 * Initialize the report engine.  It must be called prior to any calls to process.<br>
	 *
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 * @exception SetupException         the engine has been shut down.
	 */
	public static void init() throws LicenseException, SetupException {
		loadConfiguration();
	}

	/**
	 * Counts a report run and notifies the license daemon.
	 */
	private static void ranReport() {
		++reportsToday;
		// This assumes loadConfiguration has completed, which created the daemon.
		daemon.ranReport();
	}

	/**
	 * Output a line and also log it (as info).
	 */
	public static void statLine(String date) {
		// The whole text goes to the log once. Each line of it is then printed with a "* " prefix.
		// A trailing newline adds no empty line, and an empty string prints nothing.
		log.info(date);
		int pos = 0;
		while (pos < date.length()) {
			int nPos2 = date.indexOf('\n', pos);
			if (nPos2 == -1)
				nPos2 = date.length();
			String data = date.substring(pos, nPos2);
			pos = nPos2 + 1;

			StringBuffer line = new StringBuffer("* " + data);
			// Tabs are widened to spaces before the line is measured.
			for (int k = 0; k < line.length(); ++k) {
				if (line.charAt(k) == '\t') {
					line.deleteCharAt(k);
					line.insert(k, "     ");
					k += 5;
				}
			}
			// pad to the banner width; wide characters take two columns
			int len = 66;
			String orig = line.toString();
			for (int l = 0; l < orig.length(); ++l) {
				if (orig.charAt(l) < 256)
					--len;
				else
					len -= 2;
			}
			// A line already 66 columns or wider gets no padding and no closing star.
			if (len > 0) {
				while (len-- > 0)
					line.append(' ');
				line.append("*");
			}
			String result = line.toString();
			System.out.println(result);
		}
	}

	private static void printBanner() {
		System.out.println("*******************************************************************");
	}

	/**
	 * load all the configuration data for the engine - properties, license, ...
	 * 
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 * @exception SetupException         the engine has been shut down.
	 */
	private synchronized static void loadConfiguration() throws LicenseException, SetupException {
		if (shutDown) // once we have started a shutdown, never allow another startup
			throw new SetupException(1);
		boolean quiet = false;
		int errorLocation = 0;
		try {

			// Later calls only recheck the license count. If the first call failed after setting
			// initialized, daemon is still null and every later call throws LicenseException 15;
			// initialization is not retried.
			if (initialized) {
				if (daemon == null)
					throw new LicenseException(15, "Could not initialize Zephyr Engine previously");
				daemon.verifyLicenseCount();
				return;
			}
			// This is set before any work, so a failure partway through leaves the engine marked
			// as initialized.
			initialized = true;
			// errorLocation records the last step reached, so a RuntimeException can be wrapped at
			// the end with "Error location n".
			errorLocation = 1;

			{
				try {
					LocaleUtil.getResource("error.client");
				} catch (RuntimeException re) {
					System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
					throw re;
				}
			}
			errorLocation = 2;

			// make sure not trying to run engine on client
			if (!SystemWrapper.isJSharp()) {
				// A client jar on the class path only produces a warning; startup continues.
				String cp = System.getProperty("java.class.path");
				if (cp != null && cp.indexOf("EvsavoReportsClient") != -1) {
					String msg = LocaleUtil.getResource("error.client");
					System.err.println(msg);
					log.warn(msg);
				}
			}
			errorLocation = 3;

			String properties = null;
			boolean loaded = true;
			if (!SystemWrapper.isJSharp()) {
				try {
					// A system property can override the properties file name.
					String name = System.getProperty("EvsavoReports.properties.filename", "EvsavoReports.properties");

					Properties properties1 = new Properties();
					properties = SystemWrapper.resourceName(name, 31);
					InputStream is = SystemWrapper.loadResource(name, 31);
					errorLocation = 4;
					// A missing file is not an error here; loaded is set false, and the refusal
					// happens after the banner.
					if (is == null) {
						loaded = false;
					} else {
						errorLocation = 5;
						properties1.load(is);

						EvsavoWrapper.setProperties(properties1);
						is.close();
					}
					errorLocation = 6;
				} catch (FileNotFoundException fnfe) {
					errorLocation = 7;
					statLine(LocaleUtil.formatMessageWithArg("error.fileNotFound", properties));
					statLine(LocaleUtil.formatMessageWithArg("error.exception", fnfe.getMessage()));
					throw new LicenseException(6, fnfe.toString() + " " + properties);
				} catch (IOException io) {
					errorLocation = 8;
					statLine(LocaleUtil.formatMessageWithArg("error.exception", io.getMessage()));
					throw new LicenseException(6, io.toString());
				}
			} else {
				properties = SystemWrapper.resourceName(null, 32);
				log.info("app.exe.config file: " + properties);
			}
			errorLocation = 9;

			// Log 4j.
			String logName = LocaleUtil.getProperty("logging.filename");
			String loggingMsg = null;
			boolean logLoaded = true;
			if (logName != null) {
				// "off" keeps log4j set up but raises the net.evsavo loggers to FATAL.
				if (logName.equals("off")) {
					errorLocation = 10;
					if (!SystemWrapper.isLog4jConfigured())
						BasicConfigurator.configure();
					Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
					loggingMsg = LocaleUtil.getResource("main.log4jOff");
				} else {
					boolean loaded2 = false;
					try {
						errorLocation = 11;
						// The value is tried as a URL first and then as a file path; a malformed
						// URL falls through to the file test.
						URL place = new URL(logName);
						PropertyConfigurator.configure(place);
						loaded2 = true;
						loggingMsg = LocaleUtil.formatMessageWithArg("main.log4jFilename", place.toString());
					} catch (MalformedURLException mal) {
						// not a valid URL - try it as a file name next
					}
					if (!loaded2) {
						errorLocation = 12;
						File file = new File(logName);
						// The absolute path replaces logName, so the "missing" message shows the
						// full path.
						logName = file.getAbsolutePath();
						if (file.exists()) {
							PropertyConfigurator.configure(logName);
							loaded2 = true;
							loggingMsg = LocaleUtil.formatMessageWithArg("main.log4jFilename", logName);
						}
					}
					if (!loaded2) {
						loggingMsg = LocaleUtil.formatMessageWithArg("main.log4jMissing", logName);
					}
				}
			} else {
				if (!SystemWrapper.isLog4jConfigured()) {
					errorLocation = 13;
					BasicConfigurator.configure();
					Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
				}
				if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured())
					logLoaded = false;
			}
			errorLocation = 14;

			// Math.random() is in [0, 1), so the threshold is 25 to 74. processComplete compares
			// it for equality with reportsToday.
			licenseCheckThreshold = (int) (25 + Math.random() * 50);
			LibraryCheck.checkLibraries();
			errorLocation = 15;

			// quiet is never set to true in this method, so these blocks always run.
			if (!quiet) {
				System.out.println();
				printBanner();
				statLine(LocaleUtil.formatMessageWithArg("main.start", ProcessReport.getVersion()));
				statLine(LocaleUtil.getResource("main.copyright"));
				statLine(LocaleUtil.getResource("main.rights"));

				// A missing properties file is only reported here, after the banner has been
				// printed, and then refused.
				if (!loaded) {
					statLine(LocaleUtil.formatMessageWithArg("error.fileNotFound", properties));
					throw new LicenseException(6, properties);
				}

				if (properties != null) {
					statLine(LocaleUtil.formatMessageWithArg("main.propertiesFile", properties));
				}

				if (loggingMsg != null) {
					statLine(loggingMsg);
				}

				if (!logLoaded)
					statLine(LocaleUtil.formatMessageWithArg("main.noLog4j", logName));

			}
			errorLocation = 16;

			String[] errors = LibraryCheck.getLibraryErrors();
			for (int k = 0; k < errors.length; k++) {
				statLine(errors[k]);
			}
			// The countdown is 7 to 20 day changes.
			licenseCheckCountdown = (int) (7 + Math.random() * 14);

			String start = LocaleUtil.getProperty("debug");
			if (start != null) {
				if (start.compareToIgnoreCase("true") == 0) {
					DebugTrap.enabled = true;
					statLine(LocaleUtil.getResource("main.debugMode"));
				}
			}
			errorLocation = 17;

			String line_break = LocaleUtil.getProperty("line.break");
			if (line_break != null) {
				if (line_break.equals("internal"))
					statLine(LocaleUtil.getResource("main.internal.line.break"));
			}

			start = LocaleUtil.getPropertyOrDefault("_accept.old.tags", "false");
			if (start.compareToIgnoreCase("true") == 0)
				statLine(LocaleUtil.getResource("main.accept.old.tags"));

			if (DebugTrap.enabled)
				log.info("Debug mode on");
			String cp = System.getProperty("java.class.path");
			log.info("classpath = " + cp);
			if (log.isDebugEnabled())
				statLine(LocaleUtil.getResource("main.loggingOn"));

			statLine("jvm: " + (SystemWrapper.isJSharp() ? "J#.NET" : System.getProperty("java.specification.version")) + ", os: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
			statLine(LocaleUtil.formatMessageWithArg("main.itextVersion", LibraryCheck.getItextVersion()));
			statLine(LocaleUtil.formatMessageWithArg("main.jfreechartVersion", LibraryCheck.getJFreeChartVersion()));
			errorLocation = 18;

			// licenseErr separates the null-license case, which has already printed its message,
			// from a LicenseException thrown by load, which gets the badLicense line.
			boolean licenseErr = false;
			try {
				license = LicenseLoader.load();
				if (license == null) {
					statLine(LocaleUtil.getResource("main.nolicense.$"));
					statLine(LocaleUtil.getResource("main.emailSales"));
					printBanner();
					licenseErr = true;
					throw new LicenseException(9);
				}
			} catch (LicenseException l) {
				if (!licenseErr)
					statLine(LocaleUtil.formatMessageWithArg("main.badLicense.$", LocaleUtil.getProperty("license")));
				throw l;
			}
			errorLocation = 19;

			if (license.isOem()) {
				String oem = System.getProperty("EvsavoReports.properties.OEM", "");
				if (oem == null || oem.length() == 0) {
					statLine("This version of Zephyr Engine is for OEM use only");
					printBanner();
					throw new LicenseException(19);
				}
			}

			if (license.isExpired()) {
				statLine(LocaleUtil.formatMessageWithArg("main.licenseExpired", DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpire())));
				statLine(LocaleUtil.getResource("main.updateLicense.$"));
				statLine(LocaleUtil.getResource("main.orEmailSales"));
				printBanner();
				throw new LicenseException(3);
			}
			if (license.isRevoked()) {
				statLine(LocaleUtil.getResource("license.revoked"));
				printBanner();
				throw new LicenseException(16);
			}
			errorLocation = 20;

			// version 8.1.8 packed as (major << 16) + (minor << 8) + release
			int version = 524552;
			// The license version must be at least the engine version. For example, 8.1.* is
			// 0x0801FF = 524799, which is at least 524552 and passes. A minimum version of 0 means
			// there is no lower bound.
			if (version > license.getVersion()) {
				statLine(LocaleUtil.formatMessageWithArg("main.badLicenseVersion", formatVersion(license.getVersion())));
				statLine(LocaleUtil.getResource("main.updateLicense.$"));
				statLine(LocaleUtil.getResource("main.orEmailSales"));
				printBanner();
				throw new LicenseException(11);
			}
			if (license.getMinVersion() > 0) {
				if (license.getMinVersion() > version) {
					statLine(LocaleUtil.formatMessageWithArg("main.earlyLicenseVersion", formatVersion(license.getMinVersion())));
					statLine(LocaleUtil.getResource("main.updateLicense.$"));
					statLine(LocaleUtil.getResource("main.orEmailSales"));
					printBanner();
					throw new LicenseException(11);
				}
			}
			errorLocation = 21;

			try {
				// If there is no key for this platform, the second lookup only chooses the
				// message: a key found there gives error 13, and none at all gives error 10 with
				// the host address.
				licenseKey = license.findKey(License.Key.getPlatform());
				if (licenseKey == null) {
					licenseKey = license.findKey(0);
					if (licenseKey != null) {
						statLine(LocaleUtil.getResource("main.wrongLicense"));
						statLine(LocaleUtil.getResource("main.updateLicense.$"));
						statLine(LocaleUtil.getResource("main.orEmailSales"));
						printBanner();
						throw new LicenseException(13, Integer.toString(licenseKey.getPlatformId()));
					} else {
						statLine(LocaleUtil.formatMessageWithArg("main.badIP", SystemWrapper.getHostAddress()));
						statLine(LocaleUtil.getResource("main.updateLicense.$"));
						statLine(LocaleUtil.getResource("main.orEmailSales"));
						printBanner();
						throw new LicenseException(10, SystemWrapper.getHostAddress());
					}
				}
			} catch (LicenseException l) {
				statLine(LocaleUtil.formatMessageWithArg("error.exception", l.getMessage()));
				printBanner();
				throw l;
			}
			errorLocation = 22;

			if (!quiet) {
				statLine(LocaleUtil.formatMessageWithArg("main.user", license.getCompany() + (license.isOem() ? " {OEM}" : "")));
				if (!licenseKey.isUnlimitedReports())
					statLine(LocaleUtil.formatMessageWithArg("main.limited", Integer.toString(licenseKey.getNumReports())));
				else
					statLine(LocaleUtil.getResource("main.unlimited"));
				DebugTrap.checkIf(license.isTest());
				if (license.isExpress())
					statLine(LocaleUtil.getResource("main.express"));
				if (license.isStudent())
					statLine(LocaleUtil.getResource("main.student"));
				if (license.isEnterprise())
					statLine(LocaleUtil.getResource("main.enterprise"));
				if (license.isAsp())
					statLine(LocaleUtil.getResource("main.asp"));
				if (license.isOem())
					statLine(LocaleUtil.formatMessageWithArg("main.oem", license.getCompany()));
				if (license.isTest())
					statLine(LocaleUtil.getResource("main.test"));
				if (licenseKey.isDev())
					statLine(LocaleUtil.getResource("main.development"));
				if (license.isExpress() || licenseKey.isDev())
					statLine(LocaleUtil.getResource("main.development.notice"));
				// A license version with major 255 or more is not printed.
				if ((license.getVersion() >> 16) < 255)
					statLine(LocaleUtil.formatMessageWithArg("main.version", formatVersion(license.getVersion())));
				if (license.isDemo()) {
					statLine(LocaleUtil.getResource("main.demo1"));
					statLine(LocaleUtil.getResource("main.demo2"));
				}
				statLine(LocaleUtil.formatMessageWithArg("main.num.systems", Integer.toString(licenseKey.getNumMachines())));
				if (license.hasExpire())
					statLine(LocaleUtil.formatMessageWithArg("main.expires", DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpire())));
			}
			int numCpus = SystemWrapper.getNumProcessors();
			// The engine refuses to start when the machine has more processors than the key
			// allows.
			if (numCpus > licenseKey.getNumCpus()) {
				String msg = MessageFormat.format(LocaleUtil.getResource("main.num.cpus"), Integer.toString(numCpus), Integer.toString(licenseKey.getNumCpus()));
				statLine(msg);
				printBanner();
				throw new LicenseException(17, msg);

			}
			errorLocation = 23;

			importingProvider = LibraryCheck.createImportFile(quiet);
			errorLocation = 24;

			LibraryCheck.noOp(quiet);
			errorLocation = 25;

			// A charting failure is printed, but initialization goes on.
			try {
				loadChartingProvider(null);
			} catch (Exception ce) {
				statLine("Error: Charting provider not loaded: " + ce.getMessage());
			}
			errorLocation = 25;

			if (!quiet) {
				printBanner();
				System.out.println();
			}

			// The daemon is created last, so a null daemon means initialization did not finish.
			daemon = new LicenseDaemon();
			daemon.startDaemon(license, licenseKey);
		} catch (LicenseException oe) {
			throw oe;
		} catch (RuntimeException eExp) {
			throw new RuntimeException("Error location " + errorLocation, eExp);
		}
	}

	public static void loadChartingProvider(String name) {
		// The previous provider is closed before it is replaced.
		if (chartProvider != null)
			chartProvider.close();
		chartProvider = EvsavoWrapper.createDefaultChartProvider(name);
	}

	// Format version to n.n.n - a part of 0xff is shown as *
	private static String formatVersion(int versionNum) {
		// 524552 (0x080108) gives "8.1.8", 0x0801FF gives "8.1.*", and 0x08FF00 gives "8.*.*".
		String ver = (versionNum >> 16) + ".";
		if (((versionNum >> 8) & 0xff) == 0xff)
			ver += "*.*";
		else {
			ver += ((versionNum >> 8) & 0xff) + ".";
			if ((versionNum & 0xff) == 0xff)
				ver += "*";
			else
				ver += versionNum & 0xff;
		}
		return ver;
	}

	/**
	 * The default charset for the output. This is used when the template does not
	 * specify it explicitly.
	 * 
	 * @param newCharset charset to set.
	 */
	public void setCharset(int newCharset) {
		charset = newCharset;
	}

	/**
	 * The default charset for the output. This is used when the template does not
	 * specify it explicitly.
	 *
	 * @return int
	 */
	public int getCharset() {
		return charset;
	}

	/**
	 * The default language/country for the output - ex: en_US. This is used when the template does not
	 * specify it explicitly.
	 * @param locale locale to set.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The default language/country for the output - ex: en_US. This is used when the template does not
	 * specify it explicitly.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Title of the new PDF document.<br>
	 *
	 * @param title title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Title of the new PDF document.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Subject of the new PDF document.<br>
	 *
	 * @param subject subject to set.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Subject of the new PDF document.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Keywords of the new PDF document.<br>
	 *
	 * @param keywords keywords to set.
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Keywords of the new PDF document.
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * If set, do it with more error checking for debugging.
	 * @param debugMode debug mode to set.
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * If set, do it with more error checking for debugging.
	 *
	 * @return boolean
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * The default directory. If specified, this is used for all file names not absolute.
	 *
	 * @param directory directory to set.
	 */
	public void setBaseDirectory(String directory) {
		// A path of type 4 is kept exactly as given. Any other path is made absolute and given a
		// trailing separator, so file names can be appended directly.
		if (FileUtil.pathType(directory) == 4)
			baseDirectory = directory;
		else {
			baseDirectory = new File(directory).getAbsolutePath();
			if (baseDirectory.charAt(baseDirectory.length() - 1) != File.separatorChar)
				baseDirectory += File.separatorChar;
		}
	}

	/**
	 * The default directory. If specified, this is used for all file names not absolute.
	 */
	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Number of pages in this report. The report must have been successfully run for this to be valid.
	 */
	public int getNumPages() {
		return numPages;
	}

	/**
	 * Construct the document to process.
	 *
	 * @param is raw report template.
	 * @exception SetupException         the engine has been shut down.
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 */
	public ProcessReport(InputStream is) throws LicenseException, SetupException {
		setup(null, is, null);
	}

	/**
	 * Construct the document to process.
	 *
	 * @param is raw report template.
	 * @param os where report is written to.
	 * @exception SetupException         the engine has been shut down.
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 */
	public ProcessReport(InputStream is, OutputStream os) throws LicenseException, SetupException {
		setup(null, is, os);
	}

	/**
	 * Construct the document to process.
	 *
	 * @param is Main datasource for report (must be xml).
	 * @param ti raw report template.
	 * @param os where report is written to.
	 * @exception SetupException         the engine has been shut down.
	 * @exception DataSourceException    the xml data source could not be created.
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 */
	public ProcessReport(InputStream is, InputStream ti, OutputStream os) throws DataSourceException, LicenseException, SetupException {
		setup(EvsavoWrapper.createXmlDatasource(is), ti, os);
	}

	/**
	 * Construct the document to process.
	 *
	 * @param dsp Main datasource for report.
	 * @param ti raw report template.
	 * @param os where report is written to. If null, then a stream is created.
	 * @exception SetupException         the engine has been shut down.
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 */
	public ProcessReport(DataSourceProvider dsp, InputStream ti, OutputStream os) throws LicenseException, SetupException {
		setup(dsp, ti, os);
	}

	/**
	 * Construct the document to process from a saved template.
	 *
	 * @param saved saved template from a previous run (setup done, not yet completed).
	 * @param os where report is written to.  If null, then a stream is created.
	 * @exception AlreadyProcessedException
	 *                                   the saved report has not been set up or has already been completed.
	 * @exception SetupException         the engine has been shut down.
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 */
	public ProcessReport(ProcessReport saved, OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
		// Only a report that has been set up but not completed can be copied. The parsed tree is
		// copied, so the saved report can seed many runs. The data source and template are not
		// copied, so process() throws here; use processData and processComplete instead.
		if (saved.setupDone && !saved.complete) {
			loadConfiguration();
			if (!license.isEnterprise() && !licenseKey.isDev())
				throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");

			ownsOutput = os == null;
			outputStream = os == null ? new ByteArrayOutputStream() : os;
			docToken = new DocumentBody(saved.docToken);
			debugMode = saved.debugMode;
			charset = saved.charset;
			locale = new Locale(saved.locale.getLanguage(), saved.locale.getCountry(), saved.locale.getVariant());
			setupDone = saved.setupDone;
			complete = saved.complete;
			title = saved.title;
			subject = saved.subject;
			keywords = saved.keywords;
			numPages = 1;
			DebugTrap.checkIf(saved.beans.size() > 0);
			// The map is new, but the bean objects in it are shared with the saved report.
			beans = new HashMap(saved.beans);
		} else
			throw new AlreadyProcessedException(1);
	}

	/**
	 * Common constructor setup.
	 *
	 * @param dsp Main datasource for report.
	 * @param ti raw report template.
	 * @param os where report is written to.
	 * @exception SetupException         the engine has been shut down.
	 * @exception LicenseException       license file is bad, has expired, is invalid for machine, or is invalid in some other way.
	 */
	private void setup(DataSourceProvider dsp, InputStream ti, OutputStream os) throws LicenseException, SetupException {
		// Configuration is loaded first, because the properties read below come from it.
		loadConfiguration();
		// When no stream is given, the report writes to its own ByteArrayOutputStream. getReport
		// returns it, and close() closes it.
		ownsOutput = os == null;
		if (os == null)
			os = new ByteArrayOutputStream();

		// report.charset must be an integer; any other value throws NumberFormatException.
		String tempInt = LocaleUtil.getPropertyOrDefault("report.charset", Integer.toString(charset));
		setCharset(Integer.parseInt(tempInt));

		// The default locale is parsed once for all reports and kept in a static field.
		if (!localeLoaded) {
			defaultLocale = LocaleUtil.parseLocale("report.locale");
			localeLoaded = true;
		}
		// The locale starts as LOCALE_DEFAULT; only a null locale is replaced by the default from
		// the properties.
		if (locale == null)
			locale = defaultLocale;
		if (locale != null)
			setLocale(locale);

		// The property overrides the current value. Any value other than "true" (case-insensitive)
		// turns debug mode off.
		setDebugMode(Boolean.valueOf(LocaleUtil.getPropertyOrDefault("report.debug_mode", new Boolean(debugMode).toString())).booleanValue());

		String base = LocaleUtil.getProperty("base.directory");
		if (base != null)
			setBaseDirectory(base);

		dataSourceProvider = dsp;
		templateStream = ti;
		outputStream = os;
	}

	/**
	 * Do setup in prep for processing a report.
	 *
	 * @exception AlreadyProcessedException
	 *                                   processSetup has already been called.
	 * @exception TemplateParseException template is not a valid template.
	 * @exception IOException            any i/o error when reading the template.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception DataSourceException    user error in the way DataSource works OR data-source has an internal error.
	 * @exception BeanProviderException  bean creation failed.
	 * @exception LicenseException       the license does not allow this report to run.
	 */
	public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, BeanProviderException, LicenseException {
		processSetup(TEMPLATE_TYPE_UNKNOWN);
	}

	/**
	 * Do setup in prep for processing a report.
	 *
	 * @param templateType type of the template - a hint to the parser as to what we expect.
	 * @exception AlreadyProcessedException
	 *                                   processSetup has already been called.
	 * @exception TemplateParseException template is not a valid template.
	 * @exception IOException            any i/o error when reading the template.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception DataSourceException    user error in the way DataSource works OR data-source has an internal error.
	 * @exception BeanProviderException  bean creation failed.
	 * @exception LicenseException       the license does not allow this report to run.
	 */
	public void processSetup(int templateType) throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, BeanProviderException, LicenseException {
		// setupDone is set before any license check. A report refused below stays marked as set
		// up, and calling processSetup again throws AlreadyProcessedException rather than
		// retrying.
		if (setupDone)
			throw new AlreadyProcessedException(0);

		setupDone = true;

		Calendar cal = new GregorianCalendar();

		if (log.isDebugEnabled()) {
			log.debug("process: locale = " + getLocale() + ", charset = " + getCharset() + ", type = " + getReportType() + ", debugMode = " + isDebugMode());
			// Each cast assumes the subclass returning that report type implements the matching
			// interface; a mismatch throws ClassCastException, but only when debug logging is on.
			switch (getReportType()) {
				case 1:
					log.debug("copy all = " + ((ProcessRtfAPI) this).isCopyAllTags());
					break;
				case 2:
					log.debug("comp level = " + ((ProcessPdfAPI) this).getCompressionLevel() + ", font level = " + ((ProcessPdfAPI) this).getFontLevel());
					break;
				case 3:
					log.debug("css type = " + ((ProcessHtmlAPI) this).getCssType() + ", spec = " + ((ProcessHtmlAPI) this).getSpec()+ ", full = " + ((ProcessHtmlAPI) this).isFullFile());
					break;
				case 4:
					log.debug("use margins = " + ((ProcessTxtAPI) this).isUseMargins());
					break;
			}
		}

		// A development key allows only one report at a time in the template-load step, as counted
		// by activeRequests.
		if (licenseKey.isDev() && activeRequests > 0) {
			printBanner();
			statLine(LocaleUtil.getResource("main.onlyOne"));
			printBanner();
			log.warn("Only 1 request (thread) at a time allowed in the development version.");
			throw new LicenseException(5);
		}

		// randomly refuse heavy use of a development license
		if (licenseKey.isDev() && reportsToday > 500 && ((int) (Math.random() * 100) == 3)) {
			printBanner();
			statLine("Dev server cannot be used as a production server");
			printBanner();
			log.warn("Dev server cannot be used as a production server");
			throw new LicenseException(5);
		}

		// lastDay starts at -1, so the first report after start counts as a new day. The countdown
		// is tested before it is decremented; with a countdown of 7, the check runs on the 8th day
		// change.
		if (cal.get(Calendar.DAY_OF_YEAR) != lastDay) {
			log.info("Total processes run yesterday: " + reportsToday);
			lastDay = cal.get(Calendar.DAY_OF_YEAR);
			reportsToday = 0;

			if (licenseCheckCountdown-- == 0)
				LicenseValidator.checkLicense(license, licenseKey);
		}

		// This is tested before ranReport increments the counter. With a limit of 10, reports 0
		// through 9 run and the 11th of the day is refused.
		if (!licenseKey.isUnlimitedReports() && ((reportsToday) >= licenseKey.getNumReports())) {
			printBanner();
			statLine(LocaleUtil.formatMessageWithArg("main.limit", Integer.toString(licenseKey.getNumReports())));
			printBanner();
			log.warn("only "+licenseKey.getNumReports()+" reports a day in development & limited version servers.");

			throw new LicenseException(4);
		}

		if (license.isExpired()) {
			printBanner();
			statLine(LocaleUtil.getResource("main.expired"));
			statLine(LocaleUtil.getResource("main.emailSales"));
			printBanner();

			throw new LicenseException(3);
		}

		if (license.isDemo() || license.isWedOff()) {
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// The first seven days of a month hold exactly one of each weekday, so this refuses
			// the first Saturday (or Wednesday) of the month.
			if (dayOfMonth <= 7 && dayOfWeek == (license.isWedOff() ? Calendar.WEDNESDAY : Calendar.SATURDAY)) {
				printBanner();
				statLine(LocaleUtil.getResource("main.demo1"));
				statLine(LocaleUtil.getResource("main.demo2"));
				printBanner();

				throw new LicenseException(12, license.isWedOff() ? "Wednesday" : "Saturday");
			}
		}

		// The report is counted before the template is loaded, so a template that fails to parse
		// still counts toward today's total. activeRequests covers only the template load and is
		// restored in the finally block.
		activeRequests++;
		ranReport();
		try {
			docToken = loadTemplate(templateStream, templateType, null, null, System.getProperty("file.encoding"));
		} catch (UnsupportedEncodingException badE) {
			System.err.println(LocaleUtil.formatMessageWithArg("error.charset", badE.getMessage()));
			throw badE;
		} finally {
			activeRequests--;
		}
		// enforce template types accepted by current license.
		switch (docToken.getHeader().getTemplateVersion()) {
			case ProcessReport.TEMPLATE_TYPE_RTF:
			case ProcessReport.TEMPLATE_TYPE_WORD_11:
			case ProcessReport.TEMPLATE_TYPE_DOCX:
				// The template bit set is 1 for Word, 2 for Excel and 4 for PowerPoint templates.
				// HTML and unknown types are not restricted.
				if ((licenseKey.getTemplate() & 1) == 0)
					throw new LicenseException(18, "License does not include Word-based templates");
				break;
			case ProcessReport.TEMPLATE_TYPE_XLSX:
			case ProcessReport.TEMPLATE_TYPE_EXCEL_XML:
			case ProcessReport.TEMPLATE_TYPE_XLSM:
				if ((licenseKey.getTemplate() & 2) == 0)
					throw new LicenseException(18, "License does not include Excel-based templates");
				break;
			case ProcessReport.TEMPLATE_TYPE_PPTX:
				if ((licenseKey.getTemplate() & 4) == 0)
					throw new LicenseException(18, "License does not include PowerPoint-based templates");
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the chart provider currently in use.
	 */
	public static ChartProvider getChartProvider() {
		return chartProvider;
	}

	/**
	 * Returns the importing provider currently in use.
	 */
	public static IImportFile getImportingProvider() {
		return importingProvider;
	}

	/**
	 * Load template.
	 *
	 * @param is         raw report template.
	 * @param ttype      type of the template - more of a hint.
	 * @param dmodel     document model (used only for html templates).
	 * @param beanFilter bean names that can be part of this fragment (used only for html templates).
	 * @param encoding   the encoding passed to the HTML parser.
	 * @exception TemplateParseException template is not a valid template.
	 * @exception IOException            any i/o error when reading the template.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception DataSourceException    user error in the way DataSource works OR datasource has an internal error.
	 * @exception BeanProviderException  bean creation failed.
	 */
	protected net.evsavo.document.DocumentBody loadTemplate(InputStream is, int ttype, DocumentModel dmodel, LinkedList beanFilter, String encoding) throws IOException, TemplateParseException,
	TagException, DataSourceException, BeanProviderException {
		if (!(is instanceof BufferedInputStream))
			is = new BufferedInputStream(is);
		// The header is peeked with mark and reset so the chosen loader still reads the template
		// from its first byte; the wrapping above guarantees mark support. The read can return
		// fewer than 255 bytes, or -1 on an empty stream.
		is.mark(255);
		byte[] hdr = new byte[255];
		int lenHdr = is.read(hdr);
		is.reset();

		TemplateLoader tple = null;
		switch (ttype) {
			case TEMPLATE_TYPE_RTF:
				DebugTrap.check();
				tple = new RtfDocumentReader(parserFlags);
				break;
			case TEMPLATE_TYPE_HTML:
				tple = new net.evsavo.format.htm.HtmlTemplateParser(dmodel == null ? null : dmodel.copyWithoutMedia(), beanFilter, encoding);
				break;
			case TEMPLATE_TYPE_EXCEL_XML:
				DebugTrap.check();
				tple = new SpreadsheetMLParser();
				break;
			case TEMPLATE_TYPE_WORD_11:
				tple = new DocumentLoader(7, parserFlags);
				break;
			case TEMPLATE_TYPE_DOCX:
				DebugTrap.check();
				tple = new DocumentLoader(8, parserFlags);
				break;
			case TEMPLATE_TYPE_PPTX:
				DebugTrap.check();
				tple = new DocumentLoader(10, parserFlags);
				break;
			case TEMPLATE_TYPE_XLSX:
			case TEMPLATE_TYPE_XLSM:
				tple = new DocumentLoader(9, parserFlags);
				break;
			default:
				break;
		}

		// no type given - work it out from the start of the stream
		if (tple == null) {
			// At least five bytes must have been read before the four-byte signature is trusted.
			if (lenHdr > 4 && hdr[0] == (byte) 0x50 && hdr[1] == (byte) 0x4b && hdr[2] == (byte) 0x03 && hdr[3] == (byte) 0x04) {
				tple = new DocumentLoader(0, parserFlags); // zip header - an Office Open XML file
			} else {
				// An empty stream becomes "<html>" and so goes to the HTML parser. Otherwise the
				// bytes are decoded with the platform charset, then lowercased and trimmed, so
				// leading whitespace does not stop the startsWith tests.
				String start = lenHdr <= 0 ? "<html>" : new String(hdr, 0, lenHdr).toLowerCase().trim();
				if (start.startsWith("{\\rtf")) {
					tple = new RtfDocumentReader(parserFlags);
				} else if (start.startsWith("<?xml") || (start.length() > 9 && start.substring(3, 8).equals("<?xml"))) {
					if (start.indexOf("<workbook") == -1 && start.indexOf("<?mso-application progid=\"excel.sheet\"?>") == -1) {
						if (start.indexOf("<html") != -1)
							tple = new net.evsavo.format.htm.HtmlTemplateParser(dmodel == null ? null : dmodel.copyWithoutMedia(), beanFilter, encoding);
						else
							tple = new DocumentLoader(7, parserFlags);
					} else {
						tple = new SpreadsheetMLParser();
					}
				} else if (start.indexOf("\\rtf\\") >= 0) {
					DebugTrap.check();
					tple = new RtfDocumentReader(parserFlags);
				} else if (start.indexOf("<?xml") >= 0) { // xml with other bytes before it
					DebugTrap.check();
					if (start.indexOf("<workbook") == -1 && start.indexOf("<?mso-application progid=\"excel.sheet\"?>") == -1)
						tple = new DocumentLoader(7, parserFlags);
					else {
						DebugTrap.check();
						tple = new SpreadsheetMLParser();
					}
				} else if (start.indexOf("\\rtf") != -1) {
					tple = new RtfDocumentReader(parserFlags);
				} else if (start.indexOf("<html>") != -1) {
					tple = new net.evsavo.format.htm.HtmlTemplateParser(dmodel == null ? null : dmodel.copyWithoutMedia(), beanFilter, encoding);
				} else if (lenHdr > 2 && hdr[0] == (byte) 0xd0 && hdr[1] == (byte) 0xcf) { // OLE compound file (doc, ppt, xls)
					throw new TemplateParseException("Zephyr can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
				} else if (lenHdr > 2 && hdr[0] == (byte) 0x50 && hdr[1] == (byte) 0x4b) { // zip
					throw new TemplateParseException("Zephyr can not parse zip files (except docx, pptx, & xlsx files)");
				} else {
					// if we can't tell, assume html
					tple = new net.evsavo.format.htm.HtmlTemplateParser(dmodel == null ? null : dmodel.copyWithoutMedia(), beanFilter, encoding);
				}
			}
		}

		// The loader consumes the stream from the start because of the reset after the header
		// peek.
		tple.load(is);

		Validator.validate(tple.getDocument());

		// if no locale set, use the one from the template; else apply ours to the template.
		if (locale == null)
			locale = tple.getDocument().getHeader().getCharProps().getLocale(0).getValue();
		else {
			tple.getDocument().getHeader().getCharProps().setLocale(0, locale);
			tple.getDocument().getHeader().getCharProps().setLocale(2, locale);
			tple.getDocument().getHeader().getCharProps().setLocale(1, locale);
		}

		// The last argument is true only for RTF templates. The loader is closed after its
		// document has been turned into the tree.
		DocumentBody tree = RelateNodeVisitor.process(tple.getDocument(), debugMode, tple.getDocument().getHeader().getTemplateVersion() == ProcessReport.TEMPLATE_TYPE_RTF);
		tple.close();
		Validator.validate(tree);

		tree = TagProcessor.process(this, tree, debugMode);
		Validator.validate(tree);
		return tree;
	}

	/**
	 * Returns information about the template, gathered by setting it up with a text processor.
	 *
	 * @param in input stream for template.
	 * @exception SetupException         the engine has been shut down.
	 * @exception TemplateParseException template is not a valid template.
	 * @exception DataSourceException    user error in the way DataSource works OR DataSource has an internal error.
	 * @exception IOException            any i/o error when reading the template.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception AlreadyProcessedException
	 *                                   report has already been processed.
	 * @exception BeanProviderException  bean creation failed.
	 */
	public static TemplateInfo getInfo(InputStream in) throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, BeanProviderException {
		TemplateInfo info = null;

		// A text processor is used only to parse the template. This runs processSetup, so it
		// counts toward the daily report limit.
		ProcessReport processor = new ProcessTxt(in);
		// Must be set before processSetup, because loadTemplate passes it to the loaders.
		processor.parserFlags = 1;

		processor.processSetup();

		info = TemplateAnalyzer.analyze(processor.docToken);

		return info;
	}

	/**
	 * Build a schema containing all the datasets.
	 * @param stream where to write schema.
	 * @exception AlreadyProcessedException
	 *                                   called before processSetup or after processComplete.
	 * @exception DataSourceException    user error in the way DataSource works OR datasource has an internal error.
	 * @exception BeanProviderException  bean creation failed.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception IOException            any i/o error when writing the schema.
	 */
	public void buildSchema(OutputStream stream) throws IOException, DataSourceException, BeanProviderException, TagException, AlreadyProcessedException {
		if (!setupDone || complete)
			throw new AlreadyProcessedException(2);
		GetSchemaVisitor.process(docToken, stream);
	}

	/**
	 * Add a bean so it can be referenced in the report.
	 *
	 * @param name   name the bean is referred to in the report.
	 * @param pojo   actual bean.
	 * @exception  IllegalArgumentException
	 *                                   if name or bean is null or empty, or the license is not Enterprise or development.
	 */
	public void addBean(String name, BeanProvider pojo) {
		// The license is checked before the arguments. Adding the same name again replaces the
		// earlier bean.
		if (!license.isEnterprise() && !licenseKey.isDev())
			throw new IllegalArgumentException("beans can only be used in the Enterprise version");
		if (name == null || name.length() == 0 || pojo == null)
			throw new IllegalArgumentException("name and bean must not be null");
		beans.put(name, pojo);
	}

	/**
	 * Process the report with the datasource passed in.
	 *
	 * @param dsp                    the data source.
	 * @param onDataSourceFromIfName data source name used when applying the data source.
	 * @exception AlreadyProcessedException
	 *                                   called before processSetup or after processComplete.
	 * @exception DataSourceException    user error in the way DataSource works OR datasource has an internal error.
	 * @exception BeanProviderException  bean creation failed.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception IOException            any i/o error.
	 */
	public void processData(DataSourceProvider dsp, String onDataSourceFromIfName) throws IOException, TagException, AlreadyProcessedException,DataSourceException, BeanProviderException {
		if (!setupDone || complete)
			throw new AlreadyProcessedException(3);
		if (dsp == null)
			throw new IllegalArgumentException("data is null");
		boolean found = true;
		// Without an Enterprise or development key, only the built-in data source classes are
		// accepted. The match is on the exact class name, so subclasses of them are rejected.
		if (!license.isEnterprise() && !licenseKey.isDev()) {
			found = false;
			// find if a non-custom data source
			String cls = dsp.getClass().getName();
			for (int k = 0; k < dataSourceClasses.length; ++k) {
				if (dataSourceClasses[k].equals(cls)) {
					found = true;
					break;
				}
			}
		}
		if (!found)
			throw new IllegalArgumentException("custom datasources can only be used in the Enterprise version");

		if (onDataSourceFromIfName == null)
			onDataSourceFromIfName = "";

		if (log.isDebugEnabled() && beans.size() > 0) {
			log.debug("beans:");
			for (Iterator iter = beans.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				log.debug("  " + entry.getKey() + "=" + entry.getValue().getClass().getName());
			}
		}
		// Inform all stateful beans that we're executing.
		for (Iterator iter = beans.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getValue() instanceof StatefulBeanProvider) {
				((StatefulBeanProvider) entry.getValue()).datasourceSetup(dsp, onDataSourceFromIfName);
			}
		}
		DocumentBody ndoc;
		ndoc = DataSourceTagProcessor.applyDatasource(dsp, docToken, onDataSourceFromIfName, this, beans);
		// The old tree is disposed only after the new one has been built from it. This method may
		// be called once per data source before processComplete.
		docToken.dispose();
		docToken = ndoc;
		for (Iterator iter = beans.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getValue() instanceof StatefulBeanProvider) {
				((StatefulBeanProvider) entry.getValue()).datasourceTeardown();
			}
		}
		Validator.validate(docToken);

		// The data source is closed here; callers must not reuse it.
		dsp.close();
	}

	/**
	 * Complete processing of the report and write it to the output.
	 *
	 * @exception AlreadyProcessedException
	 *                                   processSetup not called, or processComplete already called.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception DataSourceException    user error in the way DataSource works OR datasource has an internal error.
	 * @exception BeanProviderException  bean creation failed.
	 * @exception IOException            any i/o error when writing the report.
	 * @exception LicenseException       the license is not valid.
	 * @exception FormatException        the report could not be formatted.
	 */
	public void processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, LicenseException, FormatException {
		if (!setupDone)
			throw new AlreadyProcessedException(4);
		if (complete)
			throw new AlreadyProcessedException(5);
		// complete is set first. After a failure below, the report cannot be completed again, and
		// getReport returns whatever was written.
		complete = true;

		// This is an equality test, so it fires only on the report whose daily count equals the
		// threshold.
		if (reportsToday == licenseCheckThreshold)
			LicenseChecker.checkLicense(license, licenseKey);

		Element elem = null;
		String str = null;
		// some license types add a footer line to the report
		if (license.isExpress() || license.isDemo() || license.isTest() || (license.getFooter() != null && license.getFooter().length() > 0)) {
			// A footer from the license takes precedence over the built-in texts.
			if (license.getFooter() != null && license.getFooter().length() > 0)
				str = license.getFooter();
			else if (license.isTest())
				str = "Report created by Zephyr Engine test version - www.zephyrengine.example";
			else if (license.isExpress())
				str = "Report created by Zephyr Engine Express - www.zephyrengine.example";
			else
				str = "Created by demo version of Zephyr Engine - www.zephyrengine.example";

			switch (docToken.getHeader().getTemplateVersion()) {
				case TEMPLATE_TYPE_EXCEL_XML:
				case TEMPLATE_TYPE_XLSX:
				case TEMPLATE_TYPE_XLSM:
					for (ListIterator bodyIt = docToken.getBody().listIterator(); bodyIt.hasNext();) {
						elem = (Element) bodyIt.next();
						if (elem instanceof ElementTable) {
							ElementTable table = (ElementTable) elem;
							// Two centered rows are added to every top-level table. Only the
							// second has text. The cell is merged across the previous last row and
							// given its width; an empty table gets a width of 1057.
							for (int j = 0; j < 2; ++j) {
								ElementRow row = new ElementRow();
								ElementCell cell = new ElementCell();
								cell.getProps().getAlignment().setValue('c');
								if (table.getNumRows() > 0) {
									ElementRow last = table.getLastRow();
									if (last.getTrueNumCells() > 1)
										cell.setNumHorzMerge(last.getTrueNumCells());
									cell.getProps().setWidth(last.calcRowWidth());
								} else {
									cell.getProps().setWidth(1057);
								}

								elem = new ElementPara(docToken);
								((ElementPara) elem).getProps().getAlignment().setValue('c');
								cell.addBody(elem);
								elem = new ElementChar((ElementPara) elem);
								((ElementChar) elem).getFontSize(0).setValue(18);
								cell.addBody(elem);

								// only the last row has text in it.
								if (j == 1)
									cell.addBody(new ElementText(str));
								row.addCell(cell);
								table.addRow(row);
							}
						}
					}
					break;
				default:
					// drop trailing breaks, sections, paragraphs and chars before adding the footer
					if (docToken.getBody().size() > 0) {
						while (docToken.getBody().size() > 0) {
							elem = (Element) docToken.getBody().getLast();
							if (elem instanceof ElementBreak) {
								docToken.getBody().removeLast();
							} else if (elem instanceof ElementSection) {
								docToken.getBody().removeLast();
							} else if (elem instanceof ElementPara) {
								docToken.getBody().removeLast();
							} else if (elem instanceof ElementChar) {
								docToken.getBody().removeLast();
							} else
								break;
						}
					}
					// Two blank centered 18 point paragraphs come first, then the footer text,
					// then a closing paragraph.
					addRow();
					addRow();
					elem = new ElementText(str);
					docToken.appendElement(elem);
					elem = new ElementPara(docToken);
					docToken.appendElement(elem);
					break;
			}
		}

		// The tree is localized before formatting, so formatted values use the report locale.
		docToken.localize(locale);

		DocumentBody newDocToken = FormatNodeVisitor.formatReport(this, docToken);
		docToken.dispose();
		// docToken is nulled so close() does not dispose the replaced tree. numPages is valid only
		// after this point.
		docToken = null;
		numPages = newDocToken.getHeader().getNumPages();

		Validator.validate(newDocToken);

		// write the report out.
		OutputBuilder outDoc = OutputBuilder.create(newDocToken, this, outputStream);
		new PageSplitter(newDocToken, outDoc).split();
		// The stream is flushed but not closed; a stream passed in by the caller stays open.
		outputStream.flush();

		daemon.verifyLicenseCount();
	}

	/**
	 * Appends a centered paragraph with an 18 point char element.
	 */
	private void addRow() {
		Element elem = new ElementPara(docToken);
		((ElementPara) elem).getProps().getAlignment().setValue('c');
		docToken.appendElement(elem);
		elem = new ElementChar((ElementPara) elem);
		((ElementChar) elem).getFontSize(0).setValue(18);
		docToken.appendElement(elem);
	}

	/**
	 * Get the finished report output stream.
	 *
	 * @exception AlreadyProcessedException
	 *                                   processComplete has not been called.
	 */
	public OutputStream getReport() throws AlreadyProcessedException {
		if (!complete)
			throw new AlreadyProcessedException(6);
		// This is the caller's stream, or a ByteArrayOutputStream when none was passed in.
		return (outputStream);
	}

	/**
	 * Process the report.<br>
	 *
	 * @exception TemplateParseException template is not a valid template.
	 * @exception TagException           a tag in the template is invalid.
	 * @exception AlreadyProcessedException
	 *                                   The report has already been processed.
	 * @exception DataSourceException    user error in the way DataSource works OR data source has an internal error.
	 * @exception BeanProviderException  bean creation failed.
	 * @exception IOException            any i/o error.
	 * @exception LicenseException       the license does not allow this report to run.
	 * @exception FormatException        the report could not be formatted.
	 */
	public void process() throws LicenseException, IOException, TemplateParseException, java.lang.IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException,
	BeanProviderException, FormatException {
		// Only constructors given a DataSourceProvider set this; the XML-stream constructor builds
		// one from the stream.
		if (dataSourceProvider == null)
			throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");
		processSetup();
		processData(dataSourceProvider, "");
		processComplete();
	}

	/**
	 * Adjust the name of the font from the font name in the template to the name we will use in
	 * our producer.
	 *
	 * @param fontInfoContainer contains font info names.
	 * @param fontName          name of desired font.
	 * @return the name we should use in the output.
	 */
	protected String adjustFontName(DocumentModel fontInfoContainer, String fontName) {
		// A font not found in the container keeps the template name.
		FontInfo fi = fontInfoContainer.findFont(fontName);
		if (fi == null) {
			return fontName; // didn't find, use what passed in

		}
		return fi.getDisplayName();
	}

	/**
	 * Adjust the font size from the template to the size we will use in our producer.
	 *
	 * @param size desired size.
	 * @return the size we should use in the output.
	 */
	protected int adjustFontSize(int size) {
		// Subclasses can override this; here the size is passed through unchanged.
		return size;
	}

	/**
	 * Releases the resources of this object: closes the output stream if we created it and disposes the document.
	 */
	public void close() {
		// Close errors are ignored. Both fields are nulled, so a second call does nothing.
		if (ownsOutput && outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) { // ignored
			}
			outputStream = null;
		}
		if (docToken != null) {
			docToken.dispose();
			docToken = null;
		}
	}
}
