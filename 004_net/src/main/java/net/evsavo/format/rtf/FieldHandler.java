package net.evsavo.format.rtf;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * Handler for an RTF field group.  This class records all the elements until the end of the field group
 * and creates the fields from those elements when complete.
 * <p/>
 */

public class FieldHandler extends DocumentBuilder {
    /**
     * The character properties in effect when the field group was opened.
     */
    private ElementChar baseChar;

    /**
     * The list of runs and other elements in the RTF field group.
     */
    private ElementList pieces;

    /**
     * A buffer to collect the field code text.
     */
    private StringBuffer text;

    /**
     * The level at which text is collected as field code.
     */
    private int textLevel;

    /**
     * Handles all the fields in an RTF field group.
     *
     * @param context   The RTF reader that created this handler.
     * @param ec        The formatting that the reader had before the field group was opened.
     */
    public FieldHandler(RtfReader context, ElementChar ec) {
        super(context);
        // baseChar is built from ec and the first piece from baseChar, so finish can tell whether
        // formatting changed before any content.
        baseChar = new ElementChar(ec);
        pieces = new ElementList();
        pieces.add(new ElementChar(baseChar));
        text = new StringBuffer();
        textLevel = 0;
    }

    /**
     * Completes the field by creating the fields from the collected text and elements and adding
     * them to the reader.
     *
     * @throws RtfException
     */
    public void finish() throws RtfException {
        // Drop the leading char props if they match the base ones.
        if (baseChar.equals(pieces.getFirstElement())) {
            // A leading character-props piece equal to the base adds nothing, so it is dropped.
            pieces.removeFirstElement();
        }
        ElementChar last = null;
        // A trailing character-props piece is moved out so it is added after the fields. It stays
        // inside when it directly follows a paragraph.
        if (pieces.size() > 0 &&
                pieces.getLastElement() instanceof ElementChar &&
                (pieces.size() == 1 ||
                !(pieces.get(pieces.size() - 2) instanceof ElementPara))) {
            last = (ElementChar) pieces.removeLastElement();
        }

        // Replace consecutive backslashes with a single one.
        StringBuffer rawText = new StringBuffer(text.toString());
        // This undoes the doubling done by escapeText. Two backslashes become one, and three or
        // four become two.
        for (int i = 0; i < rawText.length() - 1; ++i) {
            if (rawText.charAt(i) == '\\' && rawText.charAt(i + 1) == '\\') {
                rawText.deleteCharAt(i);
            }
        }

        Element[] fields;
        try {
            fields = ElementField.factory(reader.getDocument().getHeader(), baseChar, null, false, null,
                    rawText.toString(), pieces);
        } catch (WordMLException | TinyException ex) {
            RtfException rex = new RtfException(0, 0, 0);
            rex.initCause(ex);
            throw rex;
        }

        for (int i = 0; i < fields.length; ++i)
            reader.addElement(fields[i]);

        if (last != null)
                reader.addElement(last);
    }

    /**
     * Gets a value that determines if this {@code FieldHandler} instance is interested in text values.
     *
     * @return true for RTF field group handlers.
     */
    public boolean isCapturing() {
        return true;
    }

    /**
     * Records the text value- as field code at text level 1, else as a text element.
     * @param token
     */
    public void handleText(RtfToken token) throws RtfException {
        // Only text at level 1 is field code. Text at any other level, including the starting
        // level 0, becomes a text piece of the field.
        if (textLevel == 1)
            text.append(escapeText(token.text));
        else
            pieces.add(new ElementText(token.text));
    }

    /**
     * Uses backslash escapes to encode any characters outside the ASCII range of 0-127.  A
     * double-backslash is used to escape any backslashes in the raw string.
     *
     * @param unescaped A string that has not been escaped.
     * @return The string with all backslashes doubled and all non-ASCII characters escaped.
     */
    private String escapeText(String unescaped) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < unescaped.length(); ++i) {
            char ch = unescaped.charAt(i);
            if (ch < 128) {
                buffer.append(ch);
                if (ch == '\\')
                    buffer.append('\\');
            } else if (ch < 256) {
                buffer.append('\\').append('\'').append(Integer.toHexString(ch));
            } else {
                buffer.append('\\').
                        append('u').
                        append(Integer.toString((short) ch)).
                        append(' ');
            }
        }
        return buffer.toString();
    }

    /**
     * Determines whether or not this handler collects the elements of a field.
     *
     * @return Always true.
     */
    public boolean acceptsElements() {
        return true;
    }

    /**
     * Returns the list of Elements that are to be stored within the field.
     *
     * @return The list of Elements of the field.
     */
    public ElementList getElementList() {
        return pieces;
    }

    public void addElement(Element elem) {
        pieces.add(elem);
    }

    /**
     * Returns the last element that we have stored.
     *
     * @return The last element that we have stored.
     */
    public Element getLastElement() {
        return pieces.getLastElement();
    }

    /**
     * Raises the level at which text is collected as field code; it never goes down.
     *
     * @param groupDepth The new level.
     */
    public void setFieldPart(int groupDepth) {
        // The level never goes down, so a shallower group cannot turn off field-code collection.
        textLevel = Math.max(groupDepth, textLevel);
    }

}
