package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for starting a 3D scene.
 */
class Scene3dStartHandler extends ElementHandler {

	/**
	 * Attaches the element under the 3D scene, then makes it the current scene start element.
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

		// remember the child element as the current scene start element
		output2.scene3dStartElement = child;
		output2.setState(PptxOutputBuilder2.STATE_SCENE3D_START);
	}

}
