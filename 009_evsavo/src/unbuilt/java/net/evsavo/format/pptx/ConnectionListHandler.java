package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A connection site. Added to its list when directly under a:cxnLst and made the current connection site.
 */
class ConnectionListHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // add the element
        if (output.elementStack.getParent().getName().equals("a:cxnLst"))
            output.geomParent.addChild(elem);
        // Made the current connection site for any parent. Only a direct child of a:cxnLst is
        // added to geomParent, which CustomGeomHandler sets.
        output.cxnCurrent = elem;
        output.enterState(PptxOutputBuilder2.STATE_CONNECTION);
    }
}
