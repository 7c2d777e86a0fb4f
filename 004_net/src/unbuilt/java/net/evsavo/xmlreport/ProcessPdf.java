package net.evsavo.xmlreport;

import pdffonts.FontRegistry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.FontInfo;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * The user-callable point of running a report to Pdf.<br>
 * <p> For details on each method, see the ProcessPdfAPI interface docs.
 * <p>With FONT_INTERNAL and asian support on, the codepages 932, 936, 949 and 950
 * are mapped to iText's built-in CJK fonts.
 */
public class ProcessPdf extends ProcessReport implements ProcessPdfAPI {
    /**
     * The font level decides whether loadFonts registers system fonts at all; FONT_INTERNAL skips
     * it.
     */
    private int fontLevel = FONT_EMBEDED;
    private int compressionLevel = COMP_FAST;
    private FontRegistry fontFactory = new FontRegistry();
    private String ownerPassword = "";
    private String userPassword = "";
    private int keyLength = 128;
    private int security = ALLOW_ALL;
    private boolean asianSupport = true;
    /**
     * JVM-wide: once set, fonts are never registered again, whatever level later reports ask for.
     */
    private static boolean fontsLoaded = false;
    private static boolean versionLogged = false;

    private static Logger logger = Logger.getLogger(ProcessPdf.class);

    /**
     * Constructor for a report engine upon a template.
     *
     * @param template the stream to read the template file from.
     * @throws LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException    A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessPdf(InputStream template) throws LicenseException, SetupException  {
        super(template);
        applyConfig();
    }

    /**
     * Constructor for a report engine upon a template writing to the specified output stream.
     *
     * @param template     the stream to read the template file from.
     * @param output     the stream to write the formatted output to.
     * @throws LicenseException  If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException    A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessPdf(InputStream template, OutputStream output) throws LicenseException, SetupException  {
        super(template, output);
            applyConfig();
    }

    /**
     * Constructor for a report engine upon a template reading from the specified XML data stream and,
     * writing to the specified output stream.
     *
     * @param template     the stream to read the template file from.
     * @param input the stream to read the "live" data from.
     * @param output     the stream to write the formatted output to.
     * @throws DataSourceException      Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @throws LicenseException         If the license key is invalid or cannot be loaded, this is thrown.
     * @throws SetupException           A problem setting up the resulting report (bad properties, etc).
     */
    public ProcessPdf(InputStream template, InputStream input, OutputStream output) throws DataSourceException, LicenseException, SetupException  {
        super(template, input, output);
        applyConfig();
    }

    /** Internal constructor used by duplicate. */
    private ProcessPdf(ProcessPdf from, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException  {
        // fontFactory is not copied; the copy keeps its field initializer.
        super(from, output);
        fontLevel = from.fontLevel;
        compressionLevel = from.compressionLevel;
        ownerPassword = from.ownerPassword;
        userPassword = from.userPassword;
        keyLength = from.keyLength;
        security = from.security;
        asianSupport = from.asianSupport;
    }

    /**
     * Creates a copy of this report that writes to a new output stream, ready for new data.
     * @param output the destination when we get the resulting report file
     * @return The new report, in the data processing stage - ready for new data.
     */
    public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessPdf(this, output);
    }

