package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.TextFormatter;
import net.evsavo.util.FormatPatterns;
import net.evsavo.util.TextUtils;

/**
 * An out tag, with its attributes.
 *
 */
public class OutTag extends BaseTag {

    public static final String BARCODE_FORMAT = "barcode-format";

    public static final String BARCODE_FORMAT_AZTEC = "Aztec";
    public static final String BARCODE_FORMAT_CODABAR = "Codabar";
    public static final String BARCODE_FORMAT_CODE_39 = "Code-39";
    public static final String BARCODE_FORMAT_CODE_93 = "Code-93";
    public static final String BARCODE_FORMAT_CODE_128 = "Code-128";
    public static final String BARCODE_FORMAT_DATA_MATRIX = "Data-Matrix";
    public static final String BARCODE_FORMAT_EAN_8 = "EAN-8";
    public static final String BARCODE_FORMAT_EAN_13 = "EAN-13";
    public static final String BARCODE_FORMAT_ITF_14 = "ITF-14";
    public static final String BARCODE_FORMAT_PDF_417 = "PDF-417";
    public static final String BARCODE_FORMAT_QR_CODE = "QR-Code";
    public static final String BARCODE_FORMAT_UPC_A = "UPC-A";
    public static final String BARCODE_FORMAT_UPC_E = "UPC-E";

    OutTag(final OutTag src) {
        super(src);
    }

    /**
     * Creates an out tag.
     * @param attributes the tag props.
     * @param selfContained if true, does NOT require an "end" tag.
     * @param ignoreErrors if true, don't throw an error for a tag that is not self-contained.
     */
    public OutTag(final Map attributes, final boolean selfContained, final boolean ignoreErrors)
            throws TagException {
        super(attributes, 12, 0);

        if (containsAttribute("type")) {
            final String type = getAttribute("type");

            // HTML, RTF and XML are stored as TEMPLATE. The local copy keeps the old value, so the
            // BARCODE test below still sees the original type.
            if (type.equals("HTML") || type.equals("RTF") || type.equals("XML"))
                this.attributes.put("type", "TEMPLATE");
            // A BARCODE with no barcode-format, or an empty one, defaults to QR-Code.
            if (type.equals("BARCODE") && TextUtils.isNullOrEmpty(getAttribute(BARCODE_FORMAT)))
                this.setAttribute(BARCODE_FORMAT, BARCODE_FORMAT_QR_CODE);
        }
        if (containsAttribute("image-size")) {
            String type = getAttribute("image-size");

            // The old "fill-width" size is renamed to "container".
            if (type.equals("fill-width"))
                this.attributes.put("image-size", "container");
        }

        // transform old parameter name into new
        String input;
        if (containsAttribute("input")) {
        	input = getAttribute("input");
        	// The style names SHORT, MEDIUM, LONG and FULL are replaced by a concrete pattern
        	// chosen with no locale.
        	input = resolveFormatStyle(input, null);
        	this.setAttribute("input", input);
        }
        if (containsAttribute("pattern")) {
        	String category = "";

        	// An explicit format attribute wins, and pattern is then left unconverted. In both
        	// cases pattern is set to null afterwards.
        	if (!this.containsAttribute("format")) {
        		input = getAttribute("pattern");
        		input = resolveFormatStyle(input, null);
        		if ("NUMBER".equals(getAttribute("type")))
        			category = "category:number;";
        		else if ("DATE".equals(getAttribute("type")))
        			category = "category:date;";
        		else if ("TIME".equals(getAttribute("type")))
        			category = "category:time;";

        		// escape the separators so the pattern can be stored inside the format attribute
        		input = input.replace(':', '^');
        		// The separators are escaped so the pattern can sit inside the ';'-separated
        		// format attribute; convertFormat reverses this. For example, NUMBER with pattern
        		// "#,##0;(#,##0)" gives "category:number;format:#,##0~(#,##0);".
        		input = input.replace(';', '~');

                setAttribute("format", category + "format:" + input + ";");
        	}
        	setAttribute("pattern", null);
        }

        // An out tag must be self-contained, unlike forEach and link.
        if (!selfContained && !ignoreErrors)
            throw new TagException(12, this);
    }

