/*
 * Represents one footnote as a container element with a numeric id, a footnote kind kept in an
 * IntProperty, and an ElementList body of child elements. The kind converts to and from DOCX type
 * strings through getDocxType and setDocxType. createElementEnd pairs the footnote with an
 * ElementFootnoteEnd that points back to it. duplicate keeps the id and kind and passes iid on to
 * copyBody for the children.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.IntProperty;
import net.evsavo.document.element.Element;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnote extends Element implements ElementContainer {
    /** DOCX type meaning continuationNotice. */
    public static final int TYPE_CONTINUATION_NOTICE = 0x01;
    /** DOCX type meaning continuationSeparator. */
    public static final int TYPE_CONTINUATION_SEPARATOR = 0x02;
    /** DOCX type meaning normal. */
    public static final int TYPE_NORMAL = 0x03;
    /** DOCX type meaning separator. */
    public static final int TYPE_SEPARATOR = 0x04;

    private int id;
    private IntProperty type;
    private ElementList body;

    public ElementFootnote(int id) {
        this.id = id;
        // A new footnote starts as TYPE_NORMAL until setDocxType or the returned property changes
        // it.
        type = new IntProperty(TYPE_NORMAL);
        body = new ElementList();
    }

    public ElementFootnote(ElementFootnote orig, int iid) {
        super(orig);
        id = orig.id;
        // The copy gets its own IntProperty, built from the original's, so later changes to the
        // copy's kind act on a separate object.
        type = new IntProperty(orig.type);
        body = copyBody(orig.body, iid);
    }

    @Override
    public ElementFootnote duplicate(int blockId, int iid) {
        return new ElementFootnote(this, iid);
    }

    public int getId() {
        return id;
    }

    public IntProperty getFootnoteType() {
        return type;
    }

    public String getDocxType() {
        String str;
        // Any value outside 0x01..0x04 falls back to "normal", so the result is always one of the
        // four DOCX strings.
        switch (type.getValue()) {
            case 0x01:
                str = "continuationNotice";
                break;
            case 0x02:
                str = "continuationSeparator";
                break;
            case 0x03:
                str = "normal";
                break;
            case 0x04:
                str = "separator";
                break;
            default:
                str = "normal";
                break;
        }
        return str;
    }

    public void setDocxType(String value) {
        // Null and empty strings return at once; unrecognized or differently cased strings fall
        // through every branch and leave the kind unchanged.
        if (value == null || value.length() == 0)
            return;

        if (value.equals("normal"))
            type.setValue(TYPE_NORMAL);
        else if (value.equals("continuationNotice"))
            type.setValue(TYPE_CONTINUATION_NOTICE);
        else if (value.equals("continuationSeparator"))
            type.setValue(TYPE_CONTINUATION_SEPARATOR);
        else if (value.equals("separator"))
            type.setValue(TYPE_SEPARATOR);
    }

    @Override
    public ElementList getElementBody() {
        return body;
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTE;
    }

    @Override
    public Element createElementEnd() {
        return new ElementFootnoteEnd(this);
    }

    public boolean isDynamic() {
        return false;
    }
}
