package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ChildElementHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        // Always attached under nvElem before table parsing starts.
        p.nvNode.addChild((net.evsavo.util.xml.XmlElement2) p.elementStack.getLast());

        p.changeState(PptxParser.tableState);
    }
}
