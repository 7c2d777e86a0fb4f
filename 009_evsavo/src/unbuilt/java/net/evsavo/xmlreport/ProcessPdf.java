package net.evsavo.xmlreport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.env.DataConnectionException;
import net.evsavo.format.pdf.output.PdfFontRegistry;
import net.evsavo.format.pdf.output.PdfLibraryInfo;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * Generates a PDF report. Fonts are registered once per JVM through static state. Security,
 * encryption and version settings are validated in the setters.
 */
public class ProcessPdf extends ProcessReport implements ProcessPdfAPI {
    /** how to embed the different fonts loaded. */
    private int fontLevel = FONT_EMBEDED;
    /** the level of compression. */
    private int compressionLevel = COMP_FAST;
    /**
     * Turned on by the property pdf.PDF_A=on (any case). The property never turns it off.
     */
    private boolean pdfA = false;
    /**
     * "" means no owner password.
     */
    private String ownerPassword = "";
    /**
     * "" means no user password.
     */
    private String userPassword = "";
    /**
     * Only 40 or 128 pass setKeyLength.
     */
    private int keyLength = 128;
    /**
     * Bit flags from ALLOW_*. ALLOW_ALL (255) sets all eight bits.
     */
    private int security = ALLOW_ALL;
    /** if true we add asian fonts. */
    private boolean asianSupport = true;
    /**
     * Shared by every processor in the JVM. It is set at the start of loadFonts, so fonts are
     * scanned at most once.
     */
    private static boolean fontsLoaded = false;
    /** make sure version is logged only once. */
    private static boolean itextVersionLogged = false;
    /** pdf version (default 1.4) */
    private String pdfVersion = VERSION_1_4;
    /** our logger. */
    private static Logger logger = Logger.getLogger(ProcessPdf.class);
    /** the possible Windows font directories (we scan for /fonts). */
    private static String[] windowsFontDirs = {
        "c:/windows",
        "c:/winnt",
        "d:/windows",
        "d:/winnt"
    };

    /**
     * Create a new object to create a formatted PDF report from a template. The report will be saved in an internal
     *   byte[] and can be retrieved from getInternalResult().
     * @param pub a non-null stream containing the .pub file to process.
     */
    public ProcessPdf(InputStream pub)
            throws LicenseException, SetupException {
        // Properties are read after the base constructor so that pdf.* values override the field
        // initializers.
        super(pub);

        // if we can pick up pdf-specific pub.properies and such, do so here.
        canUseExternalBuilder();
    }

    /**
     * Create a new object to create a formatted PDF report from a template. It will use the specified Stream
     *   for output (which will cause the setInternalResult and getInternalResult methods to be invalid)
     * @param pub a non-null stream containing the .pub file to process.
     * @param output the stream where the generated file will be written.
     */
    public ProcessPdf(InputStream pub, OutputStream output)
            throws LicenseException, SetupException {
        super(pub, output);

        // if we can pick up pdf-specific pub.properies and such, do so here.
        canUseExternalBuilder();
    }

    /**
     * Used to create the "." versions.
     * @param pub a non-null stream containing the .pub file to process.
     * @param unzippedOutputFile if not null, a second input stream passed on to the base class.
     * @param output if not null, the stream where the generated file will be written.
     * @throws DataConnectionException if the data stream could not be converted into a key-based file.
     * @throws LicenseException if a valid license was not found.
     * @throws SetupException if the jar files are not setup properly.
     */
    public ProcessPdf(InputStream pub, InputStream unzippedOutputFile, OutputStream output)
            throws DataConnectionException, LicenseException, SetupException {
        super(pub, unzippedOutputFile, output);

        // if we can pick up pdf-specific pub.properies and such, do so here.
        canUseExternalBuilder();
    }

