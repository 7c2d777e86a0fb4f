/*
 * Attaches the newest stacked element to handler.camera under a:camera, or to handler.lightRig
 * under a:lightRig. Any other parent leaves it unattached, and no state is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class SceneCamera extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
	{
        Element2 e = handler.elementStack.getLast();
		String parentName = handler.elementStack.getParent().getElementName();

        if (parentName.equals("a:camera"))
            handler.camera.addChild(e);
        else if (parentName.equals("a:lightRig"))
            handler.lightRig.addChild(e);
	}
}
