package net.evsavo.xmlreport;

/**
 * Runs a report template against the Datasource, creating a report in PDF format.
 * 
 */
public interface ProcessPdfAPI extends ProcessReportAPI
	{
   /** Constant for use in setFontLevel(): Text ignores the font in the template
    *  and uses whatever is appropriate for that specific character.
    */
   public static final int FONT_INTERNAL = 0;
   /** Constant for use in setFontLevel(): Text uses the font in
    *  the template - NOT embedded in the file.
    */
   public static final int FONT_NO_EMBED = 1;
   /** Constant for use in setFontLevel(): Text uses the font in
    *  the template - embedded in the file.
    */
   public static final int FONT_EMBEDED = 2;

   /** Constant for use in setCompressionLevel(): do not compress the report.
    */
   public static final int COMP_NONE = 0;
   /** Constant for use in setCompressionLevel(): provide minimal compression of the report
    *  (fastest processing).
    */
   public static final int COMP_FAST = 1;
   /** Constant for use in setCompressionLevel(): provide maximum compression of the report.
    *  This can take longer.
    */
   public static final int COMP_MAX = 2;

   /** Constant for use in setSecurity: nothing allowed.
    */
   public static final int ALLOW_NONE = 0;
   /** Constant for use in setSecurity: assembly of document allowed.
    */
   public static final int ALLOW_ASSEMBLY = 1;
   /** Constant for use in setSecurity: allow copying of text.
    */
   public static final int ALLOW_COPY = 2;
   /** Constant for use in setSecurity: allow lower quality printing.
    */
   public static final int ALLOW_DEGRADED_PRINTING = 4;
   /** Constant for use in setSecurity: allow form filling.
    */
   public static final int ALLOW_FILL_IN = 8;
   /** Constant for use in setSecurity: allows annotations to be added to document.
    */
   public static final int ALLOW_MOD_ANNOTATIONS = 16;
   /** Constant for use in setSecurity: allows modifications to the document contents.
    */
   public static final int ALLOW_MOD_CONTENTS = 32;
   /** Constant for use in setSecurity: allows top quality printing.
    */
   public static final int ALLOW_PRINTING = 64;
   /** Constant for use in setSecurity: allows screen readers to read document.
    */
   public static final int ALLOW_SCREEN_READERS = 128;
   /** Constant for use in setSecurity: allows everything
    */
   public static final int ALLOW_ALL = 255;
   /** Constant for use in setPdfVersion.
    */
   public static final String VERSION_1_2 = "1.2";
   /** Constant for use in setPdfVersion.
    */
   public static final String VERSION_1_3 = "1.3";
   /** Constant for use in setPdfVersion.
    */
   public static final String VERSION_1_4 = "1.4";
   /** Constant for use in setPdfVersion.
    */
   public static final String VERSION_1_5 = "1.5";
   /** Constant for use in setPdfVersion.
    */
   public static final String VERSION_1_6 = "1.6";
   /** Constant for use in setPdfVersion.
    */
   public static final String VERSION_1_7 = "1.7";

	/**
	 * Returns the report type being run (REPORT_PDF, REPORT_TEXT, REPORT_RTF, REPORT_DOCX, REPORT_HTML,...).
	 */
	public int getReportType();

   /** Determines if/how we define/embed fonts. See <code>FONT_...</code> constants.
    *  Default is FONT_EMBEDED. If you have lots of fonts, embedding them may slow
    *  file creation.
    */
   public void setFontLevel(int level);

   /** Determines if/how we define/embed fonts. See <code>FONT_...</code> constants.
    */
   public int getFontLevel();

   /** Determines how the streams are compressed internally. See <code>COMP_*</code>
    *  constants.
    */
   public void setCompressionLevel(int level);

   /** Determines how the streams are compressed internally - returns one of
    * <code>COMP_*</code> constants.
    */
   public int getCompressionLevel();

   /** Sets the 'owner' password security in the PDF file.
    */
   public void setOwnerPassword(String password);

   /** Gets the 'owner' password security in the PDF file.
    */
   public String getOwnerPassword();

   /** Sets the 'user' password security in the PDF file.
    */
   public void setUserPassword(String password);

   /** Gets the 'user' password security in the PDF file.
    */
   public String getUserPassword();

   /** Sets the security in the PDF file. This setting determines what the user can/can't
    *  do with the pdf file. See the ALLOW_* constants for the allowable bits that can be set.
    *  Default is ALLOW_ALL.
    */
   public void setSecurity(int mode);

   /** Gets the security in the PDF file.
    */
   public int getSecurity();

   /** Sets the key length in bits for encoding (either 40 or 128 bit).
    */
   public void setKeyLength(int len);

   /** Gets the key length in bits for encoding (40 or 128 bit).
    */
   public int getKeyLength();

   /** Returns true if this will be a PDF/A compliant file.
    */
   public boolean isPdfA();

   /** If set to true, we will generate a PDF/A compliant file.
    */
   public void setPdfA(boolean pdfaMode);

   /** Returns the version of the output PDF file that will be generated (e.g. "1.4",
    *  "1.5", ...).
    */
   public String getPdfVersion();

   /** Set the PDF Version that the file will output.
    */
   public void setPdfVersion(String version);

	}
