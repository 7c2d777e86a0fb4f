/*
 * Attaches the newest stacked element according to its parent's name. The six a:ln* edge names
 * send it to handler.lineStyle, a:ln sends it to handler.lineProps, and anything else leaves it
 * unattached. No state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class LineStyleList extends ElementHandler
{
	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
    {
        Element2 e = handler.elementStack.getLast();
		String parentName = handler.elementStack.getParent().getElementName();

        // p:bgPr is not matched here, unlike in LineProperties, so an element under p:bgPr stays
        // unattached.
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
        else if (parentName.equals("a:ln"))
            handler.lineProps.addChild(e);
	}
}
