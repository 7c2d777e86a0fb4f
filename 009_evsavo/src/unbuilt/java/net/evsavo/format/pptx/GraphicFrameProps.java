/*
 * Adds the newest stacked element under the p:cNvGraphicFramePr descendant of the current style
 * context's non-visual properties. No state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class GraphicFrameProps extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
    {
        Element2 e = handler.elementStack.getLast();
        handler.currentStyleContext.getNvPr().findDescendant("p:cNvGraphicFramePr").addChild(e);
    }

}
