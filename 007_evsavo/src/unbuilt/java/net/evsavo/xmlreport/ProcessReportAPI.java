package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Interface to expose the Evsavo Report API.
 * NOTE: OBJECT INSTANCES OF CLASSES THAT IMPLEMENT THIS INTERFACE ARE NOT THREAD SAFE - DO NOT
 * USE OBJECT INSTANCES ACROSS MULTIPLE THREADS, CREATE A NEW OBJECT FOR EACH CALL.
 */
public interface ProcessReportAPI extends ProcessReportAPIBase {

    /** Extent constant, can use all output on report template. */
    public static final int RENDER_EXTENT_ALL = 0;
    /** Extent constant, crop right & bottom blank areas (e.g. margins). */
    public static final int RENDER_EXTENT_CROP_MARGINS = 1;
    /** Extent constant, only use extent of content. */
    public static final int RENDER_EXTENT_CROP_CONTENT = 2;

    /** Report type can convert data into an RTF formatted document */
    public static final int TYP_RTF = 1;
    /** Report type can convert data into an PDF document */
    public static final int TYP_PDF = 2;
    /** Report type can convert data into an HTML formatted document */
    public static final int TYP_HTML = 3;
    /** Report type can convert data into an ASCII text document */
    public static final int TYP_TXT = 4;
    /** Report type can convert data into an OpenXML/Word 2007 document */
    public static final int TYP_DOCX = 8;
    /** Report type can convert data into an OpenXML/Excel 2007 document */
    public static final int TYP_XLSX = 9;
    /** Report type can convert data into an OpenXML/PowerPoint 2007 document */
    public static final int TYP_PPTX = 10;
    /** Report type can send data to a printer. */
    public static final int TYP_PRINTER = 11;
    /** Report type can convert data into a CSV (comma-separated-value) file. */
    public static final int TYP_CSV = 12;
    /** Report type can convert data into a JPG/PNG/GIF/BMP/etc. */
    public static final int TYP_IMAGE = 13;
    /** Report type can convert data into a PostScript (PS) file. */
    public static final int TYP_PS = 14;

    /** Character encoding. The default character set. */
    public static final int CHARSET_DEFAULT = 1;
    /** Character encoding. Unicode UTF-16. */
    public static final int CHARSET_UNICODE = 2;
    /** Character encoding. Uses &#nnn; for Unicode characters. */
    public static final int CHARSET_RTF = 3;

    /**
     * This is null, not a Locale object, so code using it must handle a null locale.
     */
    final static Locale LOCALE_DEFAULT = null;
    /**
     * Evaluated once, when this interface is initialized. Later changes to what getDefaultLocale
     * returns are not reflected here.
     */
    final static Locale LOCALE_SYSTEM = EvsavoReports.getDefaultLocale();

    /** Tag style - put command text in spreadsheet. */
    public final static int TAG_STYLE_TEXT = 0;
    /** Tag style - put command in field-style brackets { } . */
    public final static int TAG_STYLE_FIELD = 1;
    /** Tag style - put command in Word 2007-style field brackets {&lt;w:instrText&gt; .. } . */
    public final static int TAG_STYLE_FIELD_2007 = 2;
    /** Tag style - Put tag in control (paired with bookmark) tag. */
    public final static int TAG_STYLE_CONTROL_2007 = 3;

    /** Do not copy any metadata from the template to the report. */
    public static final int COPY_METADATA_NEVER = 0;
    /** Copy metadata from the template to the report if no data source was specified. */
    public static final int COPY_METADATA_IF_NO_DATASOURCE = 1;
    /** Always copy metadata from the template to the report. */
    public static final int COPY_METADATA_ALWAYS = 2;

    /**
     * Values for setHyphenate: off, follow the template, or on. They are exclusive choices, not
     * bitmask flags.
     */
    public static final int HYPHENATE_OFF = 0;
    public static final int HYPHENATE_TEMPLATE = 1;
    public static final int HYPHENATE_ON = 2;

    /** bitmask - Include content visible on print ranges. */
    public static final int HIDDEN_SHOW_NO_PRINT = 1;
    /** bitmask - Include content on hidden sheets. */
    public final static int HIDDEN_SHOW_HIDDEN_SHEETS = 2;
    /** bitmask - Include content in hidden rows/columns. */
    public final static int HIDDEN_SHOW_ALL_ROWS_COLUMNS = 4;
    /** bitmask - Ignore print regions - report on all data. */
    public final static int HIDDEN_IGNORE_PRINT_RANGE = 8;

    /**
     * The data modes are powers of two so they can be OR'd together. The printer and TXT
     * processors' setEmbededDataMode rejects any mask with DATA_MODE_EMBED (16) set.
     */
    public final static int DATA_MODE_DATA = 1;                 // pod values are used as data
    public final static int DATA_MODE_SELECT = 2;               // pod values are used to select data
    public final static int DATA_MODE_ALL_ATTRIBUTES = 4;       // when copying non-text element, copy all attributes
    public final static int DATA_MODE_INCLUDE_BITMAPS = 8;      // include document bitmaps
    public final static int DATA_MODE_EMBED = 16;               // embed the data in the output

    /** Save errors & warnings in the ErrorInfo structure. */
    public static final int ERROR_HANDLING_TRACK_ERRORS = 1;
    /** Do template verification. */
    public static final int ERROR_HANDLING_VERIFY = 2;
    /** Do nothing - i.e. do not save errors or warnings for later reporting. */
    public static final int ERROR_HANDLING_NONE = 0;
    /**
     * Equals ERROR_HANDLING_TRACK_ERRORS | ERROR_HANDLING_VERIFY (1 | 2 = 3). Keep it in step if
     * either flag changes.
     */
    public static final int ERROR_HANDLING_ALL = 3;
}
