/*
 * Records a paragraph properties element as p.currentPPr, hands it to the current context's
 * pprHolder when there is one, and enters the PARAGRAPH_FIELD state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParagraphFieldHandler extends OfficeMLHandler
{

	/**
	 * Found paragraph properties.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement pPrNode = (XmlElement)p.xmlStack.getLast();
		String parent = p.xmlStack.peek().getTagName();
		// a:p attaches the element to p.paragraphElement and a:fld to p.fieldElement; any other
		// tag leaves it unattached but still current.
		if (parent.equals("a:p"))
		{
			p.paragraphElement.addChild(pPrNode);
		}
		else if (parent.equals("a:fld"))
		{
			p.fieldElement.addChild(pPrNode);
		}
		p.currentPPr = pPrNode;
		if (p.currentContext().pprHolder != null)
			p.currentContext().pprHolder.setPPr(pPrNode);
		p.setState(PptxImporter.PARAGRAPH_FIELD);
		return;
	}
}
