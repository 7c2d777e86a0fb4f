/*
 * Adds the newest stacked element to handler.pathSegment, as set by PathCommand or PathCommandAlt,
 * when its parent is a:cubicBezTo, a:quadBezTo, a:moveTo or a:lnTo. Other parents leave it
 * unattached, and no state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class PathSegment extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
	{
        Element2 e = handler.elementStack.getLast();
		String parentName = handler.elementStack.getParent().getElementName();

        if (parentName.equals("a:cubicBezTo") ||
            parentName.equals("a:quadBezTo") ||
            parentName.equals("a:moveTo") ||
            parentName.equals("a:lnTo"))
            handler.pathSegment.addChild(e);
    }
}
