package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

/**
 * A connector in a pptx file.
 */
public class ConnectorShape extends PptxShape {
    /**
     * Create a new instance with empty non-visual and shape property nodes.
     */
    public ConnectorShape() {
        // Each connector gets its own empty p:nvCxnSpPr and p:spPr nodes.
        setNvSpPr(new XmlElement2("p:nvCxnSpPr"));
        setSpPr(new XmlElement2("p:spPr"));
    }


    /**
     * The tag name of this shape group XmlElement (with namespace).
     *
     * @return "p:cxnSp"
     */
    @Override
    protected String tagName() {
        return "p:cxnSp";
    }
}
