package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElement2;

class Band2VertTableStyleHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement2 last = (XmlElement2) pptx.elementStack.getLast();
        // csNode holds this band element; TableRowHandler attaches band-style children to
        // it.
        pptx.csNode = last;
        pptx.eaNode.addChild(last);
        pptx.currentTableStyle = new TableStyle("band2Vert");
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) throws TinyException {
        // The style is registered only on close, after child handlers have filled it in.
        pptx.tableStylesRoot.setTableStyle("band2Vert", pptx.currentTableStyle);
    }
}
