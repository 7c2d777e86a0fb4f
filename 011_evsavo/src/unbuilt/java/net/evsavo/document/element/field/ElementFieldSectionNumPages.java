/*
 * Defines a number field that shows how many pages the current section has. During evaluation it
 * asks FieldData for the section and turns that section's page count into display text.
 * Construction and copying pass straight through to ElementFieldNumber.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.data.SectionNumPagesFieldData;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

public class ElementFieldSectionNumPages extends ElementFieldNumber
    {
    public ElementFieldSectionNumPages(boolean simple, String instrText, ListBody body) {
		super(simple, instrText, body);
		}

    public ElementFieldSectionNumPages(ElementFieldSectionNumPages f, int childCopy) {
		super(f, childCopy);
    }

    public ElementFieldSectionNumPages copy(int copyProps, int childCopy) {
        return new ElementFieldSectionNumPages(this, childCopy);
        }

    @Override
    public void evaluate(FieldData fd, ElementChar ec) {
        setDisplayText(formatNumber(fd.getSection().getNumPages()));
    }

    @Override
    public String toString()
        {
        return "field-numpages{" + super.toString() + "}";
        }

        public ElementFieldSectionNumPages(SectionNumPagesFieldData fieldSectionNumPages) {
            super(fieldSectionNumPages);
        }


    @Override
    public Element duplicate(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
             }
         }
