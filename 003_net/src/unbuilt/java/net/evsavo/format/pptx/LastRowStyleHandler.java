/*
 * Opens the lastRow table style by keeping the element just opened in locksElem and adding it
 * under headElem. It starts a fresh TableStyle, enters lastColStyleState, and registers the style
 * at end.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class LastRowStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement e = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.locksElem = e;
        p.headElem.addChild(e);
        p.tableStyle = new TableStyle("lastRow");
        p.changeState(PptxParser.lastColStyleState);
    }

    @Override
    public void endElement(PptxParser p, String raw) throws TinyException {
        // Registers p.tableStyle, as built between start and end, under the lastRow key.
        p.tableStyles.setTableStyle("lastRow", p.tableStyle);
    }
}
