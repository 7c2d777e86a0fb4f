package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

// p:txStyles
class TxStylesHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts)
    {
        XmlElement2 e = (XmlElement2)p.elementStack.getLast();
        // nvSpElem holds this element for the child states. It is cleared in endElement.
        p.nvSpElem = e;
        // Needs a current master.
        p.masterRef.getNdTxStyles().addChild(e);
        p.setHandlers(p.lvlStylesE);
    }

    @Override
    void endElement(PptxParser p, String name)
    {
        p.nvSpElem = null;
    }
}
