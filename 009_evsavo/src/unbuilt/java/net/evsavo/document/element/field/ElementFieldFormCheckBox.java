package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.model.BoolTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.wordml.WordMLException;

/**
 * Check box form field built from w:ffData XML. Its state has three values: STATE_ON and STATE_OFF
 * override defaultChecked, and STATE_DEFAULT defers to it.
 */
public class ElementFieldFormCheckBox extends ElementFieldForm implements IElementFormCheckBox {
    /**
     * Box is off.
     */
    public static final int STATE_OFF = 0;

    /**
     * Box is on.
     */
    public static final int STATE_ON = 1;

    /**
     * Box is whatever its default state is.
     */
    public static final int STATE_DEFAULT = 2;

    /**
     * Starts at STATE_DEFAULT, so isChecked returns defaultChecked until a w:checked element or
     * setChecked gives an explicit state.
     */
    private int checkState = STATE_DEFAULT;
    private boolean defaultChecked = false;
    /**
     * Used as the Wingdings font size only when isCheckable returns false.
     */
    private int size = 20;
    private boolean sizeAuto = true;

    /**
     * CTOR
     *
     * @param fdOuter the XML of the form data (w:ffData). May be null.
     * @param inside  the character properties for the field
     * @param inside2 passed on to the base class
     * @param outside the body the rendered check box is added to
     */
    protected ElementFieldFormCheckBox(String fdOuter, ElementChar inside, String inside2, ListBody outside) throws WordMLException, TinyException {
        super(fdOuter, inside, inside2, outside);
        // With null XML every field keeps its initial value (default state, unchecked, size 20,
        // auto size), and the box is still rendered below.
        if (fdOuter != null) {
            try {
                // The text is encoded as UTF-8 for the parser. UnsupportedEncodingException is
                // rewrapped as a WordMLException.
                XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(fdOuter.getBytes("UTF8")));

                XmlElement2 nodeCheck = (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:checked");
                if (nodeCheck != null) {
                    final String val = nodeCheck.readAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    // empty means checked
                    if ((val == null) || (val.length() == 0))
                        checkState = STATE_ON;
                    else {
                        // After trimming and ignoring case, only "1", "on" and "true" count as
                        // checked. Any other text, such as "0" or "yes", gives STATE_OFF.
                        String vl = val.trim().toLowerCase();
                        boolean chk = vl.equals("1") || vl.equals("on") || vl.equals("true");
                        checkState = chk ? STATE_ON : STATE_OFF;
                    }
                }
                defaultChecked = readFlag(doc, "/w:ffData/w:checkBox/w:default", defaultChecked);

                XmlNode sizeNode = doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:checkBox/w:size/@w:val");
                if ((sizeNode != null) && (sizeNode.getText() != null) && (sizeNode.getText().length() > 0)) {
                    // Non-numeric text makes Integer.parseInt throw NumberFormatException, which
                    // is not caught here and leaves the constructor.
                    size = Integer.parseInt(sizeNode.getText());
                    sizeAuto = false;
                }
                // This runs after the size read, so its result decides sizeAuto even when w:size
                // was present.
                sizeAuto = readFlag(doc, "/w:ffData/w:checkBox/w:sizeAuto", sizeAuto);
            } catch (UnsupportedEncodingException e) {
                throw new WordMLException(e, 2, fdOuter, 0);
            }
        }

        // Any ElementText already in outside stops the constructor here. Nothing is added and
        // locked is not set.
        for (Object ob : outside) {
            if (!(ob instanceof ElementText))
                continue;
            Diagnostics.trap();
            return;
        }

        // render the box as a Wingdings character between a copy of the character props and the original
        ElementChar ec = inside;
        // The props are copied so the Wingdings change does not touch ec. ec is added after the
        // glyph so the original props apply again to what follows.
        inside = new ElementChar(inside);
        inside.setProps(inside.getProps().setFont("Wingdings", "Wingdings", null, null, null, null, null, null, null));
        inside.clearCache();
        // With auto size the copied font size is kept. Only an explicit size overrides it.
        if (!isCheckable())
            inside.setFontSize(size);
        // The order matters: Wingdings props, then the glyph, then the original props.
        outside.addLinked(inside);
        // The glyph follows isChecked at construction only. Later setChecked calls do not change
        // this text.
        Element ele = new ElementText(isChecked() ? "\uf078" : "\uf06f");
        outside.addLinked(ele);
        outside.addLinked(ec);

        // Reached only after the glyph is added; the early return above skips it.
        this.locked = true;
    }

