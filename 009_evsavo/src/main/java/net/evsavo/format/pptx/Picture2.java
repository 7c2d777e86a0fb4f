/*
 * Picture shape that pairs a document picture with its p:nvPicPr and p:spPr elements, plus an
 * optional text body and style, and writes them under p:pic. The constructor creates the
 * non-visual and shape property elements, so getNvPr and getSpPr are non-null from the start,
 * while the text body and style stay null until they are set. Lookups put the property elements
 * under a temporary root, so a single descendant search covers all of them.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.util.xml.Element2;

/**
 * An object representing a picture shape
 */
public class Picture2 extends PlaceholderShape {
    private Element2 nvPicPr;
    private String name;
    private ElementPict picture;

    public Picture2(ElementPict picture) {
        this.nvPicPr = new Element2("p:nvPicPr");
        // nvPicPr is also stored as the inherited non-visual element, so findElement, hasProperty
        // and toElement all work on the same object.
        setNvPr(nvPicPr);
        setSpPr(new Element2("p:spPr"));
        this.picture = picture;
    }

    protected String getElementName() {
        return StyleUtil.PIC;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ElementPict getPicture() {
        return picture;
    }

    public Element2 getLocation() {
        return findElement("a:xfrm");
    }

    public Element2 findElement(String elementName) {
        Element2 root = new Element2("root");
        root.addChild(getSpPr());
        root.addChild(nvPicPr);
        root.addChild(getTextBody());
        return root.findDescendant(elementName);
    }

    public boolean hasProperty(String elName) {
        Element2 root = new Element2("root");
        root.addChild(getSpPr());
        root.addChild(getNvPr());
        root.addChild(getTextBody());

        return root.hasDescendant(elName);
    }

    public Element2 toElement() {
        Element2 e = new Element2(getElementName());
        e.addChild(getNvPr());
        if (hasTextBody()) e.addChild(getTextBody());
        e.addChild(getSpPr());
        if (hasStyle()) e.addChild(getStyle());
        return e;
    }

    public String toString() {
        String output = "<p:pic>\n";
        output = output + nvPicPr.toString();
        String spPrOutput = getSpPr().toString();
        output = output + spPrOutput;
        output = output + "</p:pic>\n";
        return output;
    }
}
