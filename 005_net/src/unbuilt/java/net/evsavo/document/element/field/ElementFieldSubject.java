package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

public class ElementFieldSubject extends ElementFieldText
{
    /**
     * Create a new field object to represent the field.
     *
     * @param isSimple  true if simple field, false if complex field.
     * @param elemChar  The character properties of the field.
     * @param instrText The field instruction, with leading and trailing whitespace removed.
     * @param elements  The result elements if a complex field, else null.
     * @param docTitle  The value to set for the field (if self-managed) (ie data "subject").
     */
    public ElementFieldSubject(boolean isSimple, ElementChar elemChar, String instrText, ElementList elements,
                               String docTitle)
        throws TinyException, WordMLException
    {
        // docTitle is the value shown when the field manages its own result.
        super(isSimple, elemChar, instrText, elements, docTitle);
    }

    /**
     * Takes text and format already worked out, for use by dup.
     */
    private ElementFieldSubject(boolean isSimple, ElementChar elemChar, String instrText, ElementList elements,
                               String docTitle, String docFormat)
    {
        super(isSimple, elemChar, instrText, elements, docTitle, docFormat);
    }

    public ElementFieldSubject(ElementFieldSubject object, int flags)
    {
        super(object, flags);
    }

    public ElementFieldSubject duplicate(int start, int end)
    {
        // Only end is passed on, as the copy flags; start is not used.
        return new ElementFieldSubject(this, end);
    }

    public Element dup(boolean wantValue)
    {
        // Goes through the private constructor, passing the current text and format as they are.
        // That constructor declares no checked exceptions, so dup has none to handle.
        return new ElementFieldSubject(isSimple, charField, instrText, null, text, format);
    }
}
