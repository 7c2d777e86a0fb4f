package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.wordml.WordMLException;

/**
 * A check box form field.
 */
public class ElementFieldFormCheckBox extends ElementFieldForm implements CheckableElement {
    /**
     * The possible checked states.
     */
    public static final int CHECKED_OFF = 0;
    public static final int CHECKED_ON = 1;
    public static final int CHECKED_UNSET = 2;

    /**
     * Starts unset so that, when ffData has no w:checked element, isChecked() falls back to
     * defaultState.
     */
    private int checked = CHECKED_UNSET;
    private boolean defaultState = false;
    /**
     * Used only while sizeAuto is false; an explicit w:size value replaces this 20.
     */
    private int size = 20;
    private boolean sizeAuto = true;

    /**
     * Create the check box form field.
     *
     * @param ffData    The ffData XML of the field.
     * @param charField The char field that houses this.
     * @param instrText The instrText of the field.
     * @param body      The body of the field.
     * @throws net.evsavo.format.wordml.WordMLException
     *          on any errors.
     */
    protected ElementFieldFormCheckBox(String ffData, ElementChar charField, String instrText,
                                       ElementList body) throws WordMLException, TinyException {
        super(ffData, charField, instrText, body);

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 ele = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:checked");
            if (ele != null) {
                String val = ele.getAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                // A w:checked element whose value is missing or empty counts as on.
                if ((val == null) || (val.length() == 0))
                    checked = CHECKED_ON;
                else {
                    // Other values are compared trimmed and lower-cased, and only "1", "on" or
                    // "true" mean on, so "yes" or "2" count as off.
                    val = val.trim().toLowerCase();
                    checked = (val.equals("1") || val.equals("on") || val.equals("true")) ? CHECKED_ON
                            : CHECKED_OFF;
                }
            }

            defaultState = readProperty(doc, "/w:ffData/w:checkBox/w:default", defaultState);
            XmlNode attr = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:size/@w:val");
            if ((attr != null) && (attr.getText() != null) && (attr.getText().length() > 0)) {
                // A non-numeric size throws NumberFormatException, which is not caught here.
                size = Integer.parseInt(attr.getText());
                // An explicit size turns automatic sizing off, so the constructor applies it to
                // the font below.
                sizeAuto = false;
            }
            // Read after the size check so that an explicit w:sizeAuto setting decides the final
            // value.
            sizeAuto = readProperty(doc, "/w:ffData/w:checkBox/w:sizeAuto", sizeAuto);

        } catch (UnsupportedEncodingException e) {
            // Only the charset lookup is wrapped here; XML and number errors pass out unchanged.
            throw new WordMLException(e, 2, ffData, 0);
        }

        // we'll only use pseudo text if there is no other text.
        for (Object o : body)
            if (o instanceof ElementText) {
                // Existing text in the body is kept as it is, and isPsuedoText stays false.
                Trap.trap();
                return;
            }

        // there is no text, so we form a pseudo-text for the box in the Wingdings font.
        charField.getFont().getAscii().setValue("Wingdings");
        charField.getFont().gethAnsi().setValue("Wingdings");
        // With automatic sizing the char run keeps the font size it already has.
        if (!isSizeAuto())
            charField.getFontSizeByRegion(0).setValue(size);
        // The char run carrying the Wingdings settings is linked in first, then the glyph text.
        body.addLinked(charField);
        // The glyph follows isChecked(), so an unset box shows its default state.
        body.addLinked(new ElementText(isChecked() ? "\uf078" : "\uf06f"));
        // Marks the body text as generated here rather than read from the document.
        isPsuedoText = true;
    }

    /**
     * internal constructor used in duplication.
     */
    private ElementFieldFormCheckBox(boolean isSimple, ElementChar charField, String instrText, ElementList body,
                                     boolean enabled, String name, String ffData, boolean isPsuedoText,
                                     int checked, boolean defaultState, int size, boolean sizeAuto) {
        super(isSimple, charField, instrText, body, enabled, name, ffData, isPsuedoText);
        this.checked = checked;
        this.defaultState = defaultState;
        this.size = size;
        this.sizeAuto = sizeAuto;
    }

    /**
     * Duplicate the Element.
     *
     * @param orig Original.
     */
    public ElementFieldFormCheckBox(ElementFieldFormCheckBox orig, int fullSize) {
        super(orig, fullSize);
        checked = orig.checked;
        defaultState = orig.defaultState;
        size = orig.size;
        sizeAuto = orig.sizeAuto;
    }

    @Override
    public ElementFieldFormCheckBox duplicate(int depth, int fullSize) {
        // depth is not used; the copy takes all its state from this element.
        return new ElementFieldFormCheckBox(this, fullSize);
    }

    /**
     * Get the checked setting.
     *
     * @return true if checked; if unset, the default state.
     */
    @Override
    public boolean isChecked() {
        Trap.trap(checked == CHECKED_OFF);
        // An explicit state wins, and only CHECKED_UNSET falls through to defaultState.
        if (checked == CHECKED_ON)
            return true;
        if (checked == CHECKED_OFF)
            return false;
        return defaultState;
    }

    /**
     * Set the checked setting.
     *
     * @param checked The checked setting.
     */
    @Override
    public void setChecked(boolean checked) {
        // The field is set before the XML is touched, so it keeps the new value even if the ffData
        // update below fails.
        this.checked = checked ? CHECKED_ON : CHECKED_OFF;

        // we must also update the ffData to reflect this.
        try {
            // parse just the ffData fragment.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 ffdat = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 chk = (XmlElement2) ffdat.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            if (chk == null) {
                Trap.trap();
                chk = ffdat.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            }
            XmlElement2 node = (XmlElement2) chk.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (node == null) {
                Trap.trap();
                node = chk.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            } else if (node.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                node.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            // Any earlier w:val was removed above, so the element ends with this single value of
            // "1" or "0".
            node.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", checked ? "1" : "0");
            XmlElement2 chkd = (XmlElement2) chk.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checked");
            if (chkd != null) {
                if (chkd.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                    chkd.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                chkd.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", checked ? "1" : "0");
            }

            // ffData is replaced only after every step above succeeds; on any exception the old
            // ffData stays.
            this.ffData = doc.toPrettyXml();
        } catch (Exception ex) {
            Trap.trap();
        }
    }

    /**
     * Return the check box size.
     *
     * @return The check box size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Return TRUE if we should automatically size the box to match the text.
     *
     * @return TRUE if we should automatically size the box to match the text.
     */
    public boolean isSizeAuto() {
        return sizeAuto;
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
                new ElementFieldFormCheckBox(isSimple, charField, instrText, null,
                        enabled, name, ffData, isPsuedoText, checked, defaultState, size, sizeAuto);
    }
}
