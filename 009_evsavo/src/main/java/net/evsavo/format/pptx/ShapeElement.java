/*
 * Models a p:sp shape whose non-visual and shape-property children exist from construction, while
 * the text body is created on first request. Lookups such as the a:xfrm location search all three
 * parts at once, and toElement writes them as nvSpPr, spPr, optional style, then txBody.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * p:sp element
 */
public class ShapeElement extends PlaceholderShape {
    private Element2 textBody2;

    public ShapeElement() {
        setNvPr(new Element2("p:nvSpPr"));
        setSpPr(new Element2("p:spPr"));
    }

    @Override
    protected String getElementName() {
        return "p:sp";
    }

    public Element2 getTextBody2() {
        if (textBody2 == null) {
            this.textBody2 = new Element2("p:txBody");
        }
        return textBody2;
    }

    @Override
    public Element2 getLocation() {
        return findElement("a:xfrm");
    }

    @Override
    public Element2 findElement(String name) {
        // A throwaway root groups spPr, nvPr and the text body, so one descendant search covers
        // them in that order.
        Element2 p = new Element2("root");
        p.addChild(getSpPr());
        p.addChild(getNvPr());
        p.addChild(textBody2);
        return p.findDescendant(name);
    }

    @Override
    public Element2 toElement() {
        Element2 sp = new Element2(getElementName());
        sp.addChild(getNvPr());
        sp.addChild(getSpPr());
        if (hasStyle()) {
           sp.addChild(getStyle());
        }
        // Calls the getter, not the field, so every emitted p:sp gets a p:txBody even if none was
        // requested before.
        sp.addChild(getTextBody2());
        return sp;
    }

    @Override
    public String toString() {
        String sb = "<" + getElementName() + ">" +"\n";
        sb += getNvPr().toString();
        sb += getSpPr().toString();
        if (textBody2 != null) {
            sb += textBody2.toString();
        }
        sb += "</" + getElementName() + ">" + "\n";
        return sb;
    }
}
