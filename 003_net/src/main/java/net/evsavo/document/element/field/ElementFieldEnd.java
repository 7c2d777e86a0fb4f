/*
 * Marks the point where a field's content ends, keeping a reference to the ElementField that
 * opened it; ElementField.createElementEnd builds it, and getStartElement and getField both return
 * that field.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Marks the end (&lt;w:fldCharEnd&gt;) of a field.
 */
public class ElementFieldEnd extends ElementPsuedoEnd
    {
    private ElementField field;

    public ElementFieldEnd(ElementField field)
        {
        this.field = field;
        }

    public ElementFieldEnd(ElementFieldEnd obj)
        {
        super(obj);
        this.field = obj.field;
        }

    @Override
    public ElementFieldEnd duplicate(int countLevel, int chapterLevel)
        {
        // The copy points at the same start field, not a duplicate of it; countLevel and
        // chapterLevel are ignored.
        return new ElementFieldEnd(this);
        }

    @Override
    public boolean equals(Object obj)
        {
        // Any two field ends compare equal, whichever field each closes.
        return obj instanceof ElementFieldEnd;
        }

    public ElementField getField()
        {
        return field;
        }

    @Override
    public Element getStartElement()
        {
        return field;
        }

    @Override
    public int getType()
        {
        return TYPE_FIELD_END;
        }

    @Override
    public String toString()
        {
        return "ElementFieldEnd";
        }
    }
