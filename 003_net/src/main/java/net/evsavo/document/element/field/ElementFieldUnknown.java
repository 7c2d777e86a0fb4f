package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.util.AssertException;

/**
 * Represents an unknown field code.
 */
public class ElementFieldUnknown extends ElementField {
    /**
     * Create a unknown field.
     *
     * @param hasSeparator true if the field has a separator (and <i>result-of-field</i> extent).
     * @param words        the words that make up the field code.
     * @param body         the (rendered) <i>result-of-field</i>.
     */
    public ElementFieldUnknown(boolean hasSeparator, String words, ElementList body) {
        super(hasSeparator, null, words, body);
    }

    /**
     * Create an unknown field from an existing instance. This constructor is used by the {@link #duplicate}
     * method.
     *
     * @param src the field to duplicate.
     * @param pos passed on to the base class.
     */
    public ElementFieldUnknown(ElementField src, int pos) {
        super(src, pos);
    }

    public ElementFieldUnknown duplicate(int propsMode, int bodyMode) {
        // Only bodyMode 0 is accepted; any other value fails the assertion. propsMode is ignored,
        // so the copy always goes through the base copy constructor.
        AssertException._assert(bodyMode == 0);
        return new ElementFieldUnknown(this, bodyMode);
    }


    public String toString() {
        return "field-unknown{" + super.toString() + "}";
    }


    /**
     * Defers entirely to the base class, so two unknown fields compare exactly as plain fields do.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
