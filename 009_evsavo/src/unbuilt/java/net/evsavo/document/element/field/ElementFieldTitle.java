package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.EmptyTextPropsC;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * The TITLE field. All parsing and \* formatting comes from ElementFieldText.
 */
public class ElementFieldTitle extends ElementFieldText {
    /**
     * Create a new field out of everything between the fieldStart and fieldEnd marks.
     * @param changed If true, this has changed.
     * @param fieldStart ElementChar containing fieldStart (starting char sent).
     * @param instr The field command (like "TITLE \* Upper").
     * @param body ListBody containing all the elements between the field start and separator.
     * @param data The actual text between the field start and the field end.
     * @throws net.evsavo.env.xml.TinyException
     * @throws net.evsavo.format.wordml.WordMLException
     *
     */
    public ElementFieldTitle(boolean changed, ElementChar fieldStart, String instr, ListBody body, String data) throws TinyException, WordMLException {
        // The parent constructor applies the \* format and writes the result into the body's first
        // ElementText.
        super(changed, fieldStart, instr, body, data);
    }

    /**
     * Create a new field from already formatted text.
     * @param changed If true, this has changed.
     * @param fieldStart ElementChar containing the field start mark.
     * @param instr The field command (like "TITLE \* Upper").
     * @param body The body of the new field.
     * @param text The formatted text.
     * @param format The formatting.
     */
    private ElementFieldTitle(boolean changed, ElementChar fieldStart, String instr, ListBody body, String text, String format) {
        super(changed, fieldStart, instr, body, text, format);
    }

    public ElementFieldTitle(ElementFieldText p, int copyReason) {
        super(p, copyReason);
    }

    /**
     * Copy this object.
     * @param copyReason Why this copy is being made.
     * @param containerReason How the object is contained.
     * @return The newly created copy.
     */
    public ElementFieldTitle copy6(int copyReason, int containerReason) {
        // The copy takes text and format from this field through the copy constructor.
        return new ElementFieldTitle(this, containerReason);
    }

    public ElementFieldTitle(EmptyTextPropsC emptyTextProps) {
        super(emptyTextProps);
    }

    /**
     * Both copy and duplicate go through copy6 so a copy stays an ElementFieldTitle. Unlike the
     * base copy, this path does not assert on containerReason.
     */
    @Override
    public ElementFieldText copy(int copyReason, int containerReason) {
        return copy6(copyReason,containerReason);
    }

    @Override
    public Element duplicate(int copyReason, int containerReason) {
        return copy6(copyReason,containerReason);
    }

}
