/*
 * End marker that closes an ElementTextbox. It keeps a reference to that textbox and reports it as
 * its partner through getEndElement. It can be created from the textbox, by copying, or from a
 * TextboxHolder, and copies share the same textbox.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.model.TextboxHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Represents the end a textbox.
 */
public class ElementTextboxEnd extends ElementPsuedoEnd {

    /**
     * Our textbox.
     */
    private ElementTextbox  textbox;

    /*==============================================================*/
    /*  Constructor                                                 */
    /*==============================================================*/

    /**
     * Create the end element for a textbox.
     */
    public ElementTextboxEnd(ElementTextbox textbox) {
        // The textbox is stored by reference; this constructor sets no link from the textbox back
        // to this end.
        this.textbox = textbox;
    }

    /*==============================================================*/
    /*  Copy constructor                                            */
    /*==============================================================*/

    /**
     * Copy an existing element.
     */
    public ElementTextboxEnd(ElementTextboxEnd src) {
        super(src);
        // Shares the source's textbox rather than copying it.
        textbox = src.textbox;
    }

    /** Duplicate this element. */
    public ElementTextboxEnd copy(int startIndex, int endIndex) {
        // The indices are ignored.
        return new ElementTextboxEnd(this);
    }

    /*==============================================================*/
    /*  Compare                                                     */
    /*==============================================================*/

    /**
     * Any two textbox end elements are equal.
     */
    public boolean equals(Object cmp) {
        // Only the class is checked, via instanceof, so the ends of different textboxes, and any
        // subclass instances, compare equal.
        return cmp instanceof ElementTextboxEnd;
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    public ElementTextbox getTextbox() {
        return textbox;
    }

    /** Return our start element. */
    @Override
    public Element getEndElement() {
        // Returns the opening textbox itself.
        return textbox;
    }

    @Override
    public int getType() {
        return 30;
    }

    /*==============================================================*/
    /*  Dump                                                        */
    /*==============================================================*/

    /**
     * Print an element to a string, for diagnostics.
     */
    public String toString() {
        return "textBoxEnd";
    }

    public ElementTextboxEnd(TextboxHolder txtbox) {
        super(txtbox);
        // Keeps the link only when the holder supplies a textbox.
        if (txtbox .textbox != null) textbox = txtbox.textbox;
    }

    @Override
    public Element duplicate(int start, int end) {
        // Delegates to copy; both indices are ignored.
        return copy(start, end);
    }
}
