/*
 * Places the started run-properties element according to its parent: under pPrElem for a:defRPr,
 * under lnElem for a:rPr, and under effectElem for a:endParaRPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class RunPropertiesHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement elem = (XmlElement) pptx.elementStack.getLast();
        final String parent = pptx.elementStack.getParent().getTagName();
        if (parent.equals("a:defRPr"))
            pptx.pPrElem.addChild(elem);
        else if (parent.equals("a:rPr"))
            pptx.lnElem.addChild(elem);
        else if (parent.equals("a:endParaRPr"))
            pptx.effectElem.addChild(elem);
        else if (!pptx.bulletVisible && !pptx.inPresentation)
            pptx.currentTheme.getNdFontScheme().addToDescendent(pptx.lastRunText, elem);
    }
}
