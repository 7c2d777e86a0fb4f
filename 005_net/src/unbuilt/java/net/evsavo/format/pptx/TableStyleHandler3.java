/*
 * Records the element just opened as p.currentTableStylePart, which the border handler later
 * attaches to, and enters the TABLE_STYLE state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TableStyleHandler3 extends OfficeMLHandler
{

	/**
	 * Begin table style handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		String parent = p.xmlStack.peek().getTagName();
		// a:wholeTbl is tested first, then band tags, which use p.currentBandStyle, then edge
		// tags. Any other tag attaches the element nowhere.
		if (parent.equals("a:wholeTbl"))
		{
			p.wholeTblTarget.addChild(node);
		}
		else if (PptxImporter.isBandStyleTag(parent))
		{
			p.currentBandStyle.addChild(node);
		}
		else if (PptxImporter.isEdgeStyleTag(parent))
		{
			p.edgeStyleTarget.addChild(node);
		}
		p.currentTableStylePart = node;
		p.setState(PptxImporter.TABLE_STYLE);
		return;
   }
}
