package net.evsavo.bean.impl;

import java.util.Locale;
import java.util.Properties;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.bean.BeanResult;
import net.evsavo.bean.StatefulBeanProviderImpl;
import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.xmlreport.ProcessReport;

/**
 * <p/>
 * This BeanProvider is stateful and keeps a running total of the numbers it displays. The "total" attribute on the
 * tag displays and / or resets the total.
 */
public class RunningTotal extends StatefulBeanProviderImpl {

    /**
     * The current total for this item.
     */
    private double total = 0;

    /**
     * Reset the total at the start of the report.
     *
     * @param report this will be the report being run.
     */
    public void reportSetup(ProcessReport report, Properties dex) {
        // The instance keeps its total across tags, so it is cleared here once per report.
        total = 0;
    }

    /**
     * Given the data on this function tag, compute it.
     */
    public BeanResult functionTag(FunctionTag tag, String nodes, String data, Locale locale)
            throws BeanProviderException {
        TraceException.trace();
        return display(data, tag, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * Given the data on this function tag, compute it.
     */
    public BeanResult functionTag(FunctionTag tag, Object[] nodes, Object data, Locale locale)
            throws BeanProviderException {
        TraceException.trace();
        return display(data, tag, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * Given the data on this out tag, compute it.
     * This data is raw: A number will be a Number, a string a String, etc.
     */
    public BeanResult outTag(OutTag tag, Object data, Locale locale)
            throws BeanProviderException {
        return display(data, tag, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * Determine the BeanResult for this item. We don't want any styling.
     */
    private BeanResult display(Object data, BaseTag tag, String type, String pattern, Locale locale)
            throws BeanProviderException {

        // display shows the sum, both shows it and then clears it, and reset clears it and outputs
        // an empty string. Any other value throws.
        String totalMode = (String) tag.getAttributes().get("total");
        if (totalMode != null) {
            if (totalMode.equals("display") ||
                    totalMode.equals("both")) {
                // The total is handed to the formatter as text from Double.toString, for example
                // "12.5", not as a Number.
                BeanResult ret = new BeanResult(StringTagFormatter.rawToText(Double.toString(total), type, pattern, locale));
                if (totalMode.equals("both"))
                    total = 0;
                return ret;
            }
            else if (totalMode.equals("reset")) {
                total = 0;
                return new BeanResult("");
            }
            else {
                throw new BeanProviderException("total=" + totalMode + " is not a legal value.");
            }
        }

        // Formatting happens before the cast below, so a failed cast leaves total unchanged.
        BeanResult ret = new BeanResult(StringTagFormatter.rawToText(data, type, pattern, locale));
        // Without a total attribute the data must be a Number. Null data or a non-Number throws
        // here.
        total += ((Number) data).doubleValue();
        return ret;
    }

}
