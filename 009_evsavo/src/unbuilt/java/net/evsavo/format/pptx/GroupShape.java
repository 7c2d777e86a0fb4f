/*
 * Stores the newest stacked element as the frame properties of the current style context, which
 * the cast requires to be a GraphicFrame2. It then pushes FRAME_PROPS_STATE.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class GroupShape extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
    {
        Element2 e = handler.elementStack.getLast();
        ((GraphicFrame2)handler.currentStyleContext).setFrameProps(e);
        handler.pushState(PptxOutputBuilder2.FRAME_PROPS_STATE);
    }

}
