package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for ending a 3D scene.
 */
class Scene3dEndHandler extends ElementHandler {

	/**
	 * Attaches the just-read element under the 3D scene, then makes it the current scene end
	 * element.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();
		String parentName = output2.elementStack.getParent().getName();

		// add the child element to the 3D effects section
		if (parentName.equals("a:scene3d")) {
			// Only direct children of a:scene3d are attached; others are still remembered below.
			output2.scene3dElement.addChild(child);
		}

		// remember the child element as the current scene end element
		output2.scene3dEndElement = child;
		output2.setState(PptxOutputBuilder2.STATE_SCENE3D_END);
	}
}
