package net.evsavo.xmlreport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.Logger;
import net.evsavo.format.pdf.output.FontRegistry;
import net.evsavo.format.pdf.output.ITextInfo;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseKeyWrapper;

/**
 *  Reads in the template and data and outputs as a pdf.
 */
public class ProcessPdf extends ProcessReport implements ProcessPdfAPI {
    /**
     * Set on the first call that loads fonts and never reset, so fonts are registered at most once
     * for all instances.
     */
    private static boolean fontsLoaded = false;

    /**
     * Keeps the iText version to one log line for all instances.
     */
    private static boolean iTextVersionLogged = false;

    private static final Logger log = Logger.getLogger(ProcessPdf.class);


    /**
     *  Constructor for pdf output
     *
     *  @param template      stream containing the template (non-xml, but eg .doc, .ppt, .odt, etc).
     */
    public ProcessPdf(InputStream template)
        throws LicenseException, SetupException
    {
        super(template);
        // Construction fails with NoClassDefFoundError when iText is absent, after the class path
        // is logged.
        canUseExternalBuilder();
    }


    /**
     *  Constructor for pdf output
     *
     *  @param template      stream containing the template (non-xml, but eg .doc, .ppt, .odt, etc).
     *  @param report        the stream to write the report to.
     */
    public ProcessPdf(InputStream template, OutputStream report)
        throws LicenseException, SetupException
    {
        super(template, report);
        canUseExternalBuilder();
    }

    /**
     *  Constructor for pdf output
     *
     *	@param xmlData		stream containing the data.
     *  @param template     the stream containing the template (non-xml, but eg .doc, .xlsx, .pptx, .odt, etc).
     *  @param report       the stream to write the report to.
     */
    public ProcessPdf(InputStream xmlData, InputStream template, OutputStream report)
        throws DataConnectionException, LicenseException, SetupException
    {
        super(xmlData, template, report);
        canUseExternalBuilder();
    }

    /**
     *  Duplicate an object.
     */
    private ProcessPdf(ProcessPdf src, OutputStream out)
        throws AlreadyProcessedException, LicenseException, SetupException
    {
        // Does not call canUseExternalBuilder. The source went through a public constructor that
        // already did, and font loading is static.
        super(src, out);
    }

    /**
     *  Duplicate an object, writing to the passed stream.
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream out)
        throws AlreadyProcessedException, LicenseException, SetupException
    {
        return new ProcessPdf(this, out);
    }

    /**
     *  Loads the fonts and logs the iText version the first time through. If iText is missing, logs and rethrows.
     */
    private void canUseExternalBuilder() {
        try {
            // The level comes from the properties, so FONT_INTERNAL skips font loading here.
            loadFonts(getFontLevel());

            if (!iTextVersionLogged) {
                iTextVersionLogged = true;
                log.info("iText version: " + ITextInfo.getVersion());
            }
        }
        catch(NoClassDefFoundError cnfe) {
            String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
            log.error(msg, cnfe);
            // Rethrown after logging, so the caller still sees the missing class.
            throw cnfe;
        }
    }

    /*
     *  Load the fonts (if not already loaded).
     */
    static public void loadFonts(int fontLevel) {
        // The class lock lets only one thread test and set fontsLoaded. Registration runs inside
        // it, so a second caller waits until it finishes.
        synchronized(ProcessPdf.class) {
            // FONT_INTERNAL returns without setting the flag, so a later call with another level
            // still loads fonts. Both early returns also skip the font count logging below.
            if (fontLevel == FONT_INTERNAL || fontsLoaded)
                return;
            // Set before registering, so a failure part way through is not retried on a later
            // call.
            fontsLoaded = true;

            log.info("loading pdf fonts");
            // load iText fonts
            try {
                FontRegistry.registerDefaultFonts();
            }
            catch (java.lang.Exception ex) {
                ;
            }

            // load custom font dirs
            String fonts = SystemProperties.Props.getString("font.files");
            // font.files holds file paths separated by semicolons, and the directory of each entry
            // is scanned. For example "C:\fonts\a.ttf;/usr/share/fonts/b.ttf" registers C:\fonts
            // and /usr/share/fonts.
            if (fonts != null && fonts.length() > 0) {
                StringTokenizer tok = new StringTokenizer(fonts, ";");
                while (tok.hasMoreTokens()) {
                    String spec = tok.nextToken();
                    int ind = spec.lastIndexOf('/');
                    int indBack = spec.lastIndexOf('\\');
                    // Takes the later of either separator so that both Windows and Unix paths
                    // work. An entry with neither separator is skipped.
                    ind = Math.max(ind, indBack);
                    if (ind == -1)
                        continue; // no dir name

                    File path = new File(spec.substring(0, ind));
                    log.debug("scanning files in " + path.getAbsolutePath());
                    FontRegistry.registerDirectory(path.getAbsolutePath());
                }
            }
        }

        // The array is built only for its length, the number of registered fonts.
        String[] arr = new String[FontRegistry.getRegisteredFonts().size()];
        // Fewer than 15 fonts only logs a warning; loading still counts as done.
        if (arr.length < 15)
            log.warn("You only have " + arr.length + " fonts loaded. This will limit what fonts can be displayed in a pdf file.");
        if (log.isInfoEnabled())
            log.info(FontRegistry.getRegisteredFonts().size() + " fonts loaded");
    }

