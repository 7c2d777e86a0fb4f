/*
 * Adds the newest stacked element to handler.pathListFill when its parent is a:path. It always
 * becomes handler.pathSegment, and PATH_SEGMENT_STATE is pushed so that PathSegment can attach its
 * point children to it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class PathCommand extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
	{
        Element2 e = handler.elementStack.getLast();
        if (handler.elementStack.getParent().getElementName().equals("a:path"))
            handler.pathListFill.addChild(e);
        handler.pathSegment = e;
        handler.pushState(PptxOutputBuilder2.PATH_SEGMENT_STATE);
    }

}
