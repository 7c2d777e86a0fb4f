package net.evsavo.document.element.field;

import java.util.Iterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.PairTextProps2;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;

/**
 * A field whose result is text, reformatted by the \* switch in its instruction and written into
 * the first text element of its body.
 */
public class ElementFieldText extends ElementField {
    /**
     * The text between the fieldStart and fieldEnd marks.
     */
    protected String text;

    /**
     * The formatting (\* Upper in field)
     */
    protected String format;

    /**
     * Create a new field out of everything between the fieldStart and fieldEnd marks.
     * @param changed If true, this has changed.
     * @param fieldStart ElementChar containing fieldStart (starting char sent).
     * @param instr The field command (like "TITLE \* Upper").
     * @param body ListBody containing all the elements between the field start and separator. The formatted text is
     * put into the first ElementText in it, if there is one.
     * @param text The actual text between the field start and the field end.
     * @throws net.evsavo.env.xml.TinyException
     * @throws net.evsavo.format.wordml.WordMLException
     *
     */
    protected ElementFieldText(boolean changed, ElementChar fieldStart, String instr, ListBody body, String text) throws TinyException, WordMLException {
        super(changed, fieldStart, instr, body);
        format = "";
        // Starting at 1 skips the first part, which is the field name in "TITLE \* Upper". The
        // first later part that is neither "\*" nor "MERGEFORMAT" becomes the format, so "TITLE \*
        // Upper" gives "Upper" and "TITLE \* MERGEFORMAT" leaves format as "".
        String[] parts = ElementField.splitArguments(instr);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equals("\\*") || parts[i].equals("MERGEFORMAT")) {
                continue;
            }
            format = parts[i];
            break;
        }

        // A null text is treated as empty so the formatting below always has a string to work on.
        if (text == null)
            text = "";
        if (format.equals("Upper")) {
            this.text = text.toUpperCase();
        } else if (format.equals("Lower")) {
            this.text = text.toLowerCase();
        } else if (format.equals("FirstCap")) {
            // Lowercase everything, then raise only the first character: "hELLO wORLD" becomes
            // "Hello world". The length check stops charAt(0) from failing on empty text.
            this.text = text.toLowerCase();
            if (this.text.length() > 0)
                this.text = Character.toUpperCase(this.text.charAt(0)) + this.text.substring(1);
        } else if (format.equals("Caps")) {
            // Raise the first character and every character after a space: "hello big world"
            // becomes "Hello Big World". Only a space starts a new word; tabs and hyphens do not.
            StringBuffer buf = new StringBuffer(text.toLowerCase());
            for (int i = 0; i < buf.length(); i++) {
                if (i == 0 || buf.charAt(i - 1) == ' ') {
                    buf.setCharAt(i, Character.toUpperCase(buf.charAt(i)));
                }
            }
            this.text = buf.toString();
        } else
            this.text = text;
        // put the formatted text into the first text element of the body
        for (Iterator iter = body.iterator(); iter.hasNext();) {
            Element el = (Element) iter.next();
            if (el instanceof ElementText) {
                ((ElementText) el).setText(this.text);
                break;
            }
        }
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
    protected ElementFieldText(boolean changed, ElementChar fieldStart, String instr, ListBody body, String text, String format) {
        // No \* formatting is applied here; text and format are stored exactly as passed.
        super(changed, fieldStart, instr, body);
        this.text = text;
        this.format = format;
    }

    public ElementFieldText(ElementFieldText p, int copyReason) {
        super(p, copyReason);
        this.text = p.text;
        this.format = p.format;
    }

    /**
     * Copy this object.
     * @param copyReason Why this copy is being made.
     * @param containerReason How the object is contained. Must be 0.
     * @return The newly created copy.
     */
    public ElementFieldText copy(int copyReason, int containerReason) {
        AssertException._assert(containerReason == 0);
        return new ElementFieldText(this, containerReason);
    }

    /**
     * Return text between the fieldStart and fieldEnd marks.
     * @return text between the fieldStart and fieldEnd marks.
     */
    public String getText3() {
        return text;
    }

    public String getFormat() {
        return format;
    }

    /**
     * A null firstText or secondText leaves text or format null, not "".
     */
    public ElementFieldText(PairTextProps2 props2) {
        super(props2);
        if (props2.firstText != null) {
            text = props2.firstText;
        }
        if (props2.secondText != null) {
            format = props2.secondText;
        }
    }

    @Override
    public Element duplicate(int copyReason, int containerReason) {
        return copy(copyReason,containerReason);
    }
}
