package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

class TcPrHandler extends OfficeMLHandler
{

	/**
	 * Begin table cell properties.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// The final tcPr must be placed properly in the cell.
		p.tcPrNode = (XmlElement)p.xmlStack.getLast();
		// The node is held here rather than attached, so TcPrChildHandler can fill it before the
		// end tag.
		p.inTcPr = true;
		p.setState(PptxImporter.TC_PR);
		return;
	}

	/**
	 * End tcPr handling
	 */
	@Override
	void onEndTag(PptxImporter p, String tag) throws TinyException, WordMLException
	{
		// Attach the collected element to the cell's tcPr.
		p.currentContext().cell.getTcPr().addChild(p.tcPrNode);
		// The cell must still be in currentContext and must already have a tcPr, otherwise the
		// attach above throws.
		p.inTcPr = false;
	}
}
