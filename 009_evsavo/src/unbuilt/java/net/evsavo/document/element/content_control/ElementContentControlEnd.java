package net.evsavo.document.element.content_control;

import net.evsavo.document.model.ContentControlHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/***
 * this represents the end of an ElementContentControl.
 *
 */
public class ElementContentControlEnd extends ElementPsuedoEnd
{
    /**
     * The start control that this marker closes. It is held by reference so that matchesControl
     * can test identity.
     */
    private ElementContentControl control;

    public ElementContentControlEnd(ElementContentControl co)
    {
        control = co;
    }

    /**
     * returns a copy of this element.
     *
     * @param startIndex
     * @param endIndex
     */
    public ElementContentControlEnd copy(int startIndex, int endIndex)
    {
        // The copy points at the same start control, not at a copy of it.
        return new ElementContentControlEnd(control);
    }

    /**
     * note: will not equal ElementContentControl
     *
     * @param obj
     */
    @Override
    public boolean equals(Object obj)
    {
        // Any two end markers are equal, whichever control they close. Use matchesControl to tell
        // them apart.
        return obj instanceof ElementContentControlEnd;
    }

    public ElementContentControl getControl()
    {
        return control;
    }

    @Override
    public Element getEndElement()
    {
        return control;
    }

    /**
     * check if the given control is the start of the control that this is the end of.
     *
     * @param control
     */
    public boolean matchesControl(ElementContentControl control)
    {
        // compare by identity, not equals.
        return (control == this.control);
    }

    @Override
    public int getType()
    {
        return 33;
    }

    @Override
    public String toString()
    {
        return "ElementContentControlEnd";
    }

    public ElementContentControlEnd(ContentControlHolder source)
    {
        super(source);
        // control stays null when the holder carries none.
        if (source.contentControl != null)
            control = source.contentControl;
    }

    /**
     * copy this element.
     */
    @Override
    public Element duplicate(int startIndex, int endIndex)
    {
        return copy(startIndex, endIndex);
    }
}
