package net.evsavo.env;

import java.text.ParsePosition;

/**
 * Wrapper class around ParsePosition that does not exhibit the bug that neither is an "error" if the parse only stops
 * before the end of the input.
 *
 */
public class MyParsePosition extends ParsePosition {

    public MyParsePosition(int index) {
        super(index);
    }

    /**
     * nodeText must not be null, or a NullPointerException is thrown.
     */
    public boolean isError(String nodeText) {

        nodeText.length();
        // Input left unparsed also counts as an error. For "12ab", stopping at index 2 is less
        // than the length of 4.
        return getErrorIndex() >= 0  ||  getIndex() < nodeText.length();
    }
}
