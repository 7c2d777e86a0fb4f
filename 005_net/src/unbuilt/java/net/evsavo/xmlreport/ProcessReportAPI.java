package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * This interface is the core system interface to the Report system. Additional methods and properties are in specific interfaces 
 * for each format.
 */
public interface ProcessReportAPI extends ProcessReportAPIBase {
    /**
     * Report type codes returned by getReportType: ProcessPdf gives 2, ProcessHtml 3, ProcessPptx
     * 10 and ProcessPrinter 11. Each engine's code must differ from every other's.
     */
    public static final int TYP_RTF = 1;
    public static final int TYP_PDF = 2;
    public static final int TYP_HTML = 3;
    public static final int TYP_TXT = 4;
    public static final int TYP_XLS = 5;
    public static final int TYP_EXCEL_ML = 6;
    public static final int TYP_WORD_ML = 7;
    public static final int TYP_DOCX = 8;
    public static final int TYP_XLSX = 9;
    public static final int TYP_PPTX = 10;
	/**
	 * For printer reports (reports handled by sending formatted output directly
	 * to a printer).
	 */
    public static final int TYP_PRINTER = 11;
	/**
	 * Comma Separated Values template type.
	 */
    public static final int TYP_CSV = 12;

    /**
     * The character set to generate the output stream in: the default.
     */
    public static final int CHARSET_DEFAULT = 1;
    /**
     * The character set to generate the output stream in: unicode.
     */
    public static final int CHARSET_UNICODE = 2;
    /**
     * The character set to generate the output stream in: the normal RTF default.
     */
    public static final int CHARSET_RTF = 3;
    /**
     * Value set in localization by setLocale() to default to template.
     */
    public static final Locale LOCALE_DEFAULT = null;
    /**
     * Value set in localization by setLocale() to default to system.
     */
    public static final Locale LOCALE_SYSTEM = EvsavoReports.getDefaultLocale();
    /**
     * Tag is to be inserted as text with no link to data source.
     */
    public static final int TAG_STYLE_TEXT = 0;
    /**
     * Tag is to be inserted in the document as a linked field (to the data source). 
     */
    public static final int TAG_STYLE_FIELD = 1;
    /**
     * Tag is to be inserted in the document as a linked field (to the data source), Word 2007 style.
     */
    public static final int TAG_STYLE_FIELD_2007 = 2;
    /**
     * Tag is to be inserted in the document as a linked content control (to the data source), Word 2007 style.
     */
    public static final int TAG_STYLE_CONTROL_2007 = 3;
    /**
     * PPT report only
     * Tags are to be output as hyperlinks based on the path.
     */
    public static final int TAG_STYLE_LINK_PPTX = 4;
    /**
     * Never copy meta data from the template.
     */
    public static final int COPY_METADATA_NEVER = 0;
    /**
     * If there is no data source, copy meta data from the template.
     */
    public static final int COPY_METADATA_IF_NO_DATASOURCE = 1;
    /**
     * Always copy meta data from the template.
     */
    public static final int COPY_METADATA_ALWAYS = 2;

    /**
     * Hyphenation off.
     */
    public static final int HYPHENATE_OFF = 0;
    /**
     * Set hyphenation on/off based on template setting.
     */
    public static final int HYPHENATE_TEMPLATE = 1;
    /**
     * Hyphenation on.
     */
    public static final int HYPHENATE_ON = 2;

    /**
     * Show hidden items that are not set to print.
     */
    public static final int HIDDEN_SHOW_NO_PRINT = 1;
    /**
     * Show hidden sheets.
     */
    public static final int HIDDEN_SHOW_HIDDEN_SHEETS = 2;
    /**
     * Show hidden rows and columns (even outside the print range).
     */
    public static final int HIDDEN_SHOW_ALL_ROWS_COLUMNS = 4;
    /**
     * Ignore the print range for worksheets.
     * Use the entire sheet.
     */
    public static final int HIDDEN_IGNORE_PRINT_RANGE = 8;
	
    /**
     * Include data elements in the generated output.
     * @see #setEmbededDataMode
     */
    public static final int DATA_MODE_DATA = 1;

    /**
     * Include elements with no data in the generated output.
     * @see #setEmbededDataMode
     */
    public static final int DATA_MODE_SELECT = 2;

    /**
     * Include all attributes in the generated output.
     * @see #setEmbededDataMode
     */
    public static final int DATA_MODE_ALL_ATTRIBUTES = 4;

    /**
     * Include embedded images.
     * @see #setEmbededDataMode
     */
    public static final int DATA_MODE_INCLUDE_BITMAPS = 8;

    /**
     * Embed the data in the generated output.
     * @see #setEmbededDataMode
     */
    public static final int DATA_MODE_EMBED = 16;

}
