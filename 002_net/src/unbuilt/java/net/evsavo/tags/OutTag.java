package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.util.LocaleUtils;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.TextUtils;

/** This tag handles the wr:out tag.
 */
public class OutTag
    extends BaseTag {

    OutTag(OutTag orig)
        {
        super(orig);
    }

    /** Create a wr:out xml tag element.
     *
     * @param props the attributes specified for this tag (name/value pairs).
     * @param hasSelect True if this has a select attribute.
     * @param hasContent True if there is content to this element.
     * @throws TagException on invalid attributes passed in.
     */
    public OutTag(Map props, boolean hasSelect, boolean hasContent)
        throws TagException {
        // The 12 is the same value getXmlType returns.
        super(props, 12, 0);
		if (!hasSelect && !hasContent)
			throw new TagException(12, toText());
		// if type is HTML, RTF, or XML force it to TEMPLATE
	    if (containsAttribute("type"))
        {
			// The comparison is case-sensitive: HTML becomes TEMPLATE, but html is left unchanged.
			// formatText outputs TEMPLATE values through toString.
			String typ = (String) getAttribute("type");
			if (typ.equals("HTML") || typ.equals("RTF") || typ.equals("XML"))
			    attributes.put("type", "TEMPLATE");
        }
    }

    /** Get the name of this node (such as "div" or "out").
     * @return The name of this node.
     */
    public String tagNodeName() {
        return "out";
    }

    /** Convert the Element to corresponding text (including all children elements).
     * @return This Element as text.
     */
    public String toText()
        throws TagException {
        return toTagText("<wr:out", 12, true);
    }

    /** Convert to a simple text representation of a tag (no attributes or children).
     * This formats the &lt;tag&gt; content into something a human might expect.
     * <p>Only tags need to implement it (and INLINES).
     *
     * @param indent The indenting, in spaces.
     * @return The tag formated into a simple text format.
     *
     */
    public String toDisplay(int indent) {
        return toDisplay(indent, "[out]");
    }

    /** Create an exact copy of this node (all children, grandchildren, etc.).
     *
     * @param insideDW True if the copy goes inside the document, else outside.
     * @return A duplicate of this node.
     */
    public Element dup(boolean insideDW) {
        return new OutTag(this);
    }

    /** Get the xml type of this Element.
     *
     * @return The xml type.
     */
    public int getXmlType() {
        return 12;
    }

	/** Format the value based on the format/type/pattern values for this tag.
		 *
		 * @param val data value to be converted into text
		 * @param type the format to use; if empty the format attribute is used
     * @param loc the locale used for formatting
		 * @param isText True to return the value's plain text without formatting.
		 * @return The formatted result.
		 */
	    public NumberFormatter.Display formatText(Object val, String type, Locale loc, boolean isText) {

    	// the basics
    	if ((val == null) || ((val instanceof String) && (((String) val).length() == 0)))
    		return new NumberFormatter.Display(getAttribute("default"));

		// These types are returned as val.toString(), with no parsing or formatting.
		if (getAttribute("type").equals("BITMAP") || getAttribute("type").equals("TEMPLATE") || getAttribute("type").equals("PDF") || getAttribute("type").equals("TXT"))
			return new NumberFormatter.Display(val.toString());

        // The type parameter is a format string, separate from the type attribute. When it is
        // empty, the format attribute is used instead.
        if ((type == null) || (type.length() == 0))
			type = getAttribute("format");

        if ((type != null) && (type.length() > 0)) {
            // currency: takes precedence over locale:. Either one replaces loc for the rest of the
            // call; for example, "currency:fr-FR;" passes "fr-FR" to LocaleUtils.parseLocale.
            String str = attributes(type, "currency:");
            if ((str == null) || (str.length() == 0))
                str = attributes(type, "locale:");
            if ((str != null) && (str.length() > 0))
                loc = LocaleUtils.parseLocale(str);
        }

    	// String data is parsed into a raw value only when the tag has a type or input attribute,
    	// and the locale found above is used for the parsing.
    	if ((val != null) && (val instanceof String) && (containsAttribute("type") || containsAttribute("input")))
    		val = StringTagFormatter.dataToRaw((String) val, getAttribute("type"), getAttribute("input"), loc);

    	// isText returns the parsed value as text, not the original string.
    	if (isText)
        	return new NumberFormatter.Display(val.toString());

      // A format string wins over the type attribute. With neither one, toString is used.
      if ((type != null) && (type.length() > 0))
          return NumberFormatter.format(convertFormat(type), val, loc);
      else if (!containsAttribute("type"))
      	return new NumberFormatter.Display(val.toString());
      else
            return new NumberFormatter.Display(StringTagFormatter.rawToText(val, getAttribute("type"), getAttribute("pattern"), loc));
    }

    /** Extract the substring from a string starting with a set string and ending with a ";".
     *
     * @param format The format string to extract from.
     * @param pre The starting string (throw away string)
     * @return The results of the matching substring, or null if not found.
     */
    private static String attributes(String format, String pre) {
        // For example, format "locale:de-DE; format:#,##0" with pre "locale:" gives "de-DE". With
        // no ";" after the match, the rest of the string is returned, trimmed. The result is null
        // when pre is absent.
        String ret = null;
        int pos = format.indexOf(pre);
        if (pos != -1) {
            ret = format.substring(pos + pre.length());
            pos = ret.indexOf(';');
            if (pos != -1)
                ret = ret.substring(0, pos);
        }
        if (ret == null)
            return null;
        return ret.trim();
    }

    /** Convert the tag's format string to standard.
     *
     * @param format The tag's format string, or the entire format string if it does not have format:.
     * @return The converted standard format string.
     */
    public static String convertFormat(String format) {
        // The format: value is extracted before ~ and ^ are replaced; doing it the other way round
        // would cut the pattern at the new ";". Without format:, the whole string is converted.
        String typ = attributes(format, "format:");
        if (typ != null)
            format = typ;

        // ~ and ^ carry ";" and ":" inside a pattern, since attributes() would otherwise treat
        // them as delimiters. For example, "#,##0~(#,##0)" gives "#,##0;(#,##0)".
        format = TextUtils.replaceAll(format, "~", ";");
        format = TextUtils.replaceAll(format, "^", ":");

        return format.trim();
    }

    /** Return the type and the key attributes.
     *
     * @return The type and the key attributes.
     */
    public String toString() {
        return "<wr:out ... />";
    }
}
