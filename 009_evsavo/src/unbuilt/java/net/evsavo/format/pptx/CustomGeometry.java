/*
 * Adds the newest stacked element to handler.customGeom when its parent is a:custGeom. In every
 * case it then records the element as handler.pathList and pushes PATH_LIST_STATE.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class CustomGeometry extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
	{
        Element2 e = handler.elementStack.getLast();
        if (handler.elementStack.getParent().getElementName().equals("a:custGeom"))
            handler.customGeom.addChild(e);
        // PathListFill later attaches children whose parent is a:pathLst to this element.
        handler.pathList = e;
        handler.pushState(PptxOutputBuilder2.PATH_LIST_STATE);
	}

}
