/*
 * Adds NamedElement to a content control and keeps this class on copies: duplicate passes its copy
 * mode through, while dup ignores its flag and always uses mode 0, giving an empty body.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.NamedElement;

/**
 * Base class for all form ContentControls.
 */
public class ElementContentControlForm extends ElementContentControl implements NamedElement
{
	public ElementContentControlForm(int mode, String sdtPr, String sdtEndPr, ElementList body)
	{
		super(mode, sdtPr, sdtEndPr, body);
	}

    public ElementContentControlForm(ElementContentControl control, int mode)
    {
        super(control, mode);
    }

    @Override
    public ElementContentControlForm duplicate(int order, int copyMode)
    {
        return new ElementContentControlForm(this, copyMode);
    }

	@Override
	public Element dup(boolean deep)
	{
		return new ElementContentControlForm(this, 0);
	}
}
