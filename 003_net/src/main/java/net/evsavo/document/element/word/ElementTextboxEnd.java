/*
 * End marker closing an ElementTextbox; it holds the textbox so getStartElement and getTextbox can
 * return it.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementTextboxEnd extends ElementPsuedoEnd {
    private ElementTextbox textbox;

    public ElementTextboxEnd(ElementTextbox textbox) {
        this.textbox = textbox;
    }

    public ElementTextboxEnd(ElementTextboxEnd orig) {
        super(orig);
        // Duplicates share the same textbox reference instead of copying the box.
        textbox = orig.textbox;
    }

    @Override
    public ElementTextboxEnd duplicate(int blockId, int iid) {
        return new ElementTextboxEnd(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the class is tested, so any two textbox end markers are equal, whichever textbox
        // they close.
        return obj instanceof ElementTextboxEnd;
    }

    public ElementTextbox getTextbox() {
        return textbox;
    }

    @Override
    public Element getStartElement() {
        return textbox;
    }

    @Override
    public int getType() {
        return TYPE_TEXTBOX_END;
    }

    @Override
    public String toString() {
        return "textBoxEnd";
    }
}
