/*
 * Adds a newly opened element to the shared style list element whenever StyleUtil.isStyleList
 * accepts the parent element's name.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a glow style list child.
 */
class GlowChildHandler extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();
		String elemName = output2.elementStack.getParent().getName();

		// Children under other parents are left unattached by this handler.
		if (StyleUtil.isStyleList(elemName)) {
			output2.styleListElement.addChild(child);
		}
	}

}
