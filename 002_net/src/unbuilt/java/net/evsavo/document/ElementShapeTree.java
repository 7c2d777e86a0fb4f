/*
 * Holds the shape tree of one slide: the group's non-visual and visual property parts plus an
 * ordered list of child shapes, which toString writes as a p:spTree element in list order. Group
 * trees and graphic frames are appended as soon as they are created. newShape, newCxnShape and
 * newPic only create the object and remember it as pending, and addShape or addPic must then
 * register it with the presentation, append it and clear the pending slot. addShapeOnly appends
 * without registering. spTreeId is drawn from ElementPresentation once at construction and is
 * separate from the id passed in.
 */
package net.evsavo.document;

import java.util.LinkedList;
import java.util.ListIterator;

public class ElementShapeTree extends Element {
    private static final long serialVersionUID = 1L;

    private PptxAttrProperty nvGrpSpPr;
    private PptxAttrProperty grpSpPr;

    private LinkedList myShapes;
    private ElementSld parent;
    /**
     * The shape most recently created by newShape, newCxnShape or newPic that has not yet been
     * added; addShape and addPic reset it to null.
     */
    private ShapeTreeElement notLegit;

    private LinkedList grpSpList;

    private int myId;

    private int spTreeId;

    public ElementShapeTree(int id, ElementSld parent) {
        myShapes = new LinkedList();
        grpSpList = new LinkedList();
        myId = id;
        nvGrpSpPr = new PptxAttrProperty("p:nvGrpSpPr", null);
        grpSpPr = new PptxAttrProperty("p:grpSpPr", null);
        spTreeId = ElementPresentation.getNewSpTreeId();
        this.parent = parent;
    }

    public int getSpTreeId() {
        return spTreeId;
    }

    public PptxAttrProperty getVisPr() {
        return grpSpPr;
    }

    public PptxAttrProperty getNonVisPr() {
        return nvGrpSpPr;
    }

    /**
     * Passes this tree's id and this tree to the new group, which is appended to the shape list
     * straight away.
     */
    public ElementGroupShapeTree newGroupShapeTree() {
        ElementGroupShapeTree tree = new ElementGroupShapeTree(myId, this);
        myShapes.add(tree);
        return tree;
    }

    public GraphicFrame newGraphicFrame() {
        GraphicFrame frame = new GraphicFrame(this);
        myShapes.addLast(frame);
        return frame;
    }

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
     * Registers the shape with the presentation under the given type and index before storing them
     * on the shape itself, then appends it; the shape need not be the pending one, but the pending
     * slot is cleared either way.
     */
    public ElementShape addShape(ElementShape shape, String type, String idx, ElementPresentation presentation) {
        presentation.addShape(shape, type, idx);
        shape.setTypeIdx(type, idx);

        ElementShape child = shape;
        notLegit = null;
        myShapes.addLast(child);

        return child;
    }

    public ShapeTreeElement addShapeOnly(ShapeTreeElement shapeTreeElement) {
        myShapes.addLast(shapeTreeElement);
        return shapeTreeElement;
    }

    public ShapeTreeElement addShapeOnly(ElementShape shape) {
        myShapes.addLast(shape);
        return shape;
    }

    public ShapeTreeElement addShapeOnly(ElementCxnShape shape) {
        myShapes.addLast(shape);
        return shape;
    }

    public pptElementPic addPic(pptElementPic pic, String type, String idx, ElementPresentation presentation) {
        presentation.addShape(pic, type, idx);
        pic.setRid(idx);

        pptElementPic child = pic;
        notLegit = null;
        myShapes.addLast(child);

        return child;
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
        String xml = "<p:spTree>\n";
        String gsp;

        // nvGrpSpPr is written before grpSpPr.
        gsp = nvGrpSpPr.toString();
        xml += gsp;
        gsp = grpSpPr.toString();
        xml += gsp;

        for (ListIterator i = myShapes.listIterator(); i.hasNext();) {
            ElementShape sp = (ElementShape) i.next();
            gsp = sp.toString();
            xml += gsp;
        }

        xml += "</p:spTree>\n";
        return xml;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public Element dup(boolean deep) {
        return null;
    }
}
