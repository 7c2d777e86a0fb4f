package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;

class LastRowStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 e = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        p.csNode = e;
        p.eaNode.addChild(e);
        // A new style per element; endElement stores it under "lastRow".
        p.currentTableStyle = new TableStyle("lastRow");
        // Its children are read in the same state as last-column styles.
        p.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser p, String raw) throws TinyException {
        // Runs after all children, so the stored style is complete.
        p.tableStylesRoot.setTableStyle("lastRow", p.currentTableStyle);
    }
}
