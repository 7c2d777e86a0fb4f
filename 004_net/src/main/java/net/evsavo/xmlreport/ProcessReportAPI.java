package net.evsavo.xmlreport;

import java.util.Locale;

/**
 * The user-callable point of running a report.<br>
 * <p>
 * For details on each method, see the ProcessReportAPIBase interface docs.
 */

public interface ProcessReportAPI extends ProcessReportAPIBase {
    /** {@value #TYP_RTF TYP_RTF}. Rich-Text format. */
    public static final int TYP_RTF        = 1;
    /** {@value #TYP_PDF TYP_PDF}. Acrobat PDF. */
    public static final int TYP_PDF        = 2;
    /** {@value #TYP_HTML TYP_HTML}. Hyper-Text Markup Language. */
    public static final int TYP_HTML       = 3;
    /** {@value #TYP_TXT TYP_TXT}. Plain text format. */
    public static final int TYP_TXT        = 4;
    /** {@value #TYP_XLS TYP_XLS}. Excel spreadsheet format. */
    public static final int TYP_XLS        = 5;
    /** {@value #TYP_EXCEL_ML TYP_EXCEL_ML}. XML spreadsheet. */
    public static final int TYP_EXCEL_ML   = 6;
    /** {@value #TYP_WORD_ML TYP_WORD_ML}. XML word processing. */
    public static final int TYP_WORD_ML    = 7;
    /** {@value #TYP_DOCX TYP_DOCX}. Word document format (.docx file). */
    public static final int TYP_DOCX       = 8;
    /** {@value #TYP_XLSX TYP_XLSX}. Excel spreadsheet format (.xlsx file). */
    public static final int TYP_XLSX       = 9;
    /** {@value #TYP_PPTX TYP_PPTX}. Powerpoint format (.pptx file). */
    public static final int TYP_PPTX       = 10;
    /** {@value #TYP_PRINTER TYP_PRINTER}. Print the output to a printer. */
    public static final int TYP_PRINTER    = 11;
    /** {@value #TYP_CSV TYP_CSV}. CSV (Comma Separated Value). */
    public static final int TYP_CSV        = 12;
    /** {@value #TYP_SVG TYP_SVG}. SVG file. */
    public static final int TYP_SVG        = 13;

    /** {@value #CHARSET_DEFAULT CHARSET_DEFAULT}. Use the default encoding for all text. */
    public static final int CHARSET_DEFAULT    = 1;
    /** {@value #CHARSET_UNICODE CHARSET_UNICODE}. Use unicode encoding for all text. */
    public static final int CHARSET_UNICODE    = 2;
    /** {@value #CHARSET_RTF CHARSET_RTF}. Use RTF encoding for all text. */
    public static final int CHARSET_RTF        = 3;

    /** LOCALE_DEFAULT. Use the default locality (the var is set to null). */
    public static final Locale LOCALE_DEFAULT = null;
    /** LOCALE_SYSTEM. Use the system locality. */
    public static final Locale LOCALE_SYSTEM = LocaleUtil.getLocale();

    /**
     * Embed the data in the generated output.
     */
    public static final int DATA_MODE_EMBED = 16;
}
