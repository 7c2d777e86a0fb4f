/*
 * Handles a band2Vert table-style part. On start it keeps the element as blipFillElem, attaches it
 * under headElem, begins a new TableStyle named band2Vert and switches to band2VertProps handlers.
 * On end it stores that style in tableStyles under the same name.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElement;

class Band2VertTableStyleHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement last = (XmlElement) pptx.elementStack.getLast();
        pptx.blipFillElem = last;
        pptx.headElem.addChild(last);
        pptx.tableStyle = new TableStyle("band2Vert");
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.band2VertProps);
    }

    @Override
    public void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) throws TinyException {
        pptx.tableStyles.setTableStyle("band2Vert", pptx.tableStyle);
    }
}
