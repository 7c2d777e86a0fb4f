/*
 * Defines a field element with no state or behaviour of its own: both constructors hand their
 * arguments to ElementFieldText, and duplicate builds the copy through the copy constructor.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

public class ElementFieldTitle extends ElementFieldText {
    public ElementFieldTitle(boolean complex, ElementChar eleChar, String instructions, ElementList body, String pageNumbers) throws TinyException, WordMLException {
        super(complex, eleChar, instructions, body, pageNumbers);
    }

    public ElementFieldTitle(ElementFieldText src, int mode) {
        super(src, mode);
    }

    /**
     * propsMode is ignored, and only bodyMode is forwarded, as the mode argument of the copy
     * constructor.
     */
    public ElementFieldTitle duplicate(int propsMode, int bodyMode) {
        return new ElementFieldTitle(this, bodyMode);
    }
}