    private String resolveFormatStyle(final String input, final Locale locale) {
        if (TextUtils.isNullOrEmpty(input))
            return input;
        // Only these four exact upper-case names are mapped; null, empty or any other text is
        // returned unchanged.
        if (!input.equals("SHORT") && !input.equals("MEDIUM") && !input.equals("LONG") && !input.equals("FULL"))
            return input;
        return FormatPatterns.forStyle(getAttribute("type"), input, locale).getPattern();
    }
    
    /**
     * Create a duplicate of this out tag.
     * @return a duplicate of this out tag.
     */
    @Override
    public OutTag duplicate(final int copyProps, final int copyBody) {
        final OutTag nt = new OutTag(this);
        return nt;
    }

    public String getFormat() {
        String format = "";
        // Format takes precedence over pattern; if neither is present, the result is an empty
        // string.
        if (containsAttribute("format")) format = getAttribute("format");
        else if (containsAttribute("pattern")) format = getAttribute("pattern");
        return format;
    }

    /**
     * The tag node part for toDisplay.
     * @return the name of this tag for toDisplay. This is not the actual text used.
     */
    @Override
    public String tagNodeName() {
        return "Out";
    }

    /**
     * Creates the text of this tag.
     *
     * @param obfuscatePasswords    if true, passwords in the tag are obfuscated.
     * @return the text for the output xml file describing an out tag.
     */
    @Override
    public String toText(final boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:out", 12, true, obfuscatePasswords);
    }

    /**
     * Returns the tag text for toDisplay.
     * @param type    how the tag is to be displayed.
     * @return the name of this tag for toDisplay. This is not the actual text used.
     */
    @Override
    public String toDisplay(final int type) {
        return toDisplay(type, "[out]");
    }

    /**
     * Returns the tag text to include in document if enclosed in a drawing object.
     * @return the name of this tag to include in drawing object.
     */
    @Override
    public String textTagInObject() {
    	// The reduction is done on a copy so this tag keeps its bitmap attributes.
    	OutTag nt = new OutTag(this);
    	nt.reduceToObjectAttributes();
        return nt.getFullTag();
    }
    
    /**
     * Removes the bitmap object attributes.
     */
    @Override
    public void reduceToObjectAttributes() {
    	removeBitmapObjectAttributes();
    }

    /**
     * Returns true if this tag is for controlling the flow of the report (if, for, forEach...), false
     * if it just returns a value (out, send, link image).
     * @return true if this tag is for controlling the flow of the report (if, for, forEach...), false
     *          if it just returns a value (out, send, link image).
     **/
    @Override
    public boolean isControl() {
        return false;
    }

    /**
     * Returns the type of the out tag, as an int.
     * @return the type of the out tag, as an int.
     */
    @Override
    public int getXmlType() {
        return 12;
    }

    /**
     * Returns the formatted rawValue.
     * @param value The value to format. It may be a String, in which case we try to convert it to a rawValue according
     * to the input=... property. Or it may already be a rawValue.
     * @param locale    the locale of, for example, currency values. null if this is to be ignored.
     * @param returnRaw    if true, returns the value as text without applying the format.
     * @param safeMode    if true, returns the value as text instead of throwing on an error.
    **/
    public TextFormatter.FormattedText formatText(Object value, String format, Locale locale, boolean returnRaw, boolean safeMode)
    		throws DataSourceException {
        try {
            // An empty value yields the default attribute, before any type or format is applied.
            if (TextUtils.isEmptyValue(value))
            	return defaultResult();
    		// Object-like types are returned as text with no conversion or formatting.
    		if (isObjectType())
               return rawResult(value);

            // A string is first parsed using the type and input attributes, with the locale taken
            // from input's currency or locale sub-property.
            if (value instanceof String)
                value = convertData((String)value, selectLocale(getAttribute("input"), locale));
            // In raw mode the converted value is returned, not the original string.
            if (returnRaw)
            	return rawResult(value);

    		locale = selectLocale(getAttribute("format"), locale);
            // A format passed by the caller overrides the tag's own format attribute.
            format = firstNonEmpty(format, getAttribute("format"));
    		// With no format at all, a date-time value is returned as plain text rather than
    		// passed through rawToText.
    		if (TextUtils.isNullOrEmpty(format))
                if (value instanceof DateTimeValue)
                	return rawResult(value);
            if (!TextUtils.isNullOrEmpty(format)) {
            	// The format sub-property is extracted and '~' and '^' are restored before
            	// formatting.
            	format = OutTag.convertFormat(format);
                return TextFormatter.format(format, value, locale);
            }
            else if (containsAttribute("type")) {
                // convert value
            	return new TextFormatter.FormattedText(
                            StringTagFormatter.rawToText(value, getAttribute("type"),
                                    getAttribute("pattern"), locale));
            }
            else
                return rawResult(value);
        } 
		catch (Exception ex) {
			// Any failure, including a missing type attribute, gives the raw text in safe mode;
			// otherwise it is rethrown as a DataSourceException.
			if (safeMode)
				return rawResult(value);
			throw new DataSourceException("format(" + value + ", " + format + ") is not allowed", ex, 3);
		}
    }

