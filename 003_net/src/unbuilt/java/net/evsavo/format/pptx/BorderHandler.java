/*
 * Base for table-cell border handlers. On start it sets geomElem, attaches the element to the cell
 * element, begins a fresh Border and pushes the border property position. On end it copies that
 * Border into the target a subclass picks, then clears it.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Corresponds to the a:lnL, a:lnT, a:lnR, a:lnB element and children elements in tables.
 */
abstract class BorderHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes) {
        XmlElement element = (XmlElement) parser.elementStack.getLast();
        parser.geomElem = element;
        parser.tcElem.addChild(element); // will append data while parsing
        parser.lineBorder = new Border();
        parser.pushPos(PptxParser.borderProps);
    }

    @Override
    public void endElement(PptxParser parser, String name) throws TinyException {
        // assign runs before lineBorder is nulled, so getBorder must return a non-null Border for
        // the current tableStyle.
        getBorder(parser).assign(parser.lineBorder, 47);
        parser.lineBorder = null;
    }

    protected abstract Border getBorder(PptxParser parser);
}
