/*
 * Adds the element to styleRoot under p:style or to tableTextStyle under a:tcTxStyle, then makes
 * it currentStyle and enters STATE_STYLE_REF.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TcTxStyleHandler extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		XmlElement current = importer.xmlStack.getLast();
		XmlElement parent = importer.xmlStack.getCurrent();
		String tag = parent.getTagName();
		// Any other parent tag adds nothing, but currentStyle and the state still change.
		if (tag.equals("p:style"))
			importer.styleRoot.addChild(current);
		else if (tag.equals("a:tcTxStyle"))
			importer.tableTextStyle.addChild(current);
		importer.currentStyle = current;
		importer.setState(PptxImporter.STATE_STYLE_REF);
	}
}
