package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;

/** Properties that control how a report is generated. */
public class ReportProperties extends PropertySet {


    /**
     * constant with report property name of asian language support. Default is true.
     */
    public static final String ASIAN_SUPPORT = "asian.support";

    /**
     * constant with report property name of base directory. This is the directory from which all local filenames in the
     * template are specified. Default is blank.
     */
    public static final String BASE_DIRECTORY = "base.directory";

    /**
     * constant with report property name of indicator to check for fonts being used that are not supported or not
     * installed on the system. Default is yes (true).
     */
    public static final String CHECK_FOR_GLYPHS = "check.for.glyphs";

    /**
     * constant with report property name of semi-colon separated list of fonts to check for glyphs for. See
     * CHECK_FOR_GLYPHS. For example, "Arial Unicode MS" or "Arial;Helvetica". Default is blank (checked for all fonts).
     */
    public static final String CHECK_FOR_GLYPH_FONTNAMES = "check.for.glyphs.fontnames";

    /**
     * constant with report property name of indicator to check all OLE (embedded) objects in the template for images.
     * Default is yes (true).
     */
    public static final String CHECK_FOR_OLE_IMAGES = "check.for.ole.images";

    /**
     * constant with report property name of indicator of the separator between cells for CSV output. Default is ','.
     */
    public static final String CSV_CELL_SEPARATOR = "csv.cell_separator";

    /**
     * constant with report property name of the newline character or characters to use at the end of each line for CSV output. Default is CR/LF ("\r\n").
     */
    public static final String CSV_NEWLINE = "csv.newline";

    /**
     * constant with report property name of the indicator of text identifier/quote for CSV output. Default is '"'.
     */
    public static final String CSV_QUOTE_CHAR = "csv.quote_char";

    /**
     * constant with report property name of the indicator of if to trim whitespace around CSV cells. Default is false.
     */
    public static final String CSV_TRIM_WHITESPACE = "csv.trim_whitespace";

    /**
     * constant with report property name of default chart image DPI. Default is 300, and the smallest allowed is 72.
     */
    public static final String DEFAULT_CHART_DPI = "default.chart.dpi";

    /**
     * constant with report property name of default drawing image DPI. Default is 600, and the smallest allowed is 72.
     */
    public static final String DEFAULT_DRAWING_DPI = "default.drawing.dpi";

    /**
     * constant with report property name of default image DPI for an image that does not specify it.
     * Default is 96, and the smallest allowed is 72.
     */
    public static final String DEFAULT_IMAGE_DPI = "default.image.dpi";

    /**
     * constant with report property name of how out text is expanded: "ignore", "newline" or "paragraph". Default is 'paragraph'.
     */
    public static final String EXPAND_OUT_TEXT = "expand.out.text";

    /**
     * constant with report property name of forcing a specific output format for all bitmap images in the output (bmp/gif/jpeg/png/tiff). Default is blank, which means no.
     */
    public static final String FORCE_BITMAP_FORMAT = "force.bitmap.format";

    /**
     * constant with report property name of the rendered extent of graphics. A semi-colon delimited list of "margins",
     * "header.and.footer" and "content". Default is blank.
     */
    public static final String REPORT_RENDER_EXTENT = "graphics.render-extent";

    /**
     * constant with report property of which pages in the template are rendered. Default is blank.
     */
    public static final String REPORT_RENDER_PAGES = "graphics.render-pages";

    /**
     * constant with report property name of flag to hide the worksheet data of charts. Default is yes/true.
     */
    public static final String HIDE_CHART_WORKSHEET_DATA = "hide-chart-worksheet-data";

    /**
     * constant with report property name of CSS filename to link in. Default is blank.
     */
    public static final String HTML_CSS_FILENAME = "html.css-filename";

    /**
     * constant with property on how to include CSS file(s) in output: "no", "include", "separate" or "exists". Default is "include".
     */
    public static final String HTML_CSS_TYPE = "html.css-type";

