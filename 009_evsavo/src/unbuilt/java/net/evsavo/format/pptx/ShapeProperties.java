/*
 * Handles a fill specification. The newest stacked element is routed into one of several handler
 * containers, chosen by its parent's name, where the first match wins and any other parent leaves
 * it unattached. The element then becomes handler.fillContainer, and FILL_STATE is pushed so that
 * a nested color spec has a target. At the end tag fillContainer is set to null rather than
 * restored, so after a nested fill ends no container is set until the next start.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class ShapeProperties extends ElementHandler
{

	@Override
    public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
    {
        Element2 e = handler.elementStack.getLast();
        String parentName = handler.elementStack.getParent().getElementName();

        if (parentName.equals("p:bgPr"))
            handler.bgPr.addChild(e);
        else if (parentName.equals("a:lnB"))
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
        else if (parentName.equals("a:fillStyleLst"))
            handler.fillStyleList.addChild(e);
        else if (parentName.equals("a:bgFillStyleLst"))
        {
            // Background fill styles share fillStyleList with the ordinary fill styles.
            handler.fillStyleList.addChild(e);
            // Only elements under a:bgFillStyleLst add an entry, a null FillInfo, to bgFillSink;
            // those under a:fillStyleLst add none.
            handler.bgFillSink.add((FillInfo) null);
        }
        else if (parentName.equals("p:spPr"))
            handler.currentStyleContext.getFillContainer().addChild(e);
        else if (parentName.equals("a:ln"))
            handler.lineProps.addChild(e);
        else if (parentName.equals("a:fillOverlay"))
            handler.fillOverlay.addChild(e);

        handler.fillContainer = e;      // Fill spec may cause a color spec to be added; if so, where to put it
        handler.pushState(PptxOutputBuilder2.FILL_STATE);      // Process color spec
    }

    @Override
    void endElement(PptxOutputBuilder2 handler, String qName)
    {
        handler.fillContainer = null;
    }
}
