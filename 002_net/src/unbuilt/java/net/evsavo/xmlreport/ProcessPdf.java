package net.evsavo.xmlreport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.evsavo.document.DocumentSettings;
import net.evsavo.document.FontInfo;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.iText.iTextSystemWrapper;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * ProcessPdf is a class for running reports to .pdf files. It takes as input a template file and an xml data
 * source and produces a .pdf file.
 */
public class ProcessPdf extends ProcessReport implements ProcessPdfAPI {
    /**
     * Level 0 loads no fonts and makes adjustFontName use the standard PDF fonts. Any other level
     * loads the fonts once.
     */
    private int fontLevel = 2;
    private int compressionLevel = 1;

    private iTextSystemWrapper itextWrapper = new iTextSystemWrapper();

    private String ownerPassword = "";
    private String userPassword = "";
    private int keyLength = 128;
    /**
     * 0xff sets all eight permission bits, and setSecurity refuses anything above them.
     */
    private int security = 0xff;

    private boolean asianSupport = true;

    /**
     * Shared by all instances: fonts are registered once per class, and the iText version is
     * logged once.
     */
    static private boolean fontsLoaded = false;
    static private boolean versionLogged = false;
    private static Logger LOG = Logger.getLogger(ProcessPdf.class);

    /**
     * Windows folders are tried in this order, with "/Fonts" appended to each.
     */
    private static String[] win_font_dir = {"c:/windows", "c:/winnt", "d:/windows", "d:/winnt",};

