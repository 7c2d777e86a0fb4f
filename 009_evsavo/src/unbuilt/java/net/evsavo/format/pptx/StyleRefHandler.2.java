package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a style reference of a shape.
 */
class StyleRefHandler extends ElementHandler {

	/**
	 * styleRefElement is set for every parent, but only under p:style is it attached to
	 * shapeStyleElement.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// add the child element to the style state
		Element2 child = output2.elementStack.getLast();
		output2.styleRefElement = child;

		// check if the parent of this element is the shape style
		String parentName = output2.elementStack.getParent().getName();
		if (parentName.equals("p:style")) {
			output2.shapeStyleElement.addChild(child);
		}

		// begin reading the style reference
		output2.setState(PptxOutputBuilder2.STATE_STYLE_REF);
	}

}
