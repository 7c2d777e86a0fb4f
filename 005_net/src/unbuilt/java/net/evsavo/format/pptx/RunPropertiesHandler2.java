/*
 * Records a run properties element as p.currentRunProps and enters the RUN_PROPERTIES state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class RunPropertiesHandler2 extends OfficeMLHandler
{

	/**
	 * Found run properties
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		XmlElement node = (XmlElement) p.xmlStack.getLast();
		String parent = p.xmlStack.peek().getTagName();
		// The checks run in order: a run property parent goes to p.runPropsTarget, a:pPr to
		// p.currentPPr, a:defRPr to p.defRPrTarget, and any other tag attaches nowhere.
		if (p.isRunPropTag(parent))
		{
			p.runPropsTarget.addChild(node);
		}
		else if (parent.equals("a:pPr"))
		{
			p.currentPPr.addChild(node);
		}
		else if (parent.equals("a:defRPr"))
		{
			p.defRPrTarget.addChild(node);
		}
		p.currentRunProps = node;
		p.setState(PptxImporter.RUN_PROPERTIES);
		return;
	}
}
