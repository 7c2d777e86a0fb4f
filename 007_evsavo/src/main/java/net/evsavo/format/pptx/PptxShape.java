package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

/**
 * Class modeling p:sp.
 */
public class PptxShape extends Placeholder
{
    //fields

    private XmlElement2 txBody; //Text Body
        
    //methods

    /**
     * Constructor
     */
    public PptxShape()
    {
        // Both property nodes exist from construction, so toElement and toString read them without
        // null checks.
        setNvSpPr(new XmlElement2("p:nvSpPr"));
        setSpPr(new XmlElement2("p:spPr"));
    }

    /**
     * @return The node name
     */
    @Override
    protected String tagName()
    {
        return "p:sp";
    }

    /**
     * Returns the Text Body.
     * @return The Text Body
     */
    public XmlElement2 getTxBody()
    {
        // Created only on first request; until then toElement and toString leave the text body out.
        if (txBody == null) txBody = new XmlElement2("p:txBody");
        return this.txBody;
    }

    /**
     * This method is used to get a pointer to the transform XmlElement2 node.
     */
    @Override
    public XmlElement2 getTransform()
    {
        return buildElement("a:xfrm");
    }

    /**
     * Method searches shape tree component nodes for node with specified tag
     * and returns it.
     * @param tagName Tag name of requested node.
     * @return The XmlElement2 node.
     */
    @Override
    public XmlElement2 buildElement(String tagName) {
        // A throwaway root lets one findDescendant call search spPr, nvSpPr and the text body
        // together; the root itself is never output.
        XmlElement2 root = new XmlElement2("root");
        root.addChild(this.getSpPr());
        root.addChild(this.getNvSpPr());
        root.addChild(this.txBody);
        return root.findDescendant(tagName);
    }

    /**
     * Method converts the shape tree component into an XmlElement2.
     * @return the XmlElement2 node.
     */
    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndShape = new XmlElement2(tagName());
        // Children follow the p:sp sequence nvSpPr, spPr, style, txBody; the style and text body
        // are added only when present.
        ndShape.addChild(this.getNvSpPr());
        ndShape.addChild(this.getSpPr());
        if (hasStyleRef()) {
            ndShape.addChild(this.getStyleRef());
        }
        if (this.txBody != null) {
            ndShape.addChild(this.txBody);
        }
        return ndShape;
    }

    /**
     * Method converts the shape tree component into xml String.
     * @return The xml String.
     */
    @Override
    public String toString() {
        String result = "<" + this.tagName() + ">\n";
        String nextPiece = this.getNvSpPr().toString();
        result += nextPiece;
        nextPiece = this.getSpPr().toString();
        result += nextPiece;
        if (this.txBody != null) {
            nextPiece = this.txBody.toString();
            result += nextPiece;
        }
        result += "</" + this.tagName() + ">\n";
        return result;
    }
}
