/*
 * Abstract base adding a bold flag, text, a font name, a character element, a list body, a
 * language and element links.
 */
package net.evsavo.document.model;

import net.evsavo.document.LangProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

public abstract class TextPropsBase extends BaseElementProps {
    public Boolean bold;
    public String text;
    public String fontName;
    public ElementChar charValue;
    public ListBody listValue;
    public LangProperty language;
    public Element element;
    /**
     * Separate from the inherited nextElement; the two fields are not linked to each other.
     */
    public Element nextElement2;
}
