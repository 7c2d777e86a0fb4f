/*
 * Attaches the element just opened, taken from the top of the element stack, under nvElem and
 * enters the table state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ChildElementHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.nvElem.addChild((net.evsavo.util.xml.XmlElement) p.elementStack.getLast());

        p.changeState(PptxParser.tableState);
    }
}