    /**
     * constant with report property name to embed images in output (as opposed to separate local files). Default is yes/true.
     */
    public static final String HTML_EMBED_IMAGES = "html.embed_images";

    /**
     * constant with report property name to output a full file (yes/true) or just the fragment (no/false). Default is yes/true.
     */
    public static final String HTML_FULL_FILE = "html.full_file";

    /**
     * constant with report property name to cause us to write out xhtml instead of HTML. Default is no/false.
     */
    public static final String HTML_SET_XHTML = "html.set-xhtml";

    /**
     * constant with report property name for boolean to flag if we should split pages when generating HTML output. Default is no/false.
     */
    public static final String HTML_SPLIT_PAGES = "html.split_pages";

    /**
     * constant with report property name of flag to ignore the colors in TAGs. Default is no/false.
     */
    public static final String IGNORE_TAG_COLORS = "ignore.tag.colors";

    /**
     * constant with report property name of forcing a specific output format for all images in the output
     * (png/jpg/tif/bmp/gif/wmf/wmz/emf/emz/svg/pdf/eps). Default is "png".
     */
    public static final String IMAGE_FORMAT = "image.format";

    /**
     * constant with report property name of image DPI to use for images generated by us. Default is 300.
     */
    public static final String IMAGE_DPI = "image.dpi";

    /**
     * constant with report property name for imports to use child styles. Default is yes/true.
     */
    public static final String IMPORT_USE_CHILD_STYLES = "import.use.child.styles";

    /**
     * constant with report property name of indicator to format/layout document. Default is yes/true.
     */
    public static final String LAYOUT_DOCUMENT = "layout.document";

    /**
     * constant with report property name of version of Word.
     */
    public static final String OFFICE_VERSION = "word.version";

    /**
     * constant with report property name of flag on if we copy all the Drawing objects to the output. Default is yes/true.
     */
    public static final String OPENXML_COPY_DRAWINGS = "openxml.copy-drawings";

    /**
     * constant with report property name of flag on if we copy over metadata from the
     * template to the output: "no", "no-datasource" or "yes". Default is no-datasource.
     */
    public static final String OPENXML_COPY_METADATA = "openxml.copy-metadata";

    /**
     * constant with report property name of flag on if we copy all the Shape objects to the output. Default is yes/true.
     */
    public static final String OPENXML_COPY_SHAPES = "openxml.copy-shapes";

    /**
     * constant with report property name of if we want to flag Word to recalculate fields. Default is false.
     */
    public static final String OPENXML_RECALCULATE = "openxml.recalculate";

    /**
     * constant with report property name of Output Builder to use (instead of the default). Default is blank.
     */
    public static final String OUTPUT_BUILDER = "output.builder";

    /**
     * constant with report property name of if we generate a document that is compliant with PDF/A. Default is false.
     */
    public static final String PDF_ARCHIVE = "pdf.PDF_A";

    /**
     * constant with report property name of the amount of compression used while saving PDF document: "none", "fast"
     * or "maximum". Default is "fast".
     */
    public static final String PDF_COMPRESSION_LEVEL = "pdf.compression_level";

    /**
     * constant with report property name of font embedding in PDF: "internal", "specified" or "embed". Default is "embed".
     */
    public static final String PDF_FONT_LEVEL = "pdf.font_level";

    /**
     * constant with report property name of optional encryption key strength - 0 is 40 bit, 1 is 128 bit. Default is 128 bit.
     */
    public static final String PDF_KEY_LENGTH = "pdf.key_length";

    /**
     * constant with report property name of optional owner password to PDF document. Default is blank (no password).
     */
    public static final String PDF_OWNER_PASSWORD = "pdf.owner_password";

    /**
     * constant with report property name of rgbTransparencyBlendingSpace in PDF document which specifies if the default blending color space for transparent groups should be sRGB. Default is true.
     */
    public static final String PDF_RGB_TRANSPARENCY_BLENDING_SPACE = "pdf.rgbTransparencyBlendingSpace";

