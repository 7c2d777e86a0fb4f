/*
 * Defines a date field whose shown date is the document's print date. Formatting is left to
 * ElementFieldDateBase. Instances are built from an instruction string, from a PrintDateFieldData
 * record or by copying, and the copy carries over the format string.
 */
package net.evsavo.document.element.field;

import java.util.Date;

import net.evsavo.document.ListBody;
import net.evsavo.document.data.PrintDateFieldData;
import net.evsavo.document.element.Element;

public class ElementFieldPrintDate extends ElementFieldDateBase
    {
    private String format = null;

    @SuppressWarnings("unused")
    public ElementFieldPrintDate(boolean simple, String instrText, ListBody body) {
		super(simple, instrText, body);
		}

    public ElementFieldPrintDate(ElementFieldPrintDate f, int childCopy) {
		super(f, childCopy);
        format = f.format;
    }

    public ElementFieldPrintDate copy(int copyProps, int childCopy) {
        return new ElementFieldPrintDate(this, childCopy);
        }

    @Override
    public boolean isDynamic() {
        return true;
    }

    /**
     * Supplies the date the base class works with, taken from the print date held in the FieldData
     * passed in.
     */
    @Override
    protected Date getDate(FieldData fd) {
        return fd.getPrintDate();
        }

    @Override
    public String toString()
        {
        return "field-printdate{" + super.toString() +"}";
        }

        public ElementFieldPrintDate(PrintDateFieldData fieldPrintDate) {
            super(fieldPrintDate);

            // A null format in the data keeps the default of null rather than overwriting it.
            if (fieldPrintDate.format != null)
                format = fieldPrintDate.format;
        }


    @Override
    public Element duplicate(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
             }
         }
