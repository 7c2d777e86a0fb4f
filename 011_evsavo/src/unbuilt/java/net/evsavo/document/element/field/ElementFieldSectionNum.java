/*
 * Defines a number field that shows the current section's number. At evaluation time it reads that
 * number from FieldData and formats it with the rules inherited from ElementFieldNumber. The class
 * keeps no state of its own, and every copy path goes through the copy constructor.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.data.SectionNumFieldData;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

public class ElementFieldSectionNum extends ElementFieldNumber
    {
    public ElementFieldSectionNum(boolean simple, String instrText, ListBody body) {
		super(simple, instrText, body);
		}

    public ElementFieldSectionNum(ElementFieldSectionNum f, int childCopy) {
		super(f, childCopy);
    }

    public ElementFieldSectionNum copy(int copyProps, int childCopy) {
        return new ElementFieldSectionNum(this, childCopy);
        }

    @Override
    public void evaluate(FieldData fd, ElementChar ec) {
        setDisplayText(formatNumber(fd.getSectionNumber()));
    }

    @Override
    public String toString()
        {
        return "field-numpages{" + super.toString() + "}";
        }

        public ElementFieldSectionNum(SectionNumFieldData fieldSectionNum) {
            super(fieldSectionNum);
        }


    @Override
    public Element duplicate(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
             }
         }
