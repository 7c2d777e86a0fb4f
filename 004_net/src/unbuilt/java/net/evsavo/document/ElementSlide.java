/*
 * Slide part that renders as p:sld with its cSld attributes, its shape tree and its color map
 * override.
 */
package net.evsavo.document;

public class ElementSlide extends ElementSld {

    public ElementSlide() {
        clrMapOvr = new Property("p:clrMapOvr", null);
    }

    public ElementShapeTree getShapeTreeInstance() {
        if (myShapeTree == null)
            myShapeTree = new ElementShapeTree(myID, this);
        return myShapeTree;
    }

    public int getTypeCode() {
        return 0;
    }

    /**
     * cSld must be set with setCSld, and the shape tree created through getShapeTreeInstance,
     * before this is called, since both are dereferenced.
     */
    public String toString() {
        String ret;
        ret  = "<p:sld>\n";
        ret += "<p:cSld " + cSld.getAttrList().toString() + ">\n";
        ret += myShapeTree.toString();
        ret += "</p:cSld>\n";
        ret += clrMapOvr.toString();
        ret += "</p:sld>\n";
        return ret;
    }

    public Element copy(boolean full) {
        return null;
    }

    private static final long serialVersionUID = 1L;
}
