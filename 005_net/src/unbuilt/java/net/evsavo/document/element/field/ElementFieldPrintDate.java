package net.evsavo.document.element.field;

import java.util.Date;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;

public class ElementFieldPrintDate extends ElementFieldDateBase
{
    private String format = null;

    /**
     * Create a new field object to represent the field.
     *
     * @param isSimple  true if simple field, false if complex field.
     * @param instrText The field instruction, with leading and trailing whitespace removed.
     * @param elements  The inner elements if a complex field, else null.
     */
    public ElementFieldPrintDate(boolean isSimple, String instrText, ElementList elements)
    {
        super(isSimple, instrText, elements);
    }

    public ElementFieldPrintDate(ElementFieldPrintDate elem, int flags)
    {
        super(elem, flags);
        format = elem.format;
    }

    public ElementFieldPrintDate duplicate(int start, int end)
    {
        // Only end is passed on, as the copy flags; start is not used.
        return new ElementFieldPrintDate(this, end);
    }

    public Element dup(boolean wantValue)
    {
        // Rebuilt from the instruction text alone, so format is not carried over here, unlike in
        // the copy constructor.
        return new ElementFieldPrintDate(isSimple, instrText, null);
    }

    public boolean isDynamic()
    {
        return true;
    }

    protected Date getDate(FieldData data)
    {
        // The date comes from the FieldData passed in, not from this field's own state.
        return data.getDate();
    }

    public String toString()
    {
        return "field-printdate{" + super.toString() + "}";
    }
}