    /** Load all settings from the config file. */
    private void applyConfig() {
        try {
            // setFontLevel also calls loadFonts, so the loadFonts call below returns early unless
            // the level is FONT_INTERNAL.
            setFontLevel(Integer.parseInt(LocaleUtil.getPropertyOrDefault("pdf.font_level", Integer.toString(fontLevel))));
            setCompressionLevel(Integer.parseInt(LocaleUtil.getPropertyOrDefault("pdf.compression_level", Integer.toString(compressionLevel))));
            ownerPassword = LocaleUtil.getPropertyOrDefault("pdf.owner_password", ownerPassword);
            userPassword = LocaleUtil.getPropertyOrDefault("pdf.user_password", userPassword);
            String sect = LocaleUtil.getPropertyOrDefault("pdf.security", Integer.toString(security));
            // A "0x" prefix is read as hex, e.g. "0xC4" -> 196; without it the text is decimal.
            // The value is assigned directly and does not pass through setSecurity.
            if (sect.startsWith("0x"))
                security = Integer.parseInt(sect.substring(2), 16);
            else
                security = Integer.parseInt(sect);
            setKeyLength(Integer.parseInt(LocaleUtil.getPropertyOrDefault("pdf.key_length", Integer.toString(keyLength))));
            String support = LocaleUtil.getPropertyOrDefault("asian.support", "true");
            // Only "false" in any case turns Asian mapping off; missing or other values leave it
            // on.
            if (support != null && support.toLowerCase().equals("false"))
                asianSupport = false;

            // Logged once per JVM no matter how many reports are created.
            if (!versionLogged) {
                versionLogged = true;
                logger.info("iText version: " + fontFactory.getVersion());
            }
            loadFonts(fontLevel);
        }
        catch (NoClassDefFoundError e) {
            // A missing iText class is logged with the class path, then rethrown so the
            // constructor fails.
            synchronized(this) {
                String msg = LocaleUtil.formatMessageWithArg("error.itext", System.getProperty("java.class.path"));
                logger.fatal(msg, e);
                System.err.println(msg);
            }
            throw e;
        }
    }

    /**
     * Load fonts into itext, once. Does nothing for FONT_INTERNAL. Used internally.
     * @param fontLevel  the font level.
     */
    public static synchronized void loadFonts(int fontLevel) {
        // FONT_INTERNAL returns without setting fontsLoaded, so a later report with another level
        // still loads the fonts.
        if (fontLevel == FONT_INTERNAL || fontsLoaded)
            return;

        // Set before registering, so a registration failure part way through is not retried later.
        fontsLoaded = true;
        if (logger.isInfoEnabled())
            logger.info("loading pdf fonts");

        // tell the engine where the fonts are
        java.util.Iterator names;
        try {
            // if using Windows, look in the Windows Fonts directory
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
                // Candidate directories are tried in order; ones that do not exist are skipped.
                for (int i = 0; i < windowsFontDirs.length; ++i) {
                    String dir = windowsFontDirs[i] + "/Fonts";
                    if (new File(dir).exists()) {
                        FontRegistry.registerDirectory(dir);
                        // stop once more than 30 fonts are registered
                        if (FontRegistry.getRegisteredFonts().size() > 30)
                            break;
                    }
                }
            }
            // otherwise let the registry look in the default font directories
            else {
                // Non-Windows systems rely on the registry's own default directories.
                FontRegistry.registerDirectories();
            }
        }
        catch (Exception e) {
        }

        // any font files the used wants to throw into the mix
        String fontFiles = LocaleUtil.getProperty("font.files");
        // "font.files" is a ';'-separated list of file paths. Only each file's directory is
        // registered, e.g. "c:/f/a.ttf;b.ttf" registers "c:/f" and skips "b.ttf", which has no
        // separator.
        if (fontFiles != null && fontFiles.length() > 0) {
            StringTokenizer fileList = new StringTokenizer(fontFiles, ";");
            while (fileList.hasMoreTokens()) {
                String file = fileList.nextToken();
                int split = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
                if (split == -1)
                    continue;
                File fontDir = new File(file.substring(0, split));
                logger.debug("scanning files in " + fontDir.getAbsolutePath());
                FontRegistry.registerDirectory(fontDir.getAbsolutePath());
            }
        }

        // give a warning if less than 15 fonts are loaded
        String[] fontList = new String[FontRegistry.getRegisteredFonts().size()];
        if (fontList.length < 15) {
            logger.warn("You only have " + fontList.length + " fonts loaded. This will limit what fonts can be displayed in a pdf file.");
            String sect = LocaleUtil.getProperty("line.break");
            // With internal line breaking, too few fonts also triggers an error and a stderr
            // message.
            if (sect != null && sect.equals("internal")) {
                logger.error("You only have " + fontList.length + " fonts loaded. This will cause internal line breaks to be incorrect.");
                System.err.println("You only have " + fontList.length + " fonts loaded. This will cause internal line breaks to be incorrect.");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("These fonts were registered at the FontFactory");
            int i = 0;
            for (names = FontRegistry.getRegisteredFonts().iterator(); names.hasNext(); ++i)
                fontList[i] = (String) names.next();
            Arrays.sort(fontList);
            for (i = 0; i < fontList.length; ++i)
                logger.debug(fontList[i]);
        }
        if (logger.isInfoEnabled())
            logger.info(FontRegistry.getRegisteredFonts().size() + " fonts loaded");
    }

