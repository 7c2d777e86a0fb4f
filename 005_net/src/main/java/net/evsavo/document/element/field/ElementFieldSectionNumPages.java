/*
 * Numeric field whose result is the page count of the current section: setResult reads
 * data.getSection().getNumPages(), formats it through the inherited formatNumber and stores the
 * text with setResultText.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

public class ElementFieldSectionNumPages extends ElementFieldNumber
{
    public ElementFieldSectionNumPages(boolean isSimple, String instrText, ElementList elements)
    {
        super(isSimple, instrText, elements);
    }

    public ElementFieldSectionNumPages(ElementFieldSectionNumPages elem, int flags)
    {
        super(elem, flags);
    }

    public ElementFieldSectionNumPages duplicate(int start, int end)
    {
        return new ElementFieldSectionNumPages(this, end);
    }

    /**
     * Builds a fresh field from the flag and instruction text alone, with null inner elements;
     * wantValue is not consulted, so no earlier result is carried into the copy.
     */
    public Element dup(boolean wantValue)
    {
        return new ElementFieldSectionNumPages(isSimple, instrText, null);
    }

    public void setResult(FieldData data, ElementChar elemChar)
    {
        setResultText(formatNumber(data.getSection().getNumPages()));
    }

    public String toString()
    {
        return "field-numpages{" + super.toString() + "}";
    }
}
