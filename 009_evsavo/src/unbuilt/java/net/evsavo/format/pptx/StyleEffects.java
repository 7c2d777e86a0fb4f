/*
 * Attaches the newest stacked element to handler.effectColor under a:effectStyle, or to
 * handler.bodyProps under a:bodyPr. It then always records the element as handler.effectStyle and
 * pushes EFFECT_STYLE_STATE.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class StyleEffects extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
	{
        Element2 e = handler.elementStack.getLast();
		String parentName = handler.elementStack.getParent().getElementName();

        if (parentName.equals("a:effectStyle"))
            handler.effectColor.addChild(e);
        else if (parentName.equals("a:bodyPr"))
            handler.bodyProps.addChild(e);

        // Set even when neither parent matched, so nested handlers still find this element.
        handler.effectStyle = e;
        handler.pushState(PptxOutputBuilder2.EFFECT_STYLE_STATE);
    }
}
