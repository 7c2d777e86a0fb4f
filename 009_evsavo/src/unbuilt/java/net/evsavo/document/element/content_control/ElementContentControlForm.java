package net.evsavo.document.element.content_control;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.ContentControlEntry;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.IElementForm;

/**
 * Base for content controls that act as form fields. copy and duplicate both route through copy2,
 * so a subclass that overrides only copy2 changes every copy path.
 */
public class ElementContentControlForm extends ElementContentControl implements IElementForm
{
    /**
     * Method constructor
     *
     * @param controlType
     * @param title
     * @param alias
     * @param body
     */
    public ElementContentControlForm(int controlType, String title, String alias, ListBody body)
    {
        super(controlType, title, alias, body);
    }

    /**
     * Constructor for a partial duplicate of the given element.
     *
     * @param source
     * @param end
     */
    public ElementContentControlForm(ElementContentControl source, int end)
    {
        super(source, end);
    }

    /**
     * copy this element.
     */
    public ElementContentControlForm copy2(int startIndex, int endIndex)
    {
        // startIndex is unused. The partial duplicate is cut only at endIndex.
        return new ElementContentControlForm(this, endIndex);
    }

    public ElementContentControlForm(ContentControlEntry source)
    {
        super(source);
    }

    /**
     * Returns a copy of this element.
     *
     * @param startIndex
     * @param endIndex
     */
    @Override
    public ElementContentControl copy(int startIndex, int endIndex)
    {
        return copy2(startIndex, endIndex);
    }

    /**
     * copy this element.
     */
    @Override
    public Element duplicate(int startIndex, int endIndex)
    {
        return copy2(startIndex, endIndex);
    }

}
