/*
 * Appends the element just opened, taken from the end of p.xmlStack, to the color map override
 * element of the current slide.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ClrMapOverrideHandler extends OfficeMLHandler
{

	/**
	 * Got a clrMapOvr.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		p.currentSlide.getClrMapOvr().addChild((XmlElement)p.xmlStack.getLast());
		return;
	}
}
