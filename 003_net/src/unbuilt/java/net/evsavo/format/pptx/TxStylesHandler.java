/*
 * Adds the element to the current master's text styles node and exposes it as nvSpElem while
 * lvlStylesE handles its children. The end tag resets nvSpElem to null.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

// p:txStyles
class TxStylesHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        XmlElement e = (XmlElement)p.elementStack.getLast();
        p.nvSpElem = e;
        p.currentMaster.getNdTxStyles().addChild(e);
        p.setState(p.lvlStylesE);
    }

    @Override
    void endElement(PptxParser p, String name)
    {
        p.nvSpElem = null;
    }
}
