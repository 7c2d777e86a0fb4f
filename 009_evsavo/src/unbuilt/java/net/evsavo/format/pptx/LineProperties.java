/*
 * Attaches the newest stacked element according to its parent's name. Any of a:lnB, a:lnT, a:lnR,
 * a:lnL, a:lnBlToTr and a:lnTlToBr sends it to handler.lineStyle, p:bgPr sends it to handler.bgPr,
 * and any other parent leaves it unattached. No state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class LineProperties extends ElementHandler
{
	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
	{
        Element2 e = handler.elementStack.getLast();
		String parentName = handler.elementStack.getParent().getElementName();
        // For example, a parent of a:lnT goes to lineStyle, while a parent of a:ln matches nothing
        // here, unlike in LineStyleList.
        if (parentName.equals("a:lnB"))
            handler.lineStyle.addChild(e);
        else if (parentName.equals("a:lnT"))
            handler.lineStyle.addChild(e);
        else if (parentName.equals("a:lnR"))
            handler.lineStyle.addChild(e);
        else if (parentName.equals("a:lnL"))
            handler.lineStyle.addChild(e);
        else if (parentName.equals("a:lnBlToTr"))
            handler.lineStyle.addChild(e);
        else if (parentName.equals("a:lnTlToBr"))
            handler.lineStyle.addChild(e);
        else if (parentName.equals("p:bgPr"))
            handler.bgPr.addChild(e);
	}
}
