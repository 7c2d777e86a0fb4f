/*
 * Models one shape in a slide's shape tree as a set of XML property parts: the non-visual
 * properties, the visual properties, an optional text body and a bag of extras. Tag lookups search
 * a temporary root built from the visual, non-visual and text body parts. toString writes the
 * non-visual part, the visual part and, when present, the text body inside a p:sp wrapper; extras
 * and style are not written. Placeholder type and index are either given at construction or set
 * later through setTypeIdx.
 */
package net.evsavo.document;

public class ElementShape extends ShapeTreeElement {
    private static final long serialVersionUID = 1L;

    private PptxAttrProperty txBody;
    private PptxAttrProperty extras;

    private String idx;

    private String type;

    public ElementShape(ElementShapeTree myParent, String type, String idx) {
        this.myParent = myParent;
        this.idx = idx;
        this.type = type;
        nvSpPr = new PptxAttrProperty("p:nvSpPr", null);
        spPr = new PptxAttrProperty("p:spPr", null);
        extras = new PptxAttrProperty("extras", null);
        style = new PptxAttrProperty("p:style", null);
        indSet = false;
        styleSet = false;
    }

    /**
     * Leaves the placeholder type and index null until setTypeIdx is called, and the text body
     * null until newTxBody is called.
     */
    public ElementShape(ElementShapeTree myParent) {
        nvSpPr = new PptxAttrProperty("p:nvSpPr", null);
        spPr = new PptxAttrProperty("p:spPr", null);
        extras = new PptxAttrProperty("extras", null);
        style = new PptxAttrProperty("p:style", null);
        this.myParent = myParent;
        indSet = false;
        styleSet = false;
    }

    public XmlNode getXfrm() {
        return findByTag("a:xfrm");
    }

    @Override
    public XmlNode findByTag(String tagName) {
        /* we make up a new element so we can use the built in methods to get it */
        PptxAttrProperty prop = new PptxAttrProperty("root", null);
        prop.add(spPr);
        prop.add(nvSpPr);
        prop.add(txBody);
        ElementTree tree = new ElementTree(prop);
        return tree.getFirstElementByTagName(tagName);
    }

    @Override
    public boolean doesPrExist(String tagname) {
        PptxAttrProperty prop = new PptxAttrProperty("root", null);
        prop.add(spPr);
        prop.add(nvSpPr);
        prop.add(txBody);
        ElementTree tree = new ElementTree(prop);
        return tree.hasElementByTagName(tagname);
    }

    /**
     * Replaces any existing text body with a new empty p:txBody part and returns it for the caller
     * to fill; from then on toString writes it after spPr.
     */
    public PptxAttrProperty newTxBody() {
        txBody = new PptxAttrProperty("p:txBody", null);
        return txBody;
    }

    @Override
    public ElementShapeTree getParent()
    {
        return myParent;
    }

    @Override
    public void addExtras(XmlNode node) {
        if (extras == null) {
            extras = new PptxAttrProperty("extras", null);
        }

        extras.add(node);
    }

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

    @Override
    public XmlNode getcNvPr() {
        return findByTag("p:cNvPr");
    }

    public PptxAttrProperty getTextBody() {
        return txBody;
    }

    public String toString() {
        String xml = "<p:sp>\n";
        String gsp = "";

        gsp = nvSpPr.toString();
        xml += gsp;
        gsp = spPr.toString();
        xml += gsp;

        if (txBody != null) {
            gsp = txBody.toString();
            xml += gsp;
        }

        xml += "</p:sp>\n";
        return xml;
    }

    @Override
    public Element copy(boolean deep) {
        return null;
    }

    @Override
    public int getTypeCode() {
        return 0;
    }
}
