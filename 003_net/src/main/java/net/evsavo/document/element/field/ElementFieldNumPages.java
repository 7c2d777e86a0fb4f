package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;

/**
 * The field for displaying number of pages.
 */
public class ElementFieldNumPages extends ElementFieldNumber {
    /**
     * Constructor.
     * @param nested If the field this field is in.
     * @param body Elements that make up this field.
     */
    public ElementFieldNumPages(boolean nested, String instrStart, ElementList body) {
        // The \* and \# number switches are parsed in ElementFieldNumber.
        super(nested, instrStart, body);
    }

    /**
     * Duplicate a field.
     * @param toDup The item to duplicate.
     * @param offset Automatically turn Bookmarks into UnresolvedBookmarks with this offset.
     */
    public ElementFieldNumPages(ElementFieldNumber toDup, int offset) {
        super(toDup, offset);
    }

    /**
     * Duplicate this element.
     * @param offset  Duplicate references with this offset.
     * @param numTimes So we can cache the un-updated copies of this and use them over and over for performance.
     * @return A copy of this element.
     */
    @Override
    public ElementFieldNumPages duplicate(int offset, int numTimes) {
        return new ElementFieldNumPages(this, numTimes);
    }

    /**
     * Most field update code can also set the result. In this case, get the number of pages for the doc.
     * 
     * @param data Data needed for the update (header ...).
     * @param fieldEnd The element that ends this field. Used to set the appropriate char format for the field result.
     */
    @Override
    public void setResult(FieldData data, ElementChar fieldEnd) {
        // Total page count from the header, formatted by the \* or \# switch. With neither switch,
        // it uses the same code as "arabic".
        setResultText(formatNumber(data.getHeader().getNumPages()));
    }

    /**
     * Return a pretty printout of this element.
     * @return The string.
     */
    @Override
    public String toString() {
        return "field-numpages{" + super.toString() + "}";
    }
}
