/*
 * Reports through isIncomplete whether a parse failed or stopped before consuming the whole chunk.
 */
package net.evsavo.env;

import java.text.ParsePosition;

public class ParseCursor extends ParsePosition {

    public ParseCursor(int index) {
        super(index);
    }

    public boolean isIncomplete(String chunk) {
        return getErrorIndex() >= 0 || getIndex() < chunk.length();
    }
}
