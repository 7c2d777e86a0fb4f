package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ListIterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.LabelTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.wordml.WordMLException;

/**
 * Text input form field read from w:ffData/w:textInput.
 */
public class ElementFieldFormText extends ElementFieldForm implements IElementFormText {
    /**
     * The default value of the text input.
     */
    private String text = null;

    /**
     * The format of the text input, in lower case.
     */
    private String format = null;

    /**
     * The maximum length in characters that the user is allowed to enter in the text input field.
     */
    private int maxLength;

    /**
     * The type of the text field, in lower case.
     */
    private String type;

    /**
     * CTOR
     *
     * @param fdOuter the XML of the form data (w:ffData). May be null.
     * @param inside  the character properties for the field
     * @param inside2 passed on to the base class
     * @param outside passed on to the base class
     */
    protected ElementFieldFormText(String fdOuter, ElementChar inside, String inside2, ListBody outside) throws WordMLException, TinyException {
        super(fdOuter, inside, inside2, outside);
        // With null XML the strings stay null and maxLength stays 0.
        if (fdOuter == null)
            return;

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(fdOuter.getBytes("UTF8")));
            XmlNode node = doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:default/@w:val");
            // Unlike the other values, the default is taken even when empty, so "" and null stay
            // distinct.
            if (node != null)
                text = node.getText();
            node = doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:format/@w:val");
            if ((node != null) && (node.getText() != null) && (node.getText().length() > 0))
                format = node.getText().trim().toLowerCase();
            node = doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:maxLength/@w:val");
            if ((node != null) && (node.getText() != null) && (node.getText().length() > 0)) {
                Diagnostics.trap();
                // Non-numeric text throws NumberFormatException, which is not caught here.
                maxLength = Integer.parseInt(node.getText());
            }
            node = doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:type/@w:val");
            // Empty text is not rejected here, so type can become "".
            if ((node != null) && (node.getText() != null))
                type = node.getText().trim().toLowerCase();
        } catch (UnsupportedEncodingException e) {
            throw new WordMLException(e, 2, fdOuter, 0);
        }
    }

    /**
     * This is the CTOR.
     *
     * @param locked is this element locked
     */
    private ElementFieldFormText(boolean locked, ElementChar inside, String inside2, ListBody outside, boolean parsed, String name, String name2, boolean isTextForm, String text, String format, int maxLength, String type) {
        super(locked, inside, inside2, outside, parsed, name, name2, isTextForm);
        this.text = text;
        this.format = format;
        this.maxLength = maxLength;
        this.type = type;
    }

    /**
     * Copy CTOR
     *
     * @param ele      the element to copy from
     * @param contentX the content position passed on to the base class
     */
    public ElementFieldFormText(ElementFieldFormText ele, int contentX) {
        super(ele, contentX);
        this.text = ele.text;
        this.format = ele.format;
        this.maxLength = ele.maxLength;
        this.type = ele.type;
    }

    /**
     * Returns a new element that is a copy of this element.
     *
     * @param contentX0 the first X to keep (not used)
     * @param contentX1 the first X to exclude
     * @return a duplicate of this element
     */
    public ElementFieldFormText copyAt(final int contentX0, final int contentX1) {
        // contentX0 is ignored; only contentX1 reaches the copy constructor.
        return new ElementFieldFormText(this, contentX1);
    }

    /**
     * This returns the default value of the text input.
     *
     * @return the default value of the text input
     */
    @Override
    public String getText2() {
        return text;
    }

    /**
     * Sets the default value and the displayed text.
     *
     * @param newText the default value of the text input
     */
    @Override
    public void setText2(final String newText) {
        // The field is set before the XML and body edits. If either fails, the failure is only
        // trapped and the field keeps the new value.
        this.text = newText;
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(rawXml.getBytes("UTF8")));
            XmlElement2 outer = (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 form = (XmlElement2) outer.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            if (form == null) {
                Diagnostics.trap();
                form = outer.addChildElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            }
            XmlElement2 dft = (XmlElement2) form.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (dft == null)
                dft = form.addChildElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            else if (dft.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                dft.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            // Any existing w:val was removed above, so only newText remains.
            dft.setAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", newText);
            this.rawXml = doc.toXmlString(false);

            // Only the first ElementText in the body receives the new text.
            boolean found = false;
            for (ListIterator it = body.listIterator(); it.hasNext();) {
                Element ele = (Element) it.next();
                if (ele instanceof ElementText) {
                    ((ElementText) ele).setText(newText);
                    int index = it.nextIndex();
                    // remove everything following the text
                    Diagnostics.check(body.size() > index);
                    while (body.size() > index)
                        body.removeAt(index);
                    found = true;
                    break;
                }
            }
            // With no ElementText present, the new text is appended at the end of the body.
            if (!found) {
                Diagnostics.trap();
                Element ele = new ElementText(newText);
                body.addLinked(ele);
            }
        } catch (Exception e) {
            Diagnostics.trap();
        }
    }


    /**
     * This returns the format of the text input field, or null if none was set.
     *
     * @return the format of the text input field, or null if none was set
     */
    @Override
    public String getPlaceholder() {
        return format;
    }


    /**
     * This returns the maximum length in characters that the user is allowed to enter in the text input field.
     *
     * @return the maximum length in characters that the user is allowed to enter in the text input field
     */
    @Override
    public int getMaxLength() {
        return maxLength;
    }


    /**
     * The type of the text field.
     *
     * @return the type of the text field
     */
    @Override
    public String getDefaultText() {
        return type;
    }


    /**
     * This returns the form field kind; always 0.
     *
     * @return the form field kind
     */
    @Override
    public int getKind() {
        // Always 0 for a text field.
        return 0;
    }

    /**
     * CTOR - builds from a properties object.
     *
     * @param bmp the properties
     */
    public ElementFieldFormText(LabelTextProps bmp) {
        super(bmp);
        // Property values are stored as given, without the trimming and lower-casing applied to
        // values parsed from XML.
        if (bmp.label != null)
            this.text = bmp.label;
        if (bmp.hint != null)
            this.format = bmp.hint;
        if (bmp.maxLength != null)
            this.maxLength = bmp.maxLength;
        if (bmp.pattern != null)
            this.type = bmp.pattern;
    }

    /**
     * Returns a new object which is a copy of this element.
     *
     * @param contentX0 the first character to be copied
     * @param contentX1 the first character to be dropped
     * @return a new object
     */
    @Override
    public ElementFieldForm copy(int contentX0, int contentX1) {
        return copyAt(contentX0, contentX1);
    }

    /**
     * Returns a new object which is a copy of this element.
     *
     * @param contentX0 the first character to be copied
     * @param contentX1 the first character to be dropped
     * @return a new object
     */
    @Override
    public Element duplicate(int contentX0, int contentX1) {
        return copyAt(contentX0, contentX1);
    }
}