    /**
     * helper private constructor
     * @param temp the original object to inherit from.
     * @param output where the result is going.
     * @throws AlreadyProcessedException
     * @throws LicenseException
     * @throws SetupException
     */
    private ProcessPdf(ProcessPdf temp, OutputStream output)
            throws AlreadyProcessedException, LicenseException, SetupException {
        super(temp, output);

        fontLevel = temp.fontLevel;
        compressionLevel = temp.compressionLevel;
        ownerPassword = temp.ownerPassword;
        userPassword = temp.userPassword;
        keyLength = temp.keyLength;
        security = temp.security;
        pdfA = temp.pdfA;
        asianSupport = temp.asianSupport;
        pdfVersion = temp.pdfVersion;
    }

    /**
     * create a duplicate processor - only available after process() has been called (or a constructor passed data).
     * @param output the destination of the document (and it will be dependent on the type of file - which is dependent
     *   on the template file, not the requested output).
     * @return the new processor.
     * @throws AlreadyProcessedException if the generated report document was not previously supplied (either from
     *   the constructor or from the process() call), or if a sub class of this class already deleted it.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream output)
            throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessPdf(this, output);
    }

    /**
     * Gets any pdf specific options from the properties.
     */
    private void canUseExternalBuilder() {
        // setFontLevel already calls loadFonts, so the call at the end returns at once unless the
        // level is FONT_INTERNAL.
        try {
            setFontLevel(Integer.parseInt(EvsavoReports.getProperty("pdf.font_level", Integer.toString(fontLevel))));
            setCompressionLevel(Integer.parseInt(EvsavoReports.getProperty("pdf.compression_level", Integer.toString(compressionLevel))));
            // Only "on" in any case turns PDF/A on. The default "off" leaves the field unchanged.
            String temp = EvsavoReports.getProperty("pdf.PDF_A", "off");
            if (temp.toLowerCase().equals("on"))
                pdfA = true;
            ownerPassword = EvsavoReports.getProperty("pdf.owner_password", ownerPassword);
            userPassword = EvsavoReports.getProperty("pdf.user_password", userPassword);
            // A "0x" prefix reads as hex, otherwise as decimal. For example "0xC0" gives 192. An
            // uppercase "0X" falls to parseInt and throws NumberFormatException. The value is
            // assigned directly, not through setSecurity.
            temp = EvsavoReports.getProperty("pdf.security", Integer.toString(security));
            if (temp.startsWith("0x"))
                this.security = Integer.parseInt(temp.substring(2), 16);
            else
                this.security = Integer.parseInt(temp);
            // setKeyLength throws IllegalArgumentException for anything but 40 or 128.
            setKeyLength(Integer.parseInt(EvsavoReports.getProperty("pdf.key_length", Integer.toString(keyLength))));

            // Only "false" in any case turns Asian support off.
            temp = EvsavoReports.getProperty("asian.support", "true");
            if (temp != null && temp.toLowerCase().equals("false"))
                asianSupport = false;

            // The static flag makes only the first processor in the JVM log the version.
            if (!ProcessPdf.itextVersionLogged) {
                ProcessPdf.itextVersionLogged = true;
                logger.info("iText version: " + PdfLibraryInfo.getVersion());
            }

            loadFonts(fontLevel);
        }
        catch (NoClassDefFoundError e) {
            // A NoClassDefFoundError is logged with the class path and rethrown, so construction
            // fails.
            synchronized (this) {
                String error = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
                logger.fatal(error, e);
                System.err.println(error);
            }
            throw e;
        }
    }

    /**
     * Load the fonts set as a static feature. Only done once.
     * @param loadLevel the level of fonts to load.
     */
    public synchronized static void loadFonts(int loadLevel) {
        // FONT_INTERNAL returns without setting the flag, so a later call with another level still
        // loads fonts. The method is synchronized on the class, so concurrent first callers load
        // only once.
        if (loadLevel == FONT_INTERNAL || ProcessPdf.fontsLoaded)
            return;
        // Set before scanning, so a scan that fails part way is not retried.
        ProcessPdf.fontsLoaded = true;

        if (logger.isInfoEnabled())
            logger.info("loading pdf fonts");

        // Any exception during directory scanning is ignored. The font.files entries below are
        // still registered.
        try {
            // os.name is matched case-insensitively against "windows".
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
                // scan the Windows font directories, stopping once more than 30 fonts are registered.
                for (int i = 0; i < windowsFontDirs.length; i++) {
                    String path = windowsFontDirs[i] + "/Fonts";
                    if (new File(path).exists()) {
                        PdfFontRegistry.registerDirectory(path);
                        // The count is of all registered fonts. Scanning stops after the first
                        // directory that takes the total above 30, so later Windows directories
                        // are skipped.
                        if (PdfFontRegistry.getRegisteredFonts().size() > 30)
                            break;
                    }
                }
            } else {
                // elsewhere register the default font directories.
                PdfFontRegistry.registerDefaultDirectories();
            }
        } catch (Exception err) {
        }

