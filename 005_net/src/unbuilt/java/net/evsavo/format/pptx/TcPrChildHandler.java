package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TcPrChildHandler extends OfficeMLHandler
{

	/**
	 * Appends the current element to the collected tcPr element.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		// Children collect on tcPrNode, which TcPrHandler attaches to the cell's tcPr on its end
		// tag.
		p.tcPrNode.addChild(node);
		return;
	}
}
