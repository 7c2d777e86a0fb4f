package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Specifies the connection shape properties that shall be used when a connection shape is
 * added to the current slide.
 */
public class ConnectionShape extends ShapeElement {

    @Override
    protected  String getElementName() {
        return "p:cxnSp";
    }

    /**
     * A new connection shape starts with empty p:nvCxnSpPr and p:spPr children.
     */
    public ConnectionShape() {
        setNvPr(new Element2("p:nvCxnSpPr"));
        setSpPr(new Element2("p:spPr"));
    }
}