    /**
     * constant with report property name of list of semi-colon delimited properties on how PDF is to restrict access to the document. It can be "none" or any of: "assembly", "copy", "degraded-printing", "fill-in", "mod-annotations", "mod-contents", "printing" or "screen-readers". Default is all options.
     */
    public static final String PDF_SECURITY = "pdf.security";

    /**
     * constant with report property name of optional user password to PDF document. Default is blank (no password).
     */
    public static final String PDF_USER_PASSWORD = "pdf.user_password";

    /**
     * constant with report property name of version of the PDF (1.2/1.3/1.4/1.5/1.6/1.7), Default is "1.4".
     */
    public static final String PDF_VERSION = "pdf.version";

    /**
     * REPORT_CHARSET = the charset code of the report. The default is 1.
     */
    public static final String REPORT_CHARSET = "report.charset";

    /**
     * constant with report property name of description of the report to be generated.
     */
    public static final String REPORT_DESCRIPTION = "report.description";

    /**
     * constant with report property name on how to handle processing of items that are hidden. A semi-colon delimited
     * list of "no-print", "hidden-sheets", "all-rows-columns" and "ignore-print-range". Default is blank.
     */
    public static final String REPORT_HIDDEN_MODE = "report.hidden-mode";

    /**
     * constant with report property name if the text hyphenates: "off", "template" or "on". Default is "template".
     */
    public static final String REPORT_HYPHENATE = "report.hyphenate";

    /**
     * constant with report property name of keywords of the report to be generated.
     */
    public static final String REPORT_KEYWORDS = "report.keywords";

    /**
     * REPORT_LOCALE = the locale of the report.
     */
    public static final String REPORT_LOCALE = "report.locale";

    /**
     * REPORT_LOCALE_ASIAN = the asian locale of the report.
     */
    public static final String REPORT_LOCALE_ASIAN = "report.locale_asian";

    /**
     * REPORT_LOCALE_BIDI = the Bidirectional text locale of the report.
     */
    public static final String REPORT_LOCALE_BIDI = "report.locale_bidi";

    /**
     * constant with report property name of how to handle embedded objects: "drop", "copy", "if-data-applied", "always"
     * or "keep-original-screenshot". Default is "if-data-applied".
     */
    public static final String REPORT_MODE_PROCESS_EMBEDDED = "report.mode-process-embedded";

    /**
     * constant with property if we remove formats in output that are not used in the document or not. Default is false.
     */
    public static final String REPORT_REMOVE_UNUSED_FORMATS = "report.remove-unused-formats";

    /**
     * constant with property name of forced result set type. Default is TYPE_FORWARD_ONLY.
     */
    public static final String RESULT_SET_TYPE = "result.set.type";

    /**
     * constant with report property name of subject of the report to be generated.
     */
    public static final String REPORT_SUBJECT = "report.subject";

    /**
     * constant with report property name of the template version. Default is 21.
     */
    public static final String REPORT_TEMPLATE_VERSION = "report.template.version";

    /**
     * constant with report property name of title of the report to be generated.
     */
    public static final String REPORT_TITLE = "report.title";

    /**
     * constant with report property of if we store import info in output. Default is false.
     */
    public static final String REPORT_TRACK_IMPORTS = "report.track-imports";

    /**
     * constant with report property name on how end whitespace should be handled: "none" (don't trim), "end.whitespace", "end.blank".
     * Default is none.
     */
    public static final String REPORT_TRIM = "report.trim";

    /**
     * constant with report property name to write fields as fields. Default is yes (true).
     */
    public static final String REPORT_WRITE_FIELDS_AS_FIELDS = "report.write-fields-as-fields";

    /**
     * constant with report property name of flag to copy unknown RTF content. Default is false.
     */
    public static final String RTF_COPY_UNKNOWN = "rtf.copy_unknown";

