/*
 * Marks the end of a content control in the element stream and points back to the control that
 * started it. Copies made by duplicate or dup point to the same control instance rather than a
 * copy.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

public class ElementContentControlEnd extends ElementPsuedoEnd
{
	private ElementContentControl control;

	public ElementContentControlEnd(ElementContentControl contentControl)
	{
		control = contentControl;
	}

    @Override
    public ElementContentControlEnd duplicate(int order, int copyMode)
    {
        return new ElementContentControlEnd(control);
    }

	@Override
	public boolean equals(Object o)
	{
		// Any two end markers are equal whatever control they close; use isMatch, which compares
		// by identity, to pair a marker with its start.
		return o instanceof ElementContentControlEnd;
	}

	public ElementContentControl getControl()
	{
		return control;
	}

	@Override
	public Element getStartElement()
	{
		return control;
	}

	@Override
	public Element dup(boolean deep)
	{
		return new ElementContentControlEnd(control);
	}

	public boolean isMatch(ElementContentControl match) {
		return (match == control);
	}

	@Override
	public int getType() {
		return 33;
	}

	@Override
	public String toString() {
		return "ElementContentControlEnd";
	}
}
