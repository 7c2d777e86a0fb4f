package net.evsavo.xmlreport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.evsavo.env.DataConnectionException;
import net.evsavo.env.iText.iTextSystemWrapper;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * Accelerate processing of a template with Evsavo PdfEngine. Pdf specific
 * methods in here, generic ones are in the base class.
 */
public class ProcessPdf extends ProcessReport implements ProcessPdfAPI {

    /**
     * loadFonts skips FONT_INTERNAL, so only the other two levels register system fonts.
     */
    private int fontLevel = FONT_EMBEDED; // if and how to do fonts.
    private int compressionLevel = COMP_FAST;// how much compression to do.
    private boolean pdfA = false;

    /**
     * Used only to log the iText version, once per VM.
     */
    private iTextSystemWrapper wrapper = new iTextSystemWrapper(); // used to report the iText version.
    
    /**
     * Both passwords default to "". The setters accept null.
     */
    private String ownerPassword =  "" ; // password to do anything to the pdf file.
    private String userPassword = ""; // password required to view the pdf.
    /**
     * Only 40 and 128 pass setKeyLength.
     */
    private int keyLength =  128; // bit key size.
    /**
     * A bit mask built from the ALLOW_* constants. setSecurity rejects bits outside ALLOW_ALL.
     */
    private int security = ALLOW_ALL;  // what's allowed
    
    private boolean asianSupport = true;

    /** pdf version (default 1.4) */
    private String pdfVersion = VERSION_1_4;
    
    /**
     * Static and written only inside the synchronized static loadFonts, so fonts are registered at
     * most once per VM.
     */
    private static boolean fontsLoaded = false; // set to true when we call loadFonts
    /**
     * Static, so the version is logged by the first engine constructed and not again.
     */
    private static boolean itextVersionLogged = false; // set to true when we log what release of itext we are running.
    private static Logger log = Logger.getLogger(ProcessPdf.class);
    /**
     * Searched in this order, each with "/Fonts" appended. The search stops early once more than
     * 30 fonts are registered.
     */
    private static String[] windowsFontDirs = new String[]{"c:/windows", "c:/winnt", "d:/windows", "d:/winnt"}; // place to look on windows boxes

    /**
     * CONSTRUCTOR:
     * Initialize the process.
     * 
     * @param template
     *                stream to read the template file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end.
     * @throws LicenseException
     */
    public ProcessPdf(InputStream template) throws LicenseException, SetupException {
        super(template);
        
        loadProperties();
    }

    /**
     * CONSTRUCTOR:
     * Initialize the process.
     * 
     * @param template
     *                stream to read the template file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end.
     * @param outputStream
     *                stream to send output to. This should be opened and closed
     *                after the run.
     * @throws LicenseException
     */
    public ProcessPdf(InputStream template, OutputStream outputStream) throws LicenseException, SetupException {
        super(template, outputStream);
        
        loadProperties();
    }

    /**
     * CONSTRUCTOR:
     * Initialize the process.
     * 
     * @param template
     *                stream to read the template file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end.
     * @param datasourceStream
     *                stream to read the datasource file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end, null if no separate data source
     *                file.
     * @param outputStream
     *                stream to send output to. This should be opened and closed
     *                after the run.
     * @throws DataConnectionException
     * @throws LicenseException
     */
    public ProcessPdf(InputStream template, InputStream datasourceStream, OutputStream outputStream) throws DataConnectionException, LicenseException, SetupException {
        super(template, datasourceStream, outputStream);

        loadProperties();
        }

