/*
 * Opens the band1Horz table style by recording the element just pushed on the parser's element
 * stack and attaching it under headElem. It then creates a fresh TableStyle and switches state.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class Band1HorzStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();

        p.blipFillElem = xe;
        p.headElem.addChild(xe);

        p.tableStyle = new TableStyle("band1Horz");
        p.changeState(PptxParser.band1HorzState);
    }

    @Override
    public void endElement(PptxParser p, String raw) throws TinyException {
        // Registers p.tableStyle, as filled in between start and end, under the band1Horz key.
        p.tableStyles.setTableStyle("band1Horz", p.tableStyle);
    }
}
