package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * <p>Title: ElementFieldFormCheckbox</p>
 * <p/>
 * <p>Description: A check box form field.</p>
 */
public class ElementFieldFormCheckBox extends ElementFieldForm implements CheckableElement {
    // values for "checked"
    public static final int CHECKED_OFF = 0;
    public static final int CHECKED_ON = 1;
    /**
     * CHECKED_UNSET means no w:checked was read and setChecked was never called; isChecked then
     * falls back to defaultState.
     */
    public static final int CHECKED_UNSET = 2;    // use "defaultState"

    /**
     * The checked status.
     */
    private int checked = CHECKED_UNSET;

    /**
     * The default state of the checkbox.
     * <p>use <code>checked</code> if specified.
     */
    private boolean defaultState = false;

    /**
     * Size of the check box, only used when sizeAuto is false.
     */
    private int size = 20;

    /**
     * Whether the check box is sized automatically.
     */
    private boolean sizeAuto = true;

    protected ElementFieldFormCheckBox(String ffDataXml, ElementChar elementChar, String name, ElementList body) throws WordMLException, TinyException {
        super(ffDataXml, elementChar, name, body);

        try {
            if (ffDataXml != null) {
                // The ffData fragment is parsed again from its string form. UTF8 is always
                // available, but the checked UnsupportedEncodingException must still be handled
                // and is rethrown as WordMLException.
                XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffDataXml.getBytes("UTF8")));

                XmlElement2 elementChecked = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:checked");
                if (elementChecked != null) {
                    String val = elementChecked.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    // A w:checked element with no or empty w:val counts as checked.
                    if ((val == null) || (val.length() == 0)) {
                        checked = CHECKED_ON;
                    } else {
                        String test = val.trim().toLowerCase();
                        // Only "1", "on" or "true" count as on, ignoring case and surrounding
                        // blanks. For example, " TRUE " is on, while "0" or "yes" is off.
                        checked = (test.equals("1") || test.equals("on") || test.equals("true")) ? CHECKED_ON : CHECKED_OFF;
                    }
                }

                this.defaultState = readProperty(doc, "/w:ffData/w:checkBox/w:default", defaultState);

                XmlNode node = doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:size/@w:val");
                if (node != null) {
                    if ((node.getText() != null) && (node.getText().length() > 0)) {
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // that exception is not caught here.
                        size = Integer.parseInt(node.getText());
                        sizeAuto = false;
                    }
                }

                this.sizeAuto = readProperty(doc, "/w:ffData/w:checkBox/w:sizeAuto", sizeAuto);
            }
        } catch (UnsupportedEncodingException e) {
            throw new WordMLException(e, 2, ffDataXml, 0);
        }

        // create the psuedo text that goes under the field to display the field, with our current font.
        for (Object el : body) {
            if (el instanceof ElementText) {
                // we already exist!!
                DebugTrace.trace();
                return;
            }
        }

        // no existing object, create one.
        ElementChar ec = new ElementChar(elementChar);
        // The display run is switched to Wingdings for ascii and hAnsi so that the characters
        // added below are drawn from that font.
        ec.getFont().getAscii().setValue("Wingdings"); // fake in a font
        ec.getFont().gethAnsi().setValue("Wingdings"); // fake in a font
        if (!isSizeAuto()) {
            // we've set the charAttributes to the current font, we just want to set the font size.
            ec.getFontSizeByRegion(0).setValue(size);
        }
        body.addLinked(ec);
        // The glyph is chosen once, here. setChecked only rewrites ffData and does not change this
        // text.
        body.addLinked(new ElementText(isChecked() ? "\uf078" : "\uf06f"));
        isPsuedoText = true;    // these chars are NOT in the source for the PSUEDO text.
    }

    /**
     * Splitter code: create a identical object except with a different name and body.
     *
     * @param element   the ElementFieldFormCheckBox to base off of.
     * @param nameIndex The index number the splitter is giving us.
     */
    public ElementFieldFormCheckBox(ElementFieldFormCheckBox element, int nameIndex) {
        // Copies all check box state so the split field behaves like the source.
        super(element, nameIndex);
        this.checked = element.checked;
        this.defaultState = element.defaultState;
        this.size = element.size;
        this.sizeAuto = element.sizeAuto;
    }

    @Override
    public ElementFieldFormCheckBox duplicate(int offsetStart, int nameIndex) {
        return new ElementFieldFormCheckBox(this, nameIndex);
    }

    /**
     * Returns true if the box is currently checked.
     *
     * @return true/false based on current value
     */
    @Override
    public boolean isChecked() {
        DebugTrace.traceIf(checked == CHECKED_OFF);
        if (checked == CHECKED_ON) {
            return true;
        }
        // An explicit on or off always wins. Only CHECKED_UNSET uses defaultState.
        return ((checked != CHECKED_UNSET) ? false : defaultState);
    }

    @Override
    public void setChecked(boolean isCheck) {
        // The in-memory state is set before the XML is parsed, so it changes even if the XML
        // update below fails. That failure is swallowed.
        this.checked = isCheck ? CHECKED_ON : CHECKED_OFF;

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 ffDataElement = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 chkBox = (XmlElement2) ffDataElement.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            if (chkBox == null) {
                DebugTrace.trace();
                chkBox = ffDataElement.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            }
            XmlElement2 def = (XmlElement2) chkBox.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (def == null) {
                DebugTrace.trace();
                def = chkBox.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            } else {
                // The old w:val is removed first so that w:default ends with exactly one w:val
                // ("1" or "0").
                if (def.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                    def.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            }
            def.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", isCheck ? "1" : "0");
            XmlElement2 chk = (XmlElement2) chkBox.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checked");
            if (chk != null) {
                if (chk.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                    chk.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                chk.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", isCheck ? "1" : "0");
            }
            ffData = doc.toXmlString(false);
        } catch (Exception e) {
            DebugTrace.trace();
        }
    }

    public int getSize() {
        return size;
    }

    public boolean isSizeAuto() {
        return sizeAuto;
    }
}
