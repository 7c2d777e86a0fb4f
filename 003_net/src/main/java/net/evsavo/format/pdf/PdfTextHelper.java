package net.evsavo.format.pdf;

import java.util.ListIterator;

import net.evsavo.document.DequeList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementTab;

public class PdfTextHelper {

    /**
     * Return true if the text falls entirely within Latin1.
     * @param line
     * @return   true if the text falls entirely within Latin1.
     */
    protected boolean isLatin1(String line) {
        for (int ct = 0; ct < line.length(); ct++) {
            // Any char above 255 is outside Latin1. An empty string returns true.
            if (line.charAt(ct) > 255)
                return false;
        }
        return true;
    }

    protected float sumTabWidths(DequeList tabs) {
        // An empty tab list gives a width of 0.
        float width = 0f;

        ListIterator iter = tabs.listIterator();
        while (iter.hasNext()) {
            ElementTab tab = (ElementTab) iter.next();
            width += tab.getWidth();
        }
        return width;
    }

    protected String applyAllCaps(String chars, ElementChar charData) {
        // toUpperCase() uses the default locale.
        if (charData.getAllCaps().getValue()) {
            chars = chars.toUpperCase();
        }
        return chars;
    }


}
