package net.evsavo.bean.impl;

import java.awt.Color;
import java.util.Locale;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.bean.BeanResult;
import net.evsavo.bean.StatelessBeanProviderImpl;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.StringTagFormatter;

/**
 * Writes the value formatted by the tag's type and pattern, in red when it is a negative number
 * and in black otherwise. It keeps no state between tags.
 */
public class RedNegative extends StatelessBeanProviderImpl
{

    /**
     * This is called for a function tag (&lt;&lt;...&gt;&gt;).<br/>
     *
     * @param tag     The tag being processed.
     * @param args    The bean tag arguments.
     * @param o       The object which is found by looking at the arguments.
     * @param locale  The locale to use.
     * @return The BeanResult for this output tag.
     */
    public BeanResult functionTag(FunctionTag tag, Object[] args, Object o, Locale locale) throws BeanProviderException
    {
        return display(o, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * This is called for a standard output tag.<br/>
     *
     * @param tag The tag being processed.
     * @param o   The object which is found by looking at the arguments.
     * @param locale The locale to use.
     * @return The BeanResult for this output tag.
     */
    public BeanResult outTag(OutTag tag, Object o, Locale locale) throws BeanProviderException
    {
        return display(o, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * Formats the value in black, or in red if it is a negative number.
     *
     * @param o The object which is found by looking at the arguments.
     * @param type The tag attribute "type".
     * @param pattern The tag attribute "pattern".
     * @param locale The locale to use.
     * @return The BeanResult for this output tag.
     */
    private BeanResult display(Object o, String type, String pattern, Locale locale) throws BeanProviderException
    {
        // The text is formatted before the null check, so rawToText also receives null values.
        BeanResult ret = new BeanResult(StringTagFormatter.rawToText(o, type, pattern, locale));
        ret.fontColor = Color.black;
        // Both are set on every result, including the null case, so each output gets an explicit
        // color.
        ret.resetBack = true;

        // A null value has no sign, so it stays black.
        if (o == null)
            return ret;

        // Any non-null value must be a Number, or this throws ClassCastException. Zero, -0.0 and
        // NaN all compare false here, so they stay black.
        if (((Number) o).doubleValue() < 0)
            ret.setColor(Color.red);

        return ret;
    }

}
