/*
 * Numeric field whose result is the number of sections: setResult takes data.getSectionCount(),
 * formats it with the inherited formatNumber and stores it via setResultText.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

public class ElementFieldSectionNum extends ElementFieldNumber
{
    public ElementFieldSectionNum(boolean isSimple, String instrText, ElementList elements)
    {
        super(isSimple, instrText, elements);
    }

    public ElementFieldSectionNum(ElementFieldSectionNum elem, int flags)
    {
        super(elem, flags);
    }

    public ElementFieldSectionNum duplicate(int start, int end)
    {
        return new ElementFieldSectionNum(this, end);
    }

    /**
     * Rebuilds from isSimple and instrText with null elements, so the copy starts empty whatever
     * wantValue is.
     */
    public Element dup(boolean wantValue)
    {
        return new ElementFieldSectionNum(isSimple, instrText, null);
    }

    public void setResult(FieldData data, ElementChar elemChar)
    {
        setResultText(formatNumber(data.getSectionCount()));
    }

    public String toString()
    {
        return "field-numpages{" + super.toString() + "}";
    }
}
