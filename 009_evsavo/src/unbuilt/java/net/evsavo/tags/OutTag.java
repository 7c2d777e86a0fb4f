package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.CharsetNames;
import net.evsavo.util.ExcelNumberFormat;
import net.evsavo.util.StringTagFormatter;

/**
 * Tag for wr:out. It maps the HTML, RTF and XML types to TEMPLATE and turns raw data into output
 * text in formatText.
 */
public class OutTag extends BaseTag {

    /**
     * Copy constructor used by duplicate. The indices passed to duplicate are ignored.
     */
    OutTag(OutTag other) {
        super(other);
    }

    /**
     * Create a OutTag per the XML attribute list.
     *
     * @param map         A list of attributes and values for this tag.
     * @param includeWs   if true, this tag is preceeded by a ws tag.
     * @param includeWsks if true, this tag is followed by a wsks.
     * @throws TagException if neither includeWs nor includeWsks is set.
     */
    public OutTag(Map map, boolean includeWs, boolean includeWsks) throws TagException {
        // The 12 here must stay equal to getXmlType() and to the type passed in toText(). The
        // level is always 0.
        super(map, 12, 0);

        // HTML, RTF and XML types are all handled as TEMPLATE.
        if (containsAttribute("type")) {
            String type = getAttribute("type");
            // After this rewrite, formatText passes these types through unformatted by way of its
            // TEMPLATE check.
            if (type.equals("HTML") || type.equals("RTF") || type.equals("XML")) {
                attributes.put("type", "TEMPLATE");
            }
        }

         // The check runs after super() so the exception can carry this tag. At least one of
         // includeWs or includeWsks must be true.
         if (!includeWs && !includeWsks)
			throw new TagException(12, this);
   }

    @Override
    public OutTag duplicate(int destIndex, int srcIndex) {
        return new OutTag(this);
    }

    /**
     * Get the format for this tag.
     *
     * @return Format, pattern or empty string as a String.
     */
    public String getFormat() {
        // format takes precedence over pattern. When neither attribute exists, the result is an
        // empty string.
        String format = "";
        if (containsAttribute("format"))
            format = getAttribute("format");
        else if (containsAttribute("pattern"))
            format = getAttribute("pattern");

        return format;
    }

    /**
     * Name of node (tag) from open to '>' or ws
     */
    @Override
    public String tagNodeName() {
        return "Out";
    }

    /**
     * Return the Evsavo tag (if approprate) for this node/tag.
     *
     * @return The Evsavo tag (if approprate) for this node.
     * @throws TagException
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:out", 12, true);
    }

    @Override
    public String toDisplay(int indent) {
        return super.toDisplay(indent, "[out]");
    }

    @Override
    public int getXmlType() {
        return 12;
    }

    /**
     * Format the raw data of the tag attribute into the formatted text.
     *
     * @param value          the raw data.
     * @param localeOverride the locale to use if the format doesn't specify one.
     * @return the formatted text.
     */
    public ExcelNumberFormat.FormattedValue formatText(Object value, String format, Locale localeOverride, boolean ignoreAppOverrides, boolean useValueOnError) throws DataSourceException {

        try {
            // Starts as the caller's locale. A currency: or locale: code in the format replaces it
            // before the value is converted.
            Locale locale = localeOverride;


            // if value is null or empty, use the default value.
            if (value == null || (value instanceof String && ((String)value).length() == 0))
                return new ExcelNumberFormat.FormattedValue(getAttribute("default"));

		    // for these types the raw value is the text value so we return that as is.
		    if (getAttribute("type").equals("BITMAP") || getAttribute("type").equals("TEMPLATE") ||
                    getAttribute("type").equals("HEX_TEMPLATE") || getAttribute("type").equals("BASE64_TEMPLATE") || getAttribute("type").equals("PDF") ||
                    getAttribute("type").equals("TXT"))
			    return new ExcelNumberFormat.FormattedValue(value.toString());

            // A non-empty format from the caller wins over the tag's own format attribute.
            if (format == null || format.length() == 0)
                format = getAttribute("format");

            if (format != null && format.length() > 0) {
                // use the currency (or locale) from the format attribute if specified.
                String loc = extractValue(format, "currency:");
                // currency: is looked up first, so it wins when both are present. For
                // "0.00;currency:x;locale:y" the code used is "x".
                if (loc == null || loc.length() == 0)
                    loc = extractValue(format, "locale:");
                if (loc != null && loc.length() > 0)
                    locale = CharsetNames.toLocale(loc);
             }

            // Runs after the locale is resolved, because the string-to-raw conversion depends on
            // it.
            if (value instanceof String && (containsAttribute("type") || containsAttribute("input")))
                value = StringTagFormatter.dataToRaw((String)value, getAttribute("type"), getAttribute("input"), locale);

            // Returns the converted raw value with no format or type formatting applied.
            if (ignoreAppOverrides) {
                return new ExcelNumberFormat.FormattedValue(value.toString());
            }

            // return the value formatted per the format.
            if (format != null && format.length() > 0) {

                format = convertFormat(format);

                // format per the locale
                return ExcelNumberFormat.formatValue(format, value, locale);
            }

            // no type: return the value as is.
            if (!containsAttribute("type"))
                return new ExcelNumberFormat.FormattedValue(value.toString());

            // using standard formatting, return that
            return new ExcelNumberFormat.FormattedValue(StringTagFormatter.rawToText(value, getAttribute("type"), getAttribute("pattern"), locale));

        } catch (Exception e) {
            // With useValueOnError, any failure falls through to the plain text of value. That is
            // the converted value if the conversion had already succeeded.
            if (!useValueOnError) {
                throw new DataSourceException("format(" + value + ", " + format + ") is not allowed", e, 3);
            }
        }

        // fallback to use original value.
        return new ExcelNumberFormat.FormattedValue(value.toString());

    }

    /**
     * Returns the text after the first occurrence of key, up to the next ';' or the end, or null
     * if key is absent. For "0.00;locale: fr;x" and "locale:" the result is "fr", with a
     * diagnostic for the space.
     */
    private static String extractValue(String format, String key) {
        String val = null;
        int pos = format.indexOf(key);
        // if format uses special codes...
        if (pos != -1) {
            int start = pos + key.length();
            int end = format.indexOf(';', start);
            if (end == -1)
                val = format.substring(start);
            else
                val = format.substring(start, end);
        }

        // An empty value is returned as is, with no diagnostic.
        if (val == null || val.length() == 0)
            return val;

		if (Character.isWhitespace(val.charAt(0)) || Character.isWhitespace(val.charAt(val.length()-1))) {
			Diagnostics.report();
			val = val.trim();
		}

        return val;
    }

    public static String convertFormat(String format) {
        // Without a format: code the whole string is used, including any other codes in it.
        String f = extractValue(format, "format:");
        if (f != null)
            format = f;

        // Guards the charAt calls below.
        if (format == null || format.length() == 0)
            return format;

        // if no special codes, only trim.
        boolean tilde = (format.indexOf('~') != -1);
        boolean caret = (format.indexOf('^') != -1);
        if (!tilde && !caret) {
            if (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length()-1))) {
                Diagnostics.report();
                return format.trim();
            }

            return format;
        }

        if (tilde)
            format = format.replace('~', ';');

        if (caret)
            format = format.replace('^', ':');

		// Trimming comes after replacement, and each trim is reported to Diagnostics.
		if (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length()-1))) {
			Diagnostics.report();
			format = format.trim();
		}

		return format;
    }

    @Override
    public String toString() {
        return "<wr:out ... />";
    }
}