    @Override
    public int getReportType() {
        return 2;
    }

    @Override
    public String getReportTypeString() {
        return "pdf";
    }

    @Override
    public boolean isPageBasedReport() {
        return true;
    }

    @Override
    public void setFontLevel(int level) {
        getProperties().setApiInt("pdf.font_level", level);
        // Loads fonts at once for the new level. After the first load, a change of level registers
        // nothing more.
        loadFonts(level);
    }

    @Override
    public int getFontLevel() {
        return getProperties().getApiInt("pdf.font_level");
    }

    @Override
    public void setCompressionLevel(int level) {
        // Accepts COMP_NONE through COMP_MAX, 0 to 2.
        if (level < COMP_NONE || level > COMP_MAX)
            throw new IllegalArgumentException(String.format("Invalid compressin level: %s. Should be %d to %d.", level, COMP_NONE, COMP_MAX));

        getProperties().setApiInt("pdf.compression_level", level);
    }

    @Override
    public int getCompressionLevel() {
        return getProperties().getApiInt("pdf.compression_level");
    }

    @Override
    public void setOwnerPassword(String password) {
        getProperties().set("pdf.owner_password", password);
    }

    @Override
    public String getOwnerPassword() {
        return getProperties().getString("pdf.owner_password");
    }

    @Override
    public void setUserPassword(String password) {
        getProperties().set("pdf.user_password", password);
    }

    @Override
    public String getUserPassword() {
        return getProperties().getString("pdf.user_password");
    }

    @Override
    public void setSecurity(int mode) {
        // Any bit outside the nine ALLOW_ flags throws. For example 512 is refused, while 137
        // (ALLOW_NONE, ALLOW_DEGRADED_PRINTING and ALLOW_PRINTING) passes.
        if ((mode & ~(ALLOW_NONE | ALLOW_ASSEMBLY | ALLOW_COPY | ALLOW_DEGRADED_PRINTING
            | ALLOW_FILL_IN | ALLOW_MOD_ANNOTATIONS | ALLOW_MOD_CONTENTS | ALLOW_PRINTING | ALLOW_SCREEN_READERS)) != 0)
            throw new IllegalArgumentException("Illegal value for security = " + mode);

        getProperties().setApiInt("pdf.security", mode);
    }

    @Override
    public int getSecurity() {
        return getProperties().getApiInt("pdf.security");
    }

    @Override
    public void setKeyLength(int len) {
        // Only 40 and 128 are accepted.
        if (len != 40 && len != 128)
            throw new IllegalArgumentException("Key must be either 40 or 128");

        getProperties().set("pdf.key_length", len);
    }

    @Override
    public int getKeyLength() {
        return getProperties().getInt("pdf.key_length");
    }

    @Override
    public boolean isPdfA() {
        return getProperties().getBoolean("pdf.PDF_A");
    }

    @Override
    public void setPdfA(boolean pdfaMode) {
        getProperties().set("pdf.PDF_A", pdfaMode);
    }

    @Override
    public String getPdfVersion() {
        return getProperties().getString("pdf.version");
    }

    @Override
    public void setPdfVersion(String version) {
        // A null or empty value stores VERSION_1_4. Other values are matched by suffix, so "1.7"
        // and "PDF-1.7" pass while "2.0" throws.
        if (version == null || version.length() == 0)
            getProperties().set("pdf.version", VERSION_1_4); // default
        else if (!version.endsWith(VERSION_1_2) && !version.endsWith(VERSION_1_3)
            && !version.endsWith(VERSION_1_4) && !version.endsWith(VERSION_1_5)
            && !version.endsWith(VERSION_1_6) && !version.endsWith(VERSION_1_7))
            throw new IllegalArgumentException("Version " + version + " is not a valid PDF version");
        else
            getProperties().set("pdf.version", version);
    }

    /**
     * Returns the document object.
     *
     * @return				The document.
     */
    public Document getDocument() {
        return docToken;
    }

    /**
     * Turns on pdf security and sets an owner password; printing is allowed only when the key permits it.
     */
    @Override
    protected void protect(LicenseKeyWrapper keyWrapper) {
        // The base protection runs first, and the security mode and owner password below are set
        // after it.
        super.protect(keyWrapper);

        int mode = ProcessPdfAPI.ALLOW_NONE;
        // Printing is allowed if either the license or the options allow it, giving 1|128|8 = 137.
        // Otherwise the mode stays ALLOW_NONE, which is 1.
        if (keyWrapper.license.allowsPrinting() || keyWrapper.options.allowsPrinting())
            mode |= ProcessPdfAPI.ALLOW_PRINTING | ProcessPdfAPI.ALLOW_DEGRADED_PRINTING;
        setSecurity(mode);
        setOwnerPassword("secret");
    }

}
