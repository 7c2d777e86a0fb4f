package net.evsavo.document.element.content_control;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.FieldTextProps;
import net.evsavo.document.element.Element;

/**
 * Rich text control. It handles text the same way as plain text and is distinguished by getKind
 * returning 1.
 */
public class ElementContentControlRichText extends ElementContentControlPlainText
{

    /**
     * Set only from field props. The XML constructor leaves it null.
     */
    private String richContent;
    /**
     * Method constructor.
     *
     * @param controlType
     * @param multiline
     * @param title
     * @param alias
     * @param body
     */
    public ElementContentControlRichText(int controlType, boolean multiline, String title, String alias, ListBody body)
    {
        super(controlType, multiline, title, alias, body);
    }

    /**
     * Constructor for a partial duplicate of the given element.
     *
     * @param source
     * @param end
     */
    public ElementContentControlRichText(ElementContentControlRichText source, int end)
    {
        super(source, end);

        // Shared with the source, along with the inherited text and multiline values.
        richContent = source.richContent;
    }

    /**
     * copy this element.
     */
    public ElementContentControlRichText copyAsRichText(int startIndex, int endIndex)
    {
        return new ElementContentControlRichText(this, endIndex);
    }

    @Override
    public int getKind()
    {
        return 1;
    }


    public ElementContentControlRichText(FieldTextProps fieldProps)
    {
        super(fieldProps);
        // Props without a fieldCode leave richContent null.
        if (fieldProps.fieldCode != null)
            richContent = fieldProps.fieldCode;
    }

    /**
     * Returns a copy of this element.
     *
     * @param startIndex
     * @param endIndex
     */
    @Override
    public ElementContentControlPlainText copyAsPlainText(int startIndex, int endIndex)
    {
        // Overriding copyAsPlainText as well means callers of the inherited method also get a rich
        // text copy, never a plain text one.
        return copyAsRichText(startIndex, endIndex);
    }

    /**
     * Returns a copy of this element.
     *
     * @param startIndex
     * @param endIndex
     */
    @Override
    public ElementContentControlForm copy2(int startIndex, int endIndex)
    {
        return copyAsRichText(startIndex, endIndex);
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
        return copyAsRichText(startIndex, endIndex);
    }

    /**
     * copy this element.
     */
    @Override
    public Element duplicate(int startIndex, int endIndex)
    {
        return copyAsRichText(startIndex, endIndex);
    }

}
