/*
 * Holds the checked state of a check box content control, read from the w14:checked value inside
 * w14:checkbox in sdtPr. setChecked keeps three things in step: the field, the serialized sdtPr
 * XML and the body's visible glyph text. Every parse or update error is swallowed after
 * Checks.trap, so the methods never throw. The size accessors return fixed values.
 */
package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;

/**
 * Check box content control.
 */
public class ElementContentControlCheckBox extends ElementContentControlForm implements CheckableElement
{
    /**
     * False unless the constructor finds a recognised true value.
     */
    private boolean checked;

    public ElementContentControlCheckBox(int mode, String sdtPr, String sdtEndPr, ElementList body)
    {
        super(mode, sdtPr, sdtEndPr, body);

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement2 element = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
            if (element == null)
                return;
            element = (XmlElement2) element.selectSingleNs("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "//w14:checkbox/w14:checked");
            if (element == null)
                return;
            // A missing or empty value leaves the default false.
            String checked = element.getAttributeValueNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml");
            if ((checked == null) || (checked.length() == 0))
                return;
            // Example: " TRUE " becomes "true" and counts as checked, while "0", "off" or any
            // other text counts as unchecked.
            checked = checked.trim().toLowerCase();
            this.checked = (checked.equals("1") || checked.equals("on") || checked.equals("true"));

        } catch (Exception ex) {
            // this should never happen and so we will ignore it (problem now, should be harmless)
            Checks.trap();
        }
    }

    public ElementContentControlCheckBox(ElementContentControlCheckBox control, int mode)
    {
        super(control, mode);
        checked = control.checked;
    }

    @Override
    public ElementContentControlCheckBox duplicate(int order, int copyMode)
    {
        return new ElementContentControlCheckBox(this, copyMode);
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        // The field is set before the XML work, so isChecked reports the new state even if the
        // update below fails.
        this.checked = checked;

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            // The absolute path expects w:sdtPr to be the root element of the stored XML string.
            XmlElement2 sdtPrElement = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");

            XmlElement2 checkboxElement = (XmlElement2) sdtPrElement.selectSingleNs("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
            if (checkboxElement == null)  {
                Checks.trap();
                checkboxElement = sdtPrElement.addChild("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
            }

            XmlElement2 checkedElement = (XmlElement2) checkboxElement.selectSingleNs("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
            if (checkedElement == null)  {
                Checks.trap();
                checkedElement = checkboxElement.addChild("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
            }
            else if (checkedElement.hasAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml"))
                checkedElement.removeAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml");
            checkedElement.addAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml", (checked ? "1" : "0"));

            // sdtPr is replaced by the reserialized document, so later parses see the new state.
            sdtPr = doc.toPrettyXml();

            boolean textFound = false;
            // The body shows U+2612 when checked and U+2610 when not.
            String r = (checked) ? "\u2612" : "\u2610"; // ballot box with X when checked, empty ballot box otherwise

            for (ListIterator iterator = body.listIterator(); iterator.hasNext(); ) {
                Element element = (Element) iterator.next();
                if (element instanceof ElementText) {
                    ElementText text = (ElementText) element;
                    text.setText(r);
                    // nextIndex is the position just after the first text element, and everything
                    // from there on is removed; elements before it stay. Example: body [A, T, B,
                    // C] gives count 2, so B and C are removed, leaving [A, T].
                    int count = iterator.nextIndex();
                    Checks.verify(body.size() > count);
                    while (body.size() > count) {
                        body.remove(count);
                    }
                    textFound = true;
                    break;
                }
            }
            if (!textFound) {
                // no text element in the body, so add one
                Checks.trap();
                // With no text element, the glyph is appended as a new text element.
                body.addLinked(new ElementText(r));
            }

        } catch (Exception ex) {
            // this should never happen and so we will ignore it (problem now, should be harmless)
            Checks.trap();
        }

    }

    /**
     * Returns the size in points our 1/100 points of the checkbox, 0 represents an automatically sized checkbox.
     */
    public int getSize()
    {
        // TODO: IMPLEMENT
        return 0;
    }

    /**
     * Returns true if the size is to be determined automatically.
     *
     * @return true if the size is to be determined automatically.
     */
    public boolean isSizeAuto()
    {
        // TODO: IMPLEMENT
        return true;
    }

	@Override
	public Element dup(boolean deep)
	{
		return new ElementContentControlCheckBox(this, 0);
	}
}
