package net.evsavo.document.element.content_control;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Marks the end of a content control.
 */
public class ElementContentControlEnd extends ElementPsuedoEnd {
    private ElementContentControl control;

    /**
     * Holds a reference to the opening control. The end marker does not own the control.
     */
    public ElementContentControlEnd(ElementContentControl control){
        super();
        this.control = control;
    }

    @Override
    public ElementContentControlEnd duplicate(int mode, int sectionBreak) {
        // The copy points at the same control, not at a duplicate of it.
        return new ElementContentControlEnd(control);
    }

    @Override
    public boolean equals(Object o) {
        // Any two end markers are equal whatever control they close. Use isMatch to pair an end
        // with its start.
        return (o instanceof ElementContentControlEnd);
    }

    /**
     * Get the control this end belongs to.
     */
    public ElementContentControl getControl() {
        return control;
    }

    /**
     * Get the beginning of this object.
     */
    @Override
    public Element getStartElement() {
        return control;
    }

    /**
     * Return true if this ends the match element.
     */
    public boolean isMatch(ElementContentControl ctl) {
        // Matches by identity, so an equal but separate control does not match.
        return ctl == control;
    }


    @Override
    public int getType() {
        return TYPE_CONTENT_CONTROL_END;
    }

    @Override
    public String toString() {
        return "ElementContentControlEnd";
    }
}
