/*
 * Holds one slide part's shape tree: the group's non-visual and visual property elements plus an
 * ordered deque of child entries, and renders them as a p:spTree fragment. Shapes, connectors and
 * pictures made by newShape, newCxnShape or newPic are only remembered in a pending field; they
 * enter the deque once addShape, addPic or addShapeOnly is called. Group trees and graphic frames
 * are appended as soon as they are created. The id is copied from the owning slide part at
 * construction, and a separate tree id is drawn from ElementPresentation.
 */
package net.evsavo.document.element.ppt;

import java.util.ListIterator;

import net.evsavo.document.ElementDeque;
import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlElement;

/**
 * Container for shapes and groupings of shapes.
 */
public class ElementShapeTree extends Element {
	private XmlElement nvGrpSpPr;
	private XmlElement grpSpPr;
	private ElementDeque myShapes = new ElementDeque();
	private ElementSld parent;
	/**
	 * Holds the entry most recently made by newShape, newCxnShape or newPic; it is not in
	 * myShapes, and addShape or addPic clears it.
	 */
	private ShapeTreeElement notLegit;
	private ElementDeque grpSpList = new ElementDeque();
	private int myId;
	private int spTreeId;

	public ElementShapeTree(ElementSld parent) {
		myId = parent.getId();
		nvGrpSpPr = new XmlElement("p:nvGrpSpPr");
		grpSpPr = new XmlElement("p:grpSpPr");
		// The tree id is drawn once here and stays fixed for this tree.
		spTreeId = ElementPresentation.getNewSpTreeId();
		this.parent = parent;
	}

	@Override
	public Element duplicate(int pictureIndex, int chartIndex) {
		AssertException._assert(false);
		return null;
	}

	public int getSpTreeId() {
		return spTreeId;
	}

	public XmlElement getVisPr() {
		return grpSpPr;
	}

	public XmlElement getNonVisPr() {
		return nvGrpSpPr;
	}

	public ElementGroupShapeTree newGroupShapeTree() {
		ElementGroupShapeTree grpSpTree = new ElementGroupShapeTree(myId, this);
		myShapes.add(grpSpTree);
		return grpSpTree;
	}

	public GraphicFrame newGraphicFrame() {
		GraphicFrame f = new GraphicFrame(this);
		myShapes.pushLast(f);
		return f;
	}

	public ElementShape newShape(){
		notLegit = new ElementShape(this);
		return (ElementShape)notLegit;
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
	 * Registers the shape with the presentation under key and rid, then sets its placeholder type
	 * and index from those same two strings. It then clears the pending entry and appends the
	 * shape to the end of the deque; ep must be non-null.
	 */
	public ElementShape addShape(ElementShape shp, String key, String rid, ElementPresentation ep){
		ep.addShape(shp, key, rid);
		shp.setPHTypeIdx(key, rid);
		ElementShape shp2 = shp;
		notLegit = null;
		myShapes.pushLast(shp2);
		return shp2;
	}

	public ShapeTreeElement addShapeOnly(ShapeTreeElement shp){
		myShapes.pushLast(shp);
		return shp;
	}

	public ShapeTreeElement addShapeOnly(ElementShape shp){
		myShapes.pushLast(shp);
		return shp;
	}

	public ShapeTreeElement addShapeOnly(ElementCxnShape shp){
		myShapes.pushLast(shp);
		return shp;
	}

	/**
	 * Follows the same steps as addShape, but the rids string becomes the picture's relationship
	 * id instead of placeholder data.
	 */
	public pptElementPic addPic(pptElementPic pic, String key, String rids, ElementPresentation ep) {
		ep.addShape(pic, key, rids);
		pic.setRid(rids);
		pptElementPic pic2 = pic;
		notLegit = null;
		myShapes.pushLast(pic2);
		return pic2;
	}

	public ElementDeque getShapes(){
		return myShapes;
	}

	public ElementSld getSldParent(){
		return parent;
	}

	public int getId(){
		return myId;
	}

	@Override
	public String toString(){
		// Group non-visual properties come before visual ones, followed by each shape in list
		// order.
		String result = "<p:spTree>\n";
		result += nvGrpSpPr.toString();
		result += grpSpPr.toString();
		ListIterator li = myShapes.listIterator();
		while (li.hasNext()){
			ElementShape shp = (ElementShape)li.next();
			result += shp.toString();
		}
		result += "</p:spTree>\n";
		return result;
	}

	@Override
	public int getType() {
		return 0;
	}

	public Element dup(boolean deep) {
		return null;
	}
}
