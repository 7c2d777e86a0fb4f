package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.TextFormField;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.wordml.WordMLException;

/**
 * A text input form field.
 */
public class ElementFieldFormText extends ElementFieldForm implements TextFormField {
    /**
     * All four stay null, or 0 for maxLength, when ffData is null or the attribute is absent.
     */
    private String fieldType;
    private String format;
    private int maxLength;
    private String defaultText;

    /**
     * Create the text input form field.
     *
     * @param ffData    The ffData XML of the field. May be null.
     * @param charField The char field that houses this.
     * @param instrText The instrText of the field.
     * @param body      The body of the field.
     * @throws net.evsavo.format.wordml.WordMLException
     *          on any errors.
     */
    protected ElementFieldFormText(String ffData, ElementChar charField, String instrText,
                                   ElementList body) throws WordMLException, TinyException {
        super(ffData, charField, instrText, body);

        // Null ffData leaves every property unset.
        if (ffData == null)
            return;

        try {
            XmlNode attr;
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));

            attr = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:default/@w:val");
            // A present but empty value is kept, unlike format, where an empty value is ignored.
            if (attr != null)
                defaultText = attr.getText();
            attr = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:format/@w:val");
            // Trimmed and lower-cased so callers can compare against lower-case values.
            if ((attr != null) && (attr.getText() != null) && (attr.getText().length() > 0))
                format = attr.getText().trim().toLowerCase();
            attr = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:maxLength/@w:val");
            if ((attr != null) && (attr.getText() != null) && (attr.getText().length() > 0)) {
                Trap.trap();
                // A non-numeric length throws NumberFormatException, which is not caught here.
                maxLength = Integer.parseInt(attr.getText());
            }
            attr = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:type/@w:val");
            // Unlike format, an empty type is stored as "" rather than left null.
            if ((attr != null) && (attr.getText() != null))
                fieldType = attr.getText().trim().toLowerCase();

        } catch (UnsupportedEncodingException e) {
            throw new WordMLException(e, 2, ffData, 0);
        }
    }

    /**
     * internal constructor used in duplication.
     */
    private ElementFieldFormText(boolean isSimple, ElementChar charField, String instrText, ElementList body,
                                 boolean enabled, String name, String ffData, boolean isPsuedoText,
                                 String defaultText, String format, int maxLength, String fieldType) {
        super(isSimple, charField, instrText, body, enabled, name, ffData, isPsuedoText);
        this.defaultText = defaultText;
        this.format = format;
        this.maxLength = maxLength;
        this.fieldType = fieldType;
    }

    /**
     * Duplicate the Element.
     *
     * @param orig Original.
     */
    public ElementFieldFormText(ElementFieldFormText orig, int fullSize) {
        super(orig, fullSize);
        defaultText = orig.defaultText;
        format = orig.format;
        maxLength = orig.maxLength;
        fieldType = orig.fieldType;
    }

    @Override
    public ElementFieldFormText duplicate(int depth, int fullSize) {
        return new ElementFieldFormText(this, fullSize);
    }

    /**
     * Get the default text.
     *
     * @return The default text.
     */
    @Override
    public String getDefaultText() {
        return defaultText;
    }

    /**
     * Set the default text.
     *
     * @param def The default text.
     */
    @Override
    public void setDefaultText(String def) {
        // Set before the XML is touched, so it keeps the new value even if the update below fails.
        defaultText = def;

        // we must also update the ffData to reflect this.
        try {
            // parse just the ffData fragment.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 ffdat = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 chk = (XmlElement2) ffdat.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            if (chk == null) {
                Trap.trap();
                chk = ffdat.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            }
            XmlElement2 node = (XmlElement2) chk.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (node == null) {
                // A missing w:default is created, as is w:textInput above when that is missing
                // too.
                node = chk.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            } else if (node.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                node.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            // Any earlier w:val was removed above, so def becomes the only value.
            node.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", def);

            this.ffData = doc.toPrettyXml();

            // also replace the data: set the first ElementText in the body to the text
            // and remove the elements that follow it.
            boolean found = false;
            // Only the first ElementText in the body receives the new text.
            for (ListIterator iter = this.body.listIterator(); iter.hasNext();) {
                Element ele = (Element) iter.next();
                if (ele instanceof ElementText) {
                    ((ElementText) ele).setText(defaultText);
                    // nextIndex() is one past the text, so everything after the text is removed.
                    int start = iter.nextIndex();
                    Trap.trap(this.body.size() > start);
                    while (this.body.size() > start)
                        this.body.remove(start);
                    found = true;
                    break;
                }
            }
            // With no text in the body, the new text is appended at the end.
            if (!found) {
                Trap.trap();
                this.body.addLinked(new ElementText(defaultText));
            }

        } catch (Exception ex) {
            // Any failure, including a null ffData, is swallowed, and defaultText has already
            // changed.
            Trap.trap();
        }
    }

    /**
     * Get the format, trimmed and in lower case.
     *
     * @return The format, trimmed and in lower case.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Get the maximum length -0 if not specified.
     *
     * @return The maximum length -0 if not specified.
     */
    @Override
    public int getMaxLength() {
        // 0 when the document gives no maximum.
        return maxLength;
    }

    /**
     * Get the field type, trimmed and in lower case.
     *
     * @return The field type, trimmed and in lower case.
     */
    public String getFieldType() {
        return fieldType;
    }

    public int getTextFormat() {
        // Always 0, whatever format holds.
        return 0;
    }

    /**
     * Create an Element that has the same properties as this Element, without a body.
     *
     * @param addText Not used.
     * @return The newly created Element, which has the same properties as this Element.
     */
    @Override
    public Element dup(boolean addText) {
        // The copy has a null body and shares this element's charField.
        return
                new ElementFieldFormText(isSimple, charField, instrText, null,
                        enabled, name, ffData, isPsuedoText, defaultText, format, maxLength, fieldType);
    }
}