    /**
     * constant with report property name of flag to write an extra pict in RTF output. Default is false.
     */
    public static final String RTF_EXTRA_PICT = "rtf.extra_pict";

    /**
     * constant with report property name on how to handle SQL parameters: "substitution", "parameters" or
     * "parameters.always". Default is parameters.
     */
    public static final String SQL_PARAMETERS = "sql.parameters";

    /**
     * constant with report property name to enable/disable SQL smart quoting. Default is false (turned off).
     */
    public static final String SQL_SMART_QUOTE = "sql.smart-quote";

    /**
     * constant with report property name if we trim tables. Default is none.
     */
    public static final String TRIM_TABLES = "trim.tables";

    /**
     * constant with report property name to cause the TXT engine to output page breaks. Default is false (turned off).
     */
    public static final String TXT_BREAK_PAGE = "txt.break_page";

    /**
     * constant with report property name of name of font to use when writing out text output. Default is Courier New on Windows, Courier elsewhere.
     */
    public static final String TXT_FONT_NAME = "txt.font_name";

    /**
     * constant with report property name of TXT font size in twips (20ths of a point. 240 = 12pt).
     */
    public static final String TXT_FONT_SIZE_TWIPS = "txt.font-size-twips";

    /**
     * constant with report property name of flag if we write soft end of lines when writing out text output.
     * Default is true (meaning write them).
     */
    public static final String TXT_USE_SOFT_EOLN = "txt.use_soft_eoln";

    /**
     * constant with report property of if the input/output types are java BigDecimal objects or Doubles. Default is false (Double).
     */
    public static final String USE_BIG_DECIMAL = "use.decimal";

    /**
     * constant with report property name of flag if the output builders are external to the engine. Default is false.
     */
    public static final String USE_EXTERNAL_OUTPUT_BUILDER = "use.external.output.builder";

    /**
     * constant with property name on if styles use the formatting of their parent style. Default is false.
     */
    public static final String USE_PARENT_FORMAT = "use.parent.format";

    /**
     * constant with report property name of how tags are written out: "text", "field" or "field-plus". DEFAULT is field-plus.
     */
    public static final String WRITE_TAGS = "write.tags";


    /**
     * Registry of every report property name this class accepts. set() rejects any name that is
     * not a key here. Each value holds the default along with the allowed values or numeric range
     * that later assignments are checked against. It is shared by all instances and filled only by
     * the static block below.
     */
    private static final Map<String, PropertyValue> reportDefaults = new HashMap<String, PropertyValue>();


    /**
     * Used only by set() to trace assignments at debug level.
     */
    private static final Logger log = Logger.getLogger(ReportProperties.class);

    /**
     * Gives PropertySet this class's defaults table. Every instance returns the same static
     * map, so it must not be changed for one instance.
     */
    @Override
    protected Map<String, PropertyValue> getDefaultProps() {
        return reportDefaults;
    }

    public ReportProperties() {
    }

    /**
     * Copy constructor. How the values of src are carried over is up to PropertySet.
     */
    public ReportProperties(ReportProperties src) {
        super(src);
    }

