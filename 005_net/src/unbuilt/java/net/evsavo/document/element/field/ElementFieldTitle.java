package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * This class defines a document title field for holding text and possibly a format
 * in the instruction.
 *
 * @see ElementField#ElementField(boolean,ElementChar, String, ElementList)
 */
public class ElementFieldTitle extends ElementFieldText {

    /**
     * The format is parsed and applied to text exactly as in ElementFieldText.
     */
    public ElementFieldTitle(boolean simple, ElementChar charField, String instrText, ElementList contents, String text) throws TinyException, WordMLException {
        super(simple, charField, instrText, contents, text);
    }

    /**
     * Keeps text and format as given, without formatting again or touching contents. Used by dup.
     */
    private ElementFieldTitle(boolean simple, ElementChar charField, String instrText, ElementList contents, String text, String format) {
        super(simple, charField, instrText, contents, text, format);
    }

    /**
     * create a dup of the field in a new location.
     *
     * @param src    the original ElementField to duplicate.
     * @param length position within the field data.
     */
    public ElementFieldTitle(ElementFieldText src, int length) {
        // Accepts any ElementFieldText, so a plain text field can be copied as a title.
        super(src, length);
    }

    /**
     * create a dup of the Element in a new location.
     *
     * @param dataOffset offset of substring to keep
     * @param length     maximum length of substring required
     */
    @Override
    public ElementFieldTitle duplicate(int dataOffset, int length) {
        // dataOffset is ignored, and unlike the parent class the length is not checked.
        return new ElementFieldTitle(this, length);
    }

	/**
	 * Duplicate this object.
	 * 
	 * @return a dup of this object.
	 */
	@Override
	public Element dup(boolean keepID) {
		// The copy has no contents; the text is already formatted.
		return new ElementFieldTitle(isSimple, charField, instrText, null, text, format);
	}
}
