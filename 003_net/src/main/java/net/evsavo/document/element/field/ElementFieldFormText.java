package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.TextFormField;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * <p>Title: FormText</p>
 * <p/>
 * <p>Description: A field that represents a place where a user can enter arbitrary text.</p>
 */
public class ElementFieldFormText extends ElementFieldForm implements TextFormField {
    /**
     * The default text for the form field. May be null.
     */
    private String defaultText;

    /**
     * How the default value is formatted; e.g.: Upper, Lower
     */
    private String format;

    /**
     * Maximum length for a string field.
     */
    private int maxLength;

    /**
     * Type of field; Regular Text, Number,.
     */
    private String fieldType;

    protected ElementFieldFormText(String ffDataXml, ElementChar elementChar, String name, ElementList body) throws WordMLException, TinyException {
        super(ffDataXml, elementChar, name, body);

        // Without ffData, the strings stay null and maxLength stays 0.
        if (ffDataXml == null)
            return;
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffDataXml.getBytes("UTF8")));

            XmlNode node = doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:default/@w:val");
            // The default text is kept as-is, including blanks. Format and type are trimmed and
            // lowercased.
            if (node != null)
                defaultText = node.getText();

            node = doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:format/@w:val");
            if (node != null) {
                if ((node.getText() != null) && (node.getText().length() > 0)) {
                    this.format = node.getText().trim().toLowerCase();
                }
            }

            node = doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:maxLength/@w:val");
            if (node != null) {
                if ((node.getText() != null) && (node.getText().length() > 0)) {
                    DebugTrace.trace();
                    // Integer.parseInt throws NumberFormatException on non-numeric text, which is
                    // not caught here.
                    this.maxLength = Integer.parseInt(node.getText());
                }
            }

            node = doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:textInput/w:type/@w:val");
            if (node != null) {
                String type = node.getText();
                // Unlike format, the type is stored even when it is empty.
                if (type != null)
                    this.fieldType = type.trim().toLowerCase();
            }
        } catch (UnsupportedEncodingException e) {
            throw new WordMLException(e, 2, ffDataXml, 0);
        }
    }

    /**
     * Splitter code: create a identical object except with a different name and body.
     *
     * @param element   the ElementFieldFormText to base off of.
     * @param nameIndex The index number the splitter is giving us.
     */
    public ElementFieldFormText(ElementFieldFormText element, int nameIndex) {
        super(element, nameIndex);
        this.defaultText = element.defaultText;
        this.format = element.format;
        this.maxLength = element.maxLength;
        this.fieldType = element.fieldType;
    }

    @Override
    public ElementFieldFormText duplicate(int offsetStart, int nameIndex) {
        return new ElementFieldFormText(this, nameIndex);
    }

    /**
     * Return the text contents of the text box form field.
     *
     * @return the default value for the text form field, or null if no value exists
     */
    @Override
    public String getDefaultText() {
        return this.defaultText;
    }

    @Override
    public void setDefaultText(String defaultText) {
        // The field is set before the XML is parsed, so it changes even when the XML or body
        // update below fails. Any exception is swallowed.
        this.defaultText = defaultText;

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 ffDataElement = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 textInput = (XmlElement2) ffDataElement.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            if (textInput == null) {
                DebugTrace.trace();
                textInput = ffDataElement.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:textInput");
            }
            XmlElement2 def = (XmlElement2) textInput.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (def == null) {
                def = textInput.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            } else {
                // The old w:val is removed first so that w:default ends with a single w:val.
                if (def.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                    def.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            }
            def.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", defaultText);
            ffData = doc.toXmlString(false);

            boolean modified = false;
            // Only the first ElementText in the body receives the new text.
            for (ListIterator iter = body.listIterator(); iter.hasNext(); ) {
                Element child = (Element) iter.next();
                if (child instanceof ElementText) {
                    ((ElementText) child).setText(defaultText);
                    int offset = iter.nextIndex();

                    // remove the elements after the text.
                    DebugTrace.traceIf(body.size() > offset);
                    while (body.size() > offset) {
                        body.remove(offset);
                    }
                    modified = true;
                    break;
                }
            }
            // If the body has no ElementText, a new one holding the default text is appended at
            // the end.
            if (!modified) {
                DebugTrace.trace();
                body.addLinked(new ElementText(defaultText));
            }
        } catch (Exception e) {
            DebugTrace.trace();
        }
    }


    /**
     * Returns how a default value should be formated.
     *
     * @return the format in lower case, or null if none is set.
     */
    public String getFormat() {
        return this.format;
    }


    /**
     * Returns the maximum length of the text field.
     *
     * @return the maximum length.
     */
    @Override
    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Return the field type.
     *
     * @return the field type.
     */
    public String getFieldType() {
        return this.fieldType;
    }

    /**
     * Returns the text form field format for how the value is formatted on display.
     *
     * @return format
     */
    public int getTextFormat() {
        // Always 0, whatever format was read.
        return 0;
    }
}