    static {
        // Static initializers run in textual order, so reportDefaults already exists when this
        // block runs. The order of put calls does not matter to a HashMap, but the order inside
        // each allowed-values array does. getApiInt and setApiInt map values to array indexes or
        // bit positions, so reordering or inserting entries changes the integers callers see.
        reportDefaults.put(ASIAN_SUPPORT, VALUE_TRUE);
        reportDefaults.put(BASE_DIRECTORY, VALUE_EMPTY);
        reportDefaults.put(CHECK_FOR_GLYPHS, VALUE_TRUE);
        reportDefaults.put(CHECK_FOR_GLYPH_FONTNAMES, VALUE_EMPTY);
        reportDefaults.put(CHECK_FOR_OLE_IMAGES, VALUE_TRUE);
        reportDefaults.put(CSV_CELL_SEPARATOR, new PropertyValue(','));
        reportDefaults.put(CSV_NEWLINE, new PropertyValue("\r\n"));
        reportDefaults.put(CSV_QUOTE_CHAR, new PropertyValue('"'));
        reportDefaults.put(CSV_TRIM_WHITESPACE, VALUE_FALSE);
        // Integer default of 300 with an accepted range of 72 to 48000, matching the documented
        // minimum. The drawing and image DPI entries follow the same pattern.
        reportDefaults.put(DEFAULT_CHART_DPI, new PropertyValue(300, 72, 48000));
        reportDefaults.put(DEFAULT_DRAWING_DPI, new PropertyValue(600, 72, 48000));
        reportDefaults.put(DEFAULT_IMAGE_DPI, new PropertyValue(96, 72, 48000));
        reportDefaults.put(EXPAND_OUT_TEXT, new PropertyValue("paragraph", new String[]{"ignore", "newline", "paragraph"}));
        // The empty string is an allowed value, so blank (no forced format) passes validation and
        // maps to index 0.
        reportDefaults.put(FORCE_BITMAP_FORMAT, new PropertyValue("",
                new String[]{"", "bmp", "gif", "jpeg", "png", "tiff"}));
        // These format keys have no named constant, so callers must set them by their literal
        // names.
        reportDefaults.put("format.currency", VALUE_EMPTY);
        reportDefaults.put("format.date", VALUE_EMPTY);
        reportDefaults.put("format.number", VALUE_EMPTY);
        reportDefaults.put("format.percent", VALUE_EMPTY);
        reportDefaults.put(HTML_CSS_FILENAME, VALUE_EMPTY);
        reportDefaults.put(HTML_CSS_TYPE, new PropertyValue("include", new String[]{"no", "include", "separate", "exists"}));
        reportDefaults.put(HTML_EMBED_IMAGES, VALUE_TRUE);
        reportDefaults.put(HTML_FULL_FILE, VALUE_TRUE);
        reportDefaults.put(HTML_SET_XHTML, VALUE_FALSE);
        reportDefaults.put(HTML_SPLIT_PAGES, VALUE_FALSE);


        reportDefaults.put(IGNORE_TAG_COLORS, VALUE_FALSE);
        // Here the lowest accepted value equals the default, so an image DPI below 300 is
        // rejected, even though the DPI defaults above accept 72.
        reportDefaults.put(IMAGE_DPI, new PropertyValue(300, 300, 48000));
        // Because "" is first in the array, getApiInt returns 1 for the default "png", not 0.
        reportDefaults.put(IMAGE_FORMAT,
                new PropertyValue("png",
                new String[]{"", "png", "jpg", "tif", "bmp",
                    "gif", "wmf", "wmz", "emf", "emz", "svg", "pdf", "eps"}));

        reportDefaults.put(IMPORT_USE_CHILD_STYLES, VALUE_TRUE);
        reportDefaults.put(LAYOUT_DOCUMENT, VALUE_TRUE);
        reportDefaults.put(OFFICE_VERSION, VALUE_EMPTY);
        reportDefaults.put(OPENXML_COPY_DRAWINGS, VALUE_TRUE);
        reportDefaults.put(OPENXML_COPY_METADATA, new PropertyValue("no-datasource", new String[]{"no", "no-datasource", "yes"}));
        reportDefaults.put(OPENXML_COPY_SHAPES, VALUE_TRUE);
        reportDefaults.put(OPENXML_RECALCULATE, VALUE_FALSE);
        reportDefaults.put(OUTPUT_BUILDER, VALUE_EMPTY);
        reportDefaults.put(PDF_ARCHIVE, VALUE_FALSE);
        reportDefaults.put(PDF_COMPRESSION_LEVEL, new PropertyValue("fast", new String[]{"none", "fast", "maximum"}));
        reportDefaults.put(PDF_FONT_LEVEL, new PropertyValue("embed", new String[]{"internal", "specified", "embed"}));
        // The array order gives the integers from the constant's doc: 0 selects "40" and 1 selects
        // "128".
        reportDefaults.put(PDF_KEY_LENGTH, new PropertyValue("128", new String[]{"40", "128"}));
        reportDefaults.put(PDF_OWNER_PASSWORD, VALUE_EMPTY);
        reportDefaults.put(PDF_RGB_TRANSPARENCY_BLENDING_SPACE, VALUE_TRUE);
        // The true argument marks a semicolon-separated list. The default names all nine values,
        // so getApiInt returns bits 0 to 8 set, which is 511. "none" is bit 0 and "screen-readers"
        // is bit 8.
        reportDefaults.put(PDF_SECURITY, new PropertyValue("none;assembly;copy;degraded-printing;fill-in;mod-annotations;mod-contents;printing;screen-readers",
                true, new String[]{"none", "assembly", "copy", "degraded-printing", "fill-in", "mod-annotations",
                    "mod-contents", "printing", "screen-readers"}));
        reportDefaults.put(PDF_USER_PASSWORD, VALUE_EMPTY);
        reportDefaults.put(PDF_VERSION, new PropertyValue("1.4", new String[]{"1.2", "1.3", "1.4", "1.5", "1.6", "1.7"}));
        reportDefaults.put(REPORT_CHARSET, new PropertyValue(1));
        reportDefaults.put(REPORT_DESCRIPTION, VALUE_EMPTY);
        // Multi-valued with an empty default. getApiInt on an empty value finds no tokens and
        // returns 0.
        reportDefaults.put(REPORT_HIDDEN_MODE, new PropertyValue("",
                true, new String[]{"no-print", "hidden-sheets", "all-rows-columns", "ignore-print-range"}));
        reportDefaults.put(REPORT_HYPHENATE, new PropertyValue("template", new String[]{"off", "template", "on"}));
        reportDefaults.put(REPORT_KEYWORDS, VALUE_EMPTY);
        reportDefaults.put(REPORT_LOCALE, VALUE_EMPTY);
        reportDefaults.put(REPORT_LOCALE_ASIAN, VALUE_EMPTY);
        reportDefaults.put(REPORT_LOCALE_BIDI, VALUE_EMPTY);
        reportDefaults.put(REPORT_MODE_PROCESS_EMBEDDED, new PropertyValue("if-data-applied",
                new String[]{"drop", "copy", "if-data-applied", "always", "keep-original-screenshot"}));
        reportDefaults.put(REPORT_REMOVE_UNUSED_FORMATS, VALUE_FALSE);
        // Multi-valued like REPORT_HIDDEN_MODE: bit 0 is "margins", bit 1 is "header.and.footer"
        // and bit 2 is "content".
        reportDefaults.put(REPORT_RENDER_EXTENT, new PropertyValue("", true,
                new String[]{"margins", "header.and.footer", "content"}));
        reportDefaults.put(REPORT_RENDER_PAGES, VALUE_EMPTY);
        reportDefaults.put(REPORT_SUBJECT, VALUE_EMPTY);
        reportDefaults.put(REPORT_TEMPLATE_VERSION, new PropertyValue(21));
        reportDefaults.put(REPORT_TITLE, VALUE_EMPTY);
        reportDefaults.put(REPORT_TRACK_IMPORTS, VALUE_FALSE);
        reportDefaults.put(REPORT_TRIM, new PropertyValue("none", new String[]{"none", "end.whitespace", "end.blank"}));
        reportDefaults.put(REPORT_WRITE_FIELDS_AS_FIELDS, VALUE_TRUE);
        reportDefaults.put(HIDE_CHART_WORKSHEET_DATA, VALUE_TRUE);
        reportDefaults.put(RESULT_SET_TYPE, new PropertyValue("TYPE_FORWARD_ONLY",
                new String[]{"TYPE_FORWARD_ONLY", "TYPE_SCROLL_SENSITIVE", "TYPE_SCROLL_INSENSITIVE"}));
        reportDefaults.put(RTF_COPY_UNKNOWN, VALUE_FALSE);
        reportDefaults.put(RTF_EXTRA_PICT, VALUE_FALSE);
        reportDefaults.put(SQL_PARAMETERS, new PropertyValue("parameters", new String[]{"substitution", "parameters", "parameters.always"}));
        reportDefaults.put(SQL_SMART_QUOTE, VALUE_FALSE);
        reportDefaults.put(TRIM_TABLES, new PropertyValue("none", new String[]{"", "agressively", "none"}));
        reportDefaults.put(TXT_BREAK_PAGE, VALUE_FALSE);
        // Chosen once, when the class loads, from the host operating system.
        reportDefaults.put(TXT_FONT_NAME, new PropertyValue(SystemWrapper.isWindows() ? "Courier New" : "Courier"));
        // The size is in twips, so the default 240 is 12pt and the upper bound 1200 is 60pt.
        reportDefaults.put(TXT_FONT_SIZE_TWIPS, new PropertyValue(240, 1, 1200));
        reportDefaults.put(TXT_USE_SOFT_EOLN, VALUE_TRUE);
        reportDefaults.put(USE_BIG_DECIMAL, VALUE_FALSE);
        reportDefaults.put(USE_EXTERNAL_OUTPUT_BUILDER, VALUE_FALSE);
        reportDefaults.put(USE_PARENT_FORMAT, VALUE_FALSE);
        reportDefaults.put(WRITE_TAGS, new PropertyValue("field-plus", new String[]{"text", "field", "field-plus"}));
    }


