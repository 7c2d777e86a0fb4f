package net.evsavo.document.element.content_control;

import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.PlainTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.env.Diagnostics;

/**
 * Plain text content control. Its text is the body's content flattened into one string.
 */
public class ElementContentControlPlainText extends ElementContentControlForm implements IElementFormText
{
    private String text;
    protected boolean multiline;

    /**
     * Method constructor. Builds the text property from the text and line elements of the body.
     *
     * @param controlType
     * @param multiline
     * @param title
     * @param alias
     * @param body
     */
    public ElementContentControlPlainText(int controlType, boolean multiline, String title, String alias, ListBody body)
    {
        super(controlType, title, alias, body);
        this.multiline = multiline;
        text = "";
        // Each ElementText contributes its text and each ElementLine a newline. Everything else is
        // skipped. Example: text "a", a line, then text "b" gives "a\nb".
        for (Iterator iter = body.iterator(); iter.hasNext();)
        {
            Element element = (Element) iter.next();
            if (element instanceof ElementText)
                text += ((ElementText) element).getText();
            else
                if (element instanceof ElementLine)
                    text += '\n';
        }
    }

    /**
     * Constructor for a partial duplicate of the given element.
     *
     * @param source
     * @param end
     */
    public ElementContentControlPlainText(ElementContentControlPlainText source, int end)
    {
        super(source, end);

        // The text comes from the source, not from the truncated body.
        text = source.text;
        multiline = source.multiline;
    }

    /**
     * copy this element.
     */
    public ElementContentControlPlainText copyAsPlainText(int startIndex, int endIndex)
    {
        return new ElementContentControlPlainText(this, endIndex);
    }

    /**
     * the text of this control.
     */
    @Override
    public String getText2()
    {
        return text;
    }

    public boolean isMultiline()
    {
        return multiline;
    }


    /**
     * sets the text of this control and puts it in the first text element of the body.
     *
     * @param text
     */
    @Override
    public void setText2(String text)
    {
        // The field is set first, so it holds the new text even if the body update below fails.
        this.text = text;
        try
        {
            // find the text
            boolean found = false;
            for (ListIterator liter = body.listIterator(); liter.hasNext();)
            {
                Element element = (Element) liter.next();
                if (element instanceof ElementText)
                {
                    ((ElementText) element).setText(text);
                    found = true;

                    // remove any further stuff in body
                    int startIndex = liter.nextIndex();
                    Diagnostics.check(body.size() > startIndex);
                    while (body.size() > startIndex)
                        body.removeAt(startIndex);

                    break;
                }
            }
            // When the body has no ElementText, a new one holding the text is added.
            if (!found)
            {
                Diagnostics.report();
                body.addLinked(new ElementText(text));
            }
        }
        catch (Exception e)
        {
            Diagnostics.report();
        }
    }

    @Override
    public String getPlaceholder()
    {
        return null;
    }

    @Override
    public int getMaxLength()
    {
        return 0;
    }

    @Override
    public String getDefaultText()
    {
        return null;
    }

    @Override
    public int getKind()
    {
        return 0;
    }

    public ElementContentControlPlainText(PlainTextProps source)
    {
        super(source);
        // text stays null when the props carry none, and multiline stays false.
        if (source.text != null)
            text = source.text;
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
        return copyAsPlainText(startIndex, endIndex);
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
        return copyAsPlainText(startIndex, endIndex);
    }

    /**
     * copy this element.
     */
    @Override
    public Element duplicate(int startIndex, int endIndex)
    {
        return copyAsPlainText(startIndex, endIndex);
    }

}
