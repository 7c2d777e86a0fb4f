package net.evsavo.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.Logger;
import net.evsavo.env.MyParsePosition;
import net.evsavo.util.datetime.DateParser;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberFormatter;
import net.evsavo.util.number.NumberParser;

/**
 * Convert the raw value (original data typed; double, DateTime) to a textual representation.
 */
public class StringTagFormatter {
    private static Logger log = Logger.getLogger(StringTagFormatter.class);

    

    /**
     * Convert a string to the Object representation of a value (DateTime, number, string, etc.) based on the
     * given type.
     *
     * @param nodeText      Original node value in the xml file.
     * @param textType      The type of the data as a string.
     * @param inPattern     The pattern the data came in as. Used to parse numbers, currency and dates.
     * @param locale        The locale to use to parse the data.
     * @param guessType     true=try to guess the type, false=return a string.
     * @return Data in its native format (number, date as DateTime, etc).
     * @throws net.evsavo.env.DataSourceException if failed.
     */
    public static Object dataToRaw(String nodeText, String textType, String inPattern, Locale locale, boolean guessType) throws DataSourceException {
        // Every failure, including the date failure thrown below, leaves this method wrapped in a
        // DataSourceException with code 1.
        try {
            // Null and empty text are returned unchanged.
            if (StringUtils.isNullOrEmpty(nodeText))
                return nodeText;

            if (nodeText.isEmpty() && (textType == null || (!textType.isEmpty() && !textType.equals("STRING"))))
                return null;

            // A null type is treated like an empty type, which allows type guessing further down.
            if (textType == null)
                textType = "";
            textType = textType.toUpperCase();

            // Binary and document payloads are returned as the raw text; no parsing is attempted.
            if (textType.equals("BITMAP") || textType.equals("TEMPLATE") || textType.equals("HEX_TEMPLATE") || textType.equals("BASE64_TEMPLATE") ||
                    textType.equals("PDF") || textType.equals("TXT") || textType.equals("HTML"))
                return nodeText;

            if (textType.equals("STRING"))
                return nodeText;

            // Whitespace-only text stays text when no type is given, but becomes null for any
            // declared non-string type.
            if (nodeText.trim().isEmpty())
                return textType == null || textType.isEmpty() ? nodeText : null;  //if none, assume it should be text

            //special '#' values are not converted
            if (nodeText.charAt(0) == '#')
                for (int ind = 0; ind < net.evsavo.util.SimpleEvaluator.specialValues.length; ind++)
                    if (nodeText.equals(net.evsavo.util.SimpleEvaluator.specialValues[ind]))
                        return nodeText;

            // Without a pattern, the parsers get a null locale instead of the caller's locale.
            Locale localeForPattern = StringUtils.isNullOrEmpty(inPattern) ? null : locale;   //inPattern is not localized if there is no pattern used.
            if (textType.equals("NUMBER") || textType.equals("CURRENCY") || textType.equals("PERCENT"))
                return NumberFormatter.parse(nodeText, inPattern, localeForPattern);
            else if (textType.equals("DATE") || textType.equals("TIME") || textType.equals("BOTH")) {
            	// The pattern parse is tried first; only if it throws are the locale DateFormat
            	// styles tried, in order FULL, LONG, MEDIUM, SHORT (0 to 3).
            	try {
	            	return DateParser.parse(nodeText, inPattern, localeForPattern);
            	} 
            	catch (Exception ex) {
		            EvsavoDateTime wdt = parseWithStyle(nodeText, textType, 0, locale);
		            if (wdt != null)
		            	return wdt;
		            wdt = parseWithStyle(nodeText, textType, 1, locale);
		            if (wdt != null)
		            	return wdt;
		            wdt = parseWithStyle(nodeText, textType, 2, locale);
		            if (wdt != null)
		            	return wdt;
		            wdt = parseWithStyle(nodeText, textType, 3, locale);
		            if (wdt != null)
		            	return wdt;
		            // Thrown only after all four styles fail; the outer handler wraps it again.
		            throw new DataSourceException("Could not convert the data '" + nodeText + "' to a date using the pattern " + inPattern + ". Locale: " + locale.toString(), 1);
            	}
            } else if (nodeText.startsWith("0") && !nodeText.startsWith("0."))
                return nodeText;
            else if (nodeText.endsWith("0") && nodeText.contains("."))  //e.g.: 2.30 (to not lose the precision)
                return nodeText;
            else if (guessType) {
                //if the text parses as a number, we call it a number; if it parses as a datetime, we call it a datetime.
                Number num = NumberParser.tryParse(nodeText, locale);
                // A number is tried before a datetime, so text that parses as both is returned as
                // a number.
                if (num != null)
                    return num;
                EvsavoDateTime dt = EvsavoDateTime.tryParse(nodeText);
                if (dt != null)
                    return dt;
            }

            // Anything not converted above is returned as the original text.
            return nodeText;  //if none, assume it should be text
        } catch (Exception ex) {
            throw new DataSourceException("Could not convert the data '" + nodeText + "' to a " + textType + " using the pattern " + inPattern + ". Locale: " + locale.toString(), ex, 1);
        }
    }


