package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a custom geometric shape.
 */
class CustomGeomHandler extends ElementHandler {

	/**
	 * The element becomes guidesElement even when it is not attached, so later a:gdLst children go
	 * to it.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();

		// add the child element to the convert state if valid
		String parentName = output2.elementStack.getParent().getName();
		if (parentName.equals("a:custGeom")) {
			output2.customGeomElement.addChild(child);
		}

		// remember the child element as the current guide list
		output2.guidesElement = child;

		// begin reading custom geometry
		output2.setState(PptxOutputBuilder2.STATE_CUSTOM_GEOM);
	}

}
