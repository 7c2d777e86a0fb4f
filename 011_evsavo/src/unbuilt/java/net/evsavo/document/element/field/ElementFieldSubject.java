/*
 * Defines a text field element for a document subject. All parsing, value handling and display
 * come from ElementFieldText. Instances come from an instruction string, from SubjectFieldData or
 * from another instance, and both duplicate methods go through copy to the copy constructor.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.data.SubjectFieldData;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;

public class ElementFieldSubject extends ElementFieldText
    {
    public ElementFieldSubject(boolean simple, ElementChar ec, String instrText, ListBody body, String value) throws TinyException, TemplateParseException {
        super(simple, ec, instrText, body, value);
    }

    private ElementFieldSubject(boolean simple, ElementChar ec, String instrText, ListBody body, String value, String defaultValue) {
        super(simple, ec, instrText, body, value, defaultValue);
        }

    public ElementFieldSubject(ElementFieldSubject f, int childCopy) {
		super(f, childCopy);
    }

    public ElementFieldSubject copy(int copyProps, int childCopy) {
        return new ElementFieldSubject(this, childCopy);
        }

        /**
         * Builds the field from a stored SubjectFieldData record instead of parsing an instruction
         * string.
         */
        public ElementFieldSubject(SubjectFieldData fieldSubject) {
            super(fieldSubject);
        }

    @Override
    public ElementFieldText duplicateText(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
        }


    @Override
    public Element duplicate(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
             }
         }
