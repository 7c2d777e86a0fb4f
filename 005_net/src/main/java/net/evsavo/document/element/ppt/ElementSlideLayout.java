/*
 * Slide layout part that can be searched for placeholders. Its constructor creates the image index
 * map and empty timing, header/footer, transition and colour map override elements, and it also
 * stores a raw sldLayout element and a master file name. toString writes p:sldLayout with the cSld
 * attributes and shape tree, then clrMapOvr; timing, hf and transition are not written.
 */
package net.evsavo.document.element.ppt;

import net.evsavo.document.element.Element;
import net.evsavo.util.xml.XmlElement;

/**
 * Container for shape tree info.
 */
public class ElementSlideLayout extends ElementSldWithPH {
	XmlElement sldLayout;
	String masterFilename;


	public ElementSlideLayout() {
		// Runs first so that getImageIndex and rIds work for layouts.
		superInit();
		timing = new XmlElement("p:timing");
		hf = new XmlElement("p:hf");
		transition = new XmlElement("p:transition");
		clrMapOvr = new XmlElement("p:clrMapOvr");
	}

	public void setSldLayout(XmlElement x){
		sldLayout = x;
	}
	public XmlElement getSldLayout(){
		return sldLayout;
	}

	@Override
	public ElementShapeTree getShapeTreeInstance(){
		if (myShapeTree == null)
			myShapeTree = new ElementShapeTree(this);
		return myShapeTree;
	}

	public void setMasterName(String s){
		masterFilename = s;
	}

	public String getMasterName(){
		return masterFilename;
	}


	@Override
	public String toString(){
		String result = "<p:sldLayout>\n";
		// Requires setCSld and getShapeTreeInstance to have been called, or this throws
		// NullPointerException.
		result += "<p:cSld "+cSld.attrString()+">\n";
		result += myShapeTree.toString();
		result += "</p:cSld>\n";
		result += clrMapOvr.toString();
		result += "</p:sldLayout>\n";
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
