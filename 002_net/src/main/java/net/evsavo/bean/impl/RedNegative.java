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
 * <p/>
 * This BeanProvider is stateless and prints any negative number in red.
 */
public class RedNegative extends StatelessBeanProviderImpl {

    /**
     * Given the data on this function tag, compute it.
     * This data is raw: A number will be a Number, a string a String, etc.
     */
    public BeanResult functionTag(FunctionTag tag, Object[] nodes, Object data, Locale locale)
            throws BeanProviderException {
        // Both tag kinds go through display, so function and out tags are colored the same way.
        return display(data, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * Given the data on this out tag, compute it.
     * This data is raw: A number will be a Number, a string a String, etc.
     */
    public BeanResult outTag(OutTag tag, Object data, Locale locale)
            throws BeanProviderException {
        return display(data, tag.getAttribute("type"), tag.getAttribute("pattern"), locale);
    }

    /**
     * Determine the BeanResult for this item: black text, or red for a negative number.
     */
    private BeanResult display(Object data, String type, String pattern, Locale locale)
            throws BeanProviderException {
        BeanResult ret = new BeanResult(StringTagFormatter.rawToText(data, type, pattern, locale));
        // Every result is explicitly black with its background reset, not only the negative ones.
        ret.fontColor = Color.black;
        ret.resetBack = true;
        // Only Number data is checked, so a negative value held in a String stays black. The test
        // uses doubleValue, so -0.0 and NaN are not treated as negative.
        if (data != null && data instanceof Number) {
            if (((Number) data).doubleValue() < 0)
                ret.setColor(Color.red);
        }
        return ret;
    }

}