    /**
     * Set a property with a string value.
     *
     * @param name  Name of the property being set.
     * @param value New value of property being set.
     */
    public void set(String name, String value) {
        // Every attempted assignment is logged, including ones rejected below, because logging
        // happens before validation. The two PDF passwords are masked in the log only.
        if (log.isDebugEnabled()) {
            // passwords are not written to the log
            String logValue = PDF_OWNER_PASSWORD.equals(name) || PDF_USER_PASSWORD.equals(name) ? "****" : value;
            log.debug(String.format("set property: %s = %s", name, logValue));
        }

        // Only names registered in reportDefaults may be set. An unknown name throws instead of
        // being stored.
        PropertyValue propDefault = reportDefaults.get(name);
        if (propDefault == null)
            throw new IllegalArgumentException("set(" + name + ", " + value + ") is an unknown name");
        // The value is checked against the registered allowed values or range before anything is
        // stored, so a failing call leaves current unchanged.
        if (!propDefault.isValidValue(value))
            throw new IllegalArgumentException("set(" + name + ", " + value + ") is setting an illegal value");

        // The stored entry is built from the registered default, so it keeps the same constraints
        // for later lookups. Setting the same name again replaces the earlier value.
        current.put(name, new PropertyValue(propDefault, value));
    }

    /**
     * Set a property with an integer value.
     *
     * @param name  Name of the property being set.
     * @param value New value of property being set.
     */
    public void set(String name, int value) {
        set(name, String.valueOf(value));
    }