    /**
     * This is the CTOR.
     *
     * @param locked is this element locked
     */
    private ElementFieldFormCheckBox(boolean locked, ElementChar inside, String inside2, ListBody outside, boolean parsed, String name, String name2, boolean isTextForm, int checkState, boolean defaultChecked, int size, boolean sizeAuto) {
        super(locked, inside, inside2, outside, parsed, name, name2, isTextForm);
        this.checkState = checkState;
        this.defaultChecked = defaultChecked;
        this.size = size;
        this.sizeAuto = sizeAuto;
    }

    /**
     * CTOR
     *
     * @param ele      the element to copy from
     * @param contentX the content position passed on to the base class
     */
    public ElementFieldFormCheckBox(ElementFieldFormCheckBox ele, int contentX) {
        super(ele, contentX);
        checkState = ele.checkState;
        defaultChecked = ele.defaultChecked;
        size = ele.size;
        sizeAuto = ele.sizeAuto;
    }

    /**
     * Returns a new element that is a copy of this element.
     *
     * @param contentX0 the first X to keep (not used)
     * @param contentX1 the first X to exclude
     * @return a duplicate of this element
     */
    public ElementFieldFormCheckBox copyAt(final int contentX0, final int contentX1) {
        // contentX0 is ignored; only contentX1 reaches the copy constructor.
        return new ElementFieldFormCheckBox(this, contentX1);
    }

    /**
     * This returns a Rectangle showing the boundaries of this element, made square.
     * Returns null if the base class can not determine the bounds.
     *
     * @param line the line data for parent field.
     * @return a Rectangle showing the boundaries of this element.
     */
    @Override
    public RectangleInt getBounds(ElementLine line) {
        // The rectangle from the base class is changed in place and returned.
        RectangleInt ri = super.getBounds(line);
        if (ri == null)
            return null;
        // When narrower than tall, the width is raised to the height; x and y stay as they are.
        if (ri.width < ri.height) {
            ri.width = ri.height;
            return ri;
        }

        // Otherwise the height grows to the width and y moves up by half the difference. Example:
        // width 30 and height 20 give diff 10, so y moves up 5 and height becomes 30. With diff 7,
        // y moves up only 3.
        int diff = ri.width - ri.height;
        ri.y -= diff / 2;
        ri.height += diff;
        return ri;
    }

    /**
     * Returns <code>true</code> if the field is checked. Otherwise it returns <code>false</code>.
     *
     * @return checked state
     */
    @Override
    public boolean isChecked() {
        Diagnostics.check(checkState == STATE_OFF);
        if (checkState == STATE_ON)
            return true;
        if (checkState == STATE_OFF)
            return false;
        // STATE_DEFAULT, and any value other than ON or OFF, falls through to defaultChecked.
        return defaultChecked;
    }

    /**
     * Sets the field's checked state.
     *
     * @param newState checked state
     */
    @Override
    public void setChecked(final boolean newState) {
        // The field changes before the XML is touched. If parsing or editing fails, the exception
        // is only trapped, leaving checkState new and rawXml old.
        this.checkState = newState ? STATE_ON : STATE_OFF;
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(rawXml.getBytes("UTF8")));
            XmlElement2 outer = (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 check = (XmlElement2) outer.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            if (check == null) {
                Diagnostics.trap();
                check = outer.addChildElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checkBox");
            }
            // The new state goes into w:default as "1" or "0". Any existing w:val is removed
            // first.
            XmlElement2 checked = (XmlElement2) check.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            if (checked == null) {
                Diagnostics.trap();
                checked = check.addChildElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:default");
            } else if (checked.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                checked.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            checked.setAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", newState ? "1" : "0");
            XmlElement2 state = (XmlElement2) check.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:checked");
            if (state != null) {
                if (state.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                    state.removeAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                state.setAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", newState ? "1" : "0");
            }
            // rawXml is replaced only after every edit has succeeded.
            this.rawXml = doc.toXmlString(false);
        } catch (Exception e) {
            Diagnostics.trap();
        }
    }

    /**
     * This returns the size of the check box.
     *
     * @return the size
     */
    @Override
    public int getMode() {
        return size;
    }

    /**
     * If true, the checkbox size is determined automatically. If false, the size of the checkbox
     * is determined by the size attribute.
     *
     * @return true if the size is automatically determined
     */
    @Override
    public boolean isCheckable() {
        return sizeAuto;
    }

    /**
     * CTOR - builds from a properties object.
     *
     * @param bmp the properties
     */
    public ElementFieldFormCheckBox(BoolTextProps bmp) {
        super(bmp);
        // Each property overrides the initial value only when non-null. index is taken as
        // checkState unchanged, so a value outside 0..2 acts like STATE_DEFAULT.
        if (bmp.index != null)
            this.checkState = bmp.index;
        if (bmp.visible != null)
            this.defaultChecked = bmp.visible;
        if (bmp.count != null)
            this.size = bmp.count;
        if (bmp.required != null)
            this.sizeAuto = bmp.required;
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
