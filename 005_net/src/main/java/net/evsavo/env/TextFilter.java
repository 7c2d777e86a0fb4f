/*
 * Decodes HTML character references in text with a single call to Commons Lang's unescapeHtml4.
 */
package net.evsavo.env;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Filters text read from HTML: character references (named, decimal and hex, for example "&amp;amp;",
 * "&amp;nbsp;", "&amp;#65;") become the characters they stand for. Unknown references are kept as
 * written.
 */
public class TextFilter {

    public static String filter(String text) {
        // A null text stays null.
        return StringEscapeUtils.unescapeHtml4(text);
    }
}
