package net.evsavo.xmlreport;

/**
 * The user-callable point of running a report to Pdf.<br>
 * <p>
 * For details on each method, see the ProcessPdfAPI interface docs.
 */
public interface ProcessPdfAPI extends ProcessReportAPI {
  /** {@value #FONT_INTERNAL}. Do not embed any fonts, rather use font names which are built into pdf. */
    public static final int FONT_INTERNAL = 0;
  /** {@value #FONT_NO_EMBED}. Do not embed the fonts. */
    public static final int FONT_NO_EMBED = 1;
  /** {@value #FONT_EMBEDED}. Embed the font into the Pdf. This is the DEFAULT.*/
    public static final int FONT_EMBEDED  = 2;

  /** {@value #COMP_NONE}. Do not compress the pdf file. */
    public static final int COMP_NONE = 0;
  /** {@value #COMP_FAST}. Compress the file fast. This is the DEFAULT. */
    public static final int COMP_FAST = 1;
  /** {@value #COMP_MAX}. Compress the file max. */
    public static final int COMP_MAX  = 2;

  /** {@value #ALLOW_ASSEMBLY}. Allow the user to assemble the document. */
    public static final int ALLOW_ASSEMBLY = 1;
  /** {@value #ALLOW_COPY}. Allow the user to copy and extract text and graphics from the document. */
    public static final int ALLOW_COPY = 2;
  /** {@value #ALLOW_DEGRADED_PRINTING}. Allow degraded printing. */
    public static final int ALLOW_DEGRADED_PRINTING = 4;
  /** {@value #ALLOW_FILL_IN}. Allow a user to fill in data on existing fields in the document. */
    public static final int ALLOW_FILL_IN = 8;
  /** {@value #ALLOW_MOD_ANNOTATIONS}. Allow a user to add or modify annotations. */
    public static final int ALLOW_MOD_ANNOTATIONS = 16;
  /** {@value #ALLOW_MOD_CONTENTS}. Allow a user to modify the contents of the document. */
    public static final int ALLOW_MOD_CONTENTS = 32;
  /** {@value #ALLOW_PRINTING}. Allow the document to be printed. */
    public static final int ALLOW_PRINTING = 64;
  /** {@value #ALLOW_SCREEN_READERS}. Allow screen readers to see the document. */
    public static final int ALLOW_SCREEN_READERS = 128;
  /** {@value #ALLOW_ALL}. ALLOW_ASSEMBLY | ALLOW_COPY | ALLOW_DEGRADED_PRINTING | ALLOW_FILL_IN
   *            | ALLOW_MOD_ANNOTATIONS | ALLOW_MOD_CONTENTS | ALLOW_PRINTING | ALLOW_SCREEN_READERS. */
    public static final int ALLOW_ALL = 255;

    /**
     * Used for (all formats) determining what type of report we using.
     * @return TYP_PDF.
     */
    public int getReportType();

    /**
     * Set how the fonts are saved (incl embedded).
     * @param fontLevel  {@link #FONT_INTERNAL}, {@link #FONT_NO_EMBED} or {@link #FONT_EMBEDED}.
     */
    public void setFontLevel(int fontLevel);

    /** @return the font level. */
    public int getFontLevel();

    /**
     * Set the compression level for the resulting PDF file.
     * @param compressionLevel  COMP_FAST, COMP_MAX or COMP_NONE.
     */
    public void setCompressionLevel(int compressionLevel);

    /**
     * Get the compression level for the resulting PDF file.
     * @return the compression level
     */
    public int getCompressionLevel();

    /**
     * Set the PDF document owner password.
     * If a standard password (either user or owner) is not set, the default for both user and owner is the empty string.
     *
     * @param ownerPassword  New password for PDF document.
     */
    public void setOwnerPassword(String ownerPassword);

    /**
     * Get the PDF document owner password.
     *
     * @return password.
     */
    public String getOwnerPassword();

    /**
     * Set the PDF document user password.
     * If a standard password (either user or owner) is not set, the default for both user and owner is the empty string.
     *
     * @param userPassword  New password for PDF document.
     */
    public void setUserPassword(String userPassword);

    /**
     * Get the PDF document user password.
     *
     * @return password.
     */
    public String getUserPassword();

    /**
     * Sets the permissions of the PDF document.
     * @param security Any or all of {@link #ALLOW_ALL}, {@link #ALLOW_ASSEMBLY}, {@link #ALLOW_COPY}, {@link #ALLOW_DEGRADED_PRINTING},
     * {@link #ALLOW_FILL_IN}, {@link #ALLOW_MOD_ANNOTATIONS}, {@link #ALLOW_MOD_CONTENTS}, {@link #ALLOW_PRINTING} and
     * {@link #ALLOW_SCREEN_READERS}.
     */
    public void setSecurity(int security);

    /** @return the permissions of the PDF document. */
    public int getSecurity();

    /**
     * Encryption key size for the Pdf file. Must be either 40 or 128.
     * @param keyLength Key size, either 40 or 128.
     */
    public void setKeyLength(int keyLength);

    /** @return the encryption key size. */
    public int getKeyLength();

}
