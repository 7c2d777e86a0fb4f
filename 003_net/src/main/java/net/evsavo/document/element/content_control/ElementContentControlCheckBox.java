/*
 * Models a check box content control whose state lives in two places: the checked field and the
 * w14:checked element inside the inherited sdtPr XML string, while the body text shows a
 * ballot-box symbol. The constructor reads the state once from the XML. setChecked sets the field,
 * rewrites and re-serialises the XML into sdtPr, then replaces the body text. Duplicates copy the
 * flag and leave body handling to the superclass constructor.
 */
package net.evsavo.document.element.content_control;

import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;

/**
 * A check box content control.
 */
public class ElementContentControlCheckBox extends ElementContentControlForm implements CheckableElement {
    /**
     * Defaults to false, so a control whose XML has no checkbox element, no checked element or an
     * empty value reads as unchecked.
     */
    private boolean checked;

    public ElementContentControlCheckBox(int id, String sdtPr, String document, ElementList pBody) {
        super(id, sdtPr, document, pBody);
        try {
            XmlDocument xdoc = XmlDocument.parse(new java.io.ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement sdtPrX = (net.evsavo.env.xml.XmlElement) xdoc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
            if (sdtPrX == null)
                return;
            XmlElement checkedX = (net.evsavo.env.xml.XmlElement) sdtPrX.selectNodeWithNamespaces("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "//w14:checkbox/w14:checked");
            if (checkedX == null)
                return;
            String check = checkedX.readAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml");
            if (check == null || check.length() == 0)
                return;
            // Case and surrounding spaces are ignored, and only 1, on and true count as checked: "
            // TRUE " gives true, while 0, off or yes give false.
            check = check.trim().toLowerCase();
            this.checked = check.equals("1") || check.equals("on") || check.equals("true");
        }
        catch (Exception e) {
            DebugTrace.trace();   // not a disaster
        }
    }

    /**
     * Create a duplication of this.
     */
    public ElementContentControlCheckBox(ElementContentControlCheckBox rel, int sectionBreak) {
        super(rel, sectionBreak);
        this.checked = rel.checked;
    }

    @Override
    public ElementContentControlCheckBox duplicate(int mode, int sectionBreak) {
        return new ElementContentControlCheckBox(this, sectionBreak);
    }

    /**
     * Get if the size is automatic.
     */
    public boolean isSizeAuto() {
        // Check boxes always report automatic sizing, and getSize always returns 0.
        return true;
    }

    public int getSize() {
        return 0;
    }

    /**
     * Get the checked state.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Set a new checked state.
     */
    @Override
    public void setChecked(boolean val) {
        // The field is set before the XML work, so if parsing or serialising throws, isChecked
        // still reports the new value while sdtPr and the body keep the old one.
        this.checked = val;
        try {
            XmlDocument xdoc = XmlDocument.parse(new java.io.ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement sdtPrX = (net.evsavo.env.xml.XmlElement) xdoc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");
            XmlElement checkboxX = (net.evsavo.env.xml.XmlElement) sdtPrX.selectNodeWithNamespaces("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
            // Missing w14:checkbox or w14:checked elements are created so the value can always be
            // written. An existing w14:val is removed first, so the element ends up with a single
            // value attribute.
            if (checkboxX == null){
                DebugTrace.trace();
                checkboxX = sdtPrX.addChild("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
            }
            XmlElement checkedX = (net.evsavo.env.xml.XmlElement) checkboxX.selectNodeWithNamespaces("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
            if (checkedX == null){
                DebugTrace.trace();
                checkedX = checkboxX.addChild("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
            } else if (checkedX.hasAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml"))
                checkedX.removeAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml");
            // The value is stored as 1 or 0, and the constructor's parse maps both back to the
            // same state.
            checkedX.addAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml", val ? "1" : "0");
            // Serialising back into sdtPr is what makes the change last, because xdoc is only a
            // locally parsed copy.
            sdtPr = xdoc.toXmlString(false);

            // set the body to the selected text string
            boolean done = false;
            // U+2612 is the ballot box with an X and U+2610 is the empty ballot box.
            String sym = val ? "\u2612" : "\u2610";
            ListIterator it = body.listIterator();
            while (it.hasNext()) {
                // Only the first text element is rewritten. Elements before it stay, and every
                // element after it is removed so the body shows just the symbol. For example, a
                // body of [run, text "x", text "y"] becomes [run, text holding the symbol].
                Element el = (Element) it.next();
                if (!(el instanceof ElementText))
                    continue;
                ((ElementText) el).setText(sym);
                // remove the trailing elements.
                int start = it.nextIndex();
                DebugTrace.traceIf(body.size() > start);
                while (body.size() > start)
                    body.remove(start);
                done = true;
                break;
            }
            // A body with no text element gets a new one that holds the symbol.
            if (!done) {
                DebugTrace.trace();
                ElementText et = new ElementText(sym);
                body.addLinked(et);
            }
        }
        catch (Exception e) {
            DebugTrace.trace();
        }
    }
}
