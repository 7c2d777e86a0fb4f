/*
 * Models one p:sp shape in a shape tree: non-visual and visual property nodes, an optional text
 * body, extra nodes, and the placeholder type and index. Lookups by tag search a temporary root
 * built from spPr, nvSpPr and txBody. toString writes nvSpPr, then spPr, then the text body when
 * present.
 */
package net.evsavo.document;

public class ElementShape extends ShapeTreeElement {
    public ElementShape(ElementShapeTree parent, String phType, String phIdx) {
        myParent = parent;
        idx = phIdx;
        type = phType;
        nvSpPr = new Property("p:nvSpPr", null);
        spPr = new Property("p:spPr", null);
        extras = new Property("extras", null);
        style = new Property("p:style", null);
        indSet = false;
        styleSet = false;
    }

    /**
     * Leaves placeholder type and index null; ElementShapeTree.addShape fills them through
     * setTypeIdx.
     */
    public ElementShape(ElementShapeTree parent) {
        nvSpPr = new Property("p:nvSpPr", null);
        spPr = new Property("p:spPr", null);
        extras = new Property("extras", null);
        style = new Property("p:style", null);
        myParent = parent;
        indSet = false;
        styleSet = false;
    }

    /**
     * @return ElementNode a:xfrm holding the sizes of this shape.
     */
    public ElementNode getXfrm() {
        return findByTag("a:xfrm");
    }

    /**
     * A fresh root and ElementTagIndex are built on every call, so the search reflects the current
     * spPr, nvSpPr and txBody, added in that order.
     */
    public ElementNode findByTag(String tag) {
        Property root = new Property("root", null);
        root.add(spPr);
        root.add(nvSpPr);
        root.add(txBody);
        ElementTagIndex eti = new ElementTagIndex(root);
        return eti.findFirstByTag(tag);
    }

    public boolean doesPrExist(String tag) {
        Property root = new Property("root", null);
        root.add(spPr);
        root.add(nvSpPr);
        root.add(txBody);
        ElementTagIndex eti = new ElementTagIndex(root);
        return eti.hasTag(tag);
    }

    /**
     * Each call replaces any earlier text body with a new empty one.
     */
    public Property newTxBody() {
        txBody = new Property("p:txBody", null);
        return txBody;
    }

    /**
     * @return ElementShapeTree Its parent.
     */
    public ElementShapeTree getParent() {
        return myParent;
    }

    public void addExtras(ElementNode toAdd) {
        if (extras == null)
            extras = new Property("extras", null);
        extras.add(toAdd);
    }

    public void setTypeIdx(String pType, String pIdx) {
        idx = pIdx;
        type = pType;
    }

    public String getPHidx() {
        return idx;
    }

    public String getPHtype() {
        return type;
    }

    public ElementNode getcNvPr() {
        return findByTag("p:cNvPr");
    }

    public Property getTextBody() {
        return txBody;
    }

    public String toString() {
        String ret = "<p:sp>\n";
        ret += nvSpPr.toString();
        ret += spPr.toString();
        // txBody exists only after newTxBody, so shapes without text omit the element.
        if (txBody != null) {
            ret += txBody.toString();
        }
        ret += "</p:sp>\n";
        return ret;
    }

    public int getTypeCode() {
        return 0;
    }

    public Element copy(boolean full) {
        return null;
    }

    private static final long serialVersionUID = 1L;

    private Property txBody;
    private Property extras;
    private String idx;
    private String type;
}