    /**
     * Set a property with a boolean value.
     *
     * @param name  Name of the property being set.
     * @param value New value of property being set.
     */
    public void set(String name, boolean value) {
        set(name, String.valueOf(value));
    }

    /**
     * Set a property with a char value.
     *
     * @param name  Name of the property being set.
     * @param value New value of property being set.
     */
    public void set(String name, char value) {
        set(name, String.valueOf(value));
    }


    /**
     * Check if a property has been set here or is defined as a global property.
     *
     * @return true if the property is set.
     */
    public boolean isSet(String name) {
        // A property counts as set if it was assigned on this instance or is defined globally
        // through EvsavoWrapper. A registered default alone does not make it set.
        return current.containsKey(name) || EvsavoWrapper.getProperty(name) != null;
    }

    /**
     * Get the integer value of a property that has an enumerated set of values. The index of the
     * value in the array will be returned (indexed from 0). For a property that holds a semi-colon
     * delimited list of values, a bit flag is set for the index of each value.
     *
     * @param name Name of the property to get.
     */
    public int getApiInt(String name) {
        // Only properties with an enumerated list of allowed values can be converted to an
        // integer.
        PropertyValue prop = get(name);
        String propValue = prop.getValue();
        if (prop.getAllowedValues() == null)
            throw new IllegalArgumentException("property " + name + " does not have an enumerated set of values");

        // Single-valued: the result is the index of the first allowed entry equal to the value.
        // The comparison is case-sensitive, and a value outside the list throws.
        if (!prop.isMultiValue()) {
            for (int ind = 0; ind < prop.getAllowedValues().length; ind++)
                if (prop.getAllowedValues()[ind].equals(propValue))
                    return ind;

            throw new IllegalArgumentException("property " + name + ", value " + propValue +
                    " does not map to a known old API integer value");
        } else {
            // Multi-valued: each semicolon-separated token sets the bit for its index. For
            // PDF_SECURITY, "copy;printing" gives bits 2 and 7, which is 4 + 128 = 132.
            int ret = 0;
            // StringTokenizer returns no empty tokens, so a trailing or doubled semicolon adds
            // nothing, and an empty value yields 0.
            StringTokenizer tok = new StringTokenizer(propValue, ";");
            while (tok.hasMoreTokens()) {
                String item = tok.nextToken();
                boolean match = false;

                for (int ind = 0; ind < prop.getAllowedValues().length; ind++)
                    if (prop.getAllowedValues()[ind].equals(item)) {
                        match = true;
                        // A repeated token sets the same bit again, so duplicates do not change
                        // the result.
                        ret |= 1 << ind;
                        break;
                    }

                // Any token outside the allowed list fails the whole conversion rather than being
                // skipped.
                if (!match)
                    throw new IllegalArgumentException("property " + name + ", value " + item +
                            " does not map to a known old API integer value");
            }

            return ret;
        }
    }

