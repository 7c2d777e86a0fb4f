package net.evsavo.xmlreport;

/**
 * Report engine settings specific to PDF.
 */
public interface ProcessPdfAPI extends ProcessReportAPI {

    // FontLevel
    public static final int FONT_INTERNAL = 0; // don't bother trying to register any fonts.
    /**
     * 0 skips font registration entirely; 1 and 2 both trigger the one-time font load.
     */
    public static final int FONT_NO_EMBED = 1; // register fonts but do not embed.
    public static final int FONT_EMBEDED = 2; // register AND embed fonts
    
    // CompressionLevel
    public static final int COMP_NONE = 0; // none. larger files
    /**
     * setCompressionLevel does not check the value against these constants.
     */
    public static final int COMP_FAST = 1; // faster and larger file.
    public static final int COMP_MAX = 2; // slower and smaller file.

    // Permissions (these can be ored together)-------------------------------
    public static final int ALLOW_ASSEMBLY = 1; // allow document to be assembled.
    /**
     * Each permission is a single bit, so values can be ORed and tested with &.
     */
    public static final int ALLOW_COPY = 2; // allow data to be copied.
    public static final int ALLOW_DEGRADED_PRINTING = 4; // allow low resolution printing only
    public static final int ALLOW_FILL_IN = 8; // allow form filling (and signing)
    public static final int ALLOW_MOD_ANNOTATIONS = 16; // allow modifications in forms and comments (but not text)
    public static final int ALLOW_MOD_CONTENTS = 32; // allow modifications to document
    public static final int ALLOW_PRINTING = 64; // allow high res printing
    public static final int ALLOW_SCREEN_READERS = 128; // allow screen reading software to read in text for visually impaired.
    /**
     * Equals 255 (1+2+4+8+16+32+64+128). setSecurity rejects any bit outside this mask.
     */
    public static final int ALLOW_ALL = ALLOW_ASSEMBLY | ALLOW_COPY | ALLOW_DEGRADED_PRINTING |
                                        ALLOW_FILL_IN | ALLOW_MOD_ANNOTATIONS | ALLOW_MOD_CONTENTS |
                                        ALLOW_PRINTING | ALLOW_SCREEN_READERS; // allow all

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessReportAPI#getReportType()
	 */
    @Override
    public int getReportType();

    /**
     * Set the level of font support we will do in the processed document.
     * See FONT_EMBEDED, FONT_NO_EMBED and FONT_INTERNAL.
     *
     * Default is set from the xmlreport.properties files if available
     *
     * @param fontLevel font levels
     */
    public void setFontLevel(int fontLevel);

    /**
     * Return the type of font support we will do in the processed document.
     * See FONT_EMBEDED, FONT_NO_EMBED and FONT_INTERNAL.
     * 
     * @return font levels
     */
    public int getFontLevel();

    /**
     * Set the level of compression we will do in the processed document. See
     * COMP_NONE, COMP_FAST and COMP_MAX. Default
     * is set from the xmlreport.properties files if available.
     *
     * @param compressionLevel
     */
    public void setCompressionLevel(int compressionLevel);

    /**
     * Return the level of compression we will do in the processed document. See
     * COMP_NONE, COMP_FAST and COMP_MAX.
     *
     * @return compression level
     */
    public int getCompressionLevel();

    /**
     * Set the owner password.
     *
     * @param ownerPassword password (or null)
     */
    public void setOwnerPassword(String ownerPassword);

    /**
     * Return the owner password. Default is set
     * from the xmlreport.properties files if available.
     *
     * @return owner password (or null)
     */
    public String getOwnerPassword();

    /**
     * Set the user password.
     * 
     * @param userPassword
     */
    public void setUserPassword(String userPassword);

    /**
     * Return the user password. Default is set
     * from the xmlreport.properties files if available.
     *
     * @return user password
     * @see #setUserPassword
     */
    public String getUserPassword();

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
    public void setSecurity(int security);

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
    public int getSecurity();

    /**
     * This is the bit length (only 40 and 128 are valid). The
     * default is 128.
     * Default is set from the xmlreport.properties files if available.
     *
     * @param keyLength
     */
    public void setKeyLength(int keyLength);

    /**
     * Get the bit length. Only 40 and 128 are valid. The default is
     * 128. Default is set from the xmlreport.properties
     * files if available.
     *
     * @return bit length
     */
    public int getKeyLength();

    /**
	 * Determines whether the resulting PDF file will be a PDFA file. The
	 * default is for this to be false. Default is set from the xmlreport.properties 
	 * files if available.
	 */
	public boolean isPdfA();

	/**
	 * Sets whether a PDFA file should be created or not. The default is for
	 * this to be false.
	 */
	public void setPdfA(boolean pdfA);
	
}
