package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a geometry child.
 */
class GeomChildHandler extends ElementHandler {

	/**
	 * Adds the element to styleListElement only when its parent is a style list.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();
		String elemName = output2.elementStack.getParent().getName();

		// add the child element to the current style list
		if (StyleUtil.isStyleList(elemName)) {
			output2.styleListElement.addChild(child);
		}
	}

}