    /**
     * create a duplicate of this fully initialized engine. It can now have a new
     * inputstream set and processed with the same template/datasource. Used to
     * efficiently process repeat processing on the same template and
     * datasource.
     * 
     * @param outputStream new output stream. It should be unique to this instance.
     * @throws AlreadyProcessedException
     * if this method is called after the process() method is called i.e.
     *         this is only valid before process is called.
     * @throws LicenseException
     * Cannot init with this jar
     */
    private ProcessPdf(ProcessPdf orig, OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        // Copies only the listed PDF settings. loadProperties is not run, and fonts are already
        // loaded for the VM.
        super(orig, outputStream);

        this.fontLevel = orig.fontLevel;
        this.compressionLevel = orig.compressionLevel;
        this.ownerPassword = orig.ownerPassword;
        this.userPassword = orig.userPassword;
        this.keyLength = orig.keyLength;
        this.security = orig.security;
        this.pdfA = orig.pdfA;
        this.pdfVersion = orig.pdfVersion;
        this.asianSupport = orig.asianSupport;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessReportAPIBase#duplicate(java.io.OutputStream)
	 */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessPdf(this, outputStream);
    }

	/**
	 * read from properties files those that should be pulled from there.
	 * Note that these may be over-ridden later by code. 
	 */
	private void loadProperties() {

        try {
    		// setFontLevel loads fonts immediately, before the other properties are read.
    		setFontLevel(Integer.parseInt(EvsavoReports.getProperty("pdf.font_level", Integer.toString(fontLevel))));
    		setCompressionLevel(Integer.parseInt(EvsavoReports.getProperty("pdf.compression_level", Integer.toString(compressionLevel))));
    		// Compared case-insensitively with "on". Any other value leaves pdfA unchanged; this
    		// method never sets it to false.
    		if (EvsavoReports.getProperty("pdf.PDF_A", "off").toLowerCase().equals("on")) {
    			pdfA = true;
    		}
    		ownerPassword = EvsavoReports.getProperty("pdf.owner_password", ownerPassword);
    		userPassword = EvsavoReports.getProperty("pdf.user_password", userPassword);
    		String sec = EvsavoReports.getProperty("pdf.security", Integer.toString(security));
            // The prefix must be lowercase "0x". For example, "0xFF" gives 255 and "255" gives
            // 255, but "0XFF" reaches parseInt and throws NumberFormatException.
            if (sec.startsWith("0x"))
            	security = Integer.parseInt(sec.substring(2), 16);
            else
            	security = Integer.parseInt(sec);
    		// Any value other than 40 or 128 makes setKeyLength throw, which aborts construction.
    		setKeyLength(Integer.parseInt(EvsavoReports.getProperty("pdf.key_length", Integer.toString(keyLength))));

    		String asian = EvsavoReports.getProperty("asian.support", "true");
    		// Only "false", in any case, turns Asian support off. Every other value keeps the
    		// default of true.
    		if (asian != null && asian.toLowerCase().equals("false"))
    			asianSupport = false;
    		
    		if (itextVersionLogged == false) {
    			itextVersionLogged = true;
    			log.info("iText version: " + wrapper.getVersion());
    		}

    		// A no-op when fonts were already loaded, including by the setFontLevel call above.
    		loadFonts(fontLevel);
		} catch (NoClassDefFoundError ex) {
			// The error is logged with the current class path to help find a missing iText jar,
			// then rethrown so construction fails.
			synchronized (this) {
				String err = EvsavoReports.getResource("error.itext",
						System.getProperty("java.class.path"));
				log.fatal(err, ex);
				System.err.println(err);
			}
			throw ex;
		}
	}

	/**
	 * Perform as much as possible once per VM restart, loading lists of fonts for
	 * the current OS.
	 */
	static public synchronized void loadFonts(int fontLevel) {
	  // FONT_INTERNAL returns without setting the flag, so a later call with another level still
	  // loads fonts. The flag is set before any work, so a failed load is never retried.
	  if (fontLevel == FONT_INTERNAL || fontsLoaded)
		  return;
	  
	  fontsLoaded = true;
	  
		if (log.isInfoEnabled())
			log.info("loading pdf fonts");

		// look for the font files in the system font directories
		    try {
		        // Windows is detected by "windows" appearing anywhere in os.name, ignoring case.
		        if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
		            for (int i = 0; i < windowsFontDirs.length; i++) {
		                String dir = windowsFontDirs[i] + "/Fonts";
		                if (new File(dir).exists()) {
						    iTextSystemWrapper.registerFontDirectory(dir);
		                    // If c:/windows/Fonts alone yields, say, 200 fonts, the remaining
		                    // directories are never scanned.
		                    if (iTextSystemWrapper.getRegisteredFonts().size() > 30)
		                        break;
		                }
		            }
		        } else {
				    // Registers iText's default font directories for non-Windows systems.
				    iTextSystemWrapper.registerFontDirectories();
		        }
		    } catch (Exception ex1) {
		    	// if we can't load fonts - this is not a fatal error, it may just be missing normal font directory or we may have other font locations set.
		    }
            
