package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/// <summary>
/// Handler for ending a drawing path.
/// </summary>
class PathEndHandler extends ElementHandler {

	/**
	 * The element is attached only under a:path, but it always becomes pathChildElement and the
	 * state always moves to STATE_PATH.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();
		String parentName = output2.elementStack.getParent().getName();

		if (parentName.equals("a:path")) {
			output2.pathElement.addChild(child);
		}

		// remember the child element as the current path child
		output2.pathChildElement = child;
		output2.setState(PptxOutputBuilder2.STATE_PATH);
	}

}
