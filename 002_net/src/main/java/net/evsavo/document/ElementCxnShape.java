package net.evsavo.document;

/**
 * ElementCxnShape represents a connection shape in a presentation.
 *
 */
public class ElementCxnShape extends ShapeTreeElement {
    private static final long serialVersionUID = 1;

    private PptxAttrProperty txBody, extras;
    private String idx, type;

    /**
     * Construct a connection shape with the given placeholder type and index.
     *
     * @param myParent
     * @param type
     * @param idx
     */
    public ElementCxnShape(ElementShapeTree myParent, String type, String idx) {
        // txBody stays null until newTxBody() is called.
        this.myParent = myParent;
        this.idx = idx;
        this.type = type;
        this.nvSpPr = new PptxAttrProperty("p:nvCxnSpPr", null);
        this.spPr = new PptxAttrProperty("p:spPr", null);
        this.extras = new PptxAttrProperty("extras", null);
        this.style = new PptxAttrProperty("p:style", null);
        styleSet = false;
    }

    /**
     * Create a new connection shape with empty properties.
     *
     * @param myParent
     */
    public ElementCxnShape(ElementShapeTree myParent) {
        // idx and type stay null until setTypeIdx() is called.
        this.nvSpPr = new PptxAttrProperty("p:nvCxnSpPr", null);
        this.spPr = new PptxAttrProperty("p:spPr", null);
        this.extras = new PptxAttrProperty("extras", null);
        this.style = new PptxAttrProperty("p:style", null);
        this.myParent = myParent;
        styleSet = false;
    }

    /**
     * Return the xfrm node; null if none
     *
     * @return
     */
    public XmlNode getXfrm() {
        return findByTag("a:xfrm");
    }

    /**
     * Search the shape's properties and text body to find the given property ("<code>a:...</code>").
     *
     * @param tag property name
     * @return the found node
     */
    public XmlNode findByTag(String tag) {
        // A temporary root is built on each call holding spPr, nvSpPr and txBody in that order, so
        // a tag present in several is taken from the earliest of them.
        PptxAttrProperty node;
        node = new PptxAttrProperty("root", null);
        node.add(spPr);
        node.add(nvSpPr);
        node.add(txBody);
        return new ElementTree(node).getFirstElementByTagName(tag);
    }

    /**
     * return true if this element exists in the shape's properties or text body
     *
     * @param tag property name
     * @return true if this element exists
     */
    public boolean doesPrExist(String tag) {
        PptxAttrProperty node;
        // Searches the same three parts as findByTag, in the same order.
        node = new PptxAttrProperty("root", null);
        node.add(spPr);
        node.add(nvSpPr);
        node.add(txBody);
        return new ElementTree(node).hasElementByTagName(tag);
    }

    public PptxAttrProperty newTxBody() {
        // Replaces any earlier text body; the new one is the one findByTag and toString use.
        txBody = new PptxAttrProperty("p:txBody", null);
        return txBody;
    }

    /**
     * This is the parent element.
     *
     * @return
     */
    public ElementShapeTree getParent() {
        return myParent;
    }

    /**
     * Add an extra node at the end.
     * Called when parsing setting up a shape.
     *
     * @param node
     */
    public void addExtras(XmlNode node) {
        // Recreates the extras container if it was cleared, so nodes can always be appended.
        if (extras == null)
            extras = new PptxAttrProperty("extras", null);
        extras.add(node);
    }

    /**
     * Sets the continuity data we need to stitch shapes together.
     *
     * @param type
     * @param idx
     */
    public void setTypeIdx(String type, String idx) {
        this.idx = idx;
        this.type = type;
    }

    public String getPHidx() {
        return idx;
    }

    public String getPHtype() {
        return type;
    }

    public XmlNode getcNvPr() {
        return findByTag("p:cNvPr");
    }

    public PptxAttrProperty getTextBody() {
        return txBody;
    }

    /**
     * Get the shape as XML.
     *
     * @return the shape as XML
     */
    public String toString() {
        // Only nvSpPr, spPr and a txBody if present are written; style and extras are not part of
        // this XML.
        String header = "<p:cxnSp>\n";
        String doc = "";
        header += nvSpPr.toString();
        header += spPr.toString();
        if (txBody != null)
            header += txBody.toString();
        header += "</p:cxnSp>\n";
        return header;
    }


    /**
     * Copying is not supported; always returns null.
     *
     * @param copyChildren
     * @return null
     */
    public Element copy(boolean copyChildren) {
        // Callers must handle null, since this shape cannot be copied.
        return null;
    }

    public int getTypeCode() {
        return 0;
    }

}
