/*
 * Attaches a newly opened element to the shared style list element when StyleUtil.isStyleList
 * accepts its parent's name.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a line style list child.
 */
class LineChildHandler extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();
		String elemName = output2.elementStack.getParent().getName();

		// Under other parents this handler adds the child to nothing.
		if (StyleUtil.isStyleList(elemName)) {
			output2.styleListElement.addChild(child);
		}
	}

}
