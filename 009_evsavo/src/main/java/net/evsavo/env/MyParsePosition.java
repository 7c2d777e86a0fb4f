package net.evsavo.env;

import java.text.ParsePosition;

/**
 * An wrapper around ParsePosition that has helper functions.
 */
public class MyParsePosition extends ParsePosition {

    /**
     * Create new parse position with specified index.
     *
     * @param pos index position.
     */
    public MyParsePosition(int pos) {
        super(pos);
    }

    /**
     * See if this represents an error.
     *
     * @param source The string that was parsed.
     * @return true if an error index is set or not all of source was parsed.
     */
    public boolean isError(String source) {
        // A null source throws NullPointerException here.
        source.length();

        // For example, parsing "12ab" that stops at index 2 counts as an error because unparsed
        // text remains.
        return (getErrorIndex() >= 0 || getIndex() < source.length());
    }

}
