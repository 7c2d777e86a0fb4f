package net.evsavo.document;

/**
 * The end of a Content Control (either a simple tag or a repeater) in the flow of text.  Signifies end of the control.
 *
 * @see ElementContentControl
 */
public class ElementContentControlEnd extends Element {
    /**
     * required.
     */
    private static final long serialVersionUID = 1L;

    private ElementContentControl control;

    /**
     * Create the end of a Content Control.
     *
     * @param control the Content Control this ends
     */
    public ElementContentControlEnd(ElementContentControl control) {
        this.control = control;
    }

    public boolean equals(Object obj) {
        // Any two ends are equal whatever control they close; use isMatch to pair an end with its
        // start.
        if (!(obj instanceof ElementContentControlEnd))
            return false;
        return true;
    }

    /**
     * The ContentControl object for this end.
     *
     * @return the ContentControl object for this end.
     */
    public ElementContentControl getControl() {
        return control;
    }

    public Element copy(boolean deep) {
        // The copy points at the same control object, so isMatch still pairs it with the original
        // start.
        return new ElementContentControlEnd(control);
    }

    public boolean isMatch(ElementContentControl control2) {
        // Matches by object identity, not by equals.
        return (control2 == control);
    }

    /**
     * Gets what sort of element this is, one of the CONST items for Element.
     *
     * @return what sort of element this is, one of the CONST items for Element.
     * @see Element#getType
     */
    public int getTypeCode() {
        return 33;
    }

    /**
     * Diagnostic tool - get this element as a string.
     *
     * @return this element as a string.
     */
    public String toString() {
        return "ElementContentControlEnd";
    }
}
