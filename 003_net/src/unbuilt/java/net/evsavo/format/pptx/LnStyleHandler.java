/*
 * Attaches a line element under bgPrElem when its parent is a:lnStyleLst, or under pPrElem when
 * its parent is a:defRPr. It keeps the element as defPPrElem for the lineProps child handlers and
 * clears defPPrElem when the element ends.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds a line element to its parent style element.
 */
class LnStyleHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement pNode = (XmlElement) pptx.elementStack.getLast();
        final String parent = pptx.elementStack.getParent().getTagName();
        // Under any other parent the element is not attached, but it still becomes defPPrElem.
        if (parent.equals("a:lnStyleLst"))
            pptx.bgPrElem.addChild(pNode);
        else if (parent.equals("a:defRPr"))
            pptx.pPrElem.addChild(pNode);
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.lineProps);
        pptx.defPPrElem = pNode;
    }

    @Override
    void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) throws TinyException, WordMLException {
        pptx.defPPrElem = null;
    }
}
