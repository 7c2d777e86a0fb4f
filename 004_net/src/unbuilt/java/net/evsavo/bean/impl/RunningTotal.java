package net.evsavo.bean.impl;

import java.util.Locale;
import java.util.Properties;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.bean.BeanResult;
import net.evsavo.bean.StatefulBeanProviderImpl;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Keeps one sum across the tags of a report, so the order in which tags are processed decides what
 * each total shows.
 */
public class RunningTotal extends StatefulBeanProviderImpl
{
    private double runningTotal = 0;

    /**
     * Resets the running total when a report is set up.
     */
    public void reportSetup(ProcessReport processReport, Properties params)
    {
        // Clearing here keeps a total from carrying over from a previous report run by the same
        // instance.
        runningTotal = 0;
    }

    /**
     * This is called for a function tag (&lt;&lt;...&gt;&gt;).<br/>
     *
     * @param tag     The tag being processed.
     * @param args    The arguments (text) passed to the tag.
     * @param value   The object which is found by looking at the arguments.
     * @param locale  The locale to use.
     * @return The BeanResult for this output tag.
     */
    public BeanResult functionTag(FunctionTag tag, String args, String value, Locale locale) throws BeanProviderException
    {
        DebugTrap.check();
        return display(value, tag, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * This is called for a function tag (&lt;&lt;...&gt;&gt;) through the BeanProvider interface.
     */
    public BeanResult functionTag(FunctionTag tag, Object[] args, Object value, Locale locale) throws BeanProviderException
    {
        DebugTrap.check();
        return display(value, tag, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * This is called for a standard output tag.<br/>
     *
     * @param tag The tag being processed.
     * @param value   The object which is found by looking at the arguments.
     * @param locale The locale to use.
     * @return The BeanResult for this output tag.
     */
    public BeanResult outTag(OutTag tag, Object value, Locale locale) throws BeanProviderException
    {
        return display(value, tag, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * Without a "total" attribute, displays the value and adds it to the running total. With total=display
     * or total=both it displays the running total (both also resets it); total=reset resets it and displays nothing.
     *
     * @param o       The object which is found by looking at the arguments.
     * @param tag     The tag being processed.
     * @param type    The tag attribute "type".
     * @param pattern The tag attribute "pattern".
     * @param locale  The locale to use.
     * @return The BeanResult for this output tag.
     */
    private BeanResult display(Object o, BaseTag tag, String type, String pattern, Locale locale) throws BeanProviderException
    {
        // Only "display", "both" and "reset" are accepted. Any other value, including an empty
        // string, throws. An absent attribute means "add this value".
        String total = (String) tag.getAttributes().get("total");
        if (total != null)
        {
            if (total.equals("display") || total.equals("both"))
            {
                // The total is passed to the formatter as text from Double.toString, for example
                // "12.5", not as a Number.
                BeanResult ret = new BeanResult(StringTagFormatter.rawToText(Double.toString(runningTotal), type, pattern, locale));
                // The result text was built above, so "both" shows the old total and then starts a
                // new sum at 0.
                if (total.equals("both"))
                    runningTotal = 0;

                return ret;
            }

            if (total.equals("reset"))
            {
                runningTotal = 0;
                return new BeanResult("");
            }

            throw new BeanProviderException("total=" + total + " is not a legal value.");
        }

        // The value is formatted first and then added. A null or non-Number value throws here,
        // after formatting and before the total changes.
        BeanResult ret = new BeanResult(StringTagFormatter.rawToText(o, type, pattern, locale));
        runningTotal += ((Number) o).doubleValue();
        return ret;
    }
}
