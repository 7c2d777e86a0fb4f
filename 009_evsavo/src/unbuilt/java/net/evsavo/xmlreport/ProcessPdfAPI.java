package net.evsavo.xmlreport;

/**
 * Interface definition for processing an PDF template.
 */
public interface ProcessPdfAPI extends ProcessReportAPI {
    /** FONT_INTERNAL: Use only the internal fonts; no fonts are loaded.
     FONT_NO_EMBED: Load the fonts at startup, but do not embed the font in the PDF. These fonts must be available
     on the computers that the PDF is being viewed on. FONT_EMBEDED: Load the fonts at startup and embed the font
     in the PDF.  */
    public static final int FONT_INTERNAL   = 0;
    /**
     * Fonts are loaded but not embedded, so the viewer's machine must have them.
     */
    public static final int FONT_NO_EMBED   = 1;
    /**
     * The default font level. Fonts are loaded and embedded. Like FONT_NO_EMBED, any level other
     * than FONT_INTERNAL (0) makes ProcessPdf.loadFonts scan the font directories. FONT_INTERNAL
     * skips loading entirely.
     */
    public static final int FONT_EMBEDED    = 2;

    /** the different compression levels.
     COMP_NONE: No compression.
     COMP_FAST: Medium compression.
     COMP_MAX: Maximum compression.*/
    public static final int COMP_NONE  = 0;
    /**
     * The default compression level. ProcessPdf.setCompressionLevel does not range-check, so
     * values outside 0 to 2 are stored as given.
     */
    public static final int COMP_FAST  = 1;
    /**
     * The highest of the three levels.
     */
    public static final int COMP_MAX   = 2;

    /** Security: the document can be assembled. */
    public static final int ALLOW_ASSEMBLY              = 1;
    /** Security: the document can be copied. */
    public static final int ALLOW_COPY                  = 2;
    /** Security: the document can be printed in degraded mode. */
    public static final int ALLOW_DEGRADED_PRINTING     = 4;
    /** Security: form fill in is enabled. */
    public static final int ALLOW_FILL_IN               = 8;
    /** Security: the comments and fill in can be modified. */
    public static final int ALLOW_MOD_ANNOTATIONS       = 16;
    /** Security: the document can be modified. */
    public static final int ALLOW_MOD_CONTENTS          = 32;
    /** Security: the document can be printed. */
    public static final int ALLOW_PRINTING              = 64;
    /** Security: can screen readers (for the disabled) read the document. */
    public static final int ALLOW_SCREEN_READERS        = 128;
    /** Security: everything is allowed.  */
    public static final int ALLOW_ALL                   = 255;

    /** constant for the pdf version property. */
    public static final String VERSION_1_2             = "1.2";
    /** constant for the pdf version property. */
    public static final String VERSION_1_3             = "1.3";
    /** constant for the pdf version property. */
    public static final String VERSION_1_4             = "1.4";
    /** constant for the pdf version property. */
    public static final String VERSION_1_5             = "1.5";
    /** constant for the pdf version property. */
    public static final String VERSION_1_6             = "1.6";
    /** constant for the pdf version property. */
    public static final String VERSION_1_7             = "1.7";

    /**
     * The type of file we read in. Will be the same type as the file being generated (the report passed into
     * the constructor).
     * @return PDF (2) or HTML (3)
     */
    @Override
    public int getReportType();

    /**
     * Options: FONT_INTERNAL, FONT_NO_EMBED and FONT_EMBEDED.
     * DEFAULT: FONT_EMBEDED.
     */
    public void setFontLevel(int fontLevel);

    /** Options: FONT_INTERNAL, FONT_NO_EMBED and FONT_EMBEDED.  */
    public int getFontLevel();

    /**
     * Options: COMP_NONE, COMP_FAST and COMP_MAX
     * DEFAULT: COMP_FAST.
     */
    public void setCompressionLevel(int level);

    /** Options: COMP_NONE, COMP_FAST and COMP_MAX  */
    public int getCompressionLevel();

    /**
     * The password to they owner of the document. Null/blank string to not set one.
     * DEFAULT: "" (no password).
     */
    public void setOwnerPassword(String password);

    /** Null/blank string if none.  */
    public String getOwnerPassword();

    /**
     * The password to the user of the document.
     * DEFAULT: "" (no password).
     */
    public void setUserPassword(String password);

    /** Null/blank string if none.  */
    public String getUserPassword();

    /**
     * The security to apply to the document (what the user can do). You can OR levels together - by default
     * they are all allowed.
     * DEFAULT: ALLOW_ALL.
     * @param security the bits turned on are the allowed features.
     */
    public void setSecurity(int security);

    /** the bits turned on are the allowed features.  */
    public int getSecurity();

    /**
     * The key length (in bits) of encryption keys being used. Either 40 or 128.
     * DEFAULT: 128.
     */
    public void setKeyLength(int keyLength);

    /** the key length (in bits) of encryption keys being used. Either 40 or 128.  */
    public int getKeyLength();

    /** generates PDF/A (ISO 19005-1:2005).  */
    public boolean isPdfA();

    /** generates PDF/A (ISO 19005-1:2005). */
    public void setPdfA(boolean pdfA);

    /**
     * The version of PDF to generate. It must be one of: "1.2", "1.3", "1.4" (DEFAULT), "1.5",
     * "1.6" or "1.7" or may be null (same as 1.4).
     */
    public String getPdfVersion();

    /**
     * The version of PDF to generate. It must be one of: "1.2", "1.3", "1.4" (DEFAULT), "1.5",
     * "1.6" or "1.7" or may be null (same as 1.4).
     */
    public void setPdfVersion(String sVersion);
}
