/*
 * Handles a band2Vert table style: the start tag attaches the element just opened to
 * p.tableStyleList, keeps it as p.currentBandStyle and starts a new TableStyle. The end tag stores
 * whatever p.currentTableStyle holds at that point under the same band2Vert key.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class Band2VertStyleHandler extends OfficeMLHandler
{

	/**
	 * Begin band2Vert table style handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		p.tableStyleList.addChild(node);
		p.currentBandStyle = node;
		// This name must match the key used in onEndTag, or the style is stored under a different
		// name.
		p.currentTableStyle = new TableStyle("b" + "a" + "n" + "d2Vert");

		p.setState(PptxImporter.BAND2VERT_STYLE);
		return;
	}

	/**
	 * End band2Vert table style handling
	 */
	@Override
	public void onEndTag(PptxImporter p, String tag) throws TinyException
	{
		p.tableStyles.setTableStyle("b" + "a" + "n" + "d2Vert", p.currentTableStyle);
		return;
	}
}
