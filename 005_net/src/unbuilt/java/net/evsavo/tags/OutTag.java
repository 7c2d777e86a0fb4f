package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.util.LocaleUtil;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtil;

/**
 * Represents an out tag in the template, e.g. the tag &lt;wr:out ... &gt;. The type 12 passed to
 * the base constructor, toTagText and getXmlType must stay the same.
 */
public class OutTag extends BaseTag
{
    /**
     * Make a copy.
     */
    OutTag(OutTag copy)
    {
        super(copy);
    }


    /**
     * Create tag, checking for errors.
     */
    public OutTag(Map attributes, boolean ismulti, boolean hasTexts) throws TagException
    {
        // The table depth is always 0 for this tag. The SwitchTag constructor is the one that
        // takes a depth.
        super(attributes, 12, 0);

        // HTML, RTF and XML imports are handled as templates
        if (containsAttribute("type"))
        {
            String t = getAttribute("type");
            // HTML, RTF and XML become TEMPLATE so that formatText returns the value unformatted.
            // The match is case-sensitive, so "html" is kept as it is.
            if (t.equals("HTML") || t.equals("RTF") || t.equals("XML"))
                this.attributes.put("type", "TEMPLATE");
        }

        // A multi tag is accepted as it is. Otherwise hasTexts must be true, or NOT_SELF_CONTAINED
        // is thrown.
        if (ismulti)
            return;

        if (!hasTexts)
            throw new TagException(TagException.NOT_SELF_CONTAINED, this);

    }

    /**
     * Make a copy.
     */
    @Override
    public OutTag duplicate(int lvl, int tblIndx)
    {
        return new OutTag(this);
    }


    /**
     * Return just the first part of the name tag after the &lt;wr:&gt;,
     * e.g. &lt;wr:out ...&gt; would return "out". To distinguish bewteen sub-tags (e.g. if with
     * a nest tag or a link tag), overide this method in the tag and it's children..
     */
    @Override
    public String tagNodeName()
    {
        return "out";
    }


    /**
     * Dump the command back>"*.txt" file formatted for one line
     * per command.
     *
     * @return command as it exists in the *.txt file.
     */
    @Override
    public String toText() throws TagException
    {
        return toTagText("<wr:out", 12, true);
    }


    /**
     * A short phrase describing the table entry.
     *
     * @param showAllInfo how much info to show, such as the tag ID or properties.
     * @return The text to display for this table entry.
     */
    @Override
    public String toDisplay(int showAllInfo)
    {
        return toDisplay(showAllInfo, "[out]");
    }


    @Override
    public Element dup(boolean deep)
    {
        return new OutTag(this);
    }

    @Override
    public int getXmlType()
    {
        return 12;
    }

    /** 
     * Returns the text value of this entry.
     *
     * @param node node value
     * @param format format to use, or null/empty to use the format attribute.
     * @param lang language to use when converting the object to text.
     * @param needRaw set true if we need the raw value for any reason - for example a mail merge in a word processor.
     * @throws DataSourceException if the formatting is bad (eg "ks"), we get it here.
     * @return  Returns the formatted text.
     */
    public NumberFormatter.Display formatText(Object node, String format, Locale lang, boolean needRaw) throws DataSourceException
    {
        try
        {
            // A null or empty value gives the "default" attribute. This check runs before the type
            // check, so BITMAP and TEMPLATE values get the default too.
            if ((node == null) || (node instanceof String && (((String)node).length() == 0)))
                return new NumberFormatter.Display(getAttribute("default"));

            // These types skip the format, locale, raw conversion and needRaw handling. They
            // always return node.toString().
            if (getAttribute("type").equals("BITMAP") || getAttribute("type").equals("TEMPLATE") || getAttribute("type").equals("PDF") || getAttribute("type").equals("TXT"))
                return new NumberFormatter.Display(node.toString());

            if (format == null || format.length() == 0)
                format = getAttribute("format");

            // a currency: or locale: option in the format sets the language
            if (format != null && format.length() > 0)
            {
                // currency: wins over locale:. For example, "0.00;currency: de" gives "de" and
                // locale: is never looked at.
                String s = extractOption(format, "currency:");
                if (s == null || s.length() == 0)
                    s = extractOption(format, "locale:");
                if (s != null && s.length() > 0)
                    lang = LocaleUtil.parseNumber(s);
            }

            // This runs before the needRaw return, so a raw request gets the converted value. It
            // also uses any locale taken from the format.
            if (node instanceof String && (containsAttribute("type") || containsAttribute("input")))
                node = StringTagFormatter.dataToRaw((String)node, getAttribute("type"), getAttribute("input"), lang);

            if (needRaw)
                return new NumberFormatter.Display(node.toString());     // we return the node untouched.

            if (format != null && format.length() > 0)
            {
                // The format as converted here is also what the error message below reports.
                format = convertFormat(format);
                return ExcelNumberFormat.format(format, node, lang);
            }

            if (!containsAttribute("type"))
                return new NumberFormatter.Display(node.toString());

            return new NumberFormatter.Display(StringTagFormatter.rawToText(node, getAttribute("type"), getAttribute("pattern"), lang));
        }
        catch (Exception ex)
        {
            // Every failure above, including a bad format such as "ks", is rethrown as a
            // DataSourceException with code 3.
            throw new DataSourceException("format(" + node + ", " + format + ") is not allowed", ex, 3);
        }

    }

    /**
     * Find the part of the format string with the key in it, i.e.
     * if called with format = "sdhfe format:zz; sdfsdf" and key =
     * "format:" would return "zz". Returns null if the key is not found.
     */
    private static String extractOption(String format, String key)
    {
        // Only the first occurrence of key is used. With no ';' after it, the rest of the string
        // is taken. "format:;x" gives "", not null.
        String retval = null;
        int pos = format.indexOf(key);
        if (pos != -1)
        {
            retval = format.substring(pos + key.length());
            pos = retval.indexOf(';');
            if (pos != -1)
                retval = retval.substring(0, pos);
        }

        if (retval == null)
            return null;

        return retval.trim();
    }

    /**
     * Takes a format and returns a JRE format. If it has a "format:" option
     * that part is used, and the math stuff (~,^) is changed to ';' and ':'.
     */
    public static String convertFormat(String fmt)
    {
        // The option value cannot hold a ';', because extractOption stops there. So '~' and '^'
        // stand in for ';' and ':'. For example, "format:0.00~(0.00)" gives "0.00;(0.00)".
        String s = extractOption(fmt, "format:");
        if (s != null)
            fmt = s;

        fmt = StringUtil.replace(fmt, "~", ";");
        fmt = StringUtil.replace(fmt, "^", ":");
        return fmt.trim();
    }


    /**
     * Returns the tag in a user debuggable format.
     */
    @Override
    public String toString()
    {
        return "<wr:out ... />";
    }

}
