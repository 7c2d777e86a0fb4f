package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;

/**
 * The field for displaying the docProperties keywords.
 */
public class ElementFieldKeywords extends ElementFieldText {
    /**
     * Create a Keywords field.
     * @param nested The field is nested within another field.
     * @param ch Style for the element. Should be set to null and assigned in parse.
     * @param instrStart The start of the instruction (the "field definition").
     * @param body The other elements in the field.
     * @param nullText Text to display if no change given.
     */
    public ElementFieldKeywords(boolean nested, ElementChar ch, String instrStart, ElementList body, String nullText) throws TinyException, WordMLException {
        // All parsing and result handling come from ElementFieldText. This class only
        // distinguishes the field kind.
        super(nested, ch, instrStart, body, nullText);
    }

    /**
     * Duplicate a field.
     * @param toDup The item to duplicate.
     * @param offset Automatically turn Bookmarks into UnresolvedBookmarks with this offset.
     */
    public ElementFieldKeywords(ElementFieldText toDup, int offset) {
        super(toDup, offset);
    }

    /**
     * Duplicate this element.
     * @param offset  Duplicate references with this offset.
     * @param numTimes So we can cache the un-updated copies of this and use them over and over for performance.
     * @return A copy of this element.
     */
    @Override
    public ElementFieldKeywords duplicate(int offset, int numTimes) {
        // Only numTimes 0 is expected here; any other value fails the assert.
        AssertException._assert(numTimes == 0);
        return new ElementFieldKeywords(this, numTimes);
    }
}
