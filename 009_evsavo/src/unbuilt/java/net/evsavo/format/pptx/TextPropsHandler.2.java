/*
 * Routes a newly opened element into the run property element that matches its parent: a:rPr,
 * a:defRPr or a:endParaRPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for text properties.
 */
class TextPropsHandler extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// add the child element to the style state
		Element2 child = output2.elementStack.getLast();
		String parentName = output2.elementStack.getParent().getName();

		// Names are compared exactly; the matching builder field must already be non-null, and any
		// other parent leaves the child unattached.
		if (parentName.equals("a:rPr")) {
			output2.runPropsElement.addChild(child);
		}
		else if (parentName.equals("a:defRPr")) {
			output2.defaultRunPropsElement.addChild(child);
		}
		else if (parentName.equals("a:endParaRPr")) {
			output2.endParaRunPropsElement.addChild(child);
		}
	}

}