			// get list of other possible directories
			String fontFiles = EvsavoReports.getProperty("font.files");
            // font.files is a semicolon-separated list of file paths. Only each path's directory
            // is used, and the whole directory is registered. For example,
            // "fonts/a.ttf;fonts/b.ttf" registers "fonts" twice.
            if (fontFiles != null && fontFiles.length() > 0) {
            	StringTokenizer st = new StringTokenizer(fontFiles, ";");
            	while (st.hasMoreTokens()) {
            		String name = st.nextToken();
                    int ix = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            		// Entries with no slash or backslash have no directory part and are skipped.
            		if (ix == -1)
            			continue;
            		File dir = new File(name.substring(0, ix));
            		log.debug("scanning files in " + dir.getAbsolutePath());
    			    iTextSystemWrapper.registerFontDirectory(dir.getAbsolutePath());
            	}
            }
            
            // Sized to the current font count. It is only filled when debug logging is on.
            String[] dd = new String[iTextSystemWrapper.getRegisteredFonts().size()];
            // With fewer than 15 fonts a warning is logged. It becomes an error as well when
            // line.break is "internal".
            if (dd.length < 15) {
            	log.warn("You only have " + dd.length + " fonts loaded. This will limit what fonts can be displayed in a pdf file.");
    			String lineBreak = EvsavoReports.getProperty("line.break");
    			if (lineBreak != null && lineBreak.equals("internal")) {
    				log.error("You only have " + dd.length + " fonts loaded. This will cause internal line breaks to be incorrect.");
    				System.err.println("You only have " + dd.length +
    						" fonts loaded. This will cause internal line breaks to be incorrect.");
    			}
            }

			if (log.isDebugEnabled()) {
				log.debug("These fonts were registered at the FontFactory");
		      int i = 0;
	          // Fills dd in iteration order. This relies on the count not changing since dd was
	          // sized, which holds because this method is synchronized.
	          Iterator itt = iTextSystemWrapper.getRegisteredFonts().iterator();
	          while (itt.hasNext()) {
	              dd[i] = (String)itt.next();
	              i++;
	          }
	          Arrays.sort(dd);
				for (i = 0; i < dd.length; i++) {
					log.debug(dd[i]);
				}
			}
			