        // font.files is a ';'-separated list of file paths, but only each file's directory is
        // registered. For example "C:/f/a.ttf;/opt/f/b.ttf" registers every font in "C:/f" and
        // "/opt/f".
        String fontFiles = EvsavoReports.getProperty("font.files");
        if (fontFiles != null && fontFiles.length() > 0) {
            StringTokenizer fonts = new StringTokenizer(fontFiles, ";");
            while (fonts.hasMoreTokens()) {
                String fileName = fonts.nextToken();
                int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
                // An entry with no '/' or '\' has no directory part and is skipped.
                if (slash == -1)
                    continue;
                // A relative directory is resolved against the working directory by
                // getAbsolutePath.
                File file = new File(fileName.substring(0, slash));
                logger.debug("scanning files in " + file.getAbsolutePath());
                PdfFontRegistry.registerDirectory(file.getAbsolutePath());
            }
        }

        // Sized to the registered count now. The array is filled only when debug logging is on.
        String[] fonts = new String[PdfFontRegistry.getRegisteredFonts().size()];
        // Fewer than 15 fonts gives a warning. With line.break=internal it is also logged as an
        // error and printed to stderr.
        if (fonts.length < 15) {
            logger.warn("You only have " + fonts.length + " fonts loaded." +
                    " This will limit what fonts can be displayed in a pdf file.");
            String temp = EvsavoReports.getProperty("line.break");
            if (temp != null && temp.equals("internal")) {
                logger.error("You only have " + fonts.length + " fonts loaded." +
                        " This will cause internal line breaks to be incorrect.");
                System.err.println("You only have " + fonts.length + " fonts loaded." +
                        " This will cause internal line breaks to be incorrect.");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("These fonts were registered at the FontFactory");
            Iterator it = PdfFontRegistry.getRegisteredFonts().iterator();
            int count = 0;
            while (it.hasNext()) {
                fonts[count] = (String) it.next();
                count++;
            }
            // Sorted alphabetically so the debug listing is easy to scan.
            java.util.Arrays.sort(fonts);
            for (int i = 0; i < fonts.length; i++)
                logger.debug(fonts[i]);
        }

        if (logger.isInfoEnabled())
            logger.info(PdfFontRegistry.getRegisteredFonts().size() + " fonts loaded");
    }

    /**
     * The type of file being generated.
     * @return PDF (2)
     */
    @Override
    public int getReportType() {
        // 2 is the PDF report type, matching the PDF (2) / HTML (3) numbering in the API docs.
        return 2;
    }

    /**
     * The type of file being generated - the text representation.
     * @return "pdf"
     */
    @Override
    public String getReportTypeString() {
        return "pdf";
    }

    /**
     * This is a page based document.
     * @return true.
     */
    @Override
    public boolean isPageBasedReport() {
        // Always page-based, unlike HTML, where this depends on split pages.
        return true;
    }

    /**
     * Options: FONT_INTERNAL, FONT_NO_EMBED and FONT_EMBEDED.
     * DEFAULT: FONT_EMBEDED.
     */
    @Override
    public void setFontLevel(int fontLevel) {
        // The value is not range-checked. Any level other than FONT_INTERNAL triggers the one-time
        // font load.
        this.fontLevel = fontLevel;

        // load the fonts if not already loaded.
        loadFonts(this.fontLevel);
    }

