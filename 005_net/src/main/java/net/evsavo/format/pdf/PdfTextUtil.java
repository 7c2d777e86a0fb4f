package net.evsavo.format.pdf;

import java.util.ListIterator;

import net.evsavo.document.ElementDeque;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementTab;

/**
 * Does all the text output manipulation of special characters and utility
 * functions for writing PDF output. 
 */
public class PdfTextUtil {
    

    /**
     * Returns true if all the characters are in the range 0-255;
     * @param str string to test.
     * @return true if all chars are Latin 1 (ANSI).
     */
    protected boolean isLatin1(String str) {
        // An empty string returns true, and a null string throws NullPointerException. Character
        // 255 still counts as Latin 1.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c > 255)
                return false;
        }
        
        return true;
    }

    /**
     * Sum the width of all the tabs.
     * @param tabs Deque list of tabs.
     * @return width - the sum of the widths.
     */
    protected float totalTabWidth(ElementDeque tabs) {
        float width = 0;

        // An empty deque gives 0. Every entry is cast to ElementTab, so any other element type
        // throws ClassCastException.
        ListIterator lit = tabs.listIterator();
        while (lit.hasNext()) {
            ElementTab tab = (ElementTab)lit.next();
            width += tab.getWidth();
        }
        
        return width; 
    }

    /**
     *  Apply all caps attribute to the string.
     * @param str string to apply to.
     * @param charAttr attributes to check for all caps.
     * @return upper case string.
     */
    protected String applyAllCaps(String str, ElementChar charAttr) {
        if (charAttr.getAllCaps().getValue()) {
            // toUpperCase() uses the default locale and can change the length, e.g. "ß" becomes
            // "SS".
            str = str.toUpperCase();
        }
        return str;
    }


}
