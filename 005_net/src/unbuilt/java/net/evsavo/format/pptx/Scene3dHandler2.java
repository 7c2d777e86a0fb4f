/*
 * Records the element just opened as p.currentScene3d and enters the SCENE3D state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class Scene3dHandler2 extends OfficeMLHandler
{

	/**
	 * Begin scene3d handling.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		String parent = p.xmlStack.peek().getTagName();
		// The element is appended under p.currentEffectNode only when peek() yields a:scene3d.
		if (parent.equals("a:scene3d"))
			p.currentEffectNode.addChild(node);

		p.currentScene3d = node;
		p.setState(PptxImporter.SCENE3D);
		return;
	}
}
