/*
 * On start, keeps the element as locksElem, attaches it under headElem, begins a TableStyle named
 * firstCol and switches to firstColProps handlers. On end the built style is stored in tableStyles
 * as firstCol, so child handlers in between fill pptx.tableStyle.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElement;

class FirstColTableStyleHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.locksElem = (XmlElement) pptx.elementStack.getLast();
        pptx.headElem.addChild(pptx.locksElem);
        pptx.tableStyle = new TableStyle("firstCol");
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.firstColProps);
    }

    @Override
    public void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) throws TinyException {
        pptx.tableStyles.setTableStyle("firstCol", pptx.tableStyle);
    }
}
