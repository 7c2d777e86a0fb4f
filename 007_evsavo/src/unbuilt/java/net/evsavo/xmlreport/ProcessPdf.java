package net.evsavo.xmlreport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.env.DataConnectionException;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * Runs a report template against the Datasource, creating a report in PDF format.
 */
public class ProcessPdf extends ProcessReport implements ProcessPdfAPI
	{

	/**
	 * Determines if/how fonts are defined/embedded. See the FONT_* constants.
	 */
	private int fontLevel = ProcessPdfAPI.FONT_EMBEDED;
	/**
	 * Holds one of the COMP_* constants. It is stored without a range check.
	 */
	private int compressionLevel = ProcessPdfAPI.COMP_FAST;
	private boolean pdfA = false;
	private String ownerPassword = "";
	private String userPassword = "";
	/**
	 * setKeyLength allows only 40 or 128.
	 */
	private int keyLength = 128;
	/**
	 * Bitmask of ALLOW_* bits. setSecurity rejects any bit outside ALLOW_ALL (255).
	 */
	private int security = ProcessPdfAPI.ALLOW_ALL;
	/**
	 * If true, we will do Japanese, Chinese, Korean fonts and Alphabets.
	 */
	private boolean asianSupport = true;
	/**
	 * Shared by all instances and guarded by the ProcessPdf.class lock. Once set it is never
	 * cleared, so fonts register at most once per class load.
	 */
	private static boolean fontsLoaded = false;
	private static boolean iTextVersionLogged = false;
	private String pdfVersion = ProcessPdfAPI.VERSION_1_4;

	private static Logger logger = Logger.getLogger(ProcessPdf.class);

	/**
	 * Loads a Pdf object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessPdf(InputStream template)
		throws LicenseException, SetupException
		{
		super(template);
		canUseExternalBuilder();
		}

	/**
	 * Builds a Pdf object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @param report   the output stream - the PDF is written here.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessPdf(InputStream template, OutputStream report)
		throws LicenseException, SetupException
		{
		super(template, report);

		canUseExternalBuilder();
		}

	/**
	 * Builds a Pdf document an xml input document. The xml document (xmlData) is used in place of a datasource (and
	 * must be in the correct format to bind to the template (rpt)).
	 *
	 * @param xmlData  the file name or URL containing the data (xml to bind with the template).
	 * @param template the file name or URL containing the template (rpt).
	 * @param report   the output stream - the Pdf is written here.
	 * @throws IllegalArgumentException if the ioXml=true and any of the following: the db.* properties are set,
	 *                                  inputData is not null, the datamode is set to separate or embeded.
	 * @throws net.evsavo.env.DataConnectionException
	 *                                  if error opening file.
	 * @throws net.evsavo.util.LicenseException
	 *                                  if the current user is not authorized to generate
	 *                                  reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                                  if cannot setup environment to run a report.
	 */
	public ProcessPdf(InputStream xmlData, InputStream template, OutputStream report)
		throws DataConnectionException, LicenseException, SetupException
		{
		super(xmlData, template, report);

		canUseExternalBuilder();
		}

	/**
	 * Initializes the instance - to duplicate an existing and already processed report.
	 *
	 * @param src the report to duplicate.
	 */
	private ProcessPdf(ProcessPdf src, OutputStream out)
		throws AlreadyProcessedException, LicenseException, SetupException
		{
		super(src, out);

		fontLevel = src.fontLevel;
		compressionLevel = src.compressionLevel;
		ownerPassword = src.ownerPassword;
		userPassword = src.userPassword;
		keyLength = src.keyLength;
		security = src.security;
		pdfA = src.pdfA;
		pdfVersion = src.pdfVersion;
		asianSupport = src.asianSupport;
		}

	/**
	 * Makes a duplicate report (see the ProcessReportAPIBase.duplicate() flavor without parameters for more details).
	 */
	public ProcessReportAPIBase duplicate(OutputStream out)
		throws AlreadyProcessedException, LicenseException, net.evsavo.xmlreport.SetupException
		{
		return new ProcessPdf(this, out);
		}

	/**
	 * This needs to be called ONLY by the constructor.
	 */
	private void canUseExternalBuilder()
		{
		try
			{
			String str = EvsavoReports.getProperty("pdf.font_level", Integer.toString(fontLevel));
			// setFontLevel also calls loadFonts. The later loadFonts call returns at once if fonts
			// were already loaded.
			setFontLevel(Integer.parseInt(str));

			str = EvsavoReports.getProperty("pdf.compression_level", Integer.toString(compressionLevel));
			setCompressionLevel(Integer.parseInt(str));

			// Only "on" (any case) enables PDF/A. Any other value leaves the flag unchanged.
			str = EvsavoReports.getProperty("pdf.PDF_A", "off");
			if (str.toLowerCase().equals("on"))
				pdfA = true;

			ownerPassword = EvsavoReports.getProperty("pdf.owner_password", ownerPassword);

			userPassword = EvsavoReports.getProperty("pdf.user_password", userPassword);

			str = EvsavoReports.getProperty("pdf.security", Integer.toString(security));
			// Accepts hexadecimal with a lowercase "0x" prefix. For example, "0x44" gives 68,
			// which is ALLOW_PRINTING plus ALLOW_DEGRADED_PRINTING. Without the prefix the value
			// is parsed as decimal.
			if (str.startsWith("0x"))
				security = Integer.parseInt(str.substring(2), 16);
			else
				security = Integer.parseInt(str);

			str = EvsavoReports.getProperty("pdf.key_length", Integer.toString(keyLength));
			// A key length other than 40 or 128 throws, ending construction.
			setKeyLength(Integer.parseInt(str));

			str = EvsavoReports.getProperty("asian.support", "true");
			// Only "false" (any case) turns Asian support off.
			if ((str != null) && str.toLowerCase().equals("false"))
				asianSupport = false;

			if (!iTextVersionLogged)
				{
				iTextVersionLogged = true;
				logger.info("iText version: " + net.evsavo.format.pdf.output.ITextInfo.getVersion());
				}

			loadFonts(fontLevel);
			}
		catch (NoClassDefFoundError cnfe)
			{
			// iText could not be found - give a more explicit error message
			synchronized (this)
				{
				String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
				logger.fatal(msg, cnfe);
				System.err.println(msg);
				}
			// Rethrown after the classpath message is logged, so the caller still sees the
			// original error.
			throw cnfe;
			}
		}

	/**
	 * Places to look for Windows fonts.
	 */
	private static String[] windowsFontDirs = {"c:/windows", "c:/winnt", "d:/windows", "d:/winnt"};

	/**
	 * Registers the system fonts and the directories of the files listed in the font.files property with the PDF font
	 * registry. This is only done once, and not at all for FONT_INTERNAL.
	 */
	public static void loadFonts(int fontLevel)
		{
		synchronized (ProcessPdf.class)
			{
			// FONT_INTERNAL returns without setting the flag, so a later call with another level
			// still loads fonts. The return inside the lock also skips the count checks below.
			if ((fontLevel == ProcessPdfAPI.FONT_INTERNAL) || fontsLoaded)
				return;

			// The flag is set before registration, so a failing scan is not retried. Exceptions
			// from it are ignored.
			fontsLoaded = true;
			if (logger.isInfoEnabled())
				logger.info("loading pdf fonts");

			try
				{
				if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
					{
					for (int ind = 0; ind < windowsFontDirs.length; ind++)
						{
						String dir = windowsFontDirs[ind] + "/Fonts";

						if ((new File(dir)).exists())
							{
							net.evsavo.format.pdf.output.FontRegistry.registerDirectory(dir);
							// Stops once more than 30 fonts are registered. Later directories are
							// scanned only while earlier ones yielded 30 or fewer.
							if (net.evsavo.format.pdf.output.FontRegistry.getRegisteredFonts().size() > 30)
								break;
							}
						}
					}
				else
					net.evsavo.format.pdf.output.FontRegistry.registerDirectories();
				}
			catch (Exception ignored)
				{
				}

			// font.files is a ';' separated list of font file paths, and the directory of each
			// file is registered. For example, "fonts/a.ttf;lib\b.ttf" registers "fonts" and
			// "lib". Entries without a separator are skipped.
			String fonts = EvsavoReports.getProperty("font.files");
			if ((fonts != null) && (fonts.length() > 0))
				{
				StringTokenizer tok = new StringTokenizer(fonts, ";");
				while (tok.hasMoreTokens())
					{
					String spec = tok.nextToken();
					int ind = spec.lastIndexOf('/');
					int indBack = spec.lastIndexOf('\\');
					ind = Math.max(ind, indBack);
					if (ind == -1)
						continue;

					File path = new File(spec.substring(0, ind));
					logger.debug("scanning files in " + path.getAbsolutePath());

					net.evsavo.format.pdf.output.FontRegistry.registerDirectory(path.getAbsolutePath());
					}
				}
			}

		// Only the call that did the loading reaches this point. The array is sized to the
		// registry count and is filled only for debug logging.
		String[] arr = new String[net.evsavo.format.pdf.output.FontRegistry.getRegisteredFonts().size()];
		// Below 15 fonts a warning is logged. With line.break set to "internal", an error is also
		// logged and printed.
		if (arr.length < 15)
			{
			logger.warn("You only have " + arr.length +
				" fonts loaded. This will limit what fonts can be displayed in a pdf file.");

			String lineBrk = EvsavoReports.getProperty("line.break");
			if ((lineBrk != null) && lineBrk.equals("internal"))
				{
				logger.error("You only have " + arr.length +
					" fonts loaded. This will cause internal line breaks to be incorrect.");
				System.err.println("You only have " + arr.length + " fonts loaded. This will cause internal line breaks to be incorrect.");
				}
			}

		if (logger.isDebugEnabled())
			{
			logger.debug("These fonts were registered at the FontFactory");
			int ind = 0;
			for (Iterator iterator = net.evsavo.format.pdf.output.FontRegistry.getRegisteredFonts().iterator(); iterator.hasNext(); ind++)
				arr[ind] = (String) iterator.next();
			Arrays.sort(arr);
			for (ind = 0; ind < arr.length; ind++)
				logger.debug(arr[ind]);
			}

		if (logger.isInfoEnabled())
			logger.info(net.evsavo.format.pdf.output.FontRegistry.getRegisteredFonts().size() + " fonts loaded");
		}

	/**
	 * Returns the report type being run (REPORT_PDF, REPORT_TEXT, REPORT_RTF, REPORT_DOCX, REPORT_HTML,...).
	 */
	public int getReportType()
		{
		return 2;
		}

	public String getReportTypeString()
		{
		return "pdf";
		}

	public boolean isPageBasedReport()
		{
		return true;
		}

	public void setFontLevel(int level)
		{
		fontLevel = level;
		loadFonts(fontLevel);
		}

	public int getFontLevel()
		{
		return fontLevel;
		}

	public void setCompressionLevel(int level)
		{
		compressionLevel = level;
		}

	public int getCompressionLevel()
		{
		return compressionLevel;
		}

	public void setOwnerPassword(String password)
		{
		ownerPassword = password;
		}

	public String getOwnerPassword()
		{
		return ownerPassword;
		}

	public void setUserPassword(String password)
		{
		userPassword = password;
		}

	public String getUserPassword()
		{
		return userPassword;
		}

	public void setSecurity(int mode)
		{
		// Any bit above the 8 ALLOW_* bits is rejected. For example, 256 throws.
		if ((mode & (~ALLOW_ALL)) != 0)
			throw new IllegalArgumentException("Illegal value for security = " + mode);
		security = mode;
		}

	public int getSecurity()
		{
		return security;
		}

	public void setKeyLength(int len)
		{
		if ((len != 40) && (len != 128))
			throw new IllegalArgumentException("Key must be either 40 or 128");
		keyLength = len;
		}

	public int getKeyLength()
		{
		return keyLength;
		}

	public boolean isPdfA()
		{
		return pdfA;
		}

	public void setPdfA(boolean pdfaMode)
		{
		pdfA = pdfaMode;
		}

	public String getPdfVersion()
		{
		// A null or empty stored version reads as 1.4.
		if ((pdfVersion == null) || (pdfVersion.length() == 0))
			return ProcessPdfAPI.VERSION_1_4;

		return pdfVersion;
		}

	public void setPdfVersion(String version)
		{
		// Null or empty is stored as given and later reads as 1.4. The test uses endsWith, so a
		// value such as "PDF-1.5" passes and is stored unchanged.
		if ((version == null) || (version.length() == 0))
			pdfVersion = version;

		else if (version.endsWith(ProcessPdfAPI.VERSION_1_2) || version.endsWith(ProcessPdfAPI.VERSION_1_3) ||
			version.endsWith(ProcessPdfAPI.VERSION_1_4) || version.endsWith(ProcessPdfAPI.VERSION_1_5) ||
			version.endsWith(ProcessPdfAPI.VERSION_1_6) || version.endsWith(ProcessPdfAPI.VERSION_1_7))
			pdfVersion = version;
		else
			throw new IllegalArgumentException("Version " + version + " is not a valid PDF version");
		}

	/**
	 * Get a Document object for the file.
	 *
	 * @return the document for the Pdf file.
	 */
	public Document getDocument()
		{
		return docToken;
		}

	// Protect the document.
	protected void protect(License license, License.Key key)
		{
		super.protect(license, key);

		// Starts from no permissions and replaces any security set earlier. The printing bits (64
		// | 4 = 68) are granted only when the license or the key allows printing.
		int mode = 0;
		if (license.isPrintingAllowed() ||
			key.isPrintingAllowed())
			mode |= ProcessPdfAPI.ALLOW_PRINTING | ProcessPdfAPI.ALLOW_DEGRADED_PRINTING;

		setSecurity(mode);
		setOwnerPassword("secret");
		}
	}
