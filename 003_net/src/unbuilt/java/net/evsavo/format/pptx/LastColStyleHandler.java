/*
 * Opens the lastCol table style by keeping the element just opened in locksElem and attaching it
 * under headElem. It then starts a fresh TableStyle and enters lastColStyleState.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class LastColStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();

        p.locksElem = xe;
        p.headElem.addChild(xe);

        p.tableStyle = new TableStyle("lastCol");
        p.changeState(PptxParser.lastColStyleState);
    }

    @Override
    public void endElement(PptxParser p, String raw) throws TinyException {
        // Registers p.tableStyle, as filled in between start and end, under the lastCol key.
        p.tableStyles.setTableStyle("lastCol", p.tableStyle);
    }
}
