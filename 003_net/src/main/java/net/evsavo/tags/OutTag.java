package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.LocaleUtil;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.NumberFormatter.Display;
import net.evsavo.util.StringTagFormatter;

/**
 * The &lt;wr:out&gt; tag, which writes a selected value into the document.
 */
public class OutTag extends BaseTag{
    OutTag(OutTag org) {
        super(org);
    }

    public OutTag(Map att, boolean hasSelect, boolean closedOnSelect) throws TagException {
        // The value passed to super matches getXmlType. An out tag always starts at level 0.
        super(att, 12, 0);

        // HTML, RTF and XML are all handled as TEMPLATE
        if (containsAttribute("type")) {
            String tt = getAttribute("type");
            // The comparison is case-sensitive, so "html" keeps its value.
            if (tt.equals("HTML") || tt.equals("RTF") || tt.equals("XML"))
                attributes.put("type", "TEMPLATE");
        }

        // An out tag needs a select unless it was closed on the select.
        if (!hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }

    @Override
    public OutTag duplicate(int newXmlType, int newLevel) {
        return new OutTag(this);
    }

    @Override
    public String tagNodeName() {
        return "out";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:out", 12, true);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[out]");
    }

    @Override
    public int getXmlType() {
        return 12;
    }

    /**
     * Formats a value for output by this tag.
     *
     * @param data             The data to be formatted.
     * @param form             The format; if empty the tag's "format" attribute is used.
     * @param loc              The default locale.
     * @param xml              If true, the data is not formatted.
     * @param ignoreExceptions If true, a failure returns the unformatted data instead of throwing.
     * @return The formatted text.
     */
    public NumberFormatter.Display formatText(Object data, String form, Locale loc, boolean xml, boolean ignoreExceptions)
            throws DataSourceException {
        Display retD;
        String format = form;

        try {
            if (data == null || (data instanceof String && ((String) data).length() == 0)) { // null or empty data gives the default
                // This runs before any type check, so even a BITMAP tag returns the default for
                // empty data.
                retD = new Display(getAttribute("default"));
                return retD;
            }

            // These types skip the locale, input conversion and formatting steps and return the
            // data's text.
            if (getAttribute("type").equals("BITMAP") || getAttribute("type").equals("TEMPLATE") ||
                    getAttribute("type").equals("PDF") || getAttribute("type").equals("TXT")) {
                retD = new Display(data.toString());
                return retD;
            }

            // A format passed in always wins over the tag's "format" attribute.
            if (format == null || format.length() == 0)
                format = getAttribute("format");

            // a currency or locale in the format sets the locale
            if (format != null && format.length() > 0) {
                // For example, "currency:EUR;#,##0.00" gives "EUR", and "locale:de-DE;0.0" gives
                // "de-DE".
                String sa = append(format, "currency:");

                // currency takes precedence over locale
                if (sa == null || sa.length() == 0)
                    sa = append(format, "locale:");
                if (sa != null && sa.length() > 0)
                    loc = LocaleUtil.toLocale(sa);
            }

            // The conversion uses the locale as already updated from the format.
            if (data instanceof String && (containsAttribute("type") || containsAttribute("input"))) {
                // convert from the input form to raw data
                data = StringTagFormatter.dataToRaw((String) data, getAttribute("type"),
                        getAttribute("input"), loc);
            }

            // In xml mode the converted raw data is returned without formatting.
            if (xml) {
                retD = new Display(data.toString());
                return retD;
            }

            if (format != null && format.length() > 0) {
                // For example, "format:#,##0~(#,##0)" becomes "#,##0;(#,##0)" before Excel
                // formatting.
                format = convertFormat(format);

                retD = ExcelNumberFormat.format(format, data, loc);
                return retD;
            }

            // With no type and no format, the data's own text is returned.
            if (!containsAttribute("type")) {
                retD = new Display(data.toString());
                return retD;
            }

            retD = new Display(StringTagFormatter.rawToText(data, getAttribute("type"), getAttribute("pattern"), loc));
            return retD;
        } catch (Exception xcp) {
            // Data may already hold the converted value here, so its text can differ from what was
            // passed in.
            if (ignoreExceptions) {
                retD = new Display(data.toString());
                return retD;
            }
            // Any failure, including a conversion failure, is wrapped together with the data and
            // the format in use.
            throw new DataSourceException("format(" + data + ", " + format + ") is not allowed", xcp, 3);
        }
    }

    /**
     * Returns the trimmed text that follows str in format, up to the next ';', or null if str is not in format.
     */
    private static String append(String format, String str) {
        int iPos,
                iPos2;
        String s = null;

        // Only the first occurrence of str is used. For example, "currency: USD ;0.00" with
        // "currency:" gives "USD".
        iPos = format.indexOf(str);
        if (iPos != -1) {
            iPos += str.length();
            iPos2 = format.indexOf(';', iPos);
            if (iPos2 == -1)
                s = format.substring(iPos);
            else
                s = format.substring(iPos, iPos2);
        }
        // Returns "" when str is followed directly by ';' or by the end of the format.
        if (s == null || s.length() == 0)
            return s;

        if (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1))) {
            DebugTrace.trace();
            s = s.trim();
        }
        return s;
    }

    /**
     * Takes the text after "format:" when present, maps '~' to ';' and '^' to ':', and trims.
     * Because append stops at ';', a "format:" value can only carry ';' and ':' as '~' and '^'.
     */
    public static String convertFormat(String format) {
        boolean b31,
                b94;

        String formata = append(format, "format:");
        // When "format:" is absent, the whole string is used as the format.
        if (formata != null)
            format = formata;

        // Null or empty input is returned as it is, before charAt could fail.
        if (format == null || format.length() == 0)
            return format;

        // '~' stands for ';' and '^' for ':'
        b31 = (format.indexOf('~') != -1);
        b94 = (format.indexOf('^') != -1);
        if (b31 || b94) {
            if (b31)
                format = format.replace('~', ';');
            if (b94)
                format = format.replace('^', ':');

            if (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length() - 1))) {
                DebugTrace.trace();
                format = format.trim();
            }
            return format;
        }

        if (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length() - 1))) {
            DebugTrace.trace();
            format = format.trim();
        }
        return format;
    }

    @Override
    public String toString() {
        return "<wr:out ... />";
    }

}