    /** {@inheritDoc} */
    public int getReportType() {
        return TYP_PDF;
    }

    /** {@inheritDoc} */
    public void setFontLevel(int fontLevel) {
        // Any int is stored; only FONT_INTERNAL changes behaviour in loadFonts and adjustFontName.
        this.fontLevel = fontLevel;
        loadFonts(this.fontLevel);
    }

    /** {@inheritDoc} */
    public int getFontLevel() {
        return fontLevel;
    }

    /** {@inheritDoc} */
    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    /** {@inheritDoc} */
    public int getCompressionLevel() {
        return compressionLevel;
    }

    /** {@inheritDoc} */
    public void setOwnerPassword(String ownerPassword) {
        this.ownerPassword = ownerPassword;
    }

    /** {@inheritDoc} */
    public String getOwnerPassword() {
        return ownerPassword;
    }

    /** {@inheritDoc} */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /** {@inheritDoc} */
    public String getUserPassword() {
        return userPassword;
    }

    /** {@inheritDoc} */
    public void setSecurity(int security) {
        // Only the low 8 bits may be set, so 0..255 (up to ALLOW_ALL) is accepted; negatives are
        // rejected.
        if ((security & ~0xff) != 0)
            throw new IllegalArgumentException("Illegal value for security = " + security);
        this.security = security;
    }

    /** {@inheritDoc} */
    public int getSecurity() {
        return security;
    }

    /** {@inheritDoc} */
    public void setKeyLength(int keyLength) {
        // Any value other than 40 or 128 throws and leaves the key length unchanged.
        if (keyLength != 40 && keyLength != 128)
            throw new IllegalArgumentException("Key must be either 40 or 128");
        this.keyLength = keyLength;
    }

    /** {@inheritDoc} */
    public int getKeyLength() {
        return keyLength;
    }

    /**
     * Returns the font name to use in the pdf for a font of the document model.
     * For FONT_INTERNAL this is one of the pdf built-in font names, else the font's own name.
     * @param model the document model we are working with
     * @param fontIndex the internal number of the font
     * @return the font name to use.
     */
    protected String adjustFontName(DocumentModel model, int fontIndex) {
        FontInfo font = model.getFont(fontIndex);
        // Only FONT_INTERNAL maps to built-in names; other levels use the font's own display name.
        if (fontLevel != FONT_INTERNAL)
            return font.getDisplayName();
        else {
            // translate the font family to an iText internal font name
            String internalName;
            switch (font.getFamily()) {
                case 6:
                    internalName = "Times-Roman";
                    break;
                case 3:
                    internalName = "Courier";
                    break;
                // Every family besides the two listed falls back to Helvetica.
                default:
                    internalName = "Helvetica";
                    break;
            }

            // unless of course they told us they wanted symbol/dings, in which case we go all the way
            if (font.getCharset() == 2) {
               // The name comparison ignores case, so "SYMBOL" and "Symbol" both map to Symbol.
               if (font.getDisplayName().compareToIgnoreCase("symbol") == 0)
                    internalName = "Symbol";
               else
                    internalName = "ZapfDingbats";
            }

            // map the Asian codepages to iText's built-in CJK fonts
            if (asianSupport) {
                switch (font.getCodepage()) {
                    case 932:
                        internalName = "HeiseiKakuGo-W5";
                        break;
                    case 950:
                        internalName = "MHei-Medium";
                        break;
                    case 949:
                        internalName = "HYGoThic-Medium";
                        break;
                    case 936:
                        internalName = "STSong-Light";
                        break;
                }
            }

            return internalName;
        }
    }

    /**
     * Each entry gets "/Fonts" appended in loadFonts.
     */
    private static String[] windowsFontDirs = {"c:/windows", "c:/winnt", "d:/windows", "d:/winnt"};

}
