/*
 * Defines a text field element whose parsing and display behaviour comes entirely from
 * ElementFieldText; the class adds no state of its own. Every copy path, whether copy, duplicate
 * or duplicateText, ends in the copy constructor, so each one yields a new ElementFieldPrint built
 * from the current instance.
 */
package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;

public class ElementFieldPrint extends ElementFieldText
    {
    public ElementFieldPrint(boolean simple, ElementChar ec, String instrText, ElementList body, String value) throws TinyException, TemplateParseException {
        super(simple, ec, instrText, body, value);
    }

    /**
     * This overload still builds the superclass with defaultValue and then calls
     * Checks.unexpected().
     */
    private ElementFieldPrint(boolean simple, ElementChar ec, String instrText, ElementList body, String value, String defaultValue) {
        super(simple, ec, instrText, body, value, defaultValue);
        Checks.unexpected();
        }

    public ElementFieldPrint(ElementFieldPrint f, int childCopy) {
		super(f, childCopy);
    }

    public ElementFieldPrint copy(int copyProps, int childCopy) {
        return new ElementFieldPrint(this, childCopy);
        }

    /**
     * The result is typed as ElementFieldText so that callers holding only the text base type can
     * clone this field without a cast. The call hands off to copy.
     */
    public ElementFieldText duplicateText(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
    }

    @Override
    public ElementFieldPrint duplicate(int copyProps, int childCopy) {
        return copy(copyProps, childCopy);
             }
         }
