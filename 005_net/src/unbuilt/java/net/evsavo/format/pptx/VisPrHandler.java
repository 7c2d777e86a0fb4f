/*
 * Appends the element just opened to the current shape's visual properties element, keeps it as
 * p.currentVisPr and enters the VIS_PR state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class VisPrHandler extends OfficeMLHandler
{

	/**
	 * Begin visual properties handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		p.currentShape.getVisPr().addChild(node);
		p.setState(PptxImporter.VIS_PR);
		p.currentVisPr = node;
		return;
   }
}
