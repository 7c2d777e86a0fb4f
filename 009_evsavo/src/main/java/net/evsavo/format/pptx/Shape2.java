/*
 * Holds the XML property elements a shape is written with (non-visual properties, shape
 * properties, style and text body), plus an optional placeholder name and type. Subclasses supply
 * the element name and the location element. The default toElement wraps nvPr, then spPr, then the
 * style when one is present, under that name. The text body is stored but not written by this
 * default, so subclasses such as Picture2 override toElement to include it.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * A generic class for shapes whose location is an Element2
 */
public abstract class Shape2 extends PptxNode {
    private Element2 nvPr;
    private Element2 spPr;
    private Element2 style;
    private Element2 textBody;

    /**
     * A shape counts as a placeholder when either of these is non-null, so a name alone or a type
     * alone is enough.
     */
    private String placeholderType;
    private String placeholderName;

    protected abstract String getElementName();

    /**
     * @return an Element2 stored in this object that stores the coordinates of the shape
     */
    public abstract Element2 getLocation();

    public Element2 getSpPr() {
        return spPr;
    }

    public void setSpPr(Element2 spPr) {
        this.spPr = spPr;
    }

    public Element2 getNvPr() {
        return nvPr;
    }

    public void setNvPr(Element2 nvPr) {
        this.nvPr = nvPr;
    }

    public boolean hasStyle() {
        return style != null;
    }

    public Element2 getStyle() {
        return style;
    }

    public void setStyle(Element2 style) {
        this.style = style;
    }

    public boolean hasTextBody() {
        return textBody != null;
    }

    public Element2 getTextBody() {
        return textBody;
    }

    public void setTextBody(Element2 textBody) {
        this.textBody = textBody;
    }

    public boolean hasPlaceholder() {
        return this.placeholderType != null || this.placeholderName != null;
    }

    /**
     * The name comes first and the type second, the reverse of the field order above.
     */
    public void setPlaceholder(String placeholderName, String placeholderType) {
        this.placeholderType = placeholderType;
        this.placeholderName = placeholderName;
    }

    public String getPlaceholderType() {
        return this.placeholderType;
    }

    public String getPlaceholderName() {
        return this.placeholderName;
    }

    public Element2 toElement() {
        Element2 e = new Element2(getElementName());
        e.addChild(getNvPr());
        e.addChild(getSpPr());
        if (hasStyle()) e.addChild(getStyle());
        return e;
    }
}
