package net.evsavo.env;

import java.text.ParsePosition;

public class MyParsePosition extends ParsePosition {

    public MyParsePosition(int index) {
        super(index);
    }

    /**
     * check a string to field type parse for errors.
     * @return true if any error or not all of val was parsed, else false.
     */
    public boolean isError(String val) {
        // errorIndex starts at -1. Parsing "12ab" stops at index 2, before the end, so it counts
        // as an error.
        if (getErrorIndex() >= 0 || getIndex() < val.length())
	       return true;
        return false;
    }

}
