package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Element;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtil;

/**
 * A &lt;wr:out ... /&gt;
 *
 * Outputs the current value.  If the value is null or empty, the default attribute is output.
 *
 */

public class OutTag extends BaseTag
    {
        /** value for the <b>mode</b> property indicating that mode=select. */
        public static final int MODE_SELECT = 0;
        /** value for the <b>mode</b> property indicating that mode=value. */
        public static final int MODE_VALUE   = 1;
        /** value for the <b>mode</b> property indicating that mode=evaluate. */
        public static final int MODE_EVALUATE = 2;

        /**
         * Makes an exact copy of the tag.
         * @param           ttmp the tag to copy.
         */
        private   OutTag(OutTag ttmp)
            {
            super(ttmp);
            }

        /**
         * Maps a OutTag.
          * @param           attributes              attributes for the OutTag.
         * @param           s                 whether the OutTag is self contained.
         *  @param tbody if the tag has a body (works standalone if it does not or if it does - not both).
         * @throws TagException the tag is neither self contained nor has a body.
         */
        public                  OutTag(Map attributes, boolean s, boolean tbody)
            throws TagException
            {
            // The level is fixed at 0. 12 must match toText and getXmlType.
            super(attributes, 12, 0);
            // Rejected only when the tag is neither self-contained nor has a body.
            if (!s && !tbody)
                throw new TagException(TagException.NOT_SELF_CONTAINED);

            // The comparison is case-sensitive, unlike ImportTag: "html" stays "html" and is not
            // turned into TEMPLATE.
            if (containsAttribute("type"))
                {
                // HTML, RTF and XML are output as a template
                String s2 = getAttribute("type");
                if (s2.equals("HTML") || s2.equals("RTF") || s2.equals("XML"))
                    this.attributes.put("type", "TEMPLATE");
                }

            } // OutTag

        /**
         * Get the node name for this class of Fieldtag.
         * @return  The node name for this class of Fieldtag.
         */
        public String tagNodeName()
            {
            return "out";
            }

        /**
         * Get the opening text for this Fieldtag.
         * @return  The opening text of the tag.
         * @throws TagException Should never occur - internal error.
         */
        public String toText() throws TagException
            {
            return toTagText("<wr:out", 12, true);
            }  // toText

        public String toDisplay(int depth)
            {
            return toDisplay(depth, "<out>");
            } // toDisplay

        /**
         * Create a copy of this Java object.
         * @param deep  ignored.
         * @return       the copy.
         */
        public Element copy(boolean deep)
            {
            return new OutTag(this);
            }  // copy

        /**
         * Return the type of this tag.
         * @return  The type value.
         */
        public int getXmlType()
            {
            return 12;
            }

        /**
         * Convert an object to a string.
         *
         * @param value   the object to convert to a string.
           * @param culture   the culture to use for the conversion.
         * @param raw   if true, ignore any format and type (return the "raw" value).
         * @return the string to output.
         */
        public String formatText(Object value, Locale culture, boolean raw)
            {
            // Both null and "" fall back to the default attribute before any type or format is
            // applied.
            if (value == null || (value instanceof String &&  ((String) value).length() == 0))
                return getAttribute("default");
            // These types return the value's toString unchanged, even when raw is false or a
            // format is set.
            if (getAttribute("type").equals("BITMAP") || getAttribute("type").equals("TEMPLATE") || getAttribute("type").equals("PDF") || getAttribute("type").equals("TXT"))
                return value.toString();
            // Only String values go through dataToRaw. Other objects reach the raw, format and
            // pattern steps as given.
            if (value instanceof String)
                {
                if (containsAttribute("type") || containsAttribute("input"))
                    value = StringTagFormatter.dataToRaw((String) value, getAttribute("type"), getAttribute("input"), culture);
                }
            // raw is checked after the input conversion, so a raw result still reflects type and
            // input, but no format or pattern.
            if (raw)
                return value.toString();
            String format = getAttribute("format");
            // A non-empty format takes precedence over type and pattern. An empty format counts as
            // absent.
            if (format != null && format.length() > 0)
                return NumberFormatter.format(convertFormat(format), value, culture).getText();
            // With no type attribute, the pattern is never used.
            if (!containsAttribute("type"))
                return value.toString();
            return StringTagFormatter.rawToText(value, getAttribute("type"), getAttribute("pattern"), culture);
            }

        /**
         * Keep only what follows "format:" if it is there.  Also if there is a ";" trim off the "; ..." too.
         * Then ~ becomes ; and ^ becomes :
         *
         * @param format    the format attributes.
         * @return the converted format.
         */
        public static String    convertFormat(String format)
            {
            // Text before "format:" is dropped too. Example: "format:#,##0~red^x;more" becomes
            // "#,##0~red^x" after the cut, then "#,##0;red:x".
            int pos = format.indexOf("format:");
            if (pos != -1)
                format = format.substring(pos+7);
            pos = format.indexOf(';');
            // The cut at ';' happens before ~ is replaced, so ~ is the only way to carry a ';'
            // into the result.
            if (pos != -1)
                format = format.substring(0, pos);
            return StringUtil.replaceAll(StringUtil.replaceAll(format, "~", ";"), "^", ":");
            }

        /**
         * Print the Java object.
         * @return  The object in human readable form.
         */
        public String toString()
            {
            return "<wr:out ... />";
            }

        }  // OutTag
