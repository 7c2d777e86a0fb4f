/*
 * Holds the shape tree of one slide: the group's non-visual and visual property nodes plus an
 * ordered list of child shapes, which it renders as a p:spTree element. Shapes made by newShape,
 * newCxnShape or newPic are only held as pending until addShape or addPic registers them with the
 * presentation and appends them. Group trees and graphic frames are appended at once.
 */
package net.evsavo.document;

import java.util.LinkedList;
import java.util.ListIterator;

public class ElementShapeTree extends Element {

    /**
     * myId is the owning slide's id and is passed on to nested group trees; spTreeId is a separate
     * number taken from ElementPresentation when the tree is built.
     */
    public ElementShapeTree(int slideId, ElementSld parent) {
        myId = slideId;
        nvGrpSpPr = new Property("p:nvGrpSpPr", null);
        grpSpPr = new Property("p:grpSpPr", null);
        spTreeId = ElementPresentation.getNewSpTreeId();
        this.parent = parent;
    }

    public int getSpTreeId() {
        return spTreeId;
    }

    public Property getVisPr() {
        return grpSpPr;
    }

    public Property getNonVisPr() {
        return nvGrpSpPr;
    }

    /**
     * The group tree is appended before it is returned, so shapes added to it later still appear
     * inside this tree's output.
     */
    public ElementGroupShapeTree newGroupShapeTree() {
        ElementGroupShapeTree gst = new ElementGroupShapeTree(myId, this);
        myShapes.add(gst);
        return gst;
    }

    public GraphicFrame newGraphicFrame() {
        GraphicFrame gf = new GraphicFrame(this);
        myShapes.addLast(gf);
        return gf;
    }

    /**
     * The new shape is not in myShapes yet; it is only remembered as pending until addShape is
     * called, and a second call before then replaces the pending one.
     */
    public ElementShape newShape() {
        notLegit = new ElementShape(this);
        return (ElementShape) notLegit;
    }

    public ElementCxnShape newCxnShape() {
        notLegit = new ElementCxnShape(this);
        return (ElementCxnShape) notLegit;
    }

    public pptElementPic newPic() {
        notLegit = new pptElementPic(this);
        return (pptElementPic) notLegit;
    }

    /**
     * Registers the shape with the presentation under its placeholder type and index, records the
     * same pair on the shape, clears the pending slot and appends the shape.
     */
    public ElementShape addShape(ElementShape shape, String phType, String phIdx, ElementPresentation myPresentation) {
        myPresentation.addShape(shape, phType, phIdx);
        shape.setTypeIdx(phType, phIdx);
        notLegit = null;
        myShapes.addLast(shape);
        return shape;
    }

    public ShapeTreeElement addShapeOnly(ShapeTreeElement st) {
        myShapes.addLast(st);
        return st;
    }

    public ShapeTreeElement addShapeOnly(ElementShape shape) {
        myShapes.addLast(shape);
        return shape;
    }

    public ShapeTreeElement addShapeOnly(ElementCxnShape shape) {
        myShapes.addLast(shape);
        return shape;
    }

    /**
     * Same sequence as addShape, except the third value is stored on the picture as its
     * relationship id.
     */
    public pptElementPic addPic(pptElementPic pic, String pType, String pRid, ElementPresentation myPresentation) {
        myPresentation.addShape(pic, pType, pRid);
        pic.setRid(pRid);
        notLegit = null;
        myShapes.addLast(pic);
        return pic;
    }

    public LinkedList getShapes() {
        return myShapes;
    }

    public ElementSld getParent() {
        return parent;
    }

    public int getId() {
        return myId;
    }

    public String toString() {
        String ret;
        ret  = "<p:spTree>\n";
        // The group non-visual properties are written before the visual ones, then the shapes in
        // insertion order.
        ret += nvGrpSpPr.toString();
        ret += grpSpPr.toString();
        ListIterator<ElementShape> lit = myShapes.listIterator();
        while (lit.hasNext()) {
            ElementShape curr = lit.next();
            ret += curr.toString();
        }
        ret += "</p:spTree>\n";
        return ret;
    }

    public int getTypeCode() {
        return 0;
    }

    public Element copy(boolean full) {
        return null;
    }

    private static final long serialVersionUID = 1L;

    private ElementSld parent;
    private ShapeTreeElement notLegit;
    private Property nvGrpSpPr;
    private Property grpSpPr;
    private LinkedList myShapes = new LinkedList();
    private LinkedList grpSpList = new LinkedList();
    private int spTreeId;
    private int myId;
}
