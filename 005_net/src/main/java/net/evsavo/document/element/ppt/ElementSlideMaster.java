package net.evsavo.document.element.ppt;

import net.evsavo.document.element.Element;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Container for shape tree info.
 */
public class ElementSlideMaster extends ElementSldWithPH {

	public XmlElement txStyles;
	public XmlElement clrMap;
	public XmlElement sldLayoutIdLst;
	/**
	 * This field hides the inherited hf. The constructor sets only this one, so code reading hf
	 * through an ElementSld reference sees null.
	 */
	public XmlElement hf;


	/**
	 * superInit runs first so image indexes and rIds exist. The other parts start as empty
	 * elements.
	 */
	public ElementSlideMaster() {
		superInit();
		clrMapOvr = new XmlElement("p:clrMapOvr");
		txStyles = new XmlElement("p:txStyles");
		timing = new XmlElement("p:timing");
		hf = new XmlElement("p:hf");
		transition = new XmlElement("p:transition");
		sldLayoutIdLst = new XmlElement("p:sldLayoutIdLst");
	}

	@Override
	public ElementShapeTree getShapeTreeInstance() {
		if (myShapeTree == null)
			myShapeTree = new ElementShapeTree(this);
		return myShapeTree;
	}

	/**
	 * Looks up a formatting element in the title or body style of the master's text styles.
	 *
	 * @param elementName name of the element to find
	 * @param placeholderType "title" or "ctrTitle" selects the title style, anything else the body style
	 * @param levelName level element to search under when nested
	 * @param nestedAttribute whether the element is searched under the level element
	 * @return the element, or null if not found
	 */
	public XmlElement getFormattingElement(String elementName, String placeholderType, String levelName, boolean nestedAttribute) {
		// txStyles must hold the matching p:titleStyle or p:bodyStyle, or this throws
		// NullPointerException. A null placeholderType picks the body style. When nested,
		// elementName is searched only under the first levelName node, so a match elsewhere in the
		// style is not returned.
		if ("title".equals(placeholderType) || "ctrTitle".equals(placeholderType)) {
			XmlElement titleStyle = getTxStyles().getFirstDescendent("p:titleStyle");
			if (nestedAttribute) {
				XmlElement lvlNode = titleStyle.getFirstDescendent(levelName);
				if (lvlNode == null)
					return null;

				XmlElement element = lvlNode.getFirstDescendent(elementName);
				if (element == null)
					return null;

				return element;
			} else {
				XmlElement element = titleStyle.getFirstDescendent(elementName);
				if (element == null)
					return null;
				return element;
			}

		} else {

			XmlElement bodyStyle = getTxStyles().getFirstDescendent("p:bodyStyle");
			if (nestedAttribute) {
				XmlElement lvlNode = bodyStyle.getFirstDescendent(levelName);
				if (lvlNode == null)
					return null;

				XmlElement element = lvlNode.getFirstDescendent(elementName);
				if (element == null)
					return null;

				return element;
			} else {
				XmlElement element = bodyStyle.getFirstDescendent(elementName);
				if (element == null)
					return null;
				return element;
			}
		}
	}

	/**
	 * Looks up a formatting attribute in the title or body style of the master's text styles.
	 *
	 * @param elementName name of the element holding the attribute
	 * @param attributeName name of the attribute
	 * @param placeholderType "title" or "ctrTitle" selects the title style, anything else the body style
	 * @param levelName level element to search under when nested
	 * @param nestedAttribute whether the element is searched under the level element
	 * @return the attribute, or null if not found
	 */
	public XmlAttribute getFormattingAttribute(String elementName, String attributeName, String placeholderType, String levelName, boolean nestedAttribute) {
		// This uses the same style choice and nesting rules as getFormattingElement. Null comes
		// back both when the element is missing and when it exists without the attribute, so
		// callers cannot tell these apart.
		if ("title".equals(placeholderType) || "ctrTitle".equals(placeholderType)) {
			XmlElement titleStyle = getTxStyles().getFirstDescendent("p:titleStyle");
			if (nestedAttribute) {
				XmlElement lvlNode = titleStyle.getFirstDescendent(levelName);
				if (lvlNode == null)
					return null;

				XmlElement element = lvlNode.getFirstDescendent(elementName);
				if (element == null || !element.containsAttribute(attributeName))
					return null;
				else
					return element.getAttribute(attributeName);
			} else {
				XmlElement element = titleStyle.getFirstDescendent(elementName);
				if (element == null || !element.containsAttribute(attributeName))
					return null;
				else
					return element.getAttribute(attributeName);
			}

		} else {
			XmlElement bodyStyle = getTxStyles().getFirstDescendent("p:bodyStyle");
			if (nestedAttribute) {
				XmlElement lvlNode = bodyStyle.getFirstDescendent(levelName);
				if (lvlNode == null)
					return null;

				XmlElement element = lvlNode.getFirstDescendent(elementName);
				if (element == null || !element.containsAttribute(attributeName))
					return null;
				else
					return element.getAttribute(attributeName);
			} else {
				XmlElement element = bodyStyle.getFirstDescendent(elementName);
				// The test is written in the opposite order from the other branches, with the same
				// result.
				if (element != null && element.containsAttribute(attributeName))
					return element.getAttribute(attributeName);
				else
					return null;
			}
		}
	}

	public XmlElement getTxStyles(){
		return txStyles;
	}

	public void setClrMap(XmlElement clrMap){
		this.clrMap = clrMap;
	}
	public XmlElement getClrMap(){
		return clrMap;
	}

	/**
	 * Needs cSld set and the shape tree already created, or this throws NullPointerException.
	 */
	@Override
	public String toString(){
		String result = "<p:sldMaster>\n";
		result += "<p:cSld "+cSld.attrString()+">\n";
		result += myShapeTree.toString();
		result += "</p:cSld>\n";
		result += clrMapOvr.toString();
		result += "</p:sldMaster>\n";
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
