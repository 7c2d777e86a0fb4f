/*
 * Opens a level-style container. The element is attached under the text body that
 * TextBoxShapeHandler stored in txBodyElem, and is kept in nvSpElem so TextStyleHandler can attach
 * styles until end clears it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TxBodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement lvlTextElement = (XmlElement) parser.elementStack.getLast();
        parser.nvSpElem = lvlTextElement;
        parser.txBodyElem.addChild(parser.nvSpElem);
        parser.setState(PptxParser.lvlStylesA);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.nvSpElem = null;
    }

}
