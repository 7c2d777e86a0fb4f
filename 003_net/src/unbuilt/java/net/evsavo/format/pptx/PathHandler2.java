/*
 * Attaches a path under effectStyleLstElem, the path list that PathHandler2's sibling
 * PathListHandler stored, when peek shows a:path. The path then becomes endParaElem2 and the state
 * moves to pointProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement path = (XmlElement) parser.elementStack.getLast();
        if (parser.elementStack.peek().getTagName().equals("a:path"))
            parser.effectStyleLstElem.addChild(path);
        parser.endParaElem2 = path;
        parser.setState(PptxParser.pointProps);
    }
}
