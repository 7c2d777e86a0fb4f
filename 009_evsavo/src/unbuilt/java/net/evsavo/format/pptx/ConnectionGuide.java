/*
 * Routes the newest stacked element into one of three handler containers, chosen by its parent's
 * name. No state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class ConnectionGuide extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
	{
        Element2 e = handler.elementStack.getLast();
		String parentName = handler.elementStack.getParent().getElementName();

        // a:ahPolar goes to ahPolar, a:ahXY goes to ahXY, and a:cxn goes to connectionSite. Any
        // other parent leaves the element unattached.
        if (parentName.equals("a:ahPolar"))
            handler.ahPolar.addChild(e);
        else if (parentName.equals("a:ahXY"))
            handler.ahXY.addChild(e);
        else if (parentName.equals("a:cxn"))
            handler.connectionSite.addChild(e);
	}

}