    /** Options: FONT_INTERNAL, FONT_NO_EMBED and FONT_EMBEDED.  */
    @Override
    public int getFontLevel() {
        return fontLevel;
    }

    /**
     * Options: COMP_NONE, COMP_FAST and COMP_MAX
     * DEFAULT: COMP_FAST.
     */
    @Override
    public void setCompressionLevel(int compressionLevel) {
        // The value is not range-checked.
        this.compressionLevel = compressionLevel;
    }

    /** Options: COMP_NONE, COMP_FAST and COMP_MAX  */
    @Override
    public int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * The password to they owner of the document. Null/blank string to not set one.
     * DEFAULT: "" (no password).
     */
    @Override
    public void setOwnerPassword(String password) {
        ownerPassword = password;
    }

    /** Null/blank string if none.  */
    @Override
    public String getOwnerPassword() {
        return ownerPassword;
    }

    /**
     * The password to the user of the document.
     * DEFAULT: "" (no password).
     */
    @Override
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /** Null/blank string if none.  */
    @Override
    public String getUserPassword() {
        return userPassword;
    }

    /**
     * The security to apply to the document (what the user can do). You can OR levels together - by default
     * they are all allowed.     * DEFAULT: ALLOW_ALL.
     * @param security the bits turned on are the allowed features.
     */
    @Override
    public void setSecurity(int security) {
        // Any bit above the low eight is rejected. For example 256 is refused, while
        // ALLOW_PRINTING | ALLOW_COPY = 66 is accepted.
        if ((security & ~ALLOW_ALL) != 0)
            throw new IllegalArgumentException("Illegal value for security = " + security);
        this.security = security;
    }

    /** the bits turned on are the allowed features.  */
    @Override
    public int getSecurity() {
        return security;
    }

    /**
     * The key length (in bits) of encryption keys being used. Either 40 or 128.
     * DEFAULT: 128.
     */
    @Override
    public void setKeyLength(int length) {
        // Any other length, such as 256, is refused.
        if (length != 40 && length != 128)
            throw new IllegalArgumentException("Key must be either 40 or 128");
        keyLength = length;
    }

    /** the key length (in bits) of encryption keys being used. Either 40 or 128.  */
    @Override
    public int getKeyLength() {
        return keyLength;
    }

    /** generates PDF/A (ISO 19005-1:2005).  */
    @Override
    public boolean isPdfA() {
        return pdfA;
    }

    /** generates PDF/A (ISO 19005-1:2005). */
    @Override
    public void setPdfA(boolean pdfA) {
        this.pdfA = pdfA;
    }

    /**
     * The version of PDF to generate. It must be one of: "1.2", "1.3", "1.4" (DEFAULT), "1.5",
     * "1.6" or "1.7" or may be null (same as 1.4).
     */
    @Override
    public String getPdfVersion() {
        // Null and "" are both read back as "1.4". The stored value is left as given.
        if (pdfVersion != null && pdfVersion.length() != 0)
            return pdfVersion;

        // null is allowed and means "1.4".
        return VERSION_1_4;
    }

    /**
     * The version of PDF to generate. It must be one of: "1.2", "1.3", "1.4" (DEFAULT), "1.5",
     * "1.6" or "1.7" or may be null (same as 1.4).
     */
    @Override
    public void setPdfVersion(String version) {
        // Null or "" is stored unchanged, and getPdfVersion maps it to "1.4".
        if (version == null || version.length() == 0) {
            // null is allowed and means "1.4".
            pdfVersion = version;
            return;
        }

        // The test uses endsWith, so any text ending in a listed version passes and is stored
        // exactly as given.
        if (!version.endsWith(VERSION_1_2) && !version.endsWith(VERSION_1_3) && !version.endsWith(VERSION_1_4)
                && !version.endsWith(VERSION_1_5) && !version.endsWith(VERSION_1_6) && !version.endsWith(VERSION_1_7))
            throw new IllegalArgumentException("Version " + version + " is not a valid PDF version");

        pdfVersion = version;
    }

    /**
     * Returns the docToken field inherited from the base class.
     */
    public Document getDocument() {
        return docToken;
    }

}
