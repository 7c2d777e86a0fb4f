/*
 * Attaches the newest stacked element to handler.pathList under a:pathLst, or to
 * handler.fillContainer under a:gradFill, and otherwise to neither. It then becomes
 * handler.pathListFill, the target PathCommand uses for a:path children, and PATH_LIST_FILL_STATE
 * is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class PathListFill extends ElementHandler
{
	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
	{
		Element2 e = handler.elementStack.getLast();
		String parentName = handler.elementStack.getParent().getElementName();
        if (parentName.equals("a:pathLst"))
            handler.pathList.addChild(e);
        else if (parentName.equals("a:gradFill"))
            handler.fillContainer.addChild(e);
        handler.pathListFill = e;
        handler.pushState(PptxOutputBuilder2.PATH_LIST_FILL_STATE);
	}

}