			if (log.isInfoEnabled())
				log.info(iTextSystemWrapper.getRegisteredFonts().size() + " fonts loaded");
	}

    /**
     * Return the type of report this is.
     * @see net.evsavo.xmlreport.ProcessReportAPI#getReportType
     * @return TYP_PDF
     */
    @Override
    public int getReportType() {
        return TYP_PDF;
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
     * True for page based reports (e.g. RTF or PDF) as opposed to line based
     * reports.
     * 
     * @return true if page based (e.g. PDF or RTF) report
     */
    @Override
    public boolean isPageBasedReport() {
        return true;
    }

    /**
     * Set the level of font support we will do in the processed document.
     * See FONT_EMBEDED, FONT_NO_EMBED and FONT_INTERNAL.
     *
     * Default is set from the xmlreport.properties files if available
     *
     * This also loads the fonts if not done yet.
     *
     * @param fontLevel font levels
     */
    @Override
    public void setFontLevel(int fontLevel) {
        // Every call goes to loadFonts, but only the first call that uses a non-internal level
        // does any work.
        this.fontLevel = fontLevel;

        loadFonts(this.fontLevel);
    }

    /** 
     * Return the type of font support we will do in the processed document.
     * See FONT_EMBEDED, FONT_NO_EMBED and FONT_INTERNAL.
     * 
     * @return font levels
     */
    @Override
    public int getFontLevel() {
        return fontLevel;
    }

    /**
     * Set the level of compression we will do in the processed document. See
     * COMP_NONE, COMP_FAST and COMP_MAX. Default
     * is set from the xmlreport.properties files if available.
     *
     * @param compressionLevel
     */
    @Override
    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    /**
     * Return the level of compression we will do in the processed document. See
     * COMP_NONE, COMP_FAST and COMP_MAX.
     *
     * @return compression level
     */
    @Override
    public int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * Set the owner password.
     *
     * @param ownerPassword password (or null)
     */
    @Override
    public void setOwnerPassword(String ownerPassword) {
        this.ownerPassword = ownerPassword;
    }

    /**
     * Return the owner password. Default is set
     * from the xmlreport.properties files if available.
     *
     * @return owner password (or null)
     */
    @Override
    public String getOwnerPassword() {
        return ownerPassword;
    }

    /**
     * Set the user password.
     * 
     * @param userPassword
     */
    @Override
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /**
     * Return the user password. Default is set
     * from the xmlreport.properties files if available.
     *
     * @return user password
     */
    @Override
    public String getUserPassword() {
        return userPassword;
    }

    /**
     * Set allowed operations without needing owner password. Valid values are
     * ALLOW_ASSEMBLY (allow document assembly), ALLOW_COPY (allow data copying),
     * ALLOW_DEGRADED_PRINTING (allow low res printing only), ALLOW_FILL_IN (allow form filling),
     * ALLOW_MOD_ANNOTATIONS (allow commenting or form filling), ALLOW_MOD_CONTENTS (allow
     * changes to file), ALLOW_PRINTING (allow printing) and ALLOW_SCREEN_READERS
     * (allow screen readers).
     *
     * @param security
     */
    @Override
    public void setSecurity(int security) {
        // ALLOW_ALL is 255, so 256 or any negative value throws, while 0, which allows nothing, is
        // accepted.
        if ((security & (~ ALLOW_ALL)) != 0)
            throw new IllegalArgumentException("Illegal value for security = " + security);

        this.security = security;
    }

    /**
     * Return allowed operations without needing owner password. Valid values
     * are ALLOW_ASSEMBLY (allow document assembly), ALLOW_COPY (allow
     * data copying), ALLOW_DEGRADED_PRINTING (allow low res printing only),
     * ALLOW_FILL_IN (allow form filling), ALLOW_MOD_ANNOTATIONS (allow commenting
     * or form filling), ALLOW_MOD_CONTENTS (allow changes to file), ALLOW_PRINTING
     * (allow printing) and ALLOW_SCREEN_READERS (allow screen readers).
     * Default is set from the xmlreport.properties files if available.
     *
     * @return allowed operations
     */
    @Override
    public int getSecurity() {
        return security;
    }

    /**
     * This is the bit length (only 40 and 128 are valid). The
     * default is 128.
     * Default is set from the xmlreport.properties files if available.
     *
     * @param keyLength
     */
    @Override
    public void setKeyLength(int keyLength) {
    	// Property values pass through here too, so a bad pdf.key_length makes construction throw.
    	if (keyLength != 40 && keyLength != 128)
    		throw new IllegalArgumentException("Key must be either 40 or 128");
        this.keyLength = keyLength;
    }

    /**
     * Get the bit length. Only 40 and 128 are valid. The default is
     * 128. Default is set from the xmlreport.properties
     * files if available.
     *
     * @return bit length
     */
    @Override
    public int getKeyLength() {
        return keyLength;
    }
    
    /**
	 * Determines whether the resulting PDF file will be a PDFA file. The
	 * default is for this to be false. Default is set from the xmlreport.properties 
	 * files if available.
	 */
	@Override
	public boolean isPdfA() {
		return pdfA;
	}

    /**
	 * Sets whether a PDFA file should be created or not. The default is for
	 * this to be false.
	 */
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
}
