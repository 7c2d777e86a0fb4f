/*
 * Adds a newly opened element to the shared style list element when StyleUtil.isStyleList accepts
 * its parent element's name.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a shadow style list child.
 */
class ShadowChildHandler extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();
		String elemName = output2.elementStack.getParent().getName();

		// Children of other parents are not attached here.
		if (StyleUtil.isStyleList(elemName)) {
			output2.styleListElement.addChild(child);
		}
	}

}
