package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;

/**
 * The field for displaying the current page number.
 */
public class ElementFieldPage extends ElementFieldNumber {
    /**
     * Constructor.
     * @param nested If the field this field is in.
     * @param body Elements that make up this field.
     */
    public ElementFieldPage(boolean nested, String instrStart, ElementList body) {
        // The \* and \# switches are parsed in ElementFieldNumber.
        super(nested, instrStart, body);
    }

    /**
     * Duplicate a field.
     * @param toDup The item to duplicate.
     * @param offset Automatically turn Bookmarks into UnresolvedBookmarks with this offset.
     */
    public ElementFieldPage(ElementFieldNumber toDup, int offset) {
        super(toDup, offset);
    }

    /**
     * Duplicate this element.
     * @param offset  Duplicate references with this offset.
     * @param numTimes So we can cache the un-updated copies of this and use them over and over for performance.
     * @return A copy of this element.
     */
    @Override
    public ElementFieldPage duplicate(int offset, int numTimes) {
        return new ElementFieldPage(this, numTimes);
    }

    /**
     * Most field update code can also set the result. In this case, get the current page number.
     * 
     * @param data Data needed for the update (header ...).
     * @param fieldEnd The element that ends this field. Used to set the appropriate char format for the field result.
     */
    @Override
    public void setResult(FieldData data, ElementChar fieldEnd) {
        // Shows the page number from getPageRestart, the same value index entries record,
        // formatted by \* or \#.
        setResultText(formatNumber(data.getPageRestart()));
    }

    /**
     * Return a pretty printout of this element.
     * @return The string.
     */
    @Override
    public String toString() {
        return "field-page{" + super.toString() + "}";
    }
}
