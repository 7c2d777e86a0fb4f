/*
 * Shape-tree entry holding a transform and a graphic element, both supplied after construction by
 * their setters. Unlike the base class, getXfrm returns the stored value instead of throwing, and
 * it returns null until setXfrm is called.
 */
package net.evsavo.document.element.ppt;

import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlElement;

/**
 * Container for graphic properties.
 */
public class GraphicFrame extends ShapeTreeElement {
	private XmlElement xfrm;
	private XmlElement graphic;

	public GraphicFrame(ElementShapeTree parent){
		// Only records the parent; ElementShapeTree.newGraphicFrame is what appends the frame to
		// the tree.
		this.myParent = parent;
	}

	public void setXfrm(XmlElement xf){
		xfrm = xf;
	}

	@Override
	public XmlElement getXfrm(){
		return xfrm;
	}

	public void setGraphic(XmlElement graphic){
		this.graphic = graphic;
	}
	public XmlElement getGraphic(){
		return graphic;
	}


	@Override
	public Element duplicate(int pictureIndex, int chartIndex) {
		AssertException._assert(false);
		return this;
	}

	@Override
	public int getType() {
		return 0;
	}

	public Element dup(boolean deep) {
		return null;
	}
}