    private TextFormatter.FormattedText defaultResult() {
        return rawResult(getAttribute("default"));
    }

    private TextFormatter.FormattedText rawResult(Object value) {
        return new TextFormatter.FormattedText(value.toString());
    }

    private boolean isObjectType() {
        String typ = getAttribute("type").toUpperCase();
        
        boolean res = ("BITMAP".equals(typ) 
        		|| "TEMPLATE".equals(typ) 
        		|| "HEX_TEMPLATE".equals(typ) 
        		|| "BASE64_TEMPLATE".equals(typ)
        		|| "PDF".equals(typ)
        		|| "TXT".equals(typ));
    	return res;
    }
    
    private String firstNonEmpty(String preffered, String backup) {
		return !TextUtils.isNullOrEmpty(preffered) ? preffered : backup;
	}

	private Object convertData(String text, Locale locale) throws DataSourceException {
        // With neither type nor input, the string is kept as text.
        if (!containsAttribute("type") && !containsAttribute("input"))
            return text;
        return StringTagFormatter.dataToRaw(text, getAttribute("type"), getAttribute("input"), locale, false);
    }

    private Locale selectLocale(String subject, Locale dflt) {
        if (TextUtils.isNullOrEmpty(subject))
            return dflt;

        Locale locale = dflt;

        // The currency sub-property wins over locale. If neither is set, the given default locale
        // is kept.
        String currencyName = getFormatSubProp(subject, "currency");
        if (TextUtils.isNullOrEmpty(currencyName))
            currencyName = getFormatSubProp(subject, "locale");

        if (!TextUtils.isNullOrEmpty(currencyName)) {

            locale = LocaleParser.parse(currencyName);
        }

        return locale;
    }

    /**
     * Extracts the format sub property and restores the escaped separators ('~' to ';', '^' to ':').
     * Removes leading and trailing whitespace.
     */
    public static String convertFormat(String format) {
        // If there is no format sub-property, the whole string is used as the pattern.
        String formatEx = getFormatSubProp(format, "format");
        if (formatEx != null)
            format = formatEx;
        if (format != null && format.length() != 0) {
            // For example, "#,##0~(#,##0)" becomes "#,##0;(#,##0)" and "HH^mm" becomes "HH:mm".
            // Surrounding whitespace is trimmed in both branches.
            boolean tildaFound = format.indexOf('~') != -1;
            boolean carotFound = format.indexOf('^') != -1;
            if (tildaFound || carotFound) {
                if (tildaFound)
                    format = format.replace('~', ';');
                if (carotFound)
                    format = format.replace('^', ':');
                if (!Character.isWhitespace(format.charAt(0)) && !Character.isWhitespace(format.charAt(format.length() - 1))) {
                    return format;
                } else {
                    Assertions.trap();
                    return format.trim();
                }
            } else if (!Character.isWhitespace(format.charAt(0)) && !Character.isWhitespace(format.charAt(format.length() - 1))) {
                return format;
            } else {
                return format.trim();
            }
        } else {
            // A null or empty format is returned as is.
            return format;
        }
   }

    /**
     * Debug information.
     * @return String for displaying debug information on this node.
     */
    @Override
    public String toString() {
        return "<wr:out ... />";
    }
}
