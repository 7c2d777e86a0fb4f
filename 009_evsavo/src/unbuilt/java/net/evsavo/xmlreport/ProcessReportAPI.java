package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Constants for report types, character sets, locales and processing options.
 */
public interface ProcessReportAPI extends ProcessReportAPIBase {
    /**
     * RTF file.
     */
    public static final int TYP_RTF = 1;

    /**
     * Portable Document Format (PDF) file.
     */
    public static final int TYP_PDF = 2;

    /**
     * HTML file.
     */
    public static final int TYP_HTML = 3;

    /**
     * TXT (plain text) file.
     */
    public static final int TYP_TXT = 4;

    /**
     * XLS (Microsoft Excel binary) file.
     */
    public static final int TYP_XLS = 5;

    /**
     * Excel HTML file.
     */
    public static final int TYP_EXCEL_ML = 6;

    /**
     * Word HTML file.
     */
    public static final int TYP_WORD_ML = 7;

    /**
     * DOCX file.
     */
    public static final int TYP_DOCX = 8;

    /**
     * XLSX file.
     */
    public static final int TYP_XLSX = 9;

    /**
     * PPTX file.
     */
    public static final int TYP_PPTX = 10;

    /**
     * Printer.
     */
    public static final int TYP_PRINTER = 11;

    /**
     * CSV (Comma Separated Value).
     */
    public static final int TYP_CSV = 12;

    /**
     * SVG file.
     */
    public static final int TYP_SVG = 13;

    /**
     * Character set options.
     */
    public static final int CHARSET_DEFAULT = 1;
    /**
     * CHARSET_ values are distinct choices to pick from, not flags to combine.
     */
    public static final int CHARSET_UNICODE = 2;
    public static final int CHARSET_RTF = 3;

    /**
     * Locale options: no locale, or the default locale of the reports engine.
     */
    public static final Locale LOCALE_DEFAULT = null;
    /**
     * Evaluated once, when this interface is initialized. Later changes to the default locale are
     * not seen here.
     */
    public static final Locale LOCALE_SYSTEM = EvsavoReports.getDefaultLocale();

    /**
     * How tags are written to the output.
     */
    public static final int TAG_STYLE_TEXT = 0;
    /**
     * TAG_STYLE_ values are distinct choices, numbered 0 to 4.
     */
    public static final int TAG_STYLE_FIELD = 1;
    public static final int TAG_STYLE_FIELD_2007 = 2;
    public static final int TAG_STYLE_CONTROL_2007 = 3;
    public static final int TAG_STYLE_LINK_PPTX = 4;

    /**
     * When the metadata is copied into the output document.
     */
    public static final int COPY_METADATA_NEVER = 0;
    /**
     * Read by getCopyMetadata/setCopyMetadata. ProcessRtf starts from this value.
     */
    public static final int COPY_METADATA_IF_NO_DATASOURCE = 1;
    public static final int COPY_METADATA_ALWAYS = 2;

    /**
     * Hyphenation modes.
     */
    public static final int HYPHENATE_OFF = 0;
    /**
     * HYPHENATE_TEMPLATE lies between off and on.
     */
    public static final int HYPHENATE_TEMPLATE = 1;
    public static final int HYPHENATE_ON = 2;

    /**
     * Hidden mode flags.
     */
    public static final int HIDDEN_SHOW_NO_PRINT = 1;
    /**
     * HIDDEN_ values are powers of two that combine with OR. For example HIDDEN_SHOW_NO_PRINT |
     * HIDDEN_IGNORE_PRINT_RANGE = 9.
     */
    public static final int HIDDEN_SHOW_HIDDEN_SHEETS = 2;
    public static final int HIDDEN_SHOW_ALL_ROWS_COLUMNS = 4;
    public static final int HIDDEN_IGNORE_PRINT_RANGE = 8;

    /**
     * Data mode flags.
     */
    public static final int DATA_MODE_DATA = 1;
    /**
     * DATA_MODE_ values are bit flags combined with OR, so each needs its own power of two.
     */
    public static final int DATA_MODE_SELECT = 2;
    public static final int DATA_MODE_ALL_ATTRIBUTES = 4;
    public static final int DATA_MODE_INCLUDE_BITMAPS = 8;
    /**
     * The printer and TXT reports reject any mode with this bit set.
     */
    public static final int DATA_MODE_EMBED = 16;

    /**
     * Error handling flags.
     */
    public static final int ERROR_HANDLING_TRACK_ERRORS = 1;
    /**
     * ERROR_HANDLING_ALL (3) equals ERROR_HANDLING_TRACK_ERRORS | ERROR_HANDLING_VERIFY.
     */
    public static final int ERROR_HANDLING_VERIFY = 2;
    public static final int ERROR_HANDLING_NONE = 0;
    public static final int ERROR_HANDLING_ALL = 3;
}
