package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;

class LastColStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        net.evsavo.util.xml.XmlElement2 xe = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();

        // Kept in csNode so the style's child elements have a parent while this style is read.
        p.csNode = xe;
        p.eaNode.addChild(xe);

        // A new style per element; endElement stores it under "lastCol".
        p.currentTableStyle = new TableStyle("lastCol");
        p.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser p, String raw) throws TinyException {
        // Runs after all children, so the stored style holds every border and fill read in
        // between.
        p.tableStylesRoot.setTableStyle("lastCol", p.currentTableStyle);
    }
}
