/*
 * Slide part that writes p:sld holding a p:cSld with the shape tree, followed by the colour map
 * override. Rendering needs cSld set and getShapeTreeInstance called beforehand; otherwise it
 * throws NullPointerException.
 */
package net.evsavo.document.element.ppt;

import net.evsavo.document.element.Element;
import net.evsavo.util.xml.XmlElement;

/**
 * Container for shape tree info.
 */
public class ElementSlide extends ElementSld{

	public ElementSlide() {
		clrMapOvr = new XmlElement("p:clrMapOvr");
	}

	@Override
	public ElementShapeTree getShapeTreeInstance(){
		if (myShapeTree == null)
			myShapeTree = new ElementShapeTree(this);
		return myShapeTree;
	}

	@Override
	public String toString(){
		String result = "<p:sld>\n";
		// Only cSld's attributes are written here; the shape tree supplies its content.
		result += "<p:cSld "+cSld.attrString()+">\n";
		result += myShapeTree.toString();
		result += "</p:cSld>\n";
		result += clrMapOvr.toString();
		result += "</p:sld>\n";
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
