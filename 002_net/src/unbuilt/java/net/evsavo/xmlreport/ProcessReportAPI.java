package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * Report types and settings for running the XML reporting.
 */
public interface ProcessReportAPI extends ProcessReportAPIBase
{
    /**
     * The TYP_* values are distinct, from 1 to 12. getReportType() returns one of them to identify
     * the output format.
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
     * This is the only type that writes to a printer rather than an output stream.
     */
    public static final int TYP_PRINTER = 11;
    public static final int TYP_CSV = 12;

    /**
     * Default charset encoding to use for this report.
     */
    public static final int CHARSET_DEFAULT = 1;
    /**
     * Charset encoding to use for output with 2 byte character encoding.
     */
    public static final int CHARSET_UNICODE = 2;
    /**
     * Charset encoding to use for output with 1 byte character encoding.
     */
    public static final int CHARSET_RTF = 3;
    /** Which locale to use if they don't set a locale. */
    public static final Locale LOCALE_DEFAULT = null;
    /** Use whatever locale is the default for this computer. */
    public static final Locale LOCALE_SYSTEM = ReportLocale.getLocale();

    /** Fuzzy matching of text to template tags. */
    public static final int TAG_STYLE_TEXT = 0;
    /** Field style matching of text to template tags. */
    public static final int TAG_STYLE_FIELD = 1;
    /** 2007 style field matching of text to template tags. */
    public static final int TAG_STYLE_FIELD_2007 = 2;
    /** 2007 style control matching of text to template tags. */
    public static final int TAG_STYLE_CONTROL_2007 = 3;
}
