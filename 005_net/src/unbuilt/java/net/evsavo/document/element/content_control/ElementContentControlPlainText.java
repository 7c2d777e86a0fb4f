package net.evsavo.document.element.content_control;

import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.TextFormField;
import net.evsavo.env.Checks;

/**
 * Plain text content control.
 */
public class ElementContentControlPlainText extends ElementContentControlForm implements TextFormField
{
    private String text;

    /**
     * Builds the default text from the body. Each ElementText is appended and each ElementLine
     * adds a newline, so Text "Hi", Line, Text "there" give "Hi\nthere". Other elements are
     * ignored.
     */
    public ElementContentControlPlainText(int mode, String sdtPr, String sdtEndPr, ElementList body)
    {
        super(mode, sdtPr, sdtEndPr, body);
        text = "";
        for (Element elem : body) {
            if (elem instanceof ElementText) {
                ElementText body1 = (ElementText) elem;
                text += body1.getText();
            }
            else if (elem instanceof ElementLine)
                text += '\n';
        }
    }

    /**
     * Copies the stored text; the body follows copyMode.
     */
    public ElementContentControlPlainText(ElementContentControlPlainText control, int mode)
    {
        super(control, mode);
        this.text = control.text;
    }

    @Override
    public ElementContentControlPlainText duplicate(int order, int copyMode)
    {
        return new ElementContentControlPlainText(this, copyMode);
    }


    /**
     * Returns the default value of the form field.
     */
    @Override
    public String getDefaultText() {
        return text;
    }

    @Override
    public void setDefaultText(String text)
    {
        // The field is updated first, so getDefaultText returns the new value even if the body
        // update fails.
        this.text = text;
        try {
            boolean textFound = false;

            // The whole string, newlines included, goes into the first ElementText in the body.
            for (ListIterator iterator = body.listIterator(); iterator.hasNext(); ) {
                Element element = (Element) iterator.next();
                if (element instanceof ElementText) {
                    ElementText textElem = (ElementText) element;
                    textElem.setText(text);
                    int count = iterator.nextIndex();
                    Checks.verify(body.size() > count);
                    while (body.size() > count) {
                        body.remove(count);
                    }
                    textFound = true;
                    break;
                }
            }
            // A body with no text element gets one appended.
            if (!textFound) {
                // no text element in the body, so add one
                Checks.trap();
                body.addLinked(new ElementText(text));
            }

        } catch (Exception ex) {
            // this should never happen and so we will ignore it (problem now, should be harmless)
            Checks.trap();
        }
    }


    /**
     * Returns the format of the form field, or null if none is specified.
     */
    public String getFormat() {
        // TODO: IMPLEMENT
        return null;
    }


    /**
     * Returns the maximum length of the input for this TextFormField or 0 for no limit.
     */
    @Override
    public int getMaxLength() {
        // TODO: IMPLEMENT
        return 0;
    }


    /**
     * Returns the field type of the form field, or null if none is specified.
     */
    public String getFieldType() {
        // TODO: IMPLEMENT
        return null;
    }


    /**
     * Returns the text format set for this text form field (defaults to 0).
     */
    public int getTextFormat() {
        // TODO: IMPLEMENT
        return 0;
    }


    @Override
    public Element dup(boolean deep)
    {
        return new ElementContentControlPlainText(this, 0);
    }

}
