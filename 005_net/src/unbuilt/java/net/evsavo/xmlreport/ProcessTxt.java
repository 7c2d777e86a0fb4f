package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.LicenseException;

/**
 * Implements the methods in {@link ProcessReportAPIBase} for TXT output.
 */
public class ProcessTxt extends ProcessReport implements ProcessTxtAPI {
   private boolean useMargins = false;
   private boolean showHeaders = false;
   private boolean breakPage = false;

   /**
    * Default true, unlike the other flags. The txt.use_soft_eoln property can turn it off.
    */
   private boolean useSoftEoln = true;

   private String font = "Courier";
   /**
    * Stored as the size divided by 10. The default 24 makes getFontSize return 240, and
    * setFontSize(245) stores 24, so the last digit is lost.
    */
   private int fontSizeTens = 24;

   /**
    * Create an instance of ProcessTxt with a template.
    *
    * @param template data stream where the original template is.
    */
   public ProcessTxt(InputStream template) throws LicenseException, SetupException {
      super(template);
      // This runs after super(), so the field initializers have already run and do not reset the
      // property values.
      applyProperties();
   }

   /**
    * Create an instance of ProcessTxt with a template and report output.
    *
    * @param template data stream where the original template is.
    * @param report   where the final report should go to.
    */
   public ProcessTxt(InputStream template, OutputStream report) throws LicenseException, SetupException {
      super(template, report);
      applyProperties();
   }

   /**
    * Create an instance of ProcessTxt with a template, a colorized cache and report output.
    *
    * @param template       data stream where the original (raw) template is.
    * @param colorizedCache data stream where the colorized template is.
    * @param report         where the final report should go to.
    */
   public ProcessTxt(InputStream template, InputStream colorizedCache, OutputStream report)
         throws DataConnectionException, LicenseException, SetupException {
      super(template, colorizedCache, report);
      applyProperties();
   }

   /**
    * Copy constructor.
    */
   private ProcessTxt(ProcessTxt pr, OutputStream outstr) throws AlreadyProcessedException, LicenseException, SetupException {
      super(pr, outstr);
      // The copy takes these settings from the source. applyProperties is not run again.
      useMargins = pr.useMargins;
      showHeaders = pr.showHeaders;
      breakPage = pr.breakPage;
      useSoftEoln = pr.useSoftEoln;
      font = pr.font;
      fontSizeTens = pr.fontSizeTens;
   }

   /**
    * Creates a new, duplicate version of this report writing to the given output.
    */
   @Override
   public ProcessReportAPIBase duplicate(OutputStream output)
         throws AlreadyProcessedException, LicenseException, SetupException {
      return new ProcessTxt(this, output);
   }

   private void applyProperties() {
      setUseMargins(new Boolean(EvsavoReports.getProperty("txt.use_margins", new Boolean(useMargins).toString())).booleanValue());
      setShowHeaders(new Boolean(EvsavoReports.getProperty("txt.show_headers", new Boolean(showHeaders).toString())).booleanValue());
      setBreakPage(new Boolean(EvsavoReports.getProperty("txt.break_page", new Boolean(breakPage).toString())).booleanValue());
      setUseSoftEoln(new Boolean(EvsavoReports.getProperty("txt.use_soft_eoln", new Boolean(useSoftEoln).toString())).booleanValue());
      // On Windows the default becomes "Courier New" before the lookup, so txt.font_name still
      // overrides it on any system. Elsewhere the default stays "Courier".
      if (SystemWrapper.isWindows())
         font = "Courier New";
      font = EvsavoReports.getProperty("txt.font_name", font);
      // The value is in the same units as setFontSize: "240" stores 24. An empty value keeps the
      // default, and a non-numeric one throws NumberFormatException from the constructor.
      String val = EvsavoReports.getProperty("txt.font_size");
      if (val != null && val.length() > 0)
         fontSizeTens = Integer.parseInt(val) / 10;
   }

   /**
    * Returns the type of report we are processing.
    */
   @Override
   public int getReportType() {
      // TXT reports use type code 4.
      return 4;
   }

   /**
    * The TXT format cannot hold embedded data: throws if the mode asks for it.
    */
   public void setEmbededDataMode(int mode) {
      // Only bit 0x10 is checked. A mode without it is accepted, and nothing is stored.
      if ((mode & 0x10) != 0)
         throw new IllegalArgumentException("the TXT format does not support embedded data");
   }

   /**
    * If true then insert blank margins.
    */
   @Override
   public boolean isUseMargins() {
      return useMargins;
   }

   /**
    * If true then insert blank margins.
    */
   @Override
   public void setUseMargins(boolean useMargins) {
      this.useMargins = useMargins;
   }

   /**
    * If true then split lines at the soft end of line.
    */
   @Override
   public boolean isUseSoftEoln() {
      return useSoftEoln;
   }

   /**
    * If true then split lines at the soft end of line.
    */
   @Override
   public void setUseSoftEoln(boolean useSoftEoln) {
      this.useSoftEoln = useSoftEoln;
   }

   /**
    * If true, headers are shown.
    */
   @Override
   public boolean isShowHeaders() {
      return showHeaders;
   }

   /**
    * If true, headers are shown.
    */
   @Override
   public void setShowHeaders(boolean showHeaders) {
      this.showHeaders = showHeaders;
   }

   /**
    * If true, page breaks are written between pages.
    */
   @Override
   public boolean isBreakPage() {
      return breakPage;
   }

   /**
    * If true, page breaks are written between pages.
    */
   @Override
   public void setBreakPage(boolean breakPage) {
      this.breakPage = breakPage;
   }

   /**
    * The font name to use in the output document.
    */
   @Override
   public String getFont() {
      return font;
   }

   /**
    * The font name to use in the output document. The available fonts will depend on what is installed on
    * the system where the report is being generated from.
    */
   @Override
   public void setFont(String font) {
      this.font = font;
   }

   /**
    * The font size (*10) to use in the output document.
    */
   @Override
   public int getFontSize() {
      return fontSizeTens * 10;
   }

   /**
    * The font size (*10) to use in the output document.
    */
   @Override
   public void setFontSize(int font) {
      this.fontSizeTens = font / 10;
   }

   /**
    * Both arguments are ignored, so every font becomes the configured name.
    */
   protected String adjustFontName(DocHeader dh, int font) {
      return this.font;
   }

   /*
    * Always uses the configured font size, ignoring the given size.
    */
   @Override
   public int adjustFontSize(int size10) {
      // Returns fontSizeTens as stored, 24 for the default, not the value getFontSize reports.
      return fontSizeTens;
   }
}
