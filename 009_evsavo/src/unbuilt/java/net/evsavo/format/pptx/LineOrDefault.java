/*
 * Sends the newest stacked element to handler.lineStyle when that field is non-null, and to
 * handler.lineProps otherwise. The parent name plays no part, and no state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class LineOrDefault extends ElementHandler
{
	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
    {
        Element2 e = handler.elementStack.getLast();
        if (handler.lineStyle != null)
            handler.lineStyle.addChild(e);
        else
            handler.lineProps.addChild(e);
	}

}
