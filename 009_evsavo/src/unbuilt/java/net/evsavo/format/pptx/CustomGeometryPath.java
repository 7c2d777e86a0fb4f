/*
 * Adds the newest stacked element to handler.customGeom only when its parent is a:custGeom. Unlike
 * CustomGeometry, it records nothing else and pushes no state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class CustomGeometryPath extends ElementHandler {

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
    {
        Element2 e = handler.elementStack.getLast();
        if (handler.elementStack.getParent().getElementName().equals("a:custGeom"))
            handler.customGeom.addChild(e);
    }

}