    /**
     * Constructor.
     *
     * @param is Input stream holding a pdf report.
     */
    public ProcessPdf(InputStream is) throws LicenseException, SetupException {
        super(is);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is Input stream holding a pdf report.
     * @param os Output stream to write the result to.
     */
    public ProcessPdf(InputStream is, OutputStream os) throws LicenseException, SetupException {
        super(is, os);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is  Input stream holding a pdf report.
     * @param ds  Input stream holding the xml datasource.
     * @param fos Output stream to write the result to.
     */
    public ProcessPdf(InputStream is, InputStream ds, OutputStream fos) throws DataSourceException, LicenseException, SetupException {
        super(is, ds, fos);
        loadSettings();
    }

    /**
     * Used internally to make a copy with a different output stream. Should
     * only be called after the template and data source are all loaded.
     * This should be a copy of source just before process() is called.
     * This allows re-use of the expensive parts - same template and datasource.
     *
     * @param report Document from here is copied.
     * @param os     Output stream to write the result to.
     */
    private ProcessPdf(ProcessPdf report, OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        super(report, os);
        // Fonts are not reloaded here, because they are registered once for all instances.
        this.fontLevel = report.fontLevel;
        this.compressionLevel = report.compressionLevel;
        this.ownerPassword = report.ownerPassword;
        this.userPassword = report.userPassword;
        this.keyLength = report.keyLength;
        this.security = report.security;
        this.asianSupport = report.asianSupport;
    }

    public ProcessReportAPIBase duplicate(OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessPdf(this, os);
    }

    private void loadSettings() {
        try {
            // setFontLevel already loads the fonts when the level is not 0, so the later loadFonts
            // call then returns at once.
            setFontLevel(Integer.parseInt(ReportConfig.getProperty("pdf.font_level", Integer.toString(this.fontLevel))));
            setCompressionLevel(Integer.parseInt(ReportConfig.getProperty("pdf.compression_level", Integer.toString(this.compressionLevel))));
            this.ownerPassword = ReportConfig.getProperty("pdf.owner_password", this.ownerPassword);
            this.userPassword = ReportConfig.getProperty("pdf.user_password", this.userPassword);
            String psecurity = ReportConfig.getProperty("pdf.security", Integer.toString(this.security));
            // A "0x" prefix means hex, e.g. "0x3c" gives 60. Otherwise the value is read as
            // decimal.
            if (psecurity.startsWith("0x"))
                this.security = Integer.parseInt(psecurity.substring(2), 16);
            else
                this.security = Integer.parseInt(psecurity);
            // Goes through setKeyLength, so a config value other than 40 or 128 throws
            // IllegalArgumentException from the constructor.
            setKeyLength(Integer.parseInt(ReportConfig.getProperty("pdf.key_length", Integer.toString(this.keyLength))));
            String sasian = ReportConfig.getProperty("asian.support", "true");
            // Only "false", in any case, turns Asian support off. Missing or other values keep it
            // on.
            if (sasian != null && sasian.toLowerCase().equals("false"))
                this.asianSupport = false;

            if (!versionLogged) {
                versionLogged = true;
                LOG.info("iText version: " + itextWrapper.getVersion());
            }

            loadFonts(this.fontLevel);
        } catch (NoClassDefFoundError ex) {
            // Reached when iText classes cannot be found. The message names the class path, and
            // the error is rethrown so the constructor fails.
            synchronized (this) {
                String msg = ReportConfig.getMessage("error.itext", System.getProperty("java.class.path"));
                LOG.fatal(msg, ex);
                System.err.println(msg);
            }
            throw ex;
        }
    }

    /**
     * Register fonts for PDF export. Only the first call with a level other than 0 loads them.
     *
     * @param fontLevel Font level; 0 loads no fonts.
     */
    public synchronized static void loadFonts(int fontLevel) {
        // Level 0 returns without setting the flag, so a later call with another level still
        // loads.
        if (fontLevel == 0 || fontsLoaded)
            return;
        // Set before loading, so a failure part-way through is not retried and every later call
        // returns at once.
        fontsLoaded = true;

        if (LOG.isInfoEnabled())
            LOG.info("loading pdf fonts");

        // Any exception while scanning the system folders is dropped, and the font.files entries
        // below are still registered.
        try {
            String winfont_dir = System.getProperty("os.name").toLowerCase();
            if (winfont_dir.indexOf("windows") != -1) {
                // search the known Windows folders for their Fonts directory
                for (int i = 0; i < win_font_dir.length; i++) {
                    String fontdir = win_font_dir[i] + "/Fonts";
                    if (!new File(fontdir).exists())
                        continue;
                    iTextSystemWrapper.registerFontDirectory(fontdir);
                    // Stops at the first folder that brings the registered count above 30.
                    if (iTextSystemWrapper.getRegisteredFonts().size() > 30) // if we get enough, quit.
                        break;
                }
            } else
                iTextSystemWrapper.registerFontDirectories();
        } catch (Exception ex) {
        }

        String files = ReportConfig.getProperty("font.files");
        if (files != null && files.length() > 0) {
            // font.files is a ;-separated list of file paths, and the whole folder of each file is
            // registered. E.g. "c:/f/a.ttf;b.ttf" registers c:/f only, since a name with no slash
            // is skipped.
            StringTokenizer tok = new StringTokenizer(files, ";");
            while (tok.hasMoreTokens()) {
                String fname = tok.nextToken();
                int slash = Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\'));
                if (slash == -1)
                    continue;
                File file = new File(fname.substring(0, slash));
                LOG.debug("scanning files in " + file.getAbsolutePath());
                iTextSystemWrapper.registerFontDirectory(file.getAbsolutePath());
            }
        }

        // Sized to the current font count, and filled only when debug logging is on.
        String[] fontnames = new String[iTextSystemWrapper.getRegisteredFonts().size()];
        if (fontnames.length < 15) {
            LOG.warn("You only have " + fontnames.length + " fonts loaded. This will limit what fonts can be displayed in a pdf file.");
            String linebreak = ReportConfig.getProperty("line.break");
            // With line.break set to internal, a low count is also logged as an error and printed
            // to stderr.
            if (linebreak != null && linebreak.equals("internal")) {
                LOG.error("You only have " + fontnames.length + " fonts loaded. This will cause internal line breaks to be incorrect.");
                System.err.println("You only have " + fontnames.length + " fonts loaded. This will cause internal line breaks to be incorrect.");
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("These fonts were registered at the FontFactory");
            int i = 0;
            for (Iterator it = iTextSystemWrapper.getRegisteredFonts().iterator(); it.hasNext(); ++i)
                fontnames[i] = (String) it.next();
            Arrays.sort(fontnames);
            for (i = 0; i < fontnames.length; ++i)
                LOG.debug(fontnames[i]);
        }

        if (LOG.isInfoEnabled())
            LOG.info(iTextSystemWrapper.getRegisteredFonts().size() + " fonts loaded");
    }

    /**
     * @return Returns the pdf report type.
     */
    public int getReportType() {
        // Fixed type ID for PDF output.
        return 2;
    }

    public void setFontLevel(int level) {
        this.fontLevel = level;
        loadFonts(this.fontLevel);
    }

    public int getFontLevel() {
        return this.fontLevel;
    }

    public void setCompressionLevel(int level) {
        this.compressionLevel = level;
    }

    public int getCompressionLevel() {
        return this.compressionLevel;
    }

    public void setOwnerPassword(String pw) {
        this.ownerPassword = pw;
    }

    public String getOwnerPassword() {
        return this.ownerPassword;
    }

    public void setUserPassword(String pw) {
        this.userPassword = pw;
    }

    public String getUserPassword() {
        return this.userPassword;
    }

    /**
     * @param security Permission bits; only the lowest 8 bits may be set.
     */
    public void setSecurity(int security) {
        // E.g. 0x1ff throws, while 0xff and 0 pass.
        if ((security & ~0xff) != 0)
            throw new IllegalArgumentException("Illegal value for security = " + security);

        this.security = security;
    }

    /**
     * @return Security setting, the permission bits.
     */
    public int getSecurity() {
        return this.security;
    }

    public void setKeyLength(int keyLength) {
        if (keyLength != 40 && keyLength != 128)
            throw new IllegalArgumentException("Key must be either 40 or 128");

        this.keyLength = keyLength;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    /**
     * Picks the PDF font name for a font of the document. At font level 0 no fonts are loaded,
     * so the standard PDF fonts (and, with Asian support on, the Asian fonts) are used;
     * otherwise the font's own name is returned.
     */
    protected String adjustFontName(DocumentSettings settings, int index) {
        FontInfo font = settings.getFont(index);

        if (this.fontLevel == 0) {
            //Helvetica, Times-Roman, Courier, Symbol and ZapfDingbats
            String fname;
            // Family codes 3, 4 and 6 map to Courier, Helvetica and Times-Roman. Any other code
            // maps to Helvetica.
            int sans = font.getFamily();
            switch (sans) {
                case 3:
                    fname = "Courier";
                    break;
                case 4:
                    fname = "Helvetica";
                    break;
                case 6:
                    fname = "Times-Roman";
                    break;
                default:
                    fname = "Helvetica";
                    break;
            }

            int set = font.getCharset();
            // Charset 2 replaces the family choice. A display name of "symbol", ignoring case,
            // gives Symbol, and any other name gives ZapfDingbats.
            if (set == 2) {
                // check if they passed in Symbol or Dingbats
                if (font.getDisplayName().compareToIgnoreCase("symbol") == 0)
                    fname = "Symbol";
                else
                    fname = "ZapfDingbats";
            }

            // Runs last, so a listed code page wins over both the family and the charset choice.
            // Other code pages keep those choices.
            if (this.asianSupport) {
                int codepage = font.getCodepage();
                switch (codepage) {
                    case 932: /* Japanese */
                        fname = "HeiseiKakuGo-W5";
                        break;
                    case 936: /* Simplified Chinese */
                        fname = "STSong-Light";
                        break;
                    case 949: /* Korean */
                        fname = "HYGoThic-Medium";
                        break;
                    case 950: /* Traditional Chinese */
                        fname = "MHei-Medium";
                        break;
                    default:
                        break;
                }
            }
            return fname;
        }
        // At any level other than 0, the font's display name is passed through unchanged.
        return font.getDisplayName();
    }
}
