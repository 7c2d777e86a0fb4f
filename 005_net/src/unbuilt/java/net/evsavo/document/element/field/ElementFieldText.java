package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;

/**
 * This class defines a common field for holding text and possibly a format
 * in the instruction.
 *
 * @see ElementField#ElementField(boolean, ElementChar, String, ElementList)
 */
public class ElementFieldText extends ElementField {

    /**
     * The text for this field.
     */
    protected String text;

    /**
     * The text for whatever format is applicable (if any).
     */
    protected String format;

    /**
     * Parses the format from the instruction, applies it to text, and writes the result into the
     * first ElementText of contents. contents must not be null here.
     */
    protected ElementFieldText(boolean simple, ElementChar charField, String instrText, ElementList contents, String text) throws TinyException, WordMLException {
        super(simple, charField, instrText, contents);

        // the format is the first option that is not \* or MERGEFORMAT
        format = "";
        String[] flds = parseOptions(instrText);
        // The loop starts at 1, so flds[0] is never taken as the format.
        for (int i = 1; i < flds.length; i++) {
            if (flds[i].equals("\\*") || flds[i].equals("MERGEFORMAT"))
                continue;
            format = flds[i];
            break;
        }

        // Null text is treated as empty so the case conversions below cannot fail on it.
        if (text == null)
            text = "";

        // Format names match case-sensitively. Any other format leaves the text unchanged.
        if (format.equals("Upper"))
            this.text = text.toUpperCase();
        else if (format.equals("Lower"))
            this.text = text.toLowerCase();
        else if (format.equals("FirstCap")) {
            // FirstCap lowercases everything and then raises the first character, so "hELLO wORLD"
            // becomes "Hello world".
            this.text = text.toLowerCase();
            if (this.text.length() > 0)
                this.text = Character.toUpperCase(this.text.charAt(0)) + this.text.substring(1);
        } else if (format.equals("Caps")) {
            // Caps raises the first character and each character after a space, so "mary-ann
            // smith" becomes "Mary-ann Smith". Tabs and hyphens do not start a word.
            StringBuffer str = new StringBuffer(text.toLowerCase());
            for (int i = 0; i < str.length(); i++)
                if ((i == 0) || (str.charAt(i - 1) == ' '))
                    str.setCharAt(i, Character.toUpperCase(str.charAt(i)));
            this.text = str.toString();
        } else
            this.text = text;

        // Only the first ElementText found receives the formatted text; any later ones keep
        // theirs.
        for (Element e : contents) {
            if (e instanceof ElementText) {
                ((ElementText) e).setText(this.text);
                break;
            }
        }
    }

    /**
     * Takes text and format exactly as given. Nothing is reformatted and contents is never read,
     * so null is accepted.
     */
    protected ElementFieldText(boolean simple, ElementChar charField, String instrText, ElementList contents, String text, String format) {
        super(simple, charField, instrText, contents);
        this.text = text;
        this.format = format;
    }

    /**
     * create a dup of the Element in a new location.
     *
     * @param dataOffset offset of substring to keep
     * @param length     maximum length of substring required
     */
    @Override
    public ElementFieldText duplicate(int dataOffset, int length) {
        // Only zero-length duplicates are accepted.
        AssertException._assert(length == 0);
        return new ElementFieldText(this, length);
    }

    /**
     * create a dup of the field in a new location. This constructor
     * must copy the element, not change it.
     *
     * @param src    the original ElementField to duplicate.
     * @param length position within the field data.
     */
    public ElementFieldText(ElementFieldText src, int length) {
        super(src, length);
        // Both fields are immutable Strings, so sharing them with src is enough.
        text = src.text;
        format = src.format;
    }

    /**
     * Get the text value for this field, with the format already applied.
     *
     * @return the text to print from this field.
     * @see #getFormat
     */
    public String getText() {
        return text;
    }

    /**
     * Get the format given in the instruction. Upper, Lower, FirstCap and Caps change the text.
     *
     * @return the format, "" if none.
     * @see #getText
     */
    public String getFormat() {
        return format;
    }

    /**
     * Duplicate this object.
     *
     * @return a dup of this object.
     */
    @Override
    public Element dup(boolean keepID) {
        Checks.trap();
        // Copies the already formatted text and format. The contents are not copied.
        return new ElementFieldText(isSimple, charField, instrText, null, text, format);
    }
}