    /**
     * Parse using a locale dependent DateFormat style. This format is deprecated; the correct format for a DateTime
     * value in the datasource is yyyy-mm-dd[Thh:mm:ssZ].
     */
    private static EvsavoDateTime parseWithStyle(String nodeText, String textType, int style, Locale locale) throws DataSourceException {
    	// The style is a DateFormat constant (0 = FULL through 3 = SHORT); DATE and TIME select
    	// date-only or time-only formats, and any other type uses date and time with the same
    	// style for both.
    	DateFormat df;
    	if ("DATE".equals(textType))
    		df = DateFormat.getDateInstance(style, locale);
    	else if ("TIME".equals(textType))
    		df = DateFormat.getTimeInstance(style, locale);
    	else
    		df = DateFormat.getDateTimeInstance(style, style, locale);
    	MyParsePosition pos = new MyParsePosition(0);
    	Date datetime = df.parse(nodeText, pos);
        // A null result or a position error means this style does not fit, and the caller moves on
        // to the next style.
        if (datetime == null || pos.isError(nodeText))
        	return null;
        
        EvsavoDateTime wdt = new EvsavoDateTime(datetime);
        if (wdt != null) {
        	// Logged on every successful fallback parse, so data in this form produces one warning
        	// per value.
        	log.warn("Using deprecated datetime format. Revise your data to use yyyy-mm-dd[Thh:mm:ssZ]");        		 
        	return wdt;
        }        
    	
    	return null;
    }

    /**
     * Convert the raw (original Object representation of a value) to a string representation.
     *
     * @param nodeText    Original value.
     * @param textPattern The type and pattern, separated by the first '-'.
     * @param locale      The locale to use to convert the data.
     * @return String. null if it cannot be converted.
     * @throws EquationException if it failed to convert the value.
     * @see #rawToText(Object, String, String, Locale)
     */
    public static String rawToText(Object nodeText, String textPattern, Locale locale) throws EquationException {
    	// Only the first '-' splits the input, so the pattern may contain '-' itself; e.g.
    	// "NUMBER-#,##0" gives type "NUMBER" and pattern "#,##0". Without a '-', the whole string
    	// is the type and the pattern is empty.
    	int pos = textPattern.indexOf('-');
    	if (pos == -1)
    		return rawToText(nodeText, textPattern, "", locale);
    	return rawToText(nodeText, textPattern.substring(0, pos), textPattern.substring(pos + 1), locale);
    }

    /**
     * Convert the raw (original Object representation of a value) to a string representation.
     *
     * @param rawValue   Original value.
     * @param textType   The type of the value (NUMBER, DATE, etc).
     * @param outPattern The pattern to use when constructing the value.
     * @param locale     The locale to use to convert the data.
     * @return String. null if it cannot be converted.
     * @throws EquationException if it failed to convert the value.
     * @see #rawToText(Object, String, Locale)
     */
    public static String rawToText(Object rawValue, String textType, String outPattern, Locale locale) throws EquationException {
        // Null and empty strings both map to null, not to "".
        if (rawValue == null || (rawValue instanceof String && ((String) rawValue).length() == 0))
            return null;

        // The type is compared exactly as given, with no upper-casing; an empty type or a binary
        // type returns toString() without applying the pattern.
        if (textType.length() == 0 || textType.equals("BITMAP") || textType.equals("PDF") || textType.equals("TXT") || textType.equals("HEX_TEMPLATE") ||
                textType.equals("BASE64_TEMPLATE") || textType.equals("TEMPLATE") || textType.equals("HTML"))
            return rawValue.toString();

        return PatternFormatter.create(outPattern, rawValue, locale).format();
    }
}