    /**
     * Set the integer value of a property. The property must be defined as an enumerated list of string values,
     * and it will be set to the corresponding string value (or for a list property, to the values whose bit flags are set).
     *
     * @param name Name of the property to set.
     * @param num  New value of the property (as an integer).
     */
    public void setApiInt(String name, int num) {
        // Reverse of getApiInt: num is the index, or the bit mask, that getApiInt would return.
        PropertyValue prop = get(name);

        if (prop.getAllowedValues() == null)
            throw new IllegalArgumentException("property " + name + " does not have an enumerated set of values");

        if (!prop.isMultiValue()) {
            // Single-valued: num must be a valid index into the allowed array.
            if (num < 0 || prop.getAllowedValues().length <= num)
                throw new IllegalArgumentException("property " + name + ", value " + num +
                        " does not map to a known enumerated value");
            set(name, prop.getAllowedValues()[num]);
        } else {
            // Multi-valued: each set bit appends its allowed value followed by ';'. For
            // PDF_SECURITY, 132 becomes "copy;printing;". Bits beyond the array length are
            // ignored, 0 yields an empty string, and -1 selects every allowed value. The result is
            // still validated by set().
            StringBuilder buf = new StringBuilder();

            // flag is the bit for index ind, starting at bit 0 for the first allowed value.
            int flag = 1;

            for (int ind = 0; ind < prop.getAllowedValues().length; ind++) {
                if ((num & flag) != 0)
                    buf.append(prop.getAllowedValues()[ind]).append(';');

                flag <<= 1;
            }

            set(name, buf.toString());
        }
    }

}
