package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a list of shape geometry.
 */
class ShapeListHandler extends ElementHandler {

	/**
	 * guidesElement comes from CustomGeomHandler; children of lists other than a:avLst and a:gdLst
	 * are dropped.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();
		String elemName = output2.elementStack.getParent().getName();

		// set the current list depending on the type of list
		if (elemName.equals("a:avLst")) {
			// this list holds the adjust values of the shape
			output2.adjustValuesElement.addChild(child);
		}
		else if (elemName.equals("a:gdLst")) {
			// this list holds the guides of the shape
			output2.guidesElement.addChild(child);
		}
	}

}
