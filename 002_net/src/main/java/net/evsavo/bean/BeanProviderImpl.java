package net.evsavo.bean;

import java.util.Locale;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.StringTagFormatter;

/**
 * <p/>
 * A base implementation of BeanProvider with default handling for each tag.
 */
public abstract class BeanProviderImpl implements BeanProvider {

    /**
     * Given the data on this function tag, compute it.
     * This data is raw: A number will be a Number, a string a String, etc.
     * These should throw an exception if there is an error with the data.
     *
     * @param tag    the tag element being processed.
     * @param nodes  the navigation nodes.
     * @param data   the raw data.
     * @param locale the locale to format for.
     * @return the data formatted as text using the tag's type and pattern.
     * @throws net.evsavo.bean.BeanProviderException
     *          if there is a fatal error.
     */
    public BeanResult functionTag(FunctionTag tag, Object[] nodes, Object data, Locale locale)
            throws BeanProviderException {
        // Formats through the tag's type and pattern attributes; this default ignores nodes.
        return new BeanResult(StringTagFormatter.rawToText(data, tag.getAttribute("type"),
                tag.getAttribute("pattern"), locale));
    }

    /**
     * Given the data on this out tag, compute it.
     * This data is raw: A number will be a Number, a string a String, etc.
     * These should throw an exception if there is an error with the data.
     *
     * @param tag    the tag element being processed.
     * @param data   the raw data.
     * @param locale the locale to format for.
     * @return the data as a string, or a result holding null if the data is null.
     * @throws net.evsavo.bean.BeanProviderException
     *          if there is a fatal error.
     */
    public BeanResult outTag(OutTag tag, Object data, Locale locale)
            throws BeanProviderException {
        // Null data gives a result holding null, not an empty string. No type or pattern
        // formatting is applied here, unlike functionTag.
        return new BeanResult(data == null ? null : data.toString());
    }

    /**
     * Called for a forEach container. This default processes every item.
     *
     * @param dataSource the tag for the forEach container.
     * @return 1.
     */
    public int forEachTag(ForEachTag dataSource) {
        // A constant, so this default never looks at the container; it keeps every item as the doc
        // above describes.
        return 1;
    }

    /**
     * Called for an if tag. This default keeps the result of the if's own test.
     *
     * @param dataSource the if tag.
     * @param value      the result of the if's test.
     * @return the value passed in.
     */
    public boolean ifTag(IfTag dataSource, boolean value) {
        // Passes the test result through unchanged, so an if tag behaves as written unless this is
        // overridden.
        return value;
    }

}
